package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;

import java.util.List;

/**
 * Represents an interface for objects that can generate action lists
 *
 * Generator pattern used to generate Action list based Vc Version compatibility
 *
 */
public interface ActionListGenerator
{
    /**
     * Returns the action links suited to the given VC version; failures surface as CPException.
     */
    List<ActionLink> build(VcVersion vcVersion)
            throws CPException;
}
