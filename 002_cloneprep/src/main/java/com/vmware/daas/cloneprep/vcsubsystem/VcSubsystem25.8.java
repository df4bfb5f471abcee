package com.vmware.daas.cloneprep.vcsubsystem;
import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.ArrayOfVirtualDevice;
import com.vmware.vim25hic.FileInfo;
import com.vmware.vim25hic.FolderFileInfo;
import com.vmware.vim25hic.HostDatastoreBrowserSearchResults;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.Tag;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualDeviceFileBackingInfo;
import com.vmware.vim25hic.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25hic.VirtualMachineCloneSpec;
import com.vmware.vim25hic.VirtualMachineConfigSpec;
import com.vmware.vim25hic.VirtualMachineProfileSpec;
import com.vmware.vim25hic.VirtualMachineRelocateSpec;
import com.vmware.vim25hic.VirtualMachineRelocateSpecDiskLocator;
import com.vmware.vim25hic.VirtualMachineRelocateTransformation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class VcSubsystem25 implements IVcSubsystem {

    private static final Logger log = Logger.getLogger(VcSubsystem25.class);

    public interface IVcMethodCall<T> {
        T invoke() throws Exception;
    }

    private void invokeCopyTask(final String sourceName, final String sourceDatacenter,
            final String destinationName, final String destinationDatacenter, final boolean force,
            final VcType.FileType fileType, final VcTaskCompletionCallback vcTaskCb) throws CPVcConnectionException {

        Assert.that(StringUtils.isNotEmpty(sourceName), "Invalid parameter: sourceName");
        Assert.that(StringUtils.isNotEmpty(sourceDatacenter), "Invalid parameter: sourceDatacenter");
        Assert.that(StringUtils.isNotEmpty(destinationName), "Invalid parameter: destinationName");
        Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

        Assert.that(fileType == VcType.FileType.File || fileType == VcType.FileType.VirtualDisk,
                "Invalid parameter: fileType. Must be " + VcType.FileType.File + " or " + VcType.FileType.VirtualDisk);

        if (log.isDebugEnabled()) {
            log.debug("Copying " + fileType + "  " + sourceName + " at datacenter " + sourceDatacenter + " to "
                    + destinationName + " at datacenter " + (destinationDatacenter != null ? destinationDatacenter
                            : sourceDatacenter) + " with force flag " + force);
        }

        final ManagedObjectReference srcDc = MoType.DATACENTER.getMoRef(sourceDatacenter);
        final ManagedObjectReference dstDc = destinationDatacenter != null ? MoType.DATACENTER
                .getMoRef(destinationDatacenter) : null;
        callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
            @Override
            public ManagedObjectReference invoke() throws Exception {
                return getService().copyTask(getFileManager(), srcDc, sourceName, dstDc, destinationName, force,
                        fileType.toString());
            }
        }, vcTaskCb, false, new VcOperationContext(VcOperationContext.VcOperation.CopyFile, getFileManager()));
    }


    private void handleSearchDatastoreResult(String datastorePath, ManagedObjectReference task, Object result,
            VcTaskCompletionCallback vcTaskCb) throws CPVcSubsystemException, CPVcException {
        Assert.that(result instanceof HostDatastoreBrowserSearchResults, "Return value is not of valid type.");

        HostDatastoreBrowserSearchResults searchResult = (HostDatastoreBrowserSearchResults) result;
        List<VcType.DatastoreFile> fileList = new ArrayList<>();
        if (searchResult.getFile() != null) {
            VcType.Datastore datastore = new VcType.Datastore(searchResult.getDatastore().getValue(), this);
            String dcMoId = handleSearchDsGetDcMoId(datastore.getMoId(), task);
            for (FileInfo fileInfo : searchResult.getFile()) {
                String fileName = String.format("%s%S%s", datastorePath, "/", fileInfo.getPath());
                VcType.FileType fileType = fileInfo instanceof FolderFileInfo ? VcType.FileType.Directory
                        : VcType.FileType.File;
                fileList.add(new VcType.DatastoreFile(dcMoId, datastore, fileName, fileType));
            }
        }
        vcTaskCb.invoke(VcTaskStatus.Success, fileList);
    }


    @Override
    @Deprecated
    public void createClone(String vmName, String vmMoId, String snapshotMoId, String folderMoId,
            String datastoreMoId, String resourcePoolMoId, String hostMoId, boolean isSparse,
            VirtualDisk.RelocateDiskMoveOptions diskMoveOptions, VcTaskCompletionCallback vcTaskCb) {
        createCloneVerifyInputParameters(vmName, vmMoId, snapshotMoId, folderMoId, datastoreMoId,
                resourcePoolMoId, hostMoId, isSparse, vcTaskCb);

        ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
        ManagedObjectReference folderMor = MoType.FOLDER.getMoRef(folderMoId);
        ManagedObjectReference dsMoRef = null;
        if (!StringUtils.isEmpty(datastoreMoId)) {
            dsMoRef = MoType.DATASTORE.getMoRef(datastoreMoId);
        }

        ManagedObjectReference resourcePoolMoRef = null;
        if (!StringUtils.isEmpty(resourcePoolMoId)) {
            resourcePoolMoRef = MoType.RESOURCE_POOL.getMoRef(resourcePoolMoId);
        }
        ManagedObjectReference hostMoRef = null;
        if (!StringUtils.isEmpty(hostMoId)) {
            hostMoRef = MoType.HOST.getMoRef(hostMoId);
        }

        VirtualMachineRelocateSpec relocateSpec = constructVmRelocateSpecWithNoDiskLocator(resourcePoolMoRef,
                hostMoRef, dsMoRef, isSparse, diskMoveOptions);
        createCloneInvokeVcCloneTask(relocateSpec, null, snapshotMoId, vmMor, folderMor, vmName, vcTaskCb);
    }

    protected void createCloneVerifyInputParameters(String vmName, String vmMoId, String snapshotMoId, String folderMoId,
            String datastoreMoId, String resourcePoolMoId, String hostMoId, boolean isThinProvisioned,
            VcTaskCompletionCallback vcTaskCb) {
        if (StringUtils.isEmpty(vmName)) {
            throw new CPInternalErrorException("Unexpected vm name value for CreateClone: empty");
        }
        if (StringUtils.isEmpty(vmMoId)) {
            throw new CPInternalErrorException("Unexpected vm mo-id value for CreateClone: empty");
        }
        if (StringUtils.isEmpty(snapshotMoId)) {
            throw new CPInternalErrorException("Unexpected snapshot mo-id value for CreateClone: empty");
        }
        if (StringUtils.isEmpty(folderMoId)) {
            throw new CPInternalErrorException("Unexpected folder mo-id value for CreateClone: empty");
        }
        if (vcTaskCb == null) {
            throw new CPInternalErrorException("Unexpected callback value for CreateClone: null");
        }
        log.debug("Creating clone with vm name " + vmName + " from vm " + vmMoId + "and snapshot " + snapshotMoId
                + " in folder " + folderMoId + " and thinProvisioned " + isThinProvisioned);
        log.debug("Clone will be created in datastore " + (StringUtils.isEmpty(datastoreMoId) ? "(unset)" : datastoreMoId)
                + ", resourcePool " + (StringUtils.isEmpty(resourcePoolMoId) ? "(unset)" : resourcePoolMoId) + ", host "
                + (StringUtils.isEmpty(hostMoId) ? "(unset)" : hostMoId));
    }

    protected VirtualMachineRelocateSpec constructVmRelocateSpecWithNoDiskLocator(
            ManagedObjectReference resourcePoolMoRef, ManagedObjectReference hostMoRef,
            ManagedObjectReference datastoreMoRef, boolean isSparse, VirtualDisk.RelocateDiskMoveOptions diskMoveOptions) {
        VirtualMachineRelocateSpec relocateSpec = new VirtualMachineRelocateSpec();
        assignVmRelocateSpecCommonProperties(relocateSpec, resourcePoolMoRef, hostMoRef, datastoreMoRef);
        if (isSparse) {
            relocateSpec.setTransform(VirtualMachineRelocateTransformation.SPARSE);
        }
        relocateSpec.setDiskMoveType(diskMoveOptions.toString());

        return relocateSpec;
    }

    protected void assignVmRelocateSpecCommonProperties(VirtualMachineRelocateSpec relocateSpec,
            ManagedObjectReference resourcePoolMoRef, ManagedObjectReference hostMoRef,
            ManagedObjectReference datastoreMoRef) {
        relocateSpec.setPool(resourcePoolMoRef);
        relocateSpec.setHost(hostMoRef);
        relocateSpec.setDatastore(datastoreMoRef);
    }

    protected void createCloneInvokeVcCloneTask(final VirtualMachineRelocateSpec relocateSpec,
            VirtualMachineConfigSpec configSpec, String snapshotMoId, final ManagedObjectReference vmMor,
            final ManagedObjectReference folderMor, final String vmName, final VcTaskCompletionCallback vcTaskCb) {
        final VirtualMachineCloneSpec spec = new VirtualMachineCloneSpec();
        spec.setCustomization(null);
        spec.setPowerOn(false);
        spec.setTemplate(false);
        spec.setLocation(relocateSpec);
        spec.setConfig(configSpec);

        boolean isFullClone = false;
        VirtualMachineRelocateSpecDiskLocator[] diskLocator = relocateSpec.getDisk().toArray(
                new VirtualMachineRelocateSpecDiskLocator[0]);
        if (diskLocator.length > 0) {
            isFullClone = VirtualDisk.RelocateDiskMoveOptions.moveAllDiskBackingsAndDisallowSharing.name().equals(
                    diskLocator[0].getDiskMoveType());
        }

        spec.setSnapshot(MoType.SNAPSHOT.getMoRef(snapshotMoId));
        callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
            @Override
            public ManagedObjectReference invoke() throws Exception {
                return getService().cloneVMTask(vmMor, folderMor, vmName, spec);
            }
        }, vcTaskCb, true, new VcOperationContext(
                isFullClone ? VcOperationContext.VcOperation.CloneFullVm
                        : VcOperationContext.VcOperation.CloneLinkedVm, vmMor));
    }


    @Override
    @Deprecated
    public void createClone50(String vmName, String vmMoId, String snapshotMoId, String folderMoId, String datastoreMoId,
            String resourcePoolMoId, String hostMoId, boolean isSparse, VirtualDisk.RelocateDiskMoveOptions diskMoveOptions,
            VirtualDisk.DeltaDiskFormat deltaDiskFormat, int grainSizeKb, VcTaskCompletionCallback vcTaskCb) {
    }

    @Override
    public void createClone55(String vmName, String vmMoId, String snapshotMoId, String folderMoId,
            String datastoreMoId, String resourcePoolMoId, String hostMoId, boolean isThinProvisioned,
            VirtualDisk.RelocateDiskMoveOptions diskMoveOptions, VirtualDisk.DeltaDiskFormat deltaDiskFormat, int grainSizeKb,
            String configProfileId, String diskProfileId, List<OptionValue> extraConfigs, Integer orideNumCpu,
            Integer orideRamInMB, Integer orideCoresPerSocket,
            VcTaskCompletionCallback vcTaskCb, VirtualDeviceConfigSpec deviceSpec) throws CPVcSubsystemException,
            CPVcException {
        createCloneVerifyInputParameters(vmName, vmMoId, snapshotMoId, folderMoId, datastoreMoId, resourcePoolMoId,
                hostMoId, isThinProvisioned, vcTaskCb);

        log.debug("CreateClone55: profile id for vm config files: " + configProfileId + ", vm disks: "
                + diskProfileId);

        ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
        ManagedObjectReference folderMor = MoType.FOLDER.getMoRef(folderMoId);
        ManagedObjectReference dsMoRef = null;
        if (!StringUtils.isEmpty(datastoreMoId)) {
            dsMoRef = MoType.DATASTORE.getMoRef(datastoreMoId);
        }

        ManagedObjectReference resourcePoolMoRef = null;
        if (!StringUtils.isEmpty(resourcePoolMoId)) {
            resourcePoolMoRef = MoType.RESOURCE_POOL.getMoRef(resourcePoolMoId);
        }
        ManagedObjectReference hostMoRef = null;
        if (!StringUtils.isEmpty(hostMoId)) {
            hostMoRef = MoType.HOST.getMoRef(hostMoId);
        }

        List<VirtualMachineProfileSpec> configProfileSpecs = VcUtil.constructProfileSpecs(configProfileId);
        List<VirtualMachineProfileSpec> diskProfileSpecs = VcUtil.constructProfileSpecs(diskProfileId);

        VirtualMachineRelocateSpec relocateSpec = constructVmRelocateSpecWithDiskLocator(vmName, vmMoId,
                resourcePoolMoRef, hostMoRef, dsMoRef, snapshotMoId, isThinProvisioned, diskMoveOptions,
                deltaDiskFormat, grainSizeKb);

        // Configure config/disk profile ids
        relocateSpec.getProfile().addAll(configProfileSpecs);
        for (VirtualMachineRelocateSpecDiskLocator diskLocator : relocateSpec.getDisk()) {
            diskLocator.getProfile().clear();
            diskLocator.getProfile().addAll(diskProfileSpecs);
        }

        VirtualMachineConfigSpec configSpec = null;
        if (orideNumCpu != null || orideRamInMB != null || (extraConfigs != null && !extraConfigs.isEmpty())) {
            configSpec = new VirtualMachineConfigSpec();

            if (extraConfigs != null && !extraConfigs.isEmpty()) {
                configSpec.getExtraConfig().addAll(extraConfigs);
            }

            if (orideNumCpu != null && orideNumCpu > 0) {
                configSpec.setNumCPUs(orideNumCpu);
                if (log.isDebugEnabled()) {
                    log.debug("Number of vCPU on the clone will be: " + orideNumCpu);
                }
            }

            // If the coresPerSocket override is set, apply it to the clone.
            if (orideCoresPerSocket != null && orideCoresPerSocket > 0) {
                configSpec.setNumCoresPerSocket(orideCoresPerSocket);
                if (log.isDebugEnabled()) {
                    log.debug("Number of cores per socket on the clone will be: " + orideCoresPerSocket);
                }
            }

            if (orideRamInMB != null && orideRamInMB > 0) {
                configSpec.setMemoryMB(orideRamInMB.longValue());
                if (log.isDebugEnabled()) {
                    log.debug("Memory in MB on the clone will be: " + orideRamInMB);
                }
            }

            if (log.isTraceEnabled() && !configSpec.getExtraConfig().isEmpty()) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("The cloneUUID values are");
                for (OptionValue ov : configSpec.getExtraConfig()) {
                    if (VcConstants.ExtraConfigKey.CP_CLONE_UUID.toString().equals(ov.getKey())
                            || VcConstants.ExtraConfigKey.CP_REPLICA_UUID.toString().equals(ov.getKey())) {
                        buffer.append(", ");
                        buffer.append(ov.getKey());
                        buffer.append("=");
                        buffer.append(ov.getValue());
                    }
                }
                log.trace(buffer.toString());
            }
        }

        if (deviceSpec != null) {
            relocateSpec.getDeviceChange().add(deviceSpec);
        }

        createCloneInvokeVcCloneTask(relocateSpec, configSpec, snapshotMoId, vmMor, folderMor, vmName, vcTaskCb);
    }

    protected VirtualMachineRelocateSpec constructVmRelocateSpecWithDiskLocator(String vmName, String vmMoId,
            ManagedObjectReference resourcePoolMoRef, ManagedObjectReference hostMoRef,
            ManagedObjectReference dsMoRef, String snapshotMoId, boolean isThinProvisioned,
            VirtualDisk.RelocateDiskMoveOptions diskMoveOptions, VirtualDisk.DeltaDiskFormat deltaDiskFormat, int grainSizeKb)
            throws CPVcSubsystemException, CPVcException {
        VirtualMachineRelocateSpec relocateSpec = new VirtualMachineRelocateSpec();
        assignVmRelocateSpecCommonProperties(relocateSpec, resourcePoolMoRef, hostMoRef, dsMoRef);

        // Find parent disks and add disk locators for all of them.
        ArrayOfVirtualDevice parentDevicesArray = getSingleProperty(snapshotMoId, MoType.SNAPSHOT,
                "config.hardware.device", ArrayOfVirtualDevice.class);
        final List<VirtualDevice> parentDevices = parentDevicesArray.getVirtualDevice();
        final List<com.vmware.vim25hic.VirtualDisk> parentVcDisks = VirtualMachine.getVcDisks(parentDevices);
        if (parentVcDisks.size() > 0) {
            List<VirtualMachineRelocateSpecDiskLocator> relocSpecDiskLocators =
                    new ArrayList<VirtualMachineRelocateSpecDiskLocator>();
            for (com.vmware.vim25hic.VirtualDisk vcDisk : parentVcDisks) {
                VirtualMachineRelocateSpecDiskLocator diskLocator = new VirtualMachineRelocateSpecDiskLocator();
                diskLocator.setDatastore(dsMoRef);
                diskLocator.setDiskId(vcDisk.getKey());
                diskLocator.setDiskMoveType(diskMoveOptions.toString());

                VirtualDiskFlatVer2BackingInfo diskLocatorBacking = new VirtualDiskFlatVer2BackingInfo();
                diskLocatorBacking.setDiskMode("persistent");
                if (isThinProvisioned) {
                    diskLocatorBacking.setThinProvisioned(true);
                }

                if (deltaDiskFormat == null) {
                    log.info("Creating a full clone: " + vmName);
                } else if (deltaDiskFormat == VirtualDisk.DeltaDiskFormat.nativeFormat) {
                    diskLocatorBacking.setDeltaDiskFormat("nativeFormat");
                    log.info("Creating a native linked clone: " + vmName);
                } else if (deltaDiskFormat == VirtualDisk.DeltaDiskFormat.seSparseFormat) {
                    diskLocatorBacking.setDeltaDiskFormat("seSparseFormat");
                    diskLocatorBacking.setDeltaGrainSize(grainSizeKb);
                    log.info("Creating a sesparse linked clone: " + vmName + "  with grain size: " + grainSizeKb);
                } else {
                    diskLocatorBacking.setDeltaDiskFormat("redoLogFormat");
                    log.info("Creating a redo log linked clone:" + vmName);
                }

                VirtualDeviceFileBackingInfo backingInfo = vcDisk.getBacking() instanceof VirtualDeviceFileBackingInfo ? (VirtualDeviceFileBackingInfo) vcDisk
                        .getBacking() : null;
                if (backingInfo == null) {
                    log.warn("Invalid VirtualDeviceBacking type: " + vcDisk.getBacking().getClass()
                            + " for a parent vm " + vmMoId + " and the disk key: " + vcDisk.getKey()
                            + ". The clone operation is aborted.");
                    throw new CPVcUnexpectedResultException("Unexpected VirtualDeviceBacking type encountered.",
                            getServiceUrl(), getServiceUsername());
                }
                diskLocatorBacking.setFileName(backingInfo.getFileName());

                diskLocator.setDiskBackingInfo(diskLocatorBacking);
                relocSpecDiskLocators.add(diskLocator);
            }
            relocateSpec.getDisk().addAll(relocSpecDiskLocators);
            return relocateSpec;
        } else {
            log.warn("Missing parent vm disks for vm: " + vmMoId);
            throw new CPVcUnexpectedResultException("Missing parent vm disks.", getServiceUrl(), getServiceUsername());
        }
    }

    @Override
    public void addTag(final String moId, final String[] tags) throws CPVcSubsystemException, CPVcException {
        Assert.notNull(moId, "The moId cannot be null.");
        Assert.that(ArrayUtils.isNotEmpty(tags), "The 'tags' parameter cannot be null or empty.");

        final Tag[] tagsToApply = new Tag[tags.length];
        Util.transformObjects(tags, new Util.Transformable<String, Tag>() {
            @Override
            public Tag transform(String tagString) {
                Tag tag = new Tag();
                tag.setKey(tagString);
                return tag;
            }
        }, tagsToApply);

        final ManagedObjectReference mor = MoType.MANAGED_ENTITY.getMoRef(moId);
        callVcMethod(new IVcMethodCall<Object>() {
            @Override
            public Object invoke() throws Exception {
                getService().addTag(mor, Arrays.asList(tagsToApply));
                return null;
            }
        }, new VcOperationContext(VcOperationContext.VcOperation.AddTag, mor));
    }
}
