/*
 * Implements IVcConnection as a facade over two collaborators that the constructor builds once: a
 * VcSubsystem25 bound to a vim client connection from VimClientConnectionFactory, and a VcCache
 * created from that subsystem's CacheManager and the same VimClientConfig. Once both exist, the
 * constructor reads all hosts through the cache to fix the simulated flag for the life of the
 * object. Apart from isSimulated and getVcSubsystem, each public method hands its call to either
 * the subsystem or the cache and returns what it gets back. Behaviour, errors and threading
 * therefore come from those two objects. The three instance fields are final, and no other state
 * is kept.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.cache.CPDatacenter;
import com.vmware.daas.cloneprep.cache.CPDatastore;
import com.vmware.daas.cloneprep.cache.CPDatastoreCluster;
import com.vmware.daas.cloneprep.cache.CPDvs;
import com.vmware.daas.cloneprep.cache.CPDvsPortGroup;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.cache.CPNetwork;
import com.vmware.daas.cloneprep.cache.CPOpaqueNetwork;
import com.vmware.daas.cloneprep.cache.CPResourcePool;
import com.vmware.daas.cloneprep.cache.CPSnapshot;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.cache.CacheManager;
import com.vmware.daas.cloneprep.cache.IVcCache;
import com.vmware.daas.cloneprep.common.CPConnectionException;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.CPInvalidParameterException;
import com.vmware.daas.cloneprep.common.CPInvalidParentVmException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVapiException;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.CPVirtualDiskException;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.service.ComputeOverrideSpec;
import com.vmware.daas.cloneprep.service.ComputePolicy;
import com.vmware.daas.vimclient.VcVersion;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.daas.vimclient.VimClientConnectionFactory;
import com.vmware.vim25hic.CbrcDeviceSpec;
import com.vmware.vim25hic.CbrcDigestInfoResult;
import com.vmware.vim25hic.ClusterConfigInfo;
import com.vmware.vim25hic.ClusterConfigSpecEx;
import com.vmware.vim25hic.CustomFieldDef;
import com.vmware.vim25hic.CustomizationSpec;
import com.vmware.vim25hic.CustomizationSpecInfo;
import com.vmware.vim25hic.GuestFileInfo;
import com.vmware.vim25hic.GuestProcessInfo;
import com.vmware.vim25hic.GuestProgramSpec;
import com.vmware.vim25hic.MethodFault;
import com.vmware.vim25hic.NamePasswordAuthentication;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.RuntimeFaultFaultMsg;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualMachineConfigSpec;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Which source answers a query depends only on the method called. For example, getAllHosts reads
 * the cache while getAllNonMaintenanceHosts goes to the subsystem, and getVcVersion reads the
 * cache while getVcVersionRealtime asks the subsystem. Two similar-looking lists can therefore
 * come from different objects.
 */
public class VcConnection implements IVcConnection {

    /**
     * A static logger shared by all instances. In this class it is written to only once, from
     * getSimulatedMode.
     */
    private final static CPLogger log = new CPLogger(VcConnection.class);

    /**
     * The cache view, built from the subsystem's CacheManager. It answers the CP* lookups, the
     * best-link and best-resource choices, the uuid, port and vGPU bookkeeping, and the in-cache
     * update methods.
     */
    private final IVcCache vcCache;
    /**
     * Created first in the constructor. It receives the callback-driven operations and every query
     * not served by vcCache, and it owns the CacheManager that vcCache was built on.
     */
    private final IVcSubsystem vcSubsystem;
    // If all hosts of the connection is in simulated mode, then treat the connection as simulated.
    private final boolean simulatedMode;

    /**
     * Three steps run in a fixed order: build the subsystem around a factory connection, build the
     * cache on top of it, then compute the simulated flag from the cached hosts. An exception from
     * any step ends the constructor without returning an instance.
     */
    public VcConnection(VimClientConfig vimClientConfig) throws CPConnectionException, CPVcException, CPException {
        // The factory is reached through its shared getInstance. The same config goes to both the
        // factory and the subsystem, so the connection and the subsystem are built from identical
        // settings.
        this.vcSubsystem = new VcSubsystem25(vimClientConfig,
                VimClientConnectionFactory.getInstance().getVimClientConnection(vimClientConfig));
        // This must come after the subsystem exists, because it takes the subsystem's
        // CacheManager. The cache and the subsystem therefore work from that one manager.
        this.vcCache = new com.vmware.daas.cloneprep.cache.VcCache(vcSubsystem.getCacheManager(), vimClientConfig);
        this.simulatedMode = getSimulatedMode();
    }

    // If all hosts are simulated then treat it as simulated mode.
    private boolean getSimulatedMode() throws CPVcSubsystemException, CPVcException {
        // The host list comes from the cache, not the subsystem. An empty list skips the loop and
        // yields true, so a connection that reports zero hosts counts as simulated.
        List<CPHost> hosts = getAllHosts();
        // Hosts are scanned in list order, and the method returns at the first real host. For
        // hosts [simulated, real, simulated] it returns false on the second element and never
        // looks at the third.
        for(CPHost host : hosts) {
            if (!host.isSimulated()) {
                return false;
            }
        }
        // This is reached only when no host in the list reported itself as non-simulated. The URL
        // logged is taken from the subsystem's own config.
        log.debug("The IVcConnection: {} is in Simulated Mode.", vcSubsystem.getVcConfig().getServiceUrl());
        return true;
    }

    /**
     * Returns the flag fixed at construction without asking the cache again, so repeated calls are
     * cheap and give the same answer.
     */
    @Override
    public boolean isSimulated() {
        return simulatedMode;
    }

    /**
     * Exposes the very subsystem this facade delegates to. Calls made on it directly act on the
     * same object, including the CacheManager that vcCache shares.
     */
    @Override
    public IVcSubsystem getVcSubsystem() {
        return vcSubsystem;
    }

    /**
     * Along with queryDigestInfo, this declares the vim25hic RuntimeFaultFaultMsg next to a CP
     * exception type, so callers must also handle that raw fault type.
     */
    @Override
    public void disableMemoryAlarm(String vmMoId) throws CPVcConnectionException, RuntimeFaultFaultMsg {
        vcSubsystem.disableMemoryAlarm(vmMoId);
    }

