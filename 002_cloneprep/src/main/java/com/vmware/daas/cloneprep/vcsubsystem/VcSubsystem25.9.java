package com.vmware.daas.cloneprep.vcsubsystem;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPOpaqueNetwork;
import com.vmware.daas.cloneprep.cache.CPResourcePool;
import com.vmware.daas.cloneprep.cache.CPSnapshot;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.cache.CacheManager;
import com.vmware.daas.cloneprep.cache.VirtualMachineHelper;
import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.CPInvalidParentVmException;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.CPVirtualDiskException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.ArrayOfVirtualDevice;
import com.vmware.vim25hic.CbrcDeviceSpec;
import com.vmware.vim25hic.CbrcDigestInfoResult;
import com.vmware.vim25hic.CustomizationIdentification;
import com.vmware.vim25hic.CustomizationIdentitySettings;
import com.vmware.vim25hic.CustomizationSpec;
import com.vmware.vim25hic.CustomizationSpecItem;
import com.vmware.vim25hic.CustomizationSysprep;
import com.vmware.vim25hic.CustomizationSysprepRebootOption;
import com.vmware.vim25hic.CustomizationWinOptions;
import com.vmware.vim25hic.ManagedObjectNotFound;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.MethodFault;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.ObjectSpec;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.PropertyFilterSpec;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.RuntimeFaultFaultMsg;
import com.vmware.vim25hic.SelectionSpec;
import com.vmware.vim25hic.TraversalSpec;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualMachineCreateChildSpec;
import com.vmware.vim25hic.VirtualMachineRelocateSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

public class VcSubsystem25 implements IVcSubsystem {
    private static final Logger log = Logger.getLogger(VcSubsystem25.class);

    private VimClientConfig vimConfig;

    // Cache objects
    private final CacheManager cm;

    public interface IVcMethodCall<T> {
        T invoke() throws Exception;
    }

    @Override
    public CPSnapshot getSnapshotByMoid(String snapshotMoId)
            throws CPVcSubsystemException, CPVcException {
        Assert.notNull(snapshotMoId, "Invalid snapshot MOId");

        ensureCacheInitialized();

        if (log.isDebugEnabled()) {
            log.debug("Getting snapshot object for moid " + snapshotMoId);
        }
        return cm.getSSStore().getSnapshot(snapshotMoId);
    }

    @Override
    public com.vmware.vim25hic.VirtualDisk[] getVMDisks(String snapshotMoId)
            throws CPVcSubsystemException, CPVcException, CPVirtualDiskException {
        Assert.notNull(snapshotMoId, "Invalid snapshot MO Id");
        ArrayOfVirtualDevice devicesArray = getSingleProperty(
                snapshotMoId,
                MoType.VIRTUAL_MACHINE,
                "config.hardware.device",
                ArrayOfVirtualDevice.class);

        List<VirtualDevice> devices = devicesArray.getVirtualDevice();

        return VirtualMachineHelper.getVcDisks(devices.toArray(new VirtualDevice[0]));
    }

    private CustomizationSpec getSysprepCustomizationSpec(String specName)
    {
        CustomizationSpec spec = null;
        try
        {
            ManagedObjectReference custSpecMgr = getCustManager();
            CustomizationSpecItem specItem = getService().getCustomizationSpec(custSpecMgr, specName);
            spec = specItem.getSpec();
        }
        catch (Exception e)
        {
            log.error("Failed to read customization spec", e);
            return null;
        }

        // We do not want to join the existing domain, so we always reset the domain parameters
        CustomizationWinOptions options = (CustomizationWinOptions)spec.getOptions();
        options.setReboot(CustomizationSysprepRebootOption.SHUTDOWN);
        CustomizationIdentitySettings idset = spec.getIdentity();
        CustomizationSysprep sysprep = (CustomizationSysprep) idset;
        CustomizationIdentification id = sysprep.getIdentification();
        id.setJoinWorkgroup("WORKGROUP");
        id.setJoinDomain(null);

        return spec;
    }

