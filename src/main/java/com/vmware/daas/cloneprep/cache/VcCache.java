/*
 * Wraps a CacheManager that holds cached vCenter inventory objects such as VMs, folders, hosts,
 * resource pools, datastores, networks and snapshots. Nearly every read or update first passes
 * through ensureCacheInitialized. That method waits on a lock-and-condition pair until the
 * volatile flag is set, then asserts that the CacheManager itself has finished initializing. Most
 * public methods check their moid arguments, wait, and delegate to one of the manager's per-type
 * stores. Several queries first collect the moids of the replica, parent and internal-template
 * folders by name and pass those sets down to the VM store. A ManagedObjectNotFound fault evicts
 * the missing VM or folder and forces a full cache refresh.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.ManagedObjectNotFound;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.MethodFault;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;

/**
 * Thin layer over the {@link CacheManager} that makes sure the cache is
 * initialized before it is used or updated.
 */
public class VcCache implements IVcCache {
    /**
     * The single backing cache; every store getter (getVmStore, getFStore, getHStore and the
     * others) and every update is reached through it.
     */
    private final CacheManager cm;
    /**
     * Connection settings, read here only to put the service URL and user name into
     * CPVcUnexpectedResultException when a resource pool or compute resource cannot be resolved.
     */
    private VimClientConfig vimConfig;

    // Make sure the initialization of CacheManager is complete before using/updating the cache.
    private volatile boolean isVcCacheInitialized = false;
    /**
     * Guards vcInitCondition; the constructor holds it while setting the flag and calling
     * signalAll, and ensureCacheInitialized holds it while awaiting.
     */
    private final ReentrantLock vcInitLock = new ReentrantLock();
    /**
     * Signalled once, from the constructor, to wake every thread parked in ensureCacheInitialized.
     */
    private final Condition vcInitCondition = vcInitLock.newCondition();
    /**
     * Upper bound, in minutes, on a single wait in ensureCacheInitialized; after 10 minutes
     * without a signal the wait returns and the assertion on the flag decides the outcome.
     */
    private static final long MAX_CM_INIT_WAIT_TIME_MIN = 10;

    private static final Logger log = Logger.getLogger(VcCache.class);

    /**
     * Creates the VC cache.
     * @param cm The {@link CacheManager} to reuse internal cache implementation
     * @param vimConfig Config for connecting to vc
     */
    public VcCache(CacheManager cm, VimClientConfig vimConfig) {
        // All three connection settings must be non-empty; the service URL and user name are later
        // embedded in exceptions, while the encrypted password is only checked for presence here.
        Assert.that(StringUtils.isNotEmpty(vimConfig.getServiceUrl()), "Vc url cannot be empty.");
        Assert.that(StringUtils.isNotEmpty(vimConfig.getUsername()), "Username is null or empty.");
        Assert.that(StringUtils.isNotEmpty(vimConfig.getEncryptedPassword()), "Encrypted password is null or empty.");

        this.cm = cm;
        this.vimConfig = vimConfig;

        // Setting the flag under the lock and then calling signalAll releases any thread already
        // waiting; because the flag is volatile, later callers that see true skip the lock
        // entirely.
        try {
            vcInitLock.lock();
            isVcCacheInitialized = true;

            // Update all the waiting threads that VC cache is initialized.
            vcInitCondition.signalAll();
        } finally {
            vcInitLock.unlock();
        }

        // This marks only the wrapper as ready; the CacheManager's own readiness is checked again
        // on each use through ensureCacheInitialized.
        log.info("VC Cache is been initialized.");
    }

    /**
     * Ensures the VC and the underline cache is initialized before usage.
     */
    private void ensureCacheInitialized() {
        // Check if VC cache is initialized, if not then wait for it.
        if (!isVcCacheInitialized) {
            // The fast path skips the lock once the volatile flag reads true; only an unset flag
            // leads to a timed wait, which ends on signalAll, on timeout or on interrupt.
            try {
                vcInitLock.lock();

                // Wait for MAX_CM_INIT_WAIT_TIME time.
                vcInitCondition.await(MAX_CM_INIT_WAIT_TIME_MIN, TimeUnit.MINUTES);
            } catch (InterruptedException ie) {
                // The interrupt status is restored rather than swallowed, and control falls
                // through to the assertion below, which fails if the flag is still unset.
                Thread.currentThread().interrupt();
            } finally {
                vcInitLock.unlock();
            }
        }

        // Both checks run on every call, including the fast path: the wrapper flag first, then
        // cm.ensureInitalization(), whose false result makes the second assertion fail.
        Assert.that(isVcCacheInitialized, "VcCache failed to initialize in time.");
        Assert.that(cm.ensureInitalization(), "CacheManager failed to initialize in time.");
    }

    @Override
    public boolean addVmsToCacheAsync(String vmMoid, String cloneUuid) {
        ensureCacheInitialized();
        // Only the wait is added here; the boolean result comes straight from the cache manager.
        return cm.addVmsToCacheAsync(vmMoid, cloneUuid);
    }
    @Override
    public CPVirtualMachine addVmsToCacheSync(String vmMoid) {
        // The moid is checked before waiting, so an empty moid fails at once instead of after a
        // possible wait; most methods below keep this order.
        Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null during cache refresh.");
        ensureCacheInitialized();
        return cm.addVmsToCacheSync(vmMoid);
    }

