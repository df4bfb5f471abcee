/*
 * Periodic background job that finds unused internal VMs on each VC and sweeps them, each through
 * its own internal request. BackgroundJob calls execute on the wakeup intervals read from
 * ConfigManager. sweep walks every VC subsystem and calls sweepInternalVmsOnVc for each. That
 * method turns the VC's unused replica-to-parents map into UnusedInternalVmUnit entries through
 * getUnusedInternalVmUnits, sweeps each unit's parents and then its replica, and afterwards sweeps
 * unused internal templates. On VCs that support DISABLE_METHODS, sweep also runs a folder
 * protection check every few rounds. The count field keeps track of rounds between sweep calls.
 */
package com.vmware.daas.cloneprep.internalvm;

import com.vmware.daas.cloneprep.backgroundjob.BackgroundJob;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.request.RequestManager;
import com.vmware.daas.cloneprep.service.Feature;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcSubsystemFactory;
import com.vmware.daas.cloneprep.workflowengine.SweepInternalTemplateVmTask;
import com.vmware.daas.cloneprep.workflowengine.SweepParentVmTask;
import com.vmware.daas.cloneprep.workflowengine.SweepReplicaVmTask;
import com.vmware.daas.cloneprep.workflowengine.ToggleFolderProtectionTask;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A thread for sweeping internal VM units that are not being used.
 *
 */
public class InternalVmSweeper extends BackgroundJob {

    private static final Logger logger = Logger.getLogger(InternalVmSweeper.class);

    // Timeout for each sweep request.
    private static final TimeSpan ESTIMATED_SWEEP_TIME_PER_VM = TimeSpan.fromMinutes(5);

    /**
     * Read once when the class loads; it must be positive, because sweep takes count modulo this
     * value.
     */
    private static final int INTERNAL_FOLDER_PROTECT_WAKEUP_RATE = (Integer)
        ConfigManager.getProperty(NamedConfigKey.INTERNAL_FOLDER_PROTECT_WAKEUP_RATE);

    /**
     * Rounds since the last folder protection check; it grows only in rounds where at least one VC
     * supports DISABLE_METHODS. With a rate of 3 it goes 0 (check), 1, 2, 3 (check, then reset),
     * so a check happens every third such round.
     */
    private int count = 0;

    /**
     * Constructor of InternalVmSweeper.
     */
    public InternalVmSweeper() {}

    @Override
    protected void execute() throws Throwable {
        sweep();
    }

    @Override
    protected TimeSpan getInitialWakeupInterval() {
        return (TimeSpan) ConfigManager.getProperty(NamedConfigKey.INTERNAL_VM_SWEEPER_INITIAL_WAKEUP_INTERVAL);
    }

    @Override
    protected TimeSpan getWakeupInterval() {
        return (TimeSpan) ConfigManager.getProperty(NamedConfigKey.INTERNAL_VM_SWEEPER_WAKEUP_INTERVAL);
    }

    /**
     * Looks for all unused internal VM units and sweeps them.
     */
    private void sweep() {
        Collection<IVcSubsystem> vcSubsystems;
        try {
            VcSubsystemFactory.getInstance();
            vcSubsystems = VcSubsystemFactory.getAllVcSubsystems();
        } catch (CPException e) {
            logger.error("InternalVmSweeper failed to get all IVcSubsystem instances from "
                    + "VcSubsystemFactory, no sweeping is done.");
            return;
        }

        boolean isAnyVcOnPrem = false;
        for (IVcSubsystem vcSubsystem : vcSubsystems) {
            sweepInternalVmsOnVc(vcSubsystem);
            if (Feature.DISABLE_METHODS.isSupported(vcSubsystem.getFeatureSet())) {
                isAnyVcOnPrem = true;

                // count is reset inside the VC loop, so if two supporting VCs share a round, the
                // second also sees 0 and is checked in the same round.
                if (count % INTERNAL_FOLDER_PROTECT_WAKEUP_RATE == 0) {
                    try {
                        // A failed check is only logged, and count is still reset below, so the
                        // next attempt waits a full cycle.
                        checkFolderProtectionOnVc(vcSubsystem);
                    } catch (CPException e) {
                        logger.error("InternalVmSweeper failed to check the folders on VC : "
                                     + vcSubsystem.getServiceUrl() + ", due to error : " + e.getMessage());
                    }

                    count = 0;
                }
            }
        }

        // Incremented once per round, not once per VC, so the rate counts rounds regardless of how
        // many VCs are on-prem.
        if (isAnyVcOnPrem) {
            count++;
        }
    }

