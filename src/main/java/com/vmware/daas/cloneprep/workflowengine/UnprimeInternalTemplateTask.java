/*
 * Builds the workflow actions that change one existing internal template VM to a new debug state
 * and disable its methods. The constructor checks the vCenter context, resource pool and debug
 * setting, then calls build with the vCenter version, registers the returned links and records a
 * task state whose total shares are summed from those actions. build hands link creation to
 * ChangeDebugStateAndDisableMethods and rejects versions not compatible with 6.0.0.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * UnPrime an Internal Template VM. It is dynamically generated after the InternalVmLookupTask
 * and executed in a dynamic action link in UnprimeInternalVmsTask.
 */
public class UnprimeInternalTemplateTask extends Task implements ProgressUpdateable, ActionListGenerator {
    private static final Logger logger = Logger.getLogger(UnprimeInternalTemplateTask.class);

    // Reused task context
    private final IVcSubsystem vcSubsystem;

    // Input payload
    private final String rpMoid;
    private final DebugSettingHelper debugSetting;

    public UnprimeInternalTemplateTask(Request request, IVcSubsystem vc, ResourcePrimingSpec primeSpec, DebugSettingHelper debugSetting) throws CPException {
        super(request);

        Assert.notNull(vc, "VcSubsystem is null");
        vcSubsystem = vc;
        
        Assert.notNull(primeSpec, "ResourcePrimingSpec is null");
        Assert.notNull(primeSpec.computeSpec, "ComputSpec is null");
        Assert.notNull(primeSpec.computeSpec.resourcePoolMoId, "ResourcePoolMoId is null");
        this.rpMoid = primeSpec.computeSpec.resourcePoolMoId;
        
        Assert.notNull(debugSetting, "debugSetting is null");
        // Both the effective input and the VM are checked here because build logs them and passes
        // the helper on to ChangeDebugStateAndDisableMethods.
        Assert.notNull(debugSetting.getEffectiveInput(), "debugSetting effectiveInput is null");
        Assert.notNull(debugSetting.getVm(), "debugSetting vm is null");
        this.debugSetting = debugSetting;

        // build runs inside the constructor, so rpMoid and debugSetting must be assigned above
        // this call; moving those assignments below it would leave build reading null fields.
        addActionLinks(build(vcSubsystem.getVcVersion()));

        // The task state is created after addActionLinks so that the share total covers the
        // actions just built.
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
        this.setTaskState(taskDo);
    }

    @Override
    public List<ActionLink> build(VcVersion version) throws CPException {
        List<ActionLink> links = new ArrayList<>();

        if (version.isCompatibleWith_6_0_0()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Change debug state for existing Internal Template VM: " + debugSetting.getVm().getMoid() + " from " + debugSetting.getVm().getDebugState() + " to: " + debugSetting.getEffectiveInput());
            }
            ChangeDebugStateAndDisableMethods debugUtil =
                    new ChangeDebugStateAndDisableMethods(this, this.vcSubsystem, debugSetting, this.rpMoid);
            // The helper's links are built against vcSubsystem.getVcVersion() rather than the
            // version argument; in the constructor path both values come from that same getter.
            links.addAll(debugUtil.build(vcSubsystem.getVcVersion()));
        } else {
            // An incompatible version makes the constructor throw, so no task is created.
            throw new CPUnsupportedVcVersionException(VcVersion.VERSION_6_0_0, version);
        }
        return links;
    }
}