    @Override
    public void customizeVm(String vmMoid, String specName, VcTaskCompletionCallback vcTaskCb)
            throws CPVcSubsystemException, CPVcException
    {
        Assert.notNull(vmMoid, "The vm moid should not be null");
        Assert.notNull(specName, "The spec name should not be null");
        Assert.notNull(vcTaskCb, "The VC task completion callback should not be null.");

        final CustomizationSpec spec = getSysprepCustomizationSpec(specName);

        if (spec == null) {
            throw new CPVcException("Failed to fetch customization spec for "
            + specName, vimConfig.getServiceUrl(), vimConfig.getUsername());
        }
        final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoid);

        callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
            @Override
            public ManagedObjectReference invoke() throws Exception {
                return getService().customizeVMTask(vmMor, spec);
            }
        }, vcTaskCb, true,
            new VcOperationContext(VcOperationContext.VcOperation.CustomizeVm, vmMor));
    }

    @Override
    public void enableCbrcOnVm(String vmMoId, VcTaskCompletionCallback vcTaskCb) throws CPVcSubsystemException, CPVcException, CPInvalidParentVmException {
        if (StringUtils.isEmpty(vmMoId)) {
            throw new CPInternalErrorException("Unexpected vmMoId value for EnableCbrcOnVm: empty");
        }

        CPVirtualMachine vm = getVirtualMachineByMoid(vmMoId);
        com.vmware.vim25hic.VirtualDisk[] vmVcDisks = VirtualMachineHelper.getVcDisks(vm.getDevices(null));
        if (vmVcDisks.length > 0) {
            List<CbrcDeviceSpec> cbrcDeviceSpecs = new ArrayList<>();
            for (com.vmware.vim25hic.VirtualDisk vcDisk : vmVcDisks) {
                CbrcDeviceSpec deviceSpec = new CbrcDeviceSpec();
                deviceSpec.setDeviceKey(vcDisk.getKey());
                ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
                deviceSpec.setVm(vmMor);
                cbrcDeviceSpecs.add(deviceSpec);
            }
            callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
                @Override
                public ManagedObjectReference invoke() throws Exception {
                    return getService().configureDigestTask(getCbrcManager(), cbrcDeviceSpecs, true, false, false);
                }
            }, vcTaskCb, true,
            new VcOperationContext(VcOperationContext.VcOperation.ConfigureDigest, getCbrcManager()));
        } else {
            log.warn("EnableCbrcOnVm: missing parent vm disks for vm: " + vmMoId);
            throw new CPVcUnexpectedResultException("Enabling CBRC on vm with empty disks.", getServiceUrl(), getServiceUsername());
        }
    }

    @Override
    public List<CbrcDigestInfoResult> queryDigestInfo(List<CbrcDeviceSpec> cbrcDeviceSpecs) throws CPVcConnectionException, CPInternalErrorException, RuntimeFaultFaultMsg {
        // Blocking VC call; no task is created
        return getService().queryDigestInfo(getCbrcManager(), cbrcDeviceSpecs);
    }

    @Override
    public void createForkClone(String vmName, final String vmMoId, String folderMoId,
            String datastoreMoId, String rpMoid, List<OptionValue> extraConfigs, final VcConstants.VMForkChildType childType,
            VcTaskCompletionCallback vcTaskCb, VirtualDeviceConfigSpec device) {
        if (StringUtils.isEmpty(vmName)) {
            throw new CPInternalErrorException("Unexpected vm name value for createForkClone: empty");
        }

        if (StringUtils.isEmpty(vmMoId)) {
            throw new CPInternalErrorException("Unexpected vm mo-id value for createForkClone: empty");
        }

        if (StringUtils.isEmpty(folderMoId)) {
            throw new CPInternalErrorException("Unexpected folder mo-id value for createForkClone: empty");
        }

        if (vcTaskCb == null) {
            throw new CPInternalErrorException("Unexpected callback value for createForkClone: null");
        }

        if (log.isDebugEnabled()) {
            log.debug("CreateForkClone: source vm moid: " + vmMoId + ", child vm name: " + vmName);
        }

        final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
        final ManagedObjectReference folderMor = MoType.FOLDER.getMoRef(folderMoId);
        ManagedObjectReference dsMoRef = null;
        if (!StringUtils.isEmpty(datastoreMoId)) {
            dsMoRef = MoType.DATASTORE.getMoRef(datastoreMoId);
        }
        ManagedObjectReference rpMoRef = null;
        if (!StringUtils.isEmpty(rpMoid)) {
            rpMoRef = MoType.RESOURCE_POOL.getMoRef(rpMoid);
        }

        final VirtualMachineCreateChildSpec createChildSpec = new VirtualMachineCreateChildSpec();
        createChildSpec.setPersistent((childType == VcConstants.VMForkChildType.PERSISTENT));
        createChildSpec.getConfigParams().addAll(extraConfigs);

        VirtualMachineRelocateSpec relocateSpec = new VirtualMachineRelocateSpec();

        relocateSpec.setFolder(folderMor);
        relocateSpec.setDatastore(dsMoRef);
        relocateSpec.setPool(rpMoRef);

        // Replace default disk device spec with the new device spec if provided
        if (device != null && device.getDevice() != null) {
            relocateSpec.getDeviceChange().clear();
            relocateSpec.getDeviceChange().addAll(Arrays.asList(device));
        }
        createChildSpec.setLocation(relocateSpec);

        if (log.isDebugEnabled()) {
            log.debug("Perf:SviCreateForkChildAction.Start; vmName=" + vmName);
        }
        callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
            @Override
            public ManagedObjectReference invoke() throws Exception {

                return getService().createForkChildTask(vmMor, vmName, createChildSpec);
            }
        }, vcTaskCb, true, new VcOperationContext(VcOperationContext.VcOperation.CreateForkVm, vmMor));
    }

    @Override
    public void enableForkParent(String vmName, String vmMoId, VcTaskCompletionCallback vcTaskCb) {
        if (StringUtils.isEmpty(vmName)) {
            throw new CPInternalErrorException("Unexpected vm name value for enableForkParent: empty");
        }

        if (StringUtils.isEmpty(vmMoId)) {
            throw new CPInternalErrorException("Unexpected vm mo-id value for enableForkParent: empty");
        }

        if (vcTaskCb == null) {
            throw new CPInternalErrorException("Unexpected callback value for enableForkParent: null");
        }

        if (log.isDebugEnabled()) {
            log.debug("EnableForkParent: vm moid: " + vmMoId + ", vm name: " + vmName);
        }

        final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
        callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
            @Override
            public ManagedObjectReference invoke() throws Exception {
                return getService().enableForkParentTask(vmMor);
            }
        }, vcTaskCb, false, new VcOperationContext(VcOperationContext.VcOperation.EnableForkParent, vmMor));
    }

    @Override
    public boolean isParentVmTemplate(String vmMoId) throws CPVcSubsystemException, CPVcException {
        if (StringUtils.isEmpty(vmMoId)) {
            throw new CPInternalErrorException("Unexpected vm mo-id value for isParentVmTemplate: empty");
        }

        if (log.isDebugEnabled()) {
            log.debug("Checking parent vm template for vm " + vmMoId);
        }

        try {
            return getSingleProperty(vmMoId, MoType.VIRTUAL_MACHINE,
                "runtime.quiescedForkParent", Boolean.class);
        } catch (CPVcUnexpectedResultException ex) {
            if (log.isDebugEnabled()) {
                log.debug(ex.getMessage() + ". Returning false");
            }
        }
        return false;
    }

    @Override
    public CPVirtualMachine getVirtualMachineByMoid(String vmMoid) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null.");
        ensureCacheInitialized();
        if (log.isDebugEnabled()) {
            log.debug("Getting virtual machine object for vm " + vmMoid);
        }
        return cm.getVmStore().getVirtualMachineByMoid(vmMoid);
    }

    @Override
    public CPOpaqueNetwork getOpaqueNetworkByMoid(String onMoid) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(onMoid), "opaque network moid cannot be null.");
        ensureCacheInitialized();
        if (log.isDebugEnabled()) {
            log.debug("Getting opaque network object for onMoid " + onMoid);
        }
        return cm.getOpaqueNetworkStore().getOpaqueNetwork(onMoid);
    }

    @Override
    public CPOpaqueNetwork getOpaqueNetworkByNetworkId(String networkId) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(networkId), "opaque network id cannot be null.");
        ensureCacheInitialized();
        if (log.isDebugEnabled()) {
            log.debug("Getting opaque network object for networkId " + networkId);
        }
        return cm.getOpaqueNetworkStore().getOpaqueNetworkByNetworkId(networkId);
    }

    @Override
    public CPVirtualMachine getVirtualMachineByCloneUUID(String cloneUUID) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(cloneUUID), "Vm cloneUUID cannot be null.");
        ensureCacheInitialized();
        if (log.isDebugEnabled()) {
            log.debug("Getting virtual machine object for cloneUUID " + cloneUUID);
        }
        return cm.getVmStore().getVirtualMachineByCloneUUID(cloneUUID);
    }

    @Override
    public CPVirtualMachine getVirtualMachineByInstanceUUID(String instanceUUID) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(instanceUUID), "Vm instanceUUID cannot be null.");
        ensureCacheInitialized();
        if (log.isDebugEnabled()) {
            log.debug("Getting virtual machine object for instanceUUID " + instanceUUID);
        }
        return cm.getVmStore().getVirtualMachineByInstanceUUID(instanceUUID);
    }

    @Override
    public List<CPVirtualMachine> getAllVirtualMachinesByFolder(String folderMoid) {
        Assert.that(StringUtils.isNotEmpty(folderMoid), "Folder moid cannot be null.");
        ensureCacheInitialized();
        if (log.isDebugEnabled()) {
            log.debug("Getting all virtual machine object in the folder " + folderMoid);
        }
        return cm.getVmStore().getAllVirtualMachinesByFolder(folderMoid);
    }

    @Override
    public List<CPVirtualMachine> getMatchingInternalVirtualMachines(String folderMoid, InternalVmType type, String cloneprepUuid)
            throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(folderMoid), "Folder moid cannot be null.");
        ensureCacheInitialized();
        if (log.isDebugEnabled()) {
            log.debug("Getting matching virtual machine object in the folder=" + folderMoid + " for type=" + type + " and cloneprep client id=" + cloneprepUuid);
        }
        return cm.getVmStore().getMatchingInternalVirtualMachines(folderMoid, type, cloneprepUuid);
    }

    @Override
    public CPFolder getFolderByMoid(String folderMoid) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(folderMoid), "Folder moid cannot be null.");
        ensureCacheInitialized();
        if (log.isDebugEnabled()) {
            log.debug("Getting folder object for folder " + folderMoid);
        }
        return cm.getFStore().getFolder(folderMoid);
    }

    @Override
    public CPFolder refreshAndGetFolderByMoid(String folderMoid)
            throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(folderMoid),
                "Folder moid cannot be null.");
        ensureCacheInitialized();
        if (log.isDebugEnabled()) {
            log.debug("Getting folder object for folder " + folderMoid);
        }
        return cm.getFStore().refreshAndGetFolder(folderMoid);
    }

    @Override
    public List<CPFolder> getAllFoldersByName(String name) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(name), "Folder name cannot be null.");
        ensureCacheInitialized();
        if (log.isDebugEnabled()) {
            log.debug("Getting folder object for folder name " + name);
        }
        return cm.getFStore().getAllFoldersByName(name);
    }

    @Override
    public CPFolder getFolderForRPByName(String name, String rpMoid) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(name), "Folder name cannot be null.");
        Assert.that(StringUtils.isNotEmpty(rpMoid), "Resource pool moid cannot be null.");
        ensureCacheInitialized();
        if (log.isDebugEnabled()) {
            log.debug("Getting folder object for folder name " + name + " and resourcePool " + rpMoid);
        }
        CPResourcePool rpCO = cm.getRpStore().getResourcePool(rpMoid);
        return cm.getFStore().getFolderForDCByName(name, rpCO.getDataCenterMoid());
    }

    @Override
    public String getRootFolderForVMC(String vmMoid) throws CPVcSubsystemException, CPVcException {
        ManagedObjectReference vmMor = MoType.MANAGED_ENTITY.getMoRef(vmMoid);
        if (log.isDebugEnabled()) {
            log.debug("Getting root folder for " + vmMor.getType() + " with MoId " + vmMor.getValue());
        }

        // Create Property Spec.
        MoType desiredMoType = MoType.FOLDER;
        final String TRAVERSE_PARENT = "traverseParent";
        PropertySpec propertySpec = new PropertySpec();
        propertySpec.setAll(Boolean.FALSE);
        propertySpec.getPathSet().add(desiredMoType.getNameProperty());
        propertySpec.setType(MoType.FOLDER.toString());

        // Now create Selection Specs
        SelectionSpec recurseSpec = new SelectionSpec();
        recurseSpec.setName(TRAVERSE_PARENT);

        TraversalSpec managedEntityToParent = new TraversalSpec();
        managedEntityToParent.setType(MoType.MANAGED_ENTITY.toString());
        managedEntityToParent.setPath("parent");
        managedEntityToParent.setSkip(false);
        managedEntityToParent.getSelectSet().add(recurseSpec);
        managedEntityToParent.setName(TRAVERSE_PARENT);

        // Now create Object Spec
        ObjectSpec objectSpec = new ObjectSpec();
        objectSpec.setObj(vmMor);
        objectSpec.setSkip(true);
        objectSpec.getSelectSet().add(managedEntityToParent);

        // Finally create PropertyFilterSpec which will encapsulate the above specs.
        final PropertyFilterSpec spec = new PropertyFilterSpec();
        spec.getPropSet().add(propertySpec);
        spec.getObjectSet().add(objectSpec);

        ObjectContent[] filteredObjects = callVcMethod(new IVcMethodCall<ObjectContent[]>() {
            @Override
            public ObjectContent[] invoke() throws Exception {
                return retrieveProperties(Arrays.asList(spec));
            }
        }, new VcOperationContext(VcOperationContext.VcOperation.RetrieveProperties, vmMor));
        if (filteredObjects == null || filteredObjects.length < 2) {
            throw new CPVcUnexpectedResultException(
                String.format("Unable to find root folder for %s with MoId %s for VMC deployment.",
                    vmMor.getType(),
                    vmMor.getValue()),
                vimConfig.getServiceUrl(),
                vimConfig.getUsername());
        }

        // Take the third folder from the end of the parent chain, or the first one when fewer than three were found.
        ManagedObjectReference obj = filteredObjects[filteredObjects.length < 3 ? 0 : filteredObjects.length - 3].getObj();
        return obj.getValue();
    }

    @Override
    public void handleMONF(MethodFault methodFault) {
        if (methodFault instanceof ManagedObjectNotFound) {
            ManagedObjectReference mor = ((ManagedObjectNotFound) methodFault).getObj();
            if (mor == null) {
                log.warn("Null MOR for " + methodFault.getFaultMessage());
                return;
            }

            if (log.isDebugEnabled()) {
                log.debug("Handling MONF for " + mor.getValue());
            }

            if (MoType.VIRTUAL_MACHINE.toString().equalsIgnoreCase(mor.getType())) {
                removeVMFromCache(mor.getValue());
            } else if (MoType.FOLDER.toString().equalsIgnoreCase(mor.getType())) {
                removeFolderFromCache(mor.getValue());
            } else {
                log.warn("Removal from cache is not handled for " + mor.getValue());
            }

            log.debug("Enforcing full cache refresh.");
            cm.setForceFullCacheRefresh(true);
        }
    }

}
