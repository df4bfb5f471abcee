/*
 * Builds the ordered action links that write a VM's effective debug state into its extra config,
 * with protection of the VM's internal-template disabled methods toggled around that write. The
 * first link toggles protection with enable set to true, the second writes the state, and a third
 * toggles it back with enable false unless the effective input is ON. Each link gets its
 * parameters from a pre-execute callback that reads the shared DebugSettingHelper, so the VM and
 * input are read when the link runs, not when it is built. Versions not compatible with 6.0.0 are
 * rejected.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ToggleProtectEntityAction;
import com.vmware.daas.cloneprep.action.UpdateExtraConfigAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unused")
public class ChangeDebugStateAndDisableMethods implements ActionListGenerator {

    private final Task parentTask;
    private final IVcSubsystem vcSubsystem;
    private final DebugSettingHelper debugSetting;
    private final String rpMoid;

    /**
     * The helper, its VM and its effective input must be non-null, because the callbacks
     * dereference them later; rpMoid is not checked and is passed unchanged to every action.
     */
    public ChangeDebugStateAndDisableMethods(Task parentTask, IVcSubsystem vcSubsystem, DebugSettingHelper debugSetting,
            String rpMoid) {
        Assert.notNull(parentTask, "parentTask is null");
        this.parentTask = parentTask;

        Assert.notNull(vcSubsystem, "VcSubsystem is null");
        this.vcSubsystem = vcSubsystem;

        Assert.notNull(debugSetting, "DebugSettingHelper is null");
        Assert.notNull(debugSetting.getVm(), "DebugSettingHelper Vm is null");
        Assert.notNull(debugSetting.getEffectiveInput(), "DebugSettingHelper effectiveInput is null");
        this.debugSetting = debugSetting;

        this.rpMoid = rpMoid;
    }

    /**
     * The VM moid and wait time are supplied by the callback when the link runs; waitTimeInSec is
     * captured here, so build's choice of 10 or 0 seconds travels with the link.
     */
    private ActionLink constructActionLinkForVmEnablement(boolean enable, int waitTimeInSec) {
        ToggleProtectEntityAction unprotectVmAction = new ToggleProtectEntityAction(parentTask, vcSubsystem,
                MoType.VIRTUAL_MACHINE, enable, VcConstants.PROTECT_INTERNAL_TEMPLATE_DISABLED_METHODS, rpMoid);

        ActionLink actionLink = new ActionLink(unprotectVmAction, new PreActionExecute() {

            @Override
            public ActionInParam invoke() throws CPException {
                return new ToggleProtectEntityAction.ExecuteParam(debugSetting.getVm().getMoid(), TimeSpan
                        .fromSeconds(waitTimeInSec));
            }
        }, null, null);
        return actionLink;
    }

    /**
     * The callback maps only the INTERNAL_VM_DEBUG_STATE key to the effective input's enum name
     * and passes null as the third parameter.
     */
    private ActionLink constructActionLinkForExtraConfigDebugState() {
        UpdateExtraConfigAction updateDebugState = new UpdateExtraConfigAction(parentTask, vcSubsystem, rpMoid);

        ActionLink actionLink = new ActionLink(updateDebugState, new PreActionExecute() {

            @Override
            public ActionInParam invoke() throws CPException {
                Map<VcConstants.ExtraConfigKey, String> xconfigToAdd = new HashMap<VcConstants.ExtraConfigKey, String>();
                xconfigToAdd.put(VcConstants.ExtraConfigKey.INTERNAL_VM_DEBUG_STATE, debugSetting.getEffectiveInput().name());
                return new UpdateExtraConfigAction.ExecuteParam(debugSetting.getVm(), xconfigToAdd, null);
            }
        }, null, null);
        return actionLink;
    }

    /**
     * True only when the helper asks for a check and the VM's current state string differs from
     * the input name; a null current state counts as different, for example a VM reporting OFF
     * with input ON gives true.
     */
    public boolean isChangeDebugStateAndDisabledMethodsNeeded() {
        return debugSetting.isCheckNeededForDebugState()
                && !StringUtils.equals(debugSetting.getVm().getDebugState(), debugSetting.getEffectiveInput().name());
    }

    /**
     * Only ON enables methods; any other effective input leaves them disabled afterwards.
     */
    private boolean calculateEnableMethod() {
        return debugSetting.getEffectiveInput() == VcConstants.INTERNAL_VM_DEBUG_STATE.ON;
    }

    @Override
    public List<ActionLink> build(VcVersion version) throws CPException {
        List<ActionLink> links = new ArrayList<ActionLink>();
        // With input ON this yields two links: enable with a 10 second wait, then the extra config
        // update. With any other input it yields three: enable with no wait, update, then disable
        // with a 10 second wait.
        if (version.isCompatibleWith_6_0_0()) {
            boolean enableMethods = calculateEnableMethod();

            // Enable VM
            links.add(constructActionLinkForVmEnablement(true, enableMethods ? 10
                    : 0));

            // Change debug_state in ExtraConfig, always for enabled VM
            links.add(constructActionLinkForExtraConfigDebugState());

            // Disable VM when it does not have to be enabled
            if (!enableMethods) {
                links.add(constructActionLinkForVmEnablement(false, 10));
            }
        } else {
            throw new CPUnsupportedVcVersionException(VcVersion.VERSION_6_0_0, version);
        }
        return links;
    }
}
