/*
 * Attaches one or more disks to a VM with a single VM reconfiguration. The constructor sorts the
 * given disk specs into new-disk and existing-disk lists and sets the action's shares from their
 * combined size. execute then turns both lists into VirtualDisk objects, asks the VM for a
 * reconfig spec, and sends it to the vCenter subsystem with vcCallback as the completion hook.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVirtualDiskException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.service.DiskInfo;
import com.vmware.daas.cloneprep.service.ProvisioningDiskSpec;
import com.vmware.daas.cloneprep.vcsubsystem.GuestInfo;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.VirtualMachineConfigSpec;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Adds List of attachable disks to a VM.
 */
public class AddDiskAction extends VcAction {
    private static final Logger logger = Logger.getLogger(AddDiskAction.class);

    /**
     * AddDiskAction executes on {@link com.vmware.daas.cloneprep.cache.CPVirtualMachine} and {@link GuestInfo.GuestOsType}.
     */
    public static class ExecuteParam implements ActionInParam {
        private CPVirtualMachine vm;

        private GuestInfo.GuestOsType osType;

        public ExecuteParam(CPVirtualMachine vm, GuestInfo.GuestOsType osType) {
            Assert.notNull(vm, "NULL vm passed.");
            Assert.notNull(osType, "null OS type specified.");
            this.vm = vm;
            this.osType = osType;
        }

        public CPVirtualMachine getVirtualMachine() {
            return vm;
        }

        public GuestInfo.GuestOsType getGuestOsType() {
            return osType;
        }
    }

