/*
 * Reuses the parent template wait with a different readiness test: the parent counts as ready once
 * the subsystem reports it frozen, while the timeout, polling and customization check are
 * inherited.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.workflowengine.Task;

/**
 * Action that waits for a parent template vm to reach "frozen" state.
 */
public class WaitForParentTemplateAction66
    extends WaitForParentTemplateAction
{
    public WaitForParentTemplateAction66(Task parentTask, IVcSubsystem vcSubsystem, String rpMoid)
    {
        super(parentTask, vcSubsystem, rpMoid);
    }

    @Override
    protected boolean isParentQuiesced(String parentVmMoid) throws CPException
    {
        return mVcSubsystem.isVmFrozen(parentVmMoid);
    }
}