    @Override
    public String getMoId(String name, MoType type) throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getMoId(name, type);
    }

    /**
     * The array return lets the subsystem report more than one matching id for one folder, name
     * and type combination, so callers should not assume a single element.
     */
    @Override
    public String[] getMoIdsInAFolder(String folderMoId, String name, MoType type)
            throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getMoIdsInAFolder(folderMoId, name, type);
    }

    /**
     * Besides the usual subsystem pair, this also declares CPInvalidParameterException. That
     * exception can come back from the subsystem for the inventory path argument.
     */
    @Override
    public VcType.MOR getMoIdAndType(String inventoryPath)
            throws CPInvalidParameterException, CPVcSubsystemException, CPVcException {
        return vcSubsystem.getMoIdAndType(inventoryPath);
    }

    @Override
    public String getServiceUrl() {
        return vcSubsystem.getServiceUrl();
    }

    /**
     * This method returns nothing and declares no checked exception, like the other void methods
     * taking a VcTaskCompletionCallback. The outcome can reach the caller only through vcTaskCb or
     * an unchecked exception.
     */
    @Override
    public void createSnapshot(String vmMoId, String snapshotName, String description,
            VcTaskCompletionCallback vcTaskCb, boolean includeMemory) {
        vcSubsystem.createSnapshot(vmMoId, snapshotName, description, vcTaskCb, includeMemory);
    }

    /**
     * Reverts to a named snapshot id, while revertToCurrentSnapshot takes a VM id and leaves the
     * choice of snapshot to the subsystem. Both report only through the callback.
     */
    @Override
    public void revertToSnapshot(String snapshotMoId, VcTaskCompletionCallback vcTaskCb) {
        vcSubsystem.revertToSnapshot(snapshotMoId, vcTaskCb);
    }

    @Override
    public void revertToCurrentSnapshot(String vmMoId, VcTaskCompletionCallback vcTaskCb) {
        vcSubsystem.revertToCurrentSnapshot(vmMoId, vcTaskCb);
    }

    /**
     * The VirtualDisk here is this package's own type, not the vim25hic class that getVMDisks
     * returns. The two types are not interchangeable.
     */
    @Override
    public void addDisks(String vmMoId, VirtualDisk[] disks, VcTaskCompletionCallback vcTaskCb) {
        vcSubsystem.addDisks(vmMoId, disks, vcTaskCb);
    }

    /**
     * Maps an instance uuid to a VM id through the subsystem. For a cached CPVirtualMachine keyed
     * by the same kind of uuid, the cache offers getVirtualMachineByInstanceUUID.
     */
    @Override
    public String getVmMoId(String instanceUuid)
            throws CPVcSubsystemException, CPVcException, CPInvalidParameterException {
        return vcSubsystem.getVmMoId(instanceUuid);
    }

    /**
     * retryIfEmpty is passed straight through. Whether and how often an empty BIOS uuid is retried
     * is decided inside the subsystem.
     */
    @Override
    public String getVmBiosUuid(String vmMoId, boolean retryIfEmpty)
            throws CPVcSubsystemException, CPVcException, CPVcUnexpectedResultException {
        return vcSubsystem.getVmBiosUuid(vmMoId, retryIfEmpty);
    }

    /**
     * Returns the subsystem's VirtualMachine model. This is a different type from the cached
     * CPVirtualMachine that getVirtualMachineByMoid returns.
     */
    @Override
    public VirtualMachine getVirtualMachine(String vmMoId)
            throws CPVcSubsystemException, CPVcException, CPInvalidParentVmException, CPVcUnexpectedResultException {
        return vcSubsystem.getVirtualMachine(vmMoId);
    }

    /**
     * A batch fetch. One set of ids, one MoType and one pathSet of property names go to the
     * subsystem together in a single call.
     */
    @Override
    public ObjectContent[] getObjectContents(Set<String> moids, MoType type, String[] pathSet)
            throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getObjectContents(moids, type, pathSet);
    }

    @Override
    public void removeDisks(String vmMoId, Collection<Integer> diskKeys,
                            boolean destroyDisk, VcTaskCompletionCallback vcTaskCb) {
        vcSubsystem.removeDisks(vmMoId, diskKeys, destroyDisk, vcTaskCb);
    }

    @Override
    public void powerOn(String vmMoId, String hostMoId, VcTaskCompletionCallback vcTaskCb) {
        vcSubsystem.powerOn(vmMoId, hostMoId, vcTaskCb);
    }

    @Override
    public void powerOff(String vmMoId, VcTaskCompletionCallback vcTaskCb) {
        vcSubsystem.powerOff(vmMoId, vcTaskCb);
    }

    /**
     * The long timeout is handed on unchanged, and its unit is defined by the subsystem. As with
     * powerOff, the result arrives only through vcTaskCb.
     */
    @Override
    public void waitForPowerOff(String vmMoId, VcTaskCompletionCallback vcTaskCb, long timeout) {
        vcSubsystem.waitForPowerOff(vmMoId, vcTaskCb, timeout);
    }

    /**
     * Unlike powerOff, this takes no callback and declares checked exceptions. A failed request
     * therefore comes back on the calling thread as CPVcSubsystemException or CPVcException.
     */
    @Override
    public void shutdownGuest(String vmMoId) throws CPVcSubsystemException, CPVcException {
        vcSubsystem.shutdownGuest(vmMoId);
    }
    @Override
    public boolean isVmPoweredOff(String vmMoId) throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.isVmPoweredOff(vmMoId);
    }

    @Override
    public void destroyEntity(String moId, VcTaskCompletionCallback vcTaskCb) {
        vcSubsystem.destroyEntity(moId, vcTaskCb);
    }

    @Override
    public void makeDirectory(String directoryName, String datacenterMoId)
            throws CPVcSubsystemException, CPVcException {
        vcSubsystem.makeDirectory(directoryName, datacenterMoId);
    }

    /**
     * Searches through a host datastore browser id rather than a datastore id. Matching entries
     * are delivered through vcTaskCb, not returned.
     */
    @Override
    public void searchDatastore(String hostDatastoreBrowserMoId, String datastorePath,
            String matchPattern, VcTaskCompletionCallback vcTaskCb) {
        vcSubsystem.searchDatastore(hostDatastoreBrowserMoId, datastorePath, matchPattern, vcTaskCb);
    }

    @Override
    public String datastoreMoIdToName(String dsMoId) throws CPVcUnexpectedResultException,
            CPVcSubsystemException, CPVcException {
        return vcSubsystem.datastoreMoIdToName(dsMoId);
    }

    @Override
    public VcType.VmFileLayout getVmFileLayout(String vmMoId) throws CPVcUnexpectedResultException,
            CPVcException, CPVcSubsystemException {
        return vcSubsystem.getVmFileLayout(vmMoId);
    }

    /**
     * Returns a Collection of descriptor file names built by the subsystem. getVmFileLayout
     * returns the wider VcType.VmFileLayout for the same VM.
     */
    @Override
    public Collection<String> getVirtualDiskDescrFiles(String vmMoId) throws CPVcUnexpectedResultException,
            CPVcSubsystemException, CPVcException {
        return vcSubsystem.getVirtualDiskDescrFiles(vmMoId);
    }

    /**
     * The VirtualMachineConfigSpec is built by the caller and passed on as is; this class adds
     * nothing to it.
     */
    @Override
    public void reconfigVm(String vmMoid, VirtualMachineConfigSpec reconfigSpec, VcTaskCompletionCallback vcTaskCb) {
        vcSubsystem.reconfigVm(vmMoid, reconfigSpec, vcTaskCb);
    }

    /**
     * This changes the VM through the subsystem only. The cache has its own
     * updateItUuidForReplicaVm, and nothing here calls one from the other, so callers keep the two
     * in step.
     */
    @Override
    public void reconfigReplicaForIT(String vmMoid, String newItUuid) throws CPVcSubsystemException, CPVcException{
        vcSubsystem.reconfigReplicaForIT(vmMoid, newItUuid);
    }

    @Override
    public void upgradeVm(VirtualMachine vm, String version, VcTaskCompletionCallback vcTaskCb) {
        vcSubsystem.upgradeVm(vm, version, vcTaskCb);
    }

    @Override
    public void relocateVm(String vmMoid, String hostMoid, VcTaskCompletionCallback vcTaskCb) {
        vcSubsystem.relocateVm(vmMoid, hostMoid, vcTaskCb);
    }

    /**
     * Returns a referenced object's id as a String. getSingleProperty is the typed alternative for
     * other property kinds.
     */
    @Override
    public String getMoRefProperty(String moId, MoType type, String propName)
            throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getMoRefProperty(moId, type, propName);
    }

    @Override
    public String getDatacenter(String vmMoId) throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getDatacenter(vmMoId);
    }

    /**
     * Reloads the VM through the subsystem. The cached CPVirtualMachine is not touched here, so
     * cache entries change only through the update methods or the cache itself.
     */
    @Override
    public void reloadVm(String vmMoId) throws CPVcSubsystemException, CPVcException {
        vcSubsystem.reloadVm(vmMoId);
    }

    /**
     * Paired with disableEntityMethods. Both send an array of method names for one id to the
     * subsystem, and neither updates the cache, which updateDisabledMethodsInCache does
     * separately.
     */
    @Override
    public void enableEntityMethods(String moId, String[] methods) throws CPVcSubsystemException, CPVcException {
        vcSubsystem.enableEntityMethods(moId, methods);
    }

    @Override
    public void disableEntityMethods(String moId, String[] methods) throws CPVcSubsystemException, CPVcException {
        vcSubsystem.disableEntityMethods(moId, methods);
    }

    /**
     * Returns the new folder's id synchronously. moveIntoFolder, by contrast, reports only through
     * its callback.
     */
    @Override
    public String createFolder(String parentMoId, String name) throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.createFolder(parentMoId, name);
    }

    @Override
    public void moveIntoFolder(String folderMoId, String[] moIds, VcTaskCompletionCallback vcTaskCb) {
        vcSubsystem.moveIntoFolder(folderMoId, moIds, vcTaskCb);
    }

    @Override
    public VcType.MOR findChild(String parentMoId, String name) throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.findChild(parentMoId, name);
    }

    /**
     * Despite the get prefix, this returns nothing. The controller type is delivered through
     * vcTaskCb.
     */
    @Override
    public void getDiskControllerType(String dsBrowserMoId, String diskPath, VcTaskCompletionCallback vcTaskCb) {
        vcSubsystem.getDiskControllerType(dsBrowserMoId, diskPath, vcTaskCb);
    }

    /**
     * Both disk and NIC counts for a snapshot are computed by the subsystem. The disk count needs
     * the VM id as well as the snapshot id, while the NIC count takes the snapshot id alone.
     */
    @Override
    public int getNumVirtualDisksOfSnapshot(String vmMoId, String snapshotMoId)
        throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getNumVirtualDisksOfSnapshot(vmMoId, snapshotMoId);
    }

    @Override
    public int getSnapshotNicsCount(String snapshotMoId)
        throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getSnapshotNicsCount(snapshotMoId);
    }

    @Override
    public String getVmFolder(String datacenterMoId)
            throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException {
        return vcSubsystem.getVmFolder(datacenterMoId);
    }

    @Override
    public VmConfigOptions queryConfigOption(String resourcePoolMoId, String version)
            throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException {
        return vcSubsystem.queryConfigOption(resourcePoolMoId, version);
    }

    /**
     * A batch form: all resource pool ids go in together, and one VcType.PoolHostDatastoreMap
     * comes back.
     */
    @Override
    public VcType.PoolHostDatastoreMap getPoolHostDatastoreMap(Collection<String> resourcePools)
            throws CPVcSubsystemException, CPVcException{
        return vcSubsystem.getPoolHostDatastoreMap(resourcePools);
    }

    /**
     * The longest forwarder in the class. All 21 parameters go to the subsystem in the same order,
     * and it declares checked exceptions even though it also reports through vcTaskCb. The three
     * boxed orideXxx Integers may be null, and that null reaches the subsystem unchanged.
     */
    @Override
    public void createClone55(String vmName,
                              String vmMoId,
                              String snapshotMoId,
                              String folderMoId,
                              String datastoreMoId,
                              String resourcePoolMoId,
                              String hostMoId,
                              boolean isThinProvisioned,
                              VirtualDisk.RelocateDiskMoveOptions diskMoveOptions,
                              VirtualDisk.DeltaDiskFormat deltaDiskFormat,
                              int grainSizeKb,
                              String configProfileId,
                              String diskProfileId,
                              List<OptionValue> extraConfigs,
                              Integer orideNumCpu,
                              Integer orideRamInMB,
                              Integer orideCoresPerSocket,
                              VcTaskCompletionCallback vcTaskCb,
                              List<VirtualDeviceConfigSpec> deviceSpecs,
                              String customizationSpecName, boolean isTemplateBasedFC)
            throws CPVcSubsystemException, CPVcException {
        // The seven leading parameters are all Strings, so a swapped pair of ids would still
        // compile and send the wrong id. The argument order must match the subsystem's
        // createClone55 exactly.
        vcSubsystem.createClone55(vmName,
                                  vmMoId,
                                  snapshotMoId,
                                  folderMoId,
                                  datastoreMoId,
                                  resourcePoolMoId,
                                  hostMoId,
                                  isThinProvisioned,
                                  diskMoveOptions,
                                  deltaDiskFormat,
                                  grainSizeKb,
                                  configProfileId,
                                  diskProfileId,
                                  extraConfigs,
                                  orideNumCpu,
                                  orideRamInMB,
                                  orideCoresPerSocket,
                                  vcTaskCb, deviceSpecs, customizationSpecName, isTemplateBasedFC);
    }

    @Override
    public void addTag(String moId, String[] tags) throws CPVcSubsystemException, CPVcException {
        vcSubsystem.addTag(moId, tags);
    }

    /**
     * Reads one snapshot from the cache. getSnapshotsByVmMoid and getSnapshotsByVmUuid build
     * SnapshotTree lists through the subsystem instead.
     */
    @Override
    public CPSnapshot getSnapshotByMoid(String snapshotMoId) throws CPVcSubsystemException, CPVcException {
        return vcCache.getSnapshotByMoid(snapshotMoId);
    }

    /**
     * The return type is fully qualified because the unqualified VirtualDisk in this package, used
     * by addDisks and the clone methods, is a different class.
     */
    @Override
    public com.vmware.vim25hic.VirtualDisk[] getVMDisks(String vmMoId)
            throws CPVcSubsystemException, CPVcException, CPVirtualDiskException {
        return vcSubsystem.getVMDisks(vmMoId);
    }

    /**
     * Returns the wider VirtualDevice type, whereas getVMDisks returns vim25hic VirtualDisk
     * elements. Both can raise CPVirtualDiskException.
     */
    @Override
    public VirtualDevice[] getAllDisksForVm(String vmMoid)
            throws CPVcSubsystemException, CPVcException, CPVirtualDiskException {
        return vcSubsystem.getAllDisksForVm(vmMoid);
    }

    /**
     * Declares only CPVcException, not the CPVcSubsystemException that most other subsystem
     * lookups add.
     */
    @Override
    public CustomizationSpec getVMCustomizationSpec(String specName)
            throws CPVcException {
        return vcSubsystem.getVMCustomizationSpec(specName);
    }

    /**
     * This reports through vcTaskCb and can also throw checked exceptions, so callers must handle
     * failures on both paths.
     */
    @Override
    public void customizeVm(String vmMoid, CustomizationSpec spec, VcTaskCompletionCallback vcTaskCb)
            throws CPVcSubsystemException, CPVcException {
        vcSubsystem.customizeVm(vmMoid, spec, vcTaskCb);
    }

    @Override
    public void enableCbrcOnVm(String vmMoId, boolean recompute, VcTaskCompletionCallback vcTaskCb)
            throws CPVcSubsystemException, CPVcException, CPInvalidParentVmException {
        vcSubsystem.enableCbrcOnVm(vmMoId, recompute, vcTaskCb);
    }

    /**
     * Takes and returns Lists of vim25hic types without converting them. Like disableMemoryAlarm,
     * it lets RuntimeFaultFaultMsg through.
     */
    @Override
    public List<CbrcDigestInfoResult> queryDigestInfo(List<CbrcDeviceSpec> cbrcDeviceSpecs)
        throws CPVcConnectionException, CPInternalErrorException, RuntimeFaultFaultMsg {
        return vcSubsystem.queryDigestInfo(cbrcDeviceSpecs);
    }

    /**
     * Nine parameters, no checked exceptions, results only via vcTaskCb.
     * VcConstants.VMForkChildType picks the child kind, which the subsystem receives as given.
     */
    @Override
    public void createForkClone(String vmName,
                                String vmMoId,
                                String folderMoId,
                                String datastoreMoId,
                                String rpMoid,
                                List<OptionValue> extraConfigs,
                                VcConstants.VMForkChildType childType,
                                VcTaskCompletionCallback vcTaskCb,
                                List<VirtualDeviceConfigSpec> devices) {
        vcSubsystem.createForkClone(vmName,
                                    vmMoId,
                                    folderMoId,
                                    datastoreMoId,
                                    rpMoid,
                                    extraConfigs,
                                    childType,
                                    vcTaskCb, devices);
    }

    @Override
    public boolean isParentVmTemplate(String vmMoId) throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.isParentVmTemplate(vmMoId);
    }

    /**
     * The cache-backed counterpart of getVirtualMachine. The returned CPVirtualMachine is the
     * cache's entry, not a fresh query to the subsystem from this class.
     */
    @Override
    public CPVirtualMachine getVirtualMachineByMoid(String vmMoid) throws CPVcSubsystemException, CPVcException {
        return vcCache.getVirtualMachineByMoid(vmMoid);
    }

    /**
     * An opaque network can be found in the cache either by managed object id or, in the next
     * method, by its network id. Listing all opaque networks goes through the subsystem instead.
     */
    @Override
    public CPOpaqueNetwork getOpaqueNetworkByMoid(final String onMoid) throws CPVcSubsystemException, CPVcException {
        return vcCache.getOpaqueNetworkByMoid(onMoid);
    }

    @Override
    public CPOpaqueNetwork getOpaqueNetworkByNetworkId(final String networkId) throws CPVcSubsystemException, CPVcException {
        return vcCache.getOpaqueNetworkByNetworkId(networkId);
    }

    /**
     * Looks up by clone uuid, as opposed to the instance uuid of the next method. Both read the
     * cache.
     */
    @Override
    public CPVirtualMachine getVirtualMachineByCloneUUID(String cloneUUID)
            throws CPVcSubsystemException, CPVcException {
        return vcCache.getVirtualMachineByCloneUUID(cloneUUID);
    }

    @Override
    public CPVirtualMachine getVirtualMachineByInstanceUUID(String instanceUUID)
            throws CPVcSubsystemException, CPVcException {
        return vcCache.getVirtualMachineByInstanceUUID(instanceUUID);
    }


    /**
     * Unlike most cache lookups here, this declares no checked exception.
     */
    @Override
    public List<CPVirtualMachine> getAllVirtualMachinesByFolder(String folderMoid) {
        return vcCache.getAllVirtualMachinesByFolder(folderMoid);
    }

    /**
     * Filters the cache by folder, InternalVmType and cloneprep uuid together in one call.
     */
    @Override
    public List<CPVirtualMachine> getMatchingInternalVirtualMachines(String folderMoid,
                                                                     InternalVmType type,
                                                                     String cloneprepUuid)
            throws CPVcSubsystemException, CPVcException {
        return vcCache.getMatchingInternalVirtualMachines(folderMoid, type, cloneprepUuid);
    }

    @Override
    public CPFolder getFolderByMoid(String folderMoid) throws CPVcSubsystemException, CPVcException {
        return vcCache.getFolderByMoid(folderMoid);
    }

    /**
     * Both folder lookups go to the cache. Use this variant when the cached folder may be out of
     * date; what refreshing involves is decided by the cache.
     */
    @Override
    public CPFolder refreshAndGetFolderByMoid(String folderMoid)
            throws CPVcSubsystemException, CPVcException {
        return vcCache.refreshAndGetFolderByMoid(folderMoid);
    }

    /**
     * A List is returned because several folders can share a name.
     */
    @Override
    public List<CPFolder> getAllFoldersByName(String name) throws CPVcSubsystemException, CPVcException {
        return vcCache.getAllFoldersByName(name);
    }

    @Override
    public CPFolder getFolderForRPByName(String name, String rpMoid) throws CPVcSubsystemException, CPVcException {
        return vcCache.getFolderForRPByName(name, rpMoid);
    }

    @Override
    public String getRootFolderForVMC(String vmMoid) throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getRootFolderForVMC(vmMoid);
    }

    /**
     * Only the cache receives the MethodFault here; the subsystem is not called.
     */
    @Override
    public void handleMONF(MethodFault methodFault) {
        vcCache.handleMONF(methodFault);
    }

    /**
     * Removing a VM or folder here edits only the cache and does not delete anything through the
     * subsystem. destroyEntity is the separate call for that.
     */
    @Override
    public void removeVMFromCache(String vmMoid) {
        vcCache.removeVMFromCache(vmMoid);
    }

    @Override
    public void removeFolderFromCache(String folderMoid) {
        vcCache.removeFolderFromCache(folderMoid);
    }

    /**
     * This and the following updateXxxInCache methods only write to vcCache. The cache reflects a
     * change only when a caller reports it through these methods.
     */
    @Override
    public void updateVmUuidsAndNameInCache(String vmMoid, String uuid, String name, String biosUuid) {
        vcCache.updateVmUuidsAndNameInCache(vmMoid, uuid, name, biosUuid);
    }

    @Override
    public void updateVmRootSnapshot(String vmMoid, String rootSnapshotMoid) {
        vcCache.updateVmRootSnapshot(vmMoid, rootSnapshotMoid);
    }

    @Override
    public void updateVmNetworksInCache(String vmMoid, String[] networkMoids) {
        vcCache.updateVmNetworksInCache(vmMoid, networkMoids);
    }

    @Override
    public void updateVmUuidInCache(String vmMoid, String uuid) {
        vcCache.updateVmUuidInCache(vmMoid, uuid);
    }

    /**
     * Unlike its neighbouring cache updates, this one declares checked exceptions.
     */
    @Override
    public void updatePrimeIdInCache(String vmMoid, String newValue)
            throws CPVcSubsystemException, CPVcException {
        vcCache.updatePrimeIdInCache(vmMoid, newValue);
    }

    @Override
    public void updateVmFolderInCache(String vmMoid, String folderMoid) {
        vcCache.updateVmFolderInCache(vmMoid, folderMoid);
    }

    @Override
    public CPHost getHostByMoid(String hostMoid) throws CPVcSubsystemException, CPVcException {
        return vcCache.getHostByMoid(hostMoid);
    }

    @Override
    public List<CPHost> getAllHostsInResourcePool(String rpMoid)
            throws CPVcSubsystemException, CPVcException {
        return vcCache.getAllHostsInResourcePool(rpMoid);
    }

    /**
     * Takes a CPComputeResource object rather than an id, so the caller must already hold a cache
     * object, for example one from getClusterForHost.
     */
    @Override
    public List<CPHost> getAllHostsInCluster(CPComputeResource crCO) throws CPVcSubsystemException, CPVcException {
        return vcCache.getAllHostsInCluster(crCO);
    }

    @Override
    public List<CPHost> getAllHosts() throws CPVcSubsystemException, CPVcException {
        return vcCache.getAllHosts();
    }

    /**
     * A resource-pool-scoped variant that leaves out hosts in maintenance.
     * getAllNonMaintenanceHosts gives the connection-wide list, but through the subsystem.
     */
    @Override
    public List<CPHost> getAllNonMaintenanceHostsInResourcePool(String rpMoid)
            throws CPVcSubsystemException, CPVcException {
        return vcCache.getAllNonMaintenanceHostsInResourcePool(rpMoid);
    }

    /**
     * Both cluster lookups read the cache and declare no checked exceptions.
     */
    @Override
    public CPComputeResource getClusterForResourcePool(String rpMoid) {
        return vcCache.getClusterForResourcePool(rpMoid);
    }

    @Override
    public CPComputeResource getClusterForHost(String hostMoid) {
        return vcCache.getClusterForHost(hostMoid);
    }

    @Override
    public CPDatastore getDatastoreByMoid(String dsMoid) throws CPVcSubsystemException, CPVcException {
        return vcCache.getDatastoreByMoid(dsMoid);
    }

    @Override
    public CPDatastoreCluster getDatastoreClusterByMoid(String dsClusterMoid)
            throws CPVcSubsystemException, CPVcException {
        return vcCache.getDatastoreClusterByMoid(dsClusterMoid);
    }

    @Override
    public CPNetwork getNetworkByMoid(String networkMoid) throws CPVcSubsystemException, CPVcException {
        return vcCache.getNetworkByMoid(networkMoid);
    }

    @Override
    public CPDvs getDvsByMoid(String moid) throws CPVcSubsystemException, CPVcException {
        return vcCache.getDvsByMoid(moid);
    }

    /**
     * Reserve and unreserve go to the same cache object. A clone uuid reserved here is released by
     * unreserveVmUuid on this connection; the boolean results are the cache's own.
     */
    @Override
    public boolean reserveVmUuid(String cloneUuid) {
        return vcCache.reserveVmUuid(cloneUuid);
    }

    @Override
    public boolean unreserveVmUuid(String cloneUuid) {
        return vcCache.unreserveVmUuid(cloneUuid);
    }

    /**
     * The async form returns only a boolean, while the sync form returns the cached
     * CPVirtualMachine itself. Use the sync form when the entry is needed right away.
     */
    @Override
    public boolean addVmsToCacheAsync(String vmMoid, String cloneUuid) {
        return vcCache.addVmsToCacheAsync(vmMoid, cloneUuid);
    }

    @Override
    public CPVirtualMachine addVmsToCacheSync(String vmMoid) {
        return vcCache.addVmsToCacheSync(vmMoid);
    }

    /**
     * The choice of link is made entirely by the cache from fullLinks, the clone identifiers, the
     * filter and isLinkedClone.
     */
    @Override
    public InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink getBestLink(
                                      List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks,
                                      String cloneName,
                                      String cloneUUID,
                                      InternalVmViewGenerator.LinkFilter filter,
                                      boolean isLinkedClone)
            throws CPException {
        return vcCache.getBestLink(fullLinks, cloneName, cloneUUID, filter, isLinkedClone);
    }

    /**
     * This picks a datastore end for replica tiering from cloneDses, given an already chosen host
     * link. It declares no checked exception, unlike getBestLink.
     */
    @Override
    public InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd getBestDSLinkForReplicaTiering(
                                                           List<InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd> cloneDses,
                                                           CPVirtualMachine replicaVm,
                                                           InternalVmViewGenerator.ExistingInternalVmView.HostLinkEnd selectedHostLink,
                                                           String cloneName,
                                                           boolean isLC) {
        return vcCache.getBestDSLinkForReplicaTiering(cloneDses, replicaVm, selectedHostLink, cloneName, isLC);
    }

    @Override
    public CPNetwork getBestNetwork(List<CPNetwork> networkList) {
        return vcCache.getBestNetwork(networkList);
    }

    @Override
    public CPDatastore getBestDatastore(String[] datastoreMoids) {
        return vcCache.getBestDatastore(datastoreMoids);
    }

    /**
     * triedHosts lets repeated calls skip hosts already attempted. The set is handed to the cache
     * as given.
     */
    @Override
    public String getBestGPUHostForPowerOn(List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks,
                                           CPVirtualMachine vm,
                                           InternalVmViewGenerator.LinkFilter filter,
                                           Set<String> triedHosts)
            throws CPException{
        return vcCache.getBestGPUHostForPowerOn(fullLinks, vm, filter, triedHosts);
    }

    /**
     * Port reservation pairs with unreservePortOnCache on the same cache and the same CPNetwork
     * object.
     */
    @Override
    public boolean reservePortOnCache(CPNetwork network) {
        return vcCache.reservePortOnCache(network);
    }

    @Override
    public boolean unreservePortOnCache(CPNetwork network) {
        return vcCache.unreservePortOnCache(network);
    }

    /**
     * Returns a map from each unused internal VM to a set of related VMs, as computed by the cache
     * for one client uuid.
     */
    @Override
    public Map<CPVirtualMachine, Set<CPVirtualMachine>> findAllUnusedInternalVms(String clientUuid)
            throws CPVcSubsystemException, CPVcException {
        return vcCache.findAllUnusedInternalVms(clientUuid);
    }

    /**
     * A nested map built by the cache. Unlike the other find methods, it declares the broad
     * CPException.
     */
    @Override
    public Map<String, Map<String, Set<String>>> findAllMovedInternalVms(String clonePrepUuid)
            throws CPException{
        return vcCache.findAllMovedInternalVms(clonePrepUuid);
    }

    @Override
    public List<String> findAllUnusedInternalTemplates(String clientUuid)
            throws CPVcSubsystemException, CPVcException {
        return vcCache.findAllUnusedInternalTemplates(clientUuid);
    }

    @Override
    public Set<String> findAllParentVmsForHost(String clientUuid, String hostMoid)
            throws CPVcSubsystemException, CPVcException {
        return vcCache.findAllParentVmsForHost(clientUuid, hostMoid);
    }

    @Override
    public Set<String> findAllParentVmsForHosts(String clientUuid, Set<String> hostMoids)
            throws CPVcSubsystemException, CPVcException {
        return vcCache.findAllParentVmsForHosts(clientUuid, hostMoids);
    }

    @Override
    public boolean isReplicaUnused(String replicaVmMoid)
            throws CPVcSubsystemException, CPVcException {
        return vcCache.isReplicaUnused(replicaVmMoid);
    }

    /**
     * Checks a parent against a specific replica, so one parent can give different answers for
     * different replica ids.
     */
    @Override
    public boolean isParentUnused(String parentVmMoid, String replicaVmMoid)
            throws CPVcSubsystemException, CPVcException {
        return vcCache.isParentUnused(parentVmMoid, replicaVmMoid);
    }

    @Override
    public boolean isInternalTemplateUnused(String internalTemplateMoid)
            throws CPVcSubsystemException, CPVcException {
        return vcCache.isInternalTemplateUnused(internalTemplateMoid);
    }

    @Override
    public Set<String> findMatchingReplicasForIT(String clientUuid, String itMoid)
            throws CPVcSubsystemException, CPVcException {
        return vcCache.findMatchingReplicasForIT(clientUuid, itMoid);
    }

    /**
     * Declares plain Exception as well as the CP types, so callers must catch Exception. The
     * cluster variant below does the same.
     */
    @Override
    public CustomFieldDef createCustomFieldForHostIfNeeded(String name)
            throws Exception, CPVcSubsystemException, CPVcException {
        return vcSubsystem.createCustomFieldForHostIfNeeded(name);
    }

    @Override
    public CustomFieldDef createCustomFieldForClusterIfNeeded(String name)
            throws Exception, CPVcSubsystemException, CPVcException {
        return vcSubsystem.createCustomFieldForClusterIfNeeded(name);
    }

    @Override
    public void getKmipClustersCheckStatus(VcTaskCompletionCallback vcTaskCb) throws CPVcConnectionException {
        vcSubsystem.getKmipClustersCheckStatus(vcTaskCb);
    }

    @Override
    public void setCustomField(String hostMoid, int key, String value) throws Exception {
        vcSubsystem.setCustomField(hostMoid, key, value);
    }

    /**
     * This overload has no callback and returns nothing, so the caller cannot observe the task's
     * outcome from this call. The next overload adds vcTaskCb.
     */
    @Override
    public void reconfigureClusterTask(String clusterMoid, ClusterConfigSpecEx spec) {
        vcSubsystem.reconfigureClusterTask(clusterMoid, spec);
    }

    @Override
    public void reconfigureClusterTask(String clusterMoid, ClusterConfigSpecEx spec, VcTaskCompletionCallback vcTaskCb){
        vcSubsystem.reconfigureClusterTask(clusterMoid, spec, vcTaskCb);
    }

    /**
     * The disabled methods are read through the subsystem, while updateDisabledMethodsInCache
     * writes them to the cache. Nothing here connects the two.
     */
    @Override
    public String[] getDisabledMethodsByMoid(MoType type, String moId, boolean isForNewVm)
           throws CPVcSubsystemException, CPVcException, CPInvalidParameterException {
        return vcSubsystem.getDisabledMethodsByMoid(type, moId, isForNewVm);
    }

    @Override
    public void updateDisabledMethodsInCache(MoType type, String moid, String[] disableMethods) {
        vcCache.updateDisabledMethodsInCache(type, moid, disableMethods);
    }

    @Override
    public void updateVmDebugStateInCache(String vmMoid, String debugState) {
        vcCache.updateVmDebugStateInCache(vmMoid, debugState);
    }

    /**
     * Returns the version held by the cache. getVcVersionRealtime asks the subsystem instead.
     */
    @Override
    public VcVersion getVcVersion() {
        return vcCache.getVcVersion();
    }

    /**
     * Unlike getFolderByMoid, the root folder comes from the subsystem, even though the result is
     * a CPFolder.
     */
    @Override
    public CPFolder getInventoryRoot() throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getInventoryRoot();
    }

    /**
     * These datacenter-scoped lookups read the cache. getDatastores and getFoldersInDatacenter go
     * through the subsystem.
     */
    @Override
    public CPDatacenter getDatacenterByMoid(String dcMoid) throws CPVcSubsystemException, CPVcException {
        return vcCache.getDatacenterByMoid(dcMoid);
    }

    @Override
    public List<CPResourcePool> getResourcePoolsByDatacenter(String dcMoid)
            throws CPVcSubsystemException, CPVcException {
        return vcCache.getResourcePoolsByDatacenter(dcMoid);
    }

    @Override
    public List<CPDatastore> getDatastoresByDatacenter(String dcMoid)
            throws CPVcSubsystemException, CPVcException {
        return vcCache.getDatastoresByDatacenter(dcMoid);
    }

    @Override
    public List<CPDvsPortGroup> getDvsPortGroupsByDatacenter(String dcMoid)
            throws CPVcSubsystemException, CPVcException {
        return vcCache.getDvsPortGroupsByDatacenter(dcMoid);
    }


    @Override
    public CPResourcePool getResourcePoolByMoid(String rpMoid)
            throws CPVcSubsystemException, CPVcException {
        return vcCache.getResourcePoolByMoid(rpMoid);
    }

    @Override
    public boolean isVmFrozen(String vmMoId) throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.isVmFrozen(vmMoId);
    }

    /**
     * Adds a biosUuid argument that createForkClone lacks. Otherwise it is forwarded in the same
     * order and reports only through vcTaskCb.
     */
    @Override
    public void createInstantClone(String vmName,
                                   String vmMoId,
                                   String folderMoId,
                                   String datastoreMoId,
                                   String rpMoid,
                                   List<OptionValue> extraConfigs,
                                   List<VirtualDeviceConfigSpec> devices,
                                   String biosUuid,
                                   VcTaskCompletionCallback vcTaskCb) {
        vcSubsystem.createInstantClone(vmName, vmMoId, folderMoId, datastoreMoId, rpMoid,
                                       extraConfigs, devices, biosUuid, vcTaskCb);
    }

    @Override
    public ClusterConfigInfo getClusterConfigInfo(String clusterMoid)
           throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getClusterConfigInfo(clusterMoid);
    }

    /**
     * Pairs with commitVGpuSlotsForPowerOff. Only the power-on side carries isTaskSuccess, which
     * is passed through to the cache.
     */
    @Override
    public void commitVGpuSlotsForPowerOn(String hostMoid, String vmMoid, String profileId, boolean isTaskSuccess) {
        vcCache.commitVGpuSlotsForPowerOn(hostMoid, vmMoid, profileId, isTaskSuccess);
    }

    @Override
    public void commitVGpuSlotsForPowerOff(String hostMoid, String vmMoid, String profileId) {
        vcCache.commitVGpuSlotsForPowerOff(hostMoid, vmMoid, profileId);
    }

    /**
     * Two booleans go to the cache as given. Their meaning and any combined effect are defined by
     * the cache.
     */
    @Override
    public void updateEnteringMaintenaceModeStatus(String hostMoid, boolean isEntering, boolean updateInMaintenace) {
        vcCache.updateEnteringMaintenaceModeStatus(hostMoid, isEntering, updateInMaintenace);
    }

    @Override
    public Set<CPComputeResource> getAllClusterComputeResources() {
       return vcCache.getAllClusterComputeResources();
    }

    /**
     * Both the feature set getter and setter forward to the subsystem. This class keeps no copy of
     * the value.
     */
    @Override
    public BigInteger getFeatureSet() {
        return vcSubsystem.getFeatureSet();

    }

    @Override
    public void setFeatureSet(BigInteger featureSet) {
        vcSubsystem.setFeatureSet(featureSet);
    }

    @Override
    public VimClientConfig getVcConfig() {
        return vcSubsystem.getVcConfig();
    }

    /**
     * Compute policies are stored and read through the subsystem as well. The Set is passed on as
     * given.
     */
    @Override
    public void setComputePolicies(Set<ComputePolicy> computePolicies) {
        vcSubsystem.setComputePolicies(computePolicies);
    }

    @Override
    public Set<ComputePolicy> getComputePolicies() {
        return vcSubsystem.getComputePolicies();
    }

    //Deprecated APIs
    @Override
    @Deprecated
    public void createLinkedClone(String vmName, String ssMoId, String dsPath, VcTaskCompletionCallback vcTaskCb) {
        // This still forwards to the subsystem despite the deprecation mark. Deprecated and
        // current methods are interleaved from here on, for example rebootGuest, so check each
        // annotation rather than the method's position.
        vcSubsystem.createLinkedClone(vmName, ssMoId, dsPath, vcTaskCb);
    }

    @Override
    @Deprecated
    public void createClone(String vmName, String vmMoId, String folderMoId, String datastoreMoId,
            String resourcePoolMoId, boolean isSparse, VcTaskCompletionCallback vcTaskCb) {
        vcSubsystem.createClone(vmName, vmMoId, folderMoId, datastoreMoId, resourcePoolMoId, isSparse, vcTaskCb);
    }

    @Override
    @Deprecated
    public void createClone(String vmName,
                            String vmMoId,
                            String snapshotMoId,
                            String folderMoId,
                            String datastoreMoId,
                            String resourcePoolMoId,
                            String hostMoId,
                            boolean isSparse,
                            VirtualDisk.RelocateDiskMoveOptions diskMoveOptions,
                            VcTaskCompletionCallback vcTaskCb) {
        vcSubsystem.createClone(vmName, vmMoId, folderMoId, datastoreMoId, resourcePoolMoId, isSparse, vcTaskCb);
    }

    /**
     * All twelve parameters are forwarded in order to the subsystem's createClone50.
     */
    @Override
    @Deprecated
    public void createClone50(String vmName,
                              String vmMoId,
                              String snapshotMoId,
                              String folderMoId,
                              String datastoreMoId,
                              String resourcePoolMoId,
                              String hostMoId,
                              boolean isSparse,
                              VirtualDisk.RelocateDiskMoveOptions diskMoveOptions,
                              VirtualDisk.DeltaDiskFormat deltaDiskFormat,
                              int grainSizeKb,
                              VcTaskCompletionCallback vcTaskCb) {
        vcSubsystem.createClone50(vmName,
                                  vmMoId,
                                  snapshotMoId,
                                  folderMoId,
                                  datastoreMoId,
                                  resourcePoolMoId,
                                  hostMoId,
                                  isSparse,
                                  diskMoveOptions,
                                  deltaDiskFormat,
                                  grainSizeKb, vcTaskCb);
    }

    /**
     * This returns nothing and declares no checked exception. Registration results reach the
     * caller only through vcTaskCb.
     */
    @Override
    @Deprecated
    public void registerVm(String folderMoId, String vmName, String dsPath,
            String resourcePoolMoId, String hostMoId, VcTaskCompletionCallback vcTaskCb) {
        vcSubsystem.registerVm(folderMoId, vmName, dsPath, resourcePoolMoId, hostMoId, vcTaskCb);

    }

    @Override
    public void rebootGuest(String vmMoId) throws CPVcSubsystemException, CPVcException {
        vcSubsystem.rebootGuest(vmMoId);
    }

    /**
     * A batch form that covers all ids in moids for the listed properties in one subsystem call.
     */
    @Override
    public Map<String, CPVirtualMachine.VmRuntimeProperties> getVmsRuntimePropertiesMap(Set<String> moids, List<String> properties)
            throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getVmsRuntimePropertiesMap(moids, properties);
    }

    @Override
    @Deprecated
    public void setMachineDotId(String vmMoId, String value, VcTaskCompletionCallback vcTaskCb) {
        vcSubsystem.setMachineDotId(vmMoId, value, vcTaskCb);
    }

    /**
     * A deprecated lookup that still declares the full set of checked exceptions.
     */
    @Override
    @Deprecated
    public VcType.HostServiceTicket getNfcTicketByDiskKey(String vmMoId, int diskKey)
            throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException {
        return vcSubsystem.getNfcTicketByDiskKey(vmMoId, diskKey);
    }

    /**
     * Reads a compute resource through the subsystem rather than the cache, unlike
     * getClusterForHost and getClusterForResourcePool.
     */
    @Override
    public CPComputeResource getComputeResourceByMoid(String crMoid) throws CPVcSubsystemException, CPVcException{
        return vcSubsystem.getComputeResourceByMoid(crMoid);
    }

    @Override
    public List<CPDatastore> getDatastores() throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getDatastores();
    }

    @Override
    public List<CPDatastore> getDatastoresInCluster(String clusterMoid) throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getDatastoresInCluster(clusterMoid);
    }

    @Override
    public List<CPDvsPortGroup> getAllDvsPortGroups() throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getAllDvsPortGroups();
    }

    /**
     * The deprecated file and disk operations each declare CPVcConnectionException and also report
     * through vcTaskCb.
     */
    @Override
    @Deprecated
    public void copyFile(String sourceName, String sourceDatacenter, String destinationName,
                        String destinationDatacenter, boolean force, VcTaskCompletionCallback vcTaskCb)
            throws CPVcConnectionException {
        vcSubsystem.copyFile(sourceName, sourceDatacenter, destinationName, destinationDatacenter, force, vcTaskCb);
    }

    @Override
    @Deprecated
    public void copyDisk(String sourcePath, String sourceDatacenterMoId, String destinationPath,
                                String destinationDatacenterMoId, boolean force, VcTaskCompletionCallback vcTaskCb)
        throws CPVcConnectionException {
        vcSubsystem.copyDisk(sourcePath, sourceDatacenterMoId, destinationPath, destinationDatacenterMoId, force, vcTaskCb);
    }

    @Override
    @Deprecated
    public void deleteFile(String name, String datacenter, VcTaskCompletionCallback vcTaskCb) throws CPVcConnectionException {
        vcSubsystem.deleteFile(name, datacenter, vcTaskCb);
    }

    /**
     * clazz is passed on so the subsystem has the runtime type, which a generic T cannot supply
     * after erasure. The explicit type witness ties the delegate's result to the same T.
     */
    @Override
    public <T> T getSingleProperty(String moId, MoType type, String propName, Class<T> clazz) throws
        CPVcSubsystemException, CPVcException {
        return vcSubsystem.<T>getSingleProperty(moId, type, propName, clazz);
    }

    /**
     * Only the subsystem is shut down; vcCache receives no call from here.
     */
    @Override
    public void shutdown() {
        vcSubsystem.shutdown();
    }

    @Override
    public List<SnapshotTree> getSnapshotsByVmMoid(String vmMoId)
            throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getSnapshotsByVmMoid(vmMoId);
    }

    @Override
    public void enableForkParent(String vmName, String vmMoId, VcTaskCompletionCallback vcTaskCb) {
        vcSubsystem.enableForkParent(vmName, vmMoId, vcTaskCb);
    }

    @Override
    public List<CPOpaqueNetwork> getAllOpaqueNetworks() throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getAllOpaqueNetworks();
    }

    /**
     * Unlike the subsystem lookups around it, this declares no checked exception.
     */
    @Override
    public List<CPVirtualMachine> getAllVirtualMachinesForFolders(List<CPFolder> folders) {
        return vcSubsystem.getAllVirtualMachinesForFolders(folders);
    }

    @Override
    public List<CPFolder> getAllFolders() throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getAllFolders();
    }

    @Override
    public List<CPFolder> getFoldersInDatacenter(String dcMoid) throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getFoldersInDatacenter(dcMoid);
    }

    @Override
    public List<CPNetwork> getAllNetworks() throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getAllNetworks();
    }

    @Override
    public List<CPNetwork> getNetworksInDatacenter(String dcMoid) throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getNetworksInDatacenter(dcMoid);
    }

    @Override
    public List<CPNetwork> getNetworksInCluster(String clusterMoid) throws CPVcSubsystemException, CPVcException{
        return vcSubsystem.getNetworksInCluster(clusterMoid);
    }

    /**
     * Declares plain Exception, so callers must catch Exception.
     */
    @Override
    public int getFreePortCount(String dvsMoid, String portGroupKey) throws CPVcConnectionException, Exception {
        return vcSubsystem.getFreePortCount(dvsMoid, portGroupKey);
    }

    @Override
    public Set<CPResourcePool> getAllResourcePoolsInCluster(String clusterMoid) {
        return vcSubsystem.getAllResourcePoolsInCluster(clusterMoid);
    }

    @Override
    public List<CustomizationSpecInfo> getCustomizationSpecInfo() throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getCustomizationSpecInfo();
    }

    @Override
    public List<CPDatacenter> getAllDatacenters() throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getAllDatacenters();
    }

    /**
     * Tag-based lookups add CPVapiException to the usual pair. getAllVirtualMachinesWithTags below
     * does the same.
     */
    @Override
    public Set<CPVirtualMachine> getAllMasterVirtualMachines(Set<String> tagNames)
            throws CPVcSubsystemException, CPVcException, CPVapiException {
        return vcSubsystem.getAllMasterVirtualMachines(tagNames);
    }

    /**
     * The cache-side partner of reconfigReplicaForIT. The caller has to invoke both to change the
     * VM and the cache.
     */
    @Override
    public void updateItUuidForReplicaVm(String vmMoid, String newItUuid)
            throws CPVcSubsystemException, CPVcException {
        vcCache.updateItUuidForReplicaVm(vmMoid, newItUuid);
    }

    /**
     * The manager is requested from the subsystem on each call; no reference to the one used to
     * build vcCache is kept here.
     */
    @Override
    public CacheManager getCacheManager() {
        return vcSubsystem.getCacheManager();
    }

    @Override
    public List<CPComputeResource> getClustersInDatacenter(String dcMoid) throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getClustersInDatacenter(dcMoid);
    }

    @Override
    public List<CPDatastore> getDatastoresByMoids(Set<String> datastoreMoids)
            throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getDatastoresByMoids(datastoreMoids);
    }

    @Override
    public List<CPNetwork> getNetworksByMoids(Set<String> networkMoids)
            throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getNetworksByMoids(networkMoids);
    }

    /**
     * Goes to the subsystem each time, in contrast to getVcVersion, which reads the cache.
     */
    @Override
    public VcVersion getVcVersionRealtime()
            throws CPVcConnectionException, CPInternalErrorException {
        return vcSubsystem.getVcVersionRealtime();
    }

    @Override
    public Set<CPVirtualMachine> getVirtualMachinesForTemplate(String templateId)
            throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getVirtualMachinesForTemplate(templateId);
    }

    @Override
    public List<CPFolder> getFolderForAllDCs(String name) throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getFolderForAllDCs(name);
    }

    @Override
    public List<CPHost> getAllNonMaintenanceHosts() throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getAllNonMaintenanceHosts();
    }

    @Override
    public Set<CPVirtualMachine> getAllVirtualMachinesWithTags(Set<String> tagNames)
            throws CPVcSubsystemException, CPVcException, CPVapiException {
        return vcSubsystem.getAllVirtualMachinesWithTags(tagNames);
    }

    @Override
    public String getVMwareToolsVersionStatus2(String vmMoId)
            throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getVMwareToolsVersionStatus2(vmMoId);
    }

    @Override
    public boolean isVMwareToolsOk(String vmMoId) throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.isVMwareToolsOk(vmMoId);
    }

    @Override
    public boolean isVMwareToolsRunning(String vmMoId) throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.isVMwareToolsRunning(vmMoId);
    }

    /**
     * Guest operations declare CpGuestException, a type from this package that differs in case
     * from the CP* exceptions. The auth object can come from setGuestVMAuth.
     */
    @Override
    public boolean pushGuestFile(String vmMoId,
                                 NamePasswordAuthentication auth,
                                 String sourceFilePath,
                                 String destFilePath,
                                 boolean overwrite) throws CpGuestException{
        return vcSubsystem.pushGuestFile(vmMoId, auth, sourceFilePath, destFilePath, overwrite);
    }

    @Override
    public NamePasswordAuthentication setGuestVMAuth(String guestVMUsername, String guestVMPassword) {
        return vcSubsystem.setGuestVMAuth(guestVMUsername, guestVMPassword);
    }

    @Override
    public List<GuestFileInfo> listGuestFiles(String vmMoId,
                                              NamePasswordAuthentication auth,
                                              String dirPath,
                                              int fileCount,
                                              int startIndex) throws CpGuestException{
        return vcSubsystem.listGuestFiles(vmMoId, auth, dirPath, fileCount, startIndex);
    }

    @Override
    public boolean deleteGuestFile(String vmMoId, NamePasswordAuthentication auth, String fullFilePath)
            throws CpGuestException{
        return vcSubsystem.deleteGuestFile(vmMoId, auth, fullFilePath);
    }

    /**
     * The returned long matches the long pids that listGuestProcesses and terminateGuestProcess
     * accept.
     */
    @Override
    public long startGuestProgram(String vmMoId, NamePasswordAuthentication auth, GuestProgramSpec spec)
            throws CpGuestException {
        return vcSubsystem.startGuestProgram(vmMoId, auth, spec);
    }

    @Override
    public List<GuestProcessInfo> listGuestProcesses(String vmMoId,
                                                     NamePasswordAuthentication auth,
                                                     List<Long> pids)
            throws CpGuestException{
        return vcSubsystem.listGuestProcesses(vmMoId, auth, pids);
    }

    @Override
    public boolean terminateGuestProcess(String vmMoId, NamePasswordAuthentication auth, long pid)
            throws CpGuestException{
        return vcSubsystem.terminateGuestProcess(vmMoId, auth, pid);
    }

    @Override
    public boolean createGuestDirectory(String vmMoId,
                                        NamePasswordAuthentication auth,
                                        String fullDirPath,
                                        boolean createParents)
            throws CpGuestException{
        return vcSubsystem.createGuestDirectory(vmMoId, auth, fullDirPath, createParents);
    }

    @Override
    public boolean deleteGuestDirectory(String vmMoId,
                                        NamePasswordAuthentication auth,
                                        String fullDirPath,
                                        boolean recursive)
            throws CpGuestException{
        return vcSubsystem.deleteGuestDirectory(vmMoId, auth, fullDirPath, recursive);
    }

    /**
     * This reports through vcTaskCb and can also throw checked exceptions.
     */
    @Override
    public void promoteDisks(String vmMoId, boolean unlink, VcTaskCompletionCallback vcTaskCb) throws CPVcSubsystemException, CPVcException {
        vcSubsystem.promoteDisks(vmMoId, unlink, vcTaskCb);
    }

    @Override
    public void removeAllSnapshots(String vmMoId, VcTaskCompletionCallback vcTaskCb) {
        vcSubsystem.removeAllSnapshots(vmMoId, vcTaskCb);
    }

    /**
     * The copy and move disk operations add CPInternalErrorException to the usual pair while also
     * reporting through vcTaskCb.
     */
    @Override
    public void copyVirtualDisk(String vmMoId, String destPath, boolean force, VcTaskCompletionCallback vcTaskCb)
            throws CPInternalErrorException, CPVcSubsystemException, CPVcException {
        vcSubsystem.copyVirtualDisk(vmMoId, destPath, force, vcTaskCb);
    }

    @Override
    public ComputeOverrideSpec getSnapshotComputeProperties(String snapshotMoid) throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getSnapshotComputeProperties(snapshotMoid);
    }

    @Override
    public List<SnapshotTree> getSnapshotsByVmUuid(String vmUuid) throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getSnapshotsByVmUuid(vmUuid);
    }

    @Override
    public boolean isVsan2Datastore(String dsMoId) throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.isVsan2Datastore(dsMoId);
    }

    @Override
    public void moveVirtualDisk(String vmMoId, String sourcePath, String destPath, boolean force, VcTaskCompletionCallback vcTaskCb) throws CPInternalErrorException, CPVcSubsystemException, CPVcException {
        vcSubsystem.moveVirtualDisk(vmMoId, sourcePath, destPath, force, vcTaskCb);
    }

    /**
     * Declares no checked exception, although getVMDisks and getAllDisksForVm do, so a subsystem
     * failure here can reach the caller only as an unchecked exception.
     */
    @Override
    public VirtualDevice getDiskFromVm(String vmMoid, String name) {
       return vcSubsystem.getDiskFromVm(vmMoid, name);
    }
}