    @Override
    public void commitVGpuSlotsForPowerOn(String hostMoid, String vmMoid, String cloneName, String profileId, boolean isTaskSuccess) {
        // The power-on and power-off commits pass the host, VM and vGPU profile straight to the
        // cache manager; the power-on variant also forwards the clone name and the task outcome
        // flag.
        ensureCacheInitialized();
        cm.commitVGpuSlotsForPowerOn(hostMoid, vmMoid, cloneName, profileId, isTaskSuccess);
    }
    @Override
    public void commitVGpuSlotsForPowerOff(String hostMoid, String vmMoid, String profileId) {
        ensureCacheInitialized();
        cm.commitVGpuSlotsForPowerOff(hostMoid, vmMoid, profileId);
    }

    /**
     * Returns resource-pool moid → destination-folder moid → moids of this client's parent,
     * replica and internal-template VMs that are not yet in that folder. For example, a client
     * replica vm-7 in pool rp-1, whose datacenter maps REPLICA to folder f-2 while its current
     * parent is f-9, yields {rp-1: {f-2: [vm-7]}}. A VM already under f-2 is left out, and an
     * empty map means nothing needs moving.
     */
    @Override
    public Map<String, Map<String, Set<String>>> findAllMovedInternalVms(String clonePrepUuid) throws CPException {
        ensureCacheInitialized();
        // Scans every cached VM, so the cost grows with the whole inventory rather than with this
        // client's VMs.
        Set<CPVirtualMachine> vms = cm.getVmStore().getAllVirtualMachines();
        Map<String, Map<String, Set<String>>> rpFolderVmsMap =
            new HashMap<String, Map<String, Set<String>>>();

        // Per-call memo of datacenter moid → internal VM type → folder moid, so each datacenter's
        // folders are fetched once however many VMs live there.
        Map<String, Map<InternalVmType, String>> dcFolderMap =
            new HashMap<String, Map<InternalVmType, String>>();
        for (CPVirtualMachine vm : vms) {
            // Only VMs whose client UUID matches belong to this clone-prep instance; equals is
            // called on the argument, so clonePrepUuid must be non-null.
            if (!clonePrepUuid.equals(vm.getClientUuid())) {
                continue;
            }

            // A VM that is none of parent, replica or internal template is never a move candidate.
            if (!vm.isParentVm() &&
                !vm.isReplicaVm() &&
                !vm.isInternalTemplateVm()) {
                continue;
            }

            String dcMoid = vm.getDataCenterMoid();
            // Must run before the get below, because it fills the memo entry for dcMoid that
            // getDestFolderForInternalVm reads.
            populateDestFoldersForInternalVms(dcMoid, dcFolderMap);

            String destFolderMoid =
                getDestFolderForInternalVm(vm, dcFolderMap.get(dcMoid));
            // A datacenter without the matching internal folder yields null; that VM is skipped
            // for this pass rather than failing the whole scan.
            if (destFolderMoid == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Cannot find folder: " + Util.getResyncVmFolderName() +
                        ". Try to move internal vm: " + vm.getMoid() + " later");
                }
                continue;
            }