    /**
     * Looks for all unused internal VM units on given VC and sweeps them.
     */
    private void sweepInternalVmsOnVc(IVcSubsystem vcSubsystem) {

        if (logger.isDebugEnabled()) {
            logger.debug("InternalVmSweeper is looking for unused internal VM units on VC "
                    + vcSubsystem.getServiceUrl());
        }

        List<UnusedInternalVmUnit> internalVmUnits = null;
        try {
            // get all the unused internal VM units on the VC
            internalVmUnits = getUnusedInternalVmUnits(vcSubsystem);
        } catch (CPVcSubsystemException | CPVcException e) {
            logger.warn("InternalVmSweeper failed to get all unused internal VM units for VC "
                    + vcSubsystem.getServiceUrl()
                    + ", no sweeping is done for this VC during this round of sweeping.");
            // Returning here also skips the internal template sweep for this VC in this round.
            return;
        }
        logger.info("InternalVmSweeper found " + internalVmUnits.size()
                + " unused internal VM units on VC " + vcSubsystem.getServiceUrl());

        // sweep the parent and replica VMs
        for (UnusedInternalVmUnit internalVmUnit : internalVmUnits) {
            // Each unit has its own catch, so one failing unit does not stop the others from being
            // swept.
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("InternalVmSweeper is sweeping internal VM unit ("
                            + internalVmUnit.toString() + ")");
                }
                sweepInternalVmUnit(vcSubsystem, internalVmUnit);
            } catch (Throwable t) {
                logger.error("InternalVmSweeper failed to sweep internal VM unit: "
                        + internalVmUnit.toString(), t);
            }
        }

        List<String> unusedInternalTMoids = null;
        try {
            unusedInternalTMoids = vcSubsystem.findAllUnusedInternalTemplates(ClonePrepContext.get()
                                                                                .getClonePrepUuid());
        } catch (CPVcSubsystemException | CPVcException e) {
            logger.warn("InternalVmSweeper failed to get all unused internal templates for VC "
                + vcSubsystem.getServiceUrl()
                + ", no internal template sweeping is done for this VC during this round of sweeping.");
            // Units have already been swept by this point; only the template sweep is dropped.
            return;
        }

        logger.info("InternalVmSweeper found " + unusedInternalTMoids.size()
            + " unused internal template vms on VC " + vcSubsystem.getServiceUrl());

        // sweep the internal templates
        for (String itMoid : unusedInternalTMoids) {
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("InternalVmSweeper is sweeping internal template (" + itMoid + ")");
                }
                sweepInternalTemplateVm(vcSubsystem, itMoid);
            } catch (Throwable t) {
                logger.error("InternalVmSweeper failed to sweep internal VM unit: "
                    + itMoid, t);
            }
        }
    }

    /**
     * Sweeps the replica and the parent VMs in the given internal VM unit.
     */
    private void sweepInternalVmUnit(IVcSubsystem vcSubsystem, UnusedInternalVmUnit internalVmUnit)
            throws CPException {

        // sweep the parent vms, then the replica vm if it is unused
        for (String parentMoId : internalVmUnit.getParentMoids()) {
            // All parents are swept before the replica, and the replica moid, possibly null, is
            // passed with each parent.
            sweepParentVm(vcSubsystem, internalVmUnit.getReplicaMoid(), parentMoId);
        }
        // isReplicaUnused is also true when the unit has no replica, so the null check below is
        // what keeps a sweep request from being made for a missing replica.
        if (internalVmUnit.isReplicaUnused()) {
            String replicaMoid = internalVmUnit.getReplicaMoid();
            if (replicaMoid != null) {
                sweepReplicaVm(vcSubsystem, replicaMoid);
            }
        }
    }

    /**
     * Sweeps a parent vm in a request.
     */
    private void sweepParentVm(IVcSubsystem vcSubsystem, String replicaMoId, String parentMoId)
            throws CPException {

        Request request = RequestManager.getInstance().createNewInternalRequest("sweepParentVm");
        SweepParentVmTask task = new SweepParentVmTask(request, vcSubsystem, replicaMoId, parentMoId);

        submitRequest(request, task,
                String.format("sweepParentVm (replicaMoId=%s, parentMoId=%s)", replicaMoId, parentMoId));
    }

    /**
     * Sweeps a replica vm in a request.
     */
    private void sweepReplicaVm(IVcSubsystem vcSubsystem, String replicaMoId) throws CPException {

        Request request = RequestManager.getInstance().createNewInternalRequest("sweepReplicaVm");
        SweepReplicaVmTask task = new SweepReplicaVmTask(request, vcSubsystem, replicaMoId);

        submitRequest(request, task,
                String.format("sweepReplicaVm (replicaMoId=%s)", replicaMoId));
    }

    /**
     * Sweeps an internal template vm in a request.
     */
    private void sweepInternalTemplateVm(IVcSubsystem vcSubsystem, String iTMoId) throws CPException {

        Request request = RequestManager.getInstance()
            .createNewInternalRequest("sweepInternalTemplateVm");
        SweepInternalTemplateVmTask task = new SweepInternalTemplateVmTask(request, vcSubsystem, iTMoId);

        submitRequest(request, task,
            String.format("sweepInternalTemplateVm (itMoId=%s)", iTMoId));
    }

    /**
     * Collects folders under the four internal folder names (template, replica, parent, resync)
     * into one list, so that a single request can check them all.
     */
    private void checkFolderProtectionOnVc(IVcSubsystem vcSubsystem) throws CPException {
        List<CPFolder> internalVmFolders = new ArrayList<CPFolder>();
        internalVmFolders.addAll(vcSubsystem.getAllFoldersByName(Util.getInternalTemplateFolderName()));
        internalVmFolders.addAll(vcSubsystem.getAllFoldersByName(Util.getReplicaVmFolderName()));
        internalVmFolders.addAll(vcSubsystem.getAllFoldersByName(Util.getParentVmFolderName()));
        internalVmFolders.addAll(vcSubsystem.getAllFoldersByName(Util.getResyncVmFolderName()));
        // When none of the four folder kinds exists on this VC, no request is created.
        if (internalVmFolders.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug("No internal vm folders found, will skip folder protection check this round.");
            }

            return;
        }
        Request request = RequestManager.getInstance()
                                        .createNewInternalRequest("checkAndToggleFolderProtectionStatus");
        ToggleFolderProtectionTask task = new ToggleFolderProtectionTask(request, vcSubsystem,
                                                                         internalVmFolders);

        submitRequest(request, task,
                      String.format("checkAndToggleFolderProtectionStatus"));
    }

    /**
     * Returns a single fixed five-minute value for every request this job makes, whether it is a
     * parent, replica, template or folder task.
     */
    @Override
    protected TimeSpan getRequestTimeout() {
        return ESTIMATED_SWEEP_TIME_PER_VM;
    }

    /**
     * Gets the unused internal VM units from the VC.
     */
    private List<UnusedInternalVmUnit> getUnusedInternalVmUnits(IVcSubsystem vcSubsystem)
            throws CPVcSubsystemException, CPVcException {

        // Each key is a replica VM and each value is its set of unused parent VMs; the code below
        // allows the key to be null.
        Map<CPVirtualMachine, Set<CPVirtualMachine>> unusedInternalVms =
                vcSubsystem.findAllUnusedInternalVms(ClonePrepContext.get().getClonePrepUuid());
        List<UnusedInternalVmUnit> internalVmUnits = new ArrayList<UnusedInternalVmUnit>();
        for (Map.Entry<CPVirtualMachine, Set<CPVirtualMachine>> unit : unusedInternalVms.entrySet()) {
            CPVirtualMachine replica = unit.getKey(); // the replica VM in the unit
            // A null replica gives a unit with a null replica moid, which still carries its parent
            // moids.
            String replicaMoId = replica != null ? replica.getMoid() : null;
            Set<CPVirtualMachine> parentVms = unit.getValue(); // the parent VMs in the unit
            List<String> parentMoIds = new ArrayList<>();
            for (CPVirtualMachine parentVm : parentVms) {
                parentMoIds.add(parentVm.getMoid());
            }
            UnusedInternalVmUnit internalVmUnit = new UnusedInternalVmUnit(replicaMoId,
                    replica != null ? !replica.isPrimed() : true, parentMoIds);
            internalVmUnits.add(internalVmUnit);
        }
        return internalVmUnits;
    }
}