    /**
     * These two lists are filled only in the constructor and read in execute. A spec can appear in
     * both if it carries both new and existing info.
     */
    private List<ProvisioningDiskSpec> newDisksToAdd = new ArrayList<ProvisioningDiskSpec>();
    private List<ProvisioningDiskSpec> existingDisksToAdd = new ArrayList<ProvisioningDiskSpec>();
    private String vmMoId;
    /**
     * If true, new disks start at bus 1 instead of bus 0.
     */
    private boolean allowAddController;
    /**
     * ctor
     * @param parentTask parent task.
     * @param vcSubsystem vc subsystem token.
     * @param diskSpecs List of disks to be added.
     * @param allowAddController true if allowed to add controller.
     */
    public AddDiskAction(Task parentTask, IVcSubsystem vcSubsystem, List<ProvisioningDiskSpec> diskSpecs, boolean allowAddController, String rpMoid) {
        super(parentTask, vcSubsystem, rpMoid);
        Assert.notNull(diskSpecs, "Null new disk spec passed.");
        // An empty list is rejected here, even though non-attachable specs are also dropped later.
        Assert.that(diskSpecs.size() > 0, "Disk spec size is 0");
        for (ProvisioningDiskSpec spec: diskSpecs) {
            Assert.notNull(spec.diskType, "Disk Type cannot be null");
            // Specs whose type is not attachable are skipped without error. Only the check at the
            // end of the loop stops a list that has no attachable disks at all.
            if (spec.diskType.isAttachable) {
                DiskInfo.AttachableDiskInfo adi = spec.attachableDiskInfo;
                Assert.notNull(adi, "Disk type: " + spec.diskType.name() +
                        " is attachable but AttachableDiskInfo is missing.");
                DiskInfo.NewAttacheableDiskInfo nadi = adi.newDiskInfo;
                DiskInfo.ExistingAttacheableDiskInfo eadi = adi.existingDiskInfo;
                Assert.that(nadi != null || eadi != null, "DiskType: " + spec.diskType.name() +
                        " is attacheable but both NewAttacheableDiskInfo and ExistingAttacheableDiskInfo are null");
                if (nadi != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("New disk to be added: " + spec.diskType.name());
                    }
                    newDisksToAdd.add(spec);
                }
                if (eadi != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Existing disk to be added: " + spec.diskType.name());
                    }
                    existingDisksToAdd.add(spec);
                }
            }
        }
        // A spec holding both new and existing info is counted twice. For example, one such spec
        // plus one new-only spec gives 3 entries, so shares are 3 × ADD_DISK = 6.
        int totalDisksToAdd = newDisksToAdd.size() + existingDisksToAdd.size();
        Assert.that(totalDisksToAdd > 0, "DiskSpec contain no disks to be added.");
        this.mSharesNum = ActionShares.ADD_DISK * totalDisksToAdd;
        this.allowAddController = allowAddController;
    }

    private String createDiskLabel(String diskName) {
        return "disk label " + diskName;
    }

    /**
     * New disks go in the same datastore folder as the VM's system disk and are named after their
     * type plus a running index. The index counts only new disks, in list order. Existing disks
     * keep their given path and get a null size. The seventh constructor argument is false for new
     * disks and true for existing ones.
     */
    private List<VirtualDisk> constructDisksToAdd(
            CPVirtualMachine vm) throws CPVirtualDiskException, CPVcSubsystemException, CPVcException {
        Assert.notNull(vm, "VirtualMachine cannot be null");
        List<VirtualDisk> disks = new ArrayList<VirtualDisk>();
        int i = 0;
        for (ProvisioningDiskSpec spec: newDisksToAdd) {
            DiskInfo.NewAttacheableDiskInfo nadi = spec.attachableDiskInfo.newDiskInfo;
            Assert.notNull(nadi, "NewAttacheableDiskInfo is null");
            VirtualDisk systemDisk = vm.getSystemDisk();
            Assert.notNull(systemDisk, "Failed to find system disk for VM: " + vm.getMoid());
            String systemDiskPath = systemDisk.getFullDiskPath();
            // Removes the file name after the last slash. For a system disk at "[ds1] vm/vm.vmdk"
            // this gives "[ds1] vm". The first new disk of type T then becomes "[ds1] vm/T0.vmdk".
            String dsPath = StringUtils.substringBeforeLast(systemDiskPath, "/");
            // The index is needed because two new disks of the same type would otherwise get the
            // same file name.
            String diskPath =  dsPath + "/" + spec.diskType.name() + i++ + ".vmdk";
            boolean useSeSparse = Util.isSeSparse(spec.deltaDiskFormat);
            VirtualDisk disk = new VirtualDisk(null, diskPath, nadi.diskSize, useSeSparse,
                    createDiskLabel(spec.diskType.name()), "Summary", false, spec.diskProfileId);
            disks.add(disk);
        }

        for (ProvisioningDiskSpec spec: existingDisksToAdd) {
            DiskInfo.ExistingAttacheableDiskInfo eadi = spec.attachableDiskInfo.existingDiskInfo;
            Assert.notNull(eadi, "ExistingAttacheableDiskInfo is null");
            boolean useSeSparse = Util.isSeSparse(spec.deltaDiskFormat);
            VirtualDisk disk = new VirtualDisk(null, eadi.diskPath, null, useSeSparse,
                    createDiskLabel(spec.diskType.name()), "Summary", true, spec.diskProfileId);
            disks.add(disk);
        }
        return disks;
    }


    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.notNull(actionParams, "Null input parameter passed.");
        Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: "
                + actionParams.getClass().getName());
        ExecuteParam inParam = (ExecuteParam) actionParams;
        Assert.notNull((inParam.getVirtualMachine() != null) , "NULL VM passed");
        CPVirtualMachine vm = inParam.getVirtualMachine() ;
        // Saved only for the debug messages; the reconfig call reads the moid straight from vm.
        vmMoId = vm.getMoid();
        if (logger.isDebugEnabled()) {
            logger.debug("Adding " + newDisksToAdd.size() + " new disks for vm " + vmMoId);
            logger.debug("Adding " + existingDisksToAdd.size() + " existing disks for vm " + vmMoId);
        }
        // This call sits outside the try below, so a missing system disk or a disk-building
        // failure is thrown from execute instead of being reported through vcCallback.
        List<VirtualDisk> disks = constructDisksToAdd(vm);

        try {
            int minBusNumber = 0;
            if (allowAddController) {
                // When we are allowed to add a controller, we should not use the default controller.
                minBusNumber = 1;
            }
            VirtualMachineConfigSpec reconfigSpec = vm.getReconfigSpec(disks.toArray(
                            new VirtualDisk[disks.size()]), minBusNumber, inParam.osType, this.allowAddController);
            mVcSubsystem.reconfigVm(vm.getMoid(), reconfigSpec, vcCallback);
        } catch (CPException ex) {
            logger.error("Failed to add disks: " + ex.getMessage(), ex);
            vcCallback.invoke(VcTaskStatus.Error, ex);
        }
    }
}