            Map<String, Set<String>> folderVmsMap = null;
            // Only VMs that are not yet in their destination folder need moving.
            if (!destFolderMoid.equals(vm.getParent())) {
                String rpMoid = vm.getResourcePool();
                // Creates the inner map the first time a VM in this resource pool needs moving;
                // the get that follows returns that map whether it was just created or already
                // existed.
                if (!rpFolderVmsMap.containsKey(rpMoid)) {
                    folderVmsMap = rpFolderVmsMap.put(rpMoid, new HashMap<String, Set<String>>());
                }
                folderVmsMap = rpFolderVmsMap.get(rpMoid);
                // The same lazy creation one level down: one set of VM moids per destination
                // folder, so a moid added twice appears once.
                if (!folderVmsMap.containsKey(destFolderMoid)) {
                    folderVmsMap.put(destFolderMoid, new HashSet<String>());
                }
                folderVmsMap.get(destFolderMoid).add(vm.getMoid());
            }
        }
        return rpFolderVmsMap;
    }

    /**
     * Collects the moids of every folder bearing the parent-VM folder name, across all
     * datacenters, and lets the VM store pick this client's parent VMs on the host; with no such
     * folder an empty set is passed rather than null.
     */
    @Override
    public Set<String> findAllParentVmsForHost(String clientUuid, String hostMoid) throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        List<CPFolder> pFolders = cm.getFStore().getAllFoldersByName(Util.getParentVmFolderName());
        Set<String> pFolderMoids = new HashSet<String>();
        if(pFolders != null) {
            for (CPFolder pFolder : pFolders) {
                pFolderMoids.add(pFolder.getMoid());
            }
        }
        
        return cm.getVmStore().findAllParentVmsForHost(clientUuid, hostMoid, pFolderMoids);
    }
    /**
     * Gathers replica, parent and internal-template folder moids by name and hands them to the VM
     * store. Replica folders are required: if none exist, null is returned without querying the
     * store. Missing parent or template folders just give empty sets.
     */
    @Override
    public Map<CPVirtualMachine, Set<CPVirtualMachine>> findAllUnusedInternalVms(String clientUuid) throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        List<CPFolder> rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
        List<CPFolder> pFolders = cm.getFStore().getAllFoldersByName(Util.getParentVmFolderName());
        List<CPFolder> itFolders = cm.getFStore().getAllFoldersByName(
              Util.getInternalTemplateFolderName());

        if (rFolders == null) {
            return null;
        }

        // Each set is built even when its folder list was null, so the store never receives a null
        // set.
        Set<String> rFolderMoids = new HashSet<String>();
        Set<String> pFolderMoids = new HashSet<String>();
        Set<String> itFolderMoids = new HashSet<String>();
        for (CPFolder rFolder : rFolders) {
            rFolderMoids.add(rFolder.getMoid());
        }
        if(pFolders != null) {
            for (CPFolder pFolder : pFolders) {
                pFolderMoids.add(pFolder.getMoid());
            }
        }
        if(itFolders != null) {
            for(CPFolder itFolder : itFolders) {
                itFolderMoids.add(itFolder.getMoid());
            }
        }
        
        return cm.getVmStore().findAllUnusedInternalVms(clientUuid, rFolderMoids, pFolderMoids,
              itFolderMoids);
    }
    /**
     * Mirrors findAllUnusedInternalVms with the roles swapped: internal-template folders are
     * required (null result when absent) and replica folders are optional; parent folders are not
     * consulted.
     */
    @Override
    public List<String> findAllUnusedInternalTemplates(String clientUuid) throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        List<CPFolder> rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
        List<CPFolder> itFolders = cm.getFStore().getAllFoldersByName(Util.getInternalTemplateFolderName());

        if (itFolders == null) {
            return null;
        }

        Set<String> rFolderMoids = new HashSet<String>();
        Set<String> itFolderMoids = new HashSet<String>();
        if (rFolders != null) {
            for (CPFolder rFolder : rFolders) {
                rFolderMoids.add(rFolder.getMoid());
            }
        }
        for (CPFolder itFolder : itFolders) {
            itFolderMoids.add(itFolder.getMoid());
        }

        return cm.getVmStore().findAllUnusedInternalTemplates(clientUuid, rFolderMoids, itFolderMoids);
    }
    /**
     * Returns null when no replica folder exists; otherwise passes the replica folder moids and
     * the internal template moid to the VM store for matching.
     */
    @Override
    public Set<String> findMatchingReplicasForIT(String clientUuid, String itMoid) throws CPVcSubsystemException, CPVcException  {
        ensureCacheInitialized();
        List<CPFolder> rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());

        if (rFolders == null) {
            return null;
        }

        Set<String> rFolderMoids = new HashSet<String>();
        for (CPFolder rFolder : rFolders) {
            rFolderMoids.add(rFolder.getMoid());
        }
        return cm.getVmStore().findMatchingReplicasForIT(clientUuid, rFolderMoids, itMoid);
    }

    @Override
    public Set<CPComputeResource> getAllClusterComputeResources() {
        ensureCacheInitialized();
        return cm.getAllClusterComputeResources();
    }
    /**
     * Folder names can repeat across datacenters, so a list comes back; the methods in this class
     * treat a null list as no folder of that name.
     */
    @Override
    public List<CPFolder> getAllFoldersByName(String name) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(name), "Folder name cannot be null.");

        ensureCacheInitialized();

        if (log.isDebugEnabled()) {
            log.debug("Getting folder object for folder name " + name);
        }
        return cm.getFStore().getAllFoldersByName(name);
    }

    /**
     * Resolves pool → owning compute resource → its host moids → cached host objects; an unknown
     * pool or compute resource throws CPVcUnexpectedResultException from
     * getComputeResourceForResourcePool instead of returning null.
     */
    @Override
    public List<CPHost> getAllHostsInResourcePool(String rpMoid) throws CPVcSubsystemException, CPVcException        {
        ensureCacheInitialized();
        CPComputeResource crCO = getComputeResourceForResourcePool(rpMoid);
        return cm.getHStore().getAllHostsByMoids(crCO.getHosts());
    }
    /**
     * Takes an already resolved compute resource, so unlike the resource-pool variants no pool
     * lookup can fail here; the host moids come from crCO.
     */
    @Override
    public List<CPHost> getAllHostsInCluster(CPComputeResource crCO) throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getHStore().getAllHostsByMoids(crCO.getHosts());
    }
    @Override
    public List<CPHost> getAllHosts() throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getHStore().getAllHosts();
    }
    /**
     * Same resolution path as getAllHostsInResourcePool, but asks the host store for the
     * non-maintenance subset of the compute resource's hosts.
     */
    @Override
    public List<CPHost> getAllNonMaintenanceHostsInResourcePool(String rpMoid) throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        CPComputeResource crCO = getComputeResourceForResourcePool(rpMoid);
        return cm.getHStore().getAllNonMaintenanceHosts(crCO.getHosts());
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
    /**
     * The placement choices (best link, datastore link for replica tiering, network, datastore,
     * GPU host) are all made by the cache manager from its cached data; this class adds only the
     * initialization wait.
     */
    @Override
    public InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink getBestLink(
            List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks,
            String cloneName, InternalVmViewGenerator.LinkFilter filter, boolean isLinkedClone)
            throws CPException {
        ensureCacheInitialized();
        return cm.getBestLink(fullLinks, cloneName, filter, isLinkedClone);
    }
    @Override
    public InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd getBestDSLinkForReplicaTiering(
            List<InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd> cloneDses,
            CPVirtualMachine replicaVm,
            InternalVmViewGenerator.ExistingInternalVmView.HostLinkEnd selectedHostLink,
            String cloneName,
            boolean isLC) {
        ensureCacheInitialized();
        return cm.getBestDSLinkForReplicaTiering(cloneDses, replicaVm,
                selectedHostLink, cloneName, isLC);
    }
    @Override
    public CPNetwork getBestNetwork(List<CPNetwork> networkList) {
        ensureCacheInitialized();
        return cm.getBestNework(networkList);
    }
    @Override
    public CPDatastore getBestDatastore(String[] datastoreMoids) {
        ensureCacheInitialized();
        return cm.getBestDatastore(datastoreMoids);
    }
    @Override
    public String getBestGPUHostForPowerOn(List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks,
            CPVirtualMachine vm, InternalVmViewGenerator.LinkFilter filter, Set<String> triedHosts) throws CPException {
        ensureCacheInitialized();
        return cm.getBestGPUHostForPowerOn(fullLinks, vm, filter, triedHosts);
    }
    /**
     * Unlike getComputeResourceForResourcePool, lookup failures here are logged and turned into a
     * null return instead of an exception, so callers must check for null. The pool's owner moid
     * serves as the compute resource moid.
     */
    @Override
    public CPComputeResource getClusterForResourcePool(String rpMoid) {
        Assert.that(StringUtils.isNotEmpty(rpMoid), "Resource pool moid cannot be null.");

        ensureCacheInitialized();

        CPResourcePool rpCO = null;
        try {
            rpCO =
                cm.getRpStore().getResourcePool(rpMoid);
        } catch (CPException e) {
            log.error("Unable to find resource pool with moid " + rpMoid, e);
        }

        // Reached both when the store threw (already logged above) and when it returned null.
        if (rpCO == null) {
            return null;
        }

        CPComputeResource cr = null;
        try {
            cr =  cm.getCRStore().getComputeResource(rpCO.getOwner());
        } catch (CPException e) {
            log.error("Unable to find compute resource with the moid " + rpCO.getOwner(), e);
            return null;
        }
        return cr;
    }
    /**
     * Same null-on-failure contract as getClusterForResourcePool, except that the host's parent
     * moid names the compute resource.
     */
    @Override
    public CPComputeResource getClusterForHost(String hostMoid) {
        Assert.that(StringUtils.isNotEmpty(hostMoid), "Host moid cannot be null.");

        ensureCacheInitialized();

        CPHost hCO = null;
        try {
            hCO =
                cm.getHStore().getHost(hostMoid);
        } catch (CPException e) {
            log.error("Unable to find Host with the moid " + hostMoid, e);
        }
        if (hCO == null) {
            return null;
        }
        CPComputeResource cr = null;
        try {
            cr = cm.getCRStore().getComputeResource(hCO.getParent());
        } catch (CPException e) {
            log.error("Unable to find compute resource with the moid " + hCO.getParent(), e);
            return null;
        }
        return cr;
    }
    @Override
    public CPDatacenter getDatacenterByMoid(String dcMoid)
            throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getDcStore().getDatacenter(dcMoid);
    }
    @Override
    public CPDatastore getDatastoreByMoid(String dsMoid)
            throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(dsMoid), "Datastore moid cannot be null.");

        ensureCacheInitialized();

        if (log.isDebugEnabled()) {
            log.debug("Getting datastore object for " + dsMoid);
        }

        return cm.getDSStore().getDatastore(dsMoid);
    }
    @Override
    public CPDatastoreCluster getDatastoreClusterByMoid(String dsClusterMoid) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(dsClusterMoid), "Datastore cluster moid cannot be null.");

        ensureCacheInitialized();

        if (log.isDebugEnabled()) {
            log.debug("Getting datastore cluster object for " + dsClusterMoid);
        }

        return cm.getDSClusterStore().getDatastoreCluster(dsClusterMoid);
    }
    @Override
    public List<CPDatastore> getDatastoresByDatacenter(String dcMoid)
            throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getDSStore().getDatastoresByDatacenter(dcMoid);
    }
    @Override
    public CPDvs getDvsByMoid(String moid) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(moid), "Dvs moid cannot be null.");

        ensureCacheInitialized();

        if (log.isDebugEnabled()) {
            log.debug("Getting Dvs object for " + moid);
        }
        return cm.getDvsStore().getDvs(moid);
    }
    @Override
    public List<CPDvsPortGroup> getDvsPortGroupsByDatacenter(String dcMoid)
            throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getDvsPortGroupStore().getDvsPortGroupByDatacenter(dcMoid);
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

    /**
     * Folder names are only meaningful within a datacenter, so the pool is first resolved to its
     * datacenter and the name is then looked up there.
     */
    @Override
    public CPFolder getFolderForRPByName(String name, String rpMoid) throws CPVcSubsystemException,
            CPVcException {
        Assert.that(StringUtils.isNotEmpty(name), "Folder name cannot be null.");
        Assert.that(StringUtils.isNotEmpty(rpMoid), "Resource pool moid cannot be null.");

        ensureCacheInitialized();

        if (log.isDebugEnabled()) {
            log.debug("Getting folder object for folder name " + name +
                    " and resourcePool " + rpMoid);
        }
        CPResourcePool rpCO =
            cm.getRpStore().getResourcePool(rpMoid);
        return cm.getFStore().getFolderForDCByName(name,
                rpCO.getDataCenterMoid());
    }
    @Override
    public CPHost getHostByMoid(String hostMoid) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(hostMoid), "Host moid cannot be null.");

        ensureCacheInitialized();

        if (log.isDebugEnabled()) {
            log.debug("Getting host object for " + hostMoid);
        }

        return cm.getHStore().getHost(hostMoid);
    }
    /**
     * Filtering by folder, internal VM type and clone-prep client UUID is left to the VM store;
     * only the folder moid is checked here.
     */
    @Override
    public List<CPVirtualMachine> getMatchingInternalVirtualMachines(String folderMoid, InternalVmType type, String cloneprepUuid) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(folderMoid), "Folder moid cannot be null.");

        ensureCacheInitialized();

        if (log.isDebugEnabled()) {
            log.debug("Getting matching virtual machine object in the folder="+folderMoid + " for " +
                    "type="+type + " and cloneprep client id="+cloneprepUuid);
        }
        return cm.getVmStore().getMatchingInternalVirtualMachines(folderMoid, type, cloneprepUuid);
    }

    /**
     * Routes by moid form: distributed port group moids go to the port-group store and opaque
     * network moids to the opaque-network store. Any other moid, such as a standard switch
     * network, is only logged and yields null, so a null result here does not by itself mean a
     * lookup failed.
     */
    @Override
    public CPNetwork getNetworkByMoid(String networkMoid) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(networkMoid), "Network moid cannot be null.");

        ensureCacheInitialized();

        if (log.isDebugEnabled()) {
            log.debug("Getting CPNetwork object for " + networkMoid);
        }

        CPNetwork network = null;
        if (VcUtil.isMoidDvsPortGroup(networkMoid)) {
            network = cm.getDvsPortGroupStore().getDvsPortGroup(networkMoid);
        } else if (VcUtil.isMoidOpaqueNetwork(networkMoid)) {
            network = cm.getOpaqueNetworkStore().getOpaqueNetwork(networkMoid);
        } else {
            log.warn("The network {} is neither a DistributedVirtualPortgroup nor an OpaqueNetwork." +
                    " Assume it's standard switch and instant clone has minimal support on it.",
                    networkMoid);
        }

        return network;
    }
    @Override
    public CPOpaqueNetwork getOpaqueNetworkByMoid(String onMoid) throws CPVcSubsystemException,
            CPVcException {
        Assert.that(StringUtils.isNotEmpty(onMoid), "opaque network moid cannot be null.");

        ensureCacheInitialized();

        if (log.isDebugEnabled()) {
            log.debug("Getting opaque network object for onMoid " + onMoid);
        }

        return cm.getOpaqueNetworkStore().getOpaqueNetwork(onMoid);
    }
    /**
     * Looks up by the opaque network's own network id rather than by its managed object id.
     */
    @Override
    public CPOpaqueNetwork getOpaqueNetworkByNetworkId(String networkId) throws CPVcSubsystemException,
            CPVcException {
        Assert.that(StringUtils.isNotEmpty(networkId), "opaque network id cannot be null.");

        ensureCacheInitialized();

        if (log.isDebugEnabled()) {
            log.debug("Getting opaque network object for networkId " + networkId);
        }

        return cm.getOpaqueNetworkStore().getOpaqueNetworkByNetworkId(networkId);
    }
    @Override
    public List<CPResourcePool> getResourcePoolsByDatacenter(String dcMoid)
            throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getRpStore().getResourcePoolsByDatacenter(dcMoid);
    }
    @Override
    public CPResourcePool getResourcePoolByMoid(String rpMoid)
            throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getRpStore().getResourcePool(rpMoid);
    }
    @Override
    public CPSnapshot getSnapshotByMoid(String snapshotMoId) throws CPVcSubsystemException, CPVcException{
        // Only null is rejected here, while the other moid checks in this class also reject empty
        // strings.
        Assert.notNull(snapshotMoId, "Invalid snapshot MOId");

        ensureCacheInitialized();

        if (log.isDebugEnabled()) {
            log.debug("Getting snapshot object for moid " + snapshotMoId);
        }

        return cm.getSSStore().getSnapshot(snapshotMoId);
    }
    @Override
    public VcVersion getVcVersion() {
        // Reads the version without the initialization wait, so this call neither blocks nor
        // asserts.
        return cm.getVcVersion();
    }
    /**
     * The three VM getters differ only in key (managed object id, clone UUID or instance UUID);
     * each requires a non-empty key and returns whatever the VM store finds.
     */
    @Override
    public CPVirtualMachine getVirtualMachineByMoid(String vmMoid)
            throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null.");

        ensureCacheInitialized();

        if (log.isDebugEnabled()) {
            log.debug("Getting virtual machine object for vm " + vmMoid);
        }

        CPVirtualMachine vm = cm.getVmStore().getVirtualMachineByMoid(vmMoid);

        return vm;
    }
    @Override
    public CPVirtualMachine getVirtualMachineByCloneUUID(String cloneUUID)
            throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(cloneUUID), "Vm cloneUUID cannot be null.");

        ensureCacheInitialized();

        if (log.isDebugEnabled()) {
            log.debug("Getting virtual machine object for cloneUUID " + cloneUUID);
        }

        CPVirtualMachine vm = cm.getVmStore().getVirtualMachineByCloneUUID(cloneUUID);

        return vm;
    }
    @Override
    public CPVirtualMachine getVirtualMachineByInstanceUUID(String instanceUUID)
            throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(instanceUUID), "Vm instanceUUID cannot be null.");

        ensureCacheInitialized();

        if (log.isDebugEnabled()) {
            log.debug("Getting virtual machine object for instanceUUID " + instanceUUID);
        }

        CPVirtualMachine vm = cm.getVmStore().getVirtualMachineByInstanceUUID(instanceUUID);

        return vm;
    }

    /**
     * Acts only on ManagedObjectNotFound; any other fault type is ignored. Only VM and folder
     * objects can be evicted, matched case-insensitively on the MOR type; other types are logged
     * but still force the refresh. A fault with no MOR returns early without forcing a refresh.
     */
    @Override
    public void handleMONF(MethodFault methodFault) {
        if (methodFault instanceof ManagedObjectNotFound) {
            ManagedObjectReference mor = ((ManagedObjectNotFound)methodFault).getObj();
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
                // TODO: add handler to other types as needed.
                log.warn("Removal from cache is not handled for " + mor.getValue());
            }

            // Enforce full cache refresh
            log.debug("Enforcing full cache refresh.");
            // Set after every eviction attempt, including the unhandled-type branch, and left for
            // the cache manager to act on.
            cm.setForceFullCacheRefresh(true);
        }
    }
    /**
     * Uses the same folder collection as findAllUnusedInternalVms; with no replica folder the
     * answer is false, so a replica is not reported unused when the replica folder set cannot be
     * built.
     */
    @Override
    public boolean isReplicaUnused(String replicaVmMoid) throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        List<CPFolder> rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
        List<CPFolder> pFolders = cm.getFStore().getAllFoldersByName(Util.getParentVmFolderName());
        List<CPFolder> itFolders = cm.getFStore().getAllFoldersByName(Util.getInternalTemplateFolderName());
        
        if (rFolders == null) {
            return false;
        }

        Set<String> rFolderMoids = new HashSet<String>();
        Set<String> pFolderMoids = new HashSet<String>();
        Set<String> itFolderMoids = new HashSet<String>();
        for (CPFolder rFolder : rFolders) {
            rFolderMoids.add(rFolder.getMoid());
        }
        if(pFolders != null) {
            for (CPFolder pFolder : pFolders) {
                pFolderMoids.add(pFolder.getMoid());
            }
        }
        if(itFolders != null) {
            for(CPFolder itFolder : itFolders) {
                itFolderMoids.add(itFolder.getMoid());
            }
        }
        
        return cm.getVmStore().isReplicaUnused(replicaVmMoid, rFolderMoids, pFolderMoids,
              itFolderMoids);
    }
    /**
     * Uses the same three folder sets and the same false-when-no-replica-folder rule as
     * isReplicaUnused, passing both the parent and the replica moid to the VM store.
     */
    @Override
    public boolean isParentUnused(String parentVmMoid, String replicaVmMoid) throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        List<CPFolder> rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
        List<CPFolder> pFolders = cm.getFStore().getAllFoldersByName(Util.getParentVmFolderName());
        List<CPFolder> itFolders = cm.getFStore().getAllFoldersByName(Util.getInternalTemplateFolderName());
        
        if (rFolders == null) {
            return false;
        }

        Set<String> rFolderMoids = new HashSet<String>();
        Set<String> pFolderMoids = new HashSet<String>();
        Set<String> itFolderMoids = new HashSet<String>();
        for (CPFolder rFolder : rFolders) {
            rFolderMoids.add(rFolder.getMoid());
        }
        if(pFolders != null) {
            for (CPFolder pFolder : pFolders) {
                pFolderMoids.add(pFolder.getMoid());
            }
        }
        if(itFolders != null) {
            for(CPFolder itFolder : itFolders) {
                itFolderMoids.add(itFolder.getMoid());
            }
        }
        
        return cm.getVmStore().isParentUnused(parentVmMoid,
                              replicaVmMoid, rFolderMoids, pFolderMoids, itFolderMoids);
    }
    /**
     * Requires internal-template folders (false without them) and treats replica folders as
     * optional, matching findAllUnusedInternalTemplates.
     */
    @Override
    public boolean isInternalTemplateUnused(String internalTemplateMoid) throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        List<CPFolder> rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
        List<CPFolder> itFolders = cm.getFStore().getAllFoldersByName(Util.getInternalTemplateFolderName());

        if (itFolders == null) {
            return false;
        }

        Set<String> rFolderMoids = new HashSet<String>();
        Set<String> itFolderMoids = new HashSet<String>();
        if (rFolders != null) {
            for (CPFolder rFolder : rFolders) {
                rFolderMoids.add(rFolder.getMoid());
            }
        }
        for(CPFolder itFolder : itFolders) {
            itFolderMoids.add(itFolder.getMoid());
        }

        return cm.getVmStore().isInternalTemplateUnused(internalTemplateMoid,
                rFolderMoids, itFolderMoids);
    }
    /**
     * Goes straight to the cache manager, with neither the initialization wait nor an argument
     * check.
     */
    @Override
    public void updateItUuidForReplicaVm(String vmMoid, String newItUuid) throws CPVcSubsystemException, CPVcException {
        cm.updateItUuidForReplicaVm(vmMoid, newItUuid);
    }

    /**
     * Differs from getFolderByMoid only in calling refreshAndGetFolder on the folder store instead
     * of getFolder.
     */
    @Override
    public CPFolder refreshAndGetFolderByMoid(String folderMoid) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(folderMoid), "Folder moid cannot be null.");

        ensureCacheInitialized();

        if (log.isDebugEnabled()) {
            log.debug("Getting folder object for folder " + folderMoid);
        }
        return cm.getFStore().refreshAndGetFolder(folderMoid);
    }
    /**
     * Also reached from handleMONF, where an MOR with an empty value makes this assertion fail
     * rather than being skipped.
     */
    @Override
    public void removeVMFromCache(String vmMoid) {
        Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null during cache update.");

        ensureCacheInitialized();

        if (log.isDebugEnabled()) {
            log.debug("Removing cached data for " + vmMoid);
        }

        cm.removeVM(vmMoid);
    }

    @Override
    public void removeFolderFromCache(String folderMoid) {
        Assert.that(StringUtils.isNotEmpty(folderMoid), "Folder moid cannot be null");

        ensureCacheInitialized();

        if (log.isDebugEnabled()) {
            log.debug("Removing cached data for " + folderMoid);
        }

        cm.removeFolder(folderMoid);
    }

    /**
     * Reservations come in pairs, reserveVmUuid/unreserveVmUuid on the VM store and
     * reservePortOnCache/unreservePortOnCache on the cache manager; each boolean is that store's
     * or manager's own result.
     */
    @Override
    public boolean reserveVmUuid(String cloneUuid) {
        ensureCacheInitialized();
        return cm.getVmStore().reserveVmUuid(cloneUuid);
    }

    @Override
    public boolean reservePortOnCache(CPNetwork network) {
        ensureCacheInitialized();
        return cm.reservePort(network);
    }

    @Override
    public boolean unreserveVmUuid(String cloneUuid) {
        ensureCacheInitialized();
        return cm.getVmStore().unreserveVmUuid(cloneUuid);
    }

    @Override
    public boolean unreservePortOnCache(CPNetwork network) {
        ensureCacheInitialized();
        return cm.unreservePort(network);
    }

    /**
     * Asserts its arguments but skips the initialization wait, going straight to the cache
     * manager.
     */
    @Override
    public void updateDisabledMethodsInCache(MoType type, String moId, String[] disableMethods) {
        Assert.notNull(type, "Type cannot be null for updating disabled methods cache.");
        Assert.that(StringUtils.isNotEmpty(moId), "Vm moid cannot be null for updating disabled methods cache.");

        if (log.isDebugEnabled()) {
            log.debug("Updating cache for " + type + " moid = " + moId +
                    " with diabled methods: " + disableMethods );
        }

        cm.updateDisabledMethods(type, moId, disableMethods);
    }

    /**
     * Both flags are forwarded as given; no argument is checked here.
     */
    @Override
    public void updateEnteringMaintenaceModeStatus(String hostMoid, boolean isEntering, boolean updateInMaintenace) {
        ensureCacheInitialized();
        cm.updateEnteringMaintenaceModeStatus(hostMoid, isEntering, updateInMaintenace);
    }

    /**
     * Only the moid is checked; newValue is passed on as given, null included.
     */
    @Override
    public void updatePrimeIdInCache(String vmMoid, String newValue) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null for cache update.");

        ensureCacheInitialized();

        if (log.isDebugEnabled()) {
            log.debug("Updating cached VM " + vmMoid + " with prime id = " + newValue);
        }

        cm.updatePrimeId(vmMoid, newValue);
    }

    /**
     * All four values must be non-empty before the wait, and they are applied together in one
     * cache manager call.
     */
    @Override
    public void updateVmUuidsAndNameInCache(String vmMoid, String uuid, String name, String biosUuid) {
        Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null for cache update.");
        Assert.that(StringUtils.isNotEmpty(uuid), "Vm uuid cannot be null for cache update.");
        Assert.that(StringUtils.isNotEmpty(name), "Vm name cannot be null for cache update.");
        Assert.that(StringUtils.isNotEmpty(biosUuid), "Vm bios uuid cannot be null for cache update.");

        ensureCacheInitialized();

        if (log.isDebugEnabled()) {
            log.debug("Updating cached VM " + vmMoid + " with uuid = " + uuid + ", name = " + name
                    + ", bios uuid = " + biosUuid);
        }

        cm.updateVmUuidsAndName(vmMoid, uuid, name, biosUuid);
    }

    /**
     * At least one network moid is required; a null or empty array fails the assertion before any
     * wait.
     */
    @Override
    public void updateVmNetworksInCache(String vmMoid, String[] networkMoids) {
        Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null for cache update.");
        Assert.that(networkMoids != null && networkMoids.length > 0, "networkMoids cannot be null or empty.");

        ensureCacheInitialized();

        if (log.isDebugEnabled()) {
            log.debug("Updating cached VM " + vmMoid + " with networkMoids = " + Arrays.toString(networkMoids));
        }

        cm.updateVmNetworksInCache(vmMoid, networkMoids);
    }

    @Override
    public void updateVmUuidInCache(String vmMoid, String uuid) {
        Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null for cache update.");
        Assert.that(StringUtils.isNotEmpty(uuid), "Vm uuid cannot be null for cache update.");

        ensureCacheInitialized();

        if (log.isDebugEnabled()) {
            log.debug("Updating cached VM " + vmMoid + " with uuid = " + uuid);
        }
        cm.updateVmUuid(vmMoid, uuid);
    }

    @Override
    public void updateVmFolderInCache(String vmMoid, String folderMoid) {
        Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null for cache update.");
        Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm folder moid cannot be null for cache update.");

        ensureCacheInitialized();

        if (log.isDebugEnabled()) {
            log.debug("Updating cached VM " + vmMoid + " with folder moid = " + folderMoid);
        }
        cm.updateVmFolder(vmMoid, folderMoid);
    }

    /**
     * Checks both arguments but, like updateDisabledMethodsInCache, does not wait for
     * initialization.
     */
    @Override
    public void updateVmDebugStateInCache(String vmMoid, String debugState) {
        Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null for updating debug state cache.");
        Assert.that(StringUtils.isNotEmpty(debugState), "Debug state cannot be null for updating debug state cache.");

        if (log.isDebugEnabled()) {
            log.debug("Updating debug state for vm: " + vmMoid + " with debug state: " + debugState);
        }

        cm.updateDebugState(vmMoid, debugState);
    }

    @Override
    public void updateVmRootSnapshot(String vmMoId, String rootSnapshotMoid) {
        Assert.that(StringUtils.isNotEmpty(vmMoId), "Vm moid cannot be null for cache update.");
        Assert.that(StringUtils.isNotEmpty(rootSnapshotMoid),
            "RootSnapshotMoid cannot be null for cache update.");
        ensureCacheInitialized();
        if (log.isDebugEnabled()) {
            log.debug("Updating cached VM {} with root snapshot {}", vmMoId, rootSnapshotMoid);
        }
        cm.updateVmRootSnapshot(vmMoId, rootSnapshotMoid);
    }

    /**
     * Resolves a pool to the compute resource that owns it, throwing CPVcUnexpectedResultException
     * with the VC URL and user name from vimConfig when either lookup returns null. Public callers
     * have already waited, so the wait step inside repeats the flag check and both assertions.
     */
    private CPComputeResource getComputeResourceForResourcePool(String rpMoid)
           throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(rpMoid), "Resource pool moid cannot be null.");

        ensureCacheInitialized();

        if (log.isDebugEnabled()) {
            log.debug("Getting hosts for resource pool " + rpMoid);
        }
        CPResourcePool rpCO = cm.getRpStore().getResourcePool(rpMoid);

        if (rpCO == null) {
            throw new CPVcUnexpectedResultException("Unknown resource pool " + rpMoid,
                    vimConfig.getServiceUrl(), vimConfig.getUsername());
        }

        CPComputeResource crCO = cm.getCRStore().getComputeResource(rpCO.getOwner());

        if (crCO == null) {
            throw new CPVcUnexpectedResultException("Unknown compute resource " + rpCO.getOwner() +
                    " for Resource pool " + rpMoid, vimConfig.getServiceUrl(),
                    vimConfig.getUsername());
        }
        return crCO;
    }

    /**
     * Populates the below details:
     * For every DataCenter there can be different folders name for internal VMs. So,
     * map is maintained which hold the folder moids for internal VM on a particular DC.
     *
     * @param dcMoid
     * @param dcFolderMap
     * @throws CPException
     */
    private void populateDestFoldersForInternalVms(String dcMoid,
            Map<String, Map<InternalVmType, String>> dcFolderMap)
        throws CPException {
        // The destination folder can be on a different DC. The folder names are the
        // same but their moids differ from same on another DC. Hence keeping a (dc, folder)
        // mapping.

        if (!dcFolderMap.containsKey(dcMoid)) {
            // Filled only the first time a datacenter is seen; whatever getInternalFolderMoids
            // returns, even a map missing some types, is reused for the rest of the scan.
            Map<InternalVmType, String> internalFolderMap = getInternalFolderMoids(dcMoid);
            dcFolderMap.put(dcMoid, internalFolderMap);
        }
    }

    /**
     * Asks the folder store for this datacenter's internal VM type → folder moid map; the
     * datacenter moid must be non-empty, so a VM without one makes the scan in
     * findAllMovedInternalVms fail here.
     */
    private Map<InternalVmType, String> getInternalFolderMoids(String dcMoid) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(dcMoid), "Data center moid cannot be null.");
        ensureCacheInitialized();
        return cm.getFStore().getInternalFolderMoids(dcMoid);
    }

    /**
     * Order decides the type: a VM flagged as internal template takes the template folder even if
     * it is also flagged replica, replicas come next, and everything else falls to the parent
     * folder. That fallback is correct only because findAllMovedInternalVms has already dropped
     * non-internal VMs. A type missing from the map yields null.
     */
    private String getDestFolderForInternalVm(final CPVirtualMachine vm,
        final Map<InternalVmType, String> internalFolderMap) throws CPException {
        String folderMoid = null;

        if (vm.isInternalTemplateVm()) {
           folderMoid = internalFolderMap.get(InternalVmType.INTERNAL_TEMPLATE);
        } else if (vm.isReplicaVm()) {
           folderMoid = internalFolderMap.get(InternalVmType.REPLICA);
        } else {
           folderMoid = internalFolderMap.get(InternalVmType.PARENT);
        }
        return folderMoid;
    }
}
