/*
 * Keeps an in-memory cache of vCenter inventory objects for one VC, split into one store per
 * managed-object type, and answers lookups and updates against those stores. Each refresh builds
 * fresh temporary stores with a property-collector traversal from the root. It then repairs VM,
 * host and cluster state across the old and new data and swaps the new stores in under the
 * instance monitor. A scheduled refresher picks a basic, datastore or full refresh from a cycle
 * counter. A second scheduled worker drains a queue of VM moids and fetches them in batches. Three
 * reentrant locks keep VM, folder and host edits from racing a refresh, and a volatile flag makes
 * VM edits made during a full refresh get queued for re-fetch.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.common.util.VGpuUtil;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.internalvm.ClusterParentVmsCleaner;
import com.vmware.daas.cloneprep.internalvm.HostMaintenanceEnabler;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.internalvm.ParentVmRecoverer;
import com.vmware.daas.cloneprep.service.Feature;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcSubsystem25;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.AboutInfo;
import com.vmware.vim25hic.AlarmInfo;
import com.vmware.vim25hic.CustomFieldDef;
import com.vmware.vim25hic.DuplicateNameFaultMsg;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.InvalidPrivilegeFaultMsg;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.ObjectSpec;
import com.vmware.vim25hic.PropertyFilterSpec;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.RuntimeFaultFaultMsg;
import com.vmware.vim25hic.SelectionSpec;
import com.vmware.vim25hic.TraversalSpec;
import com.vmware.vim25hic.VirtualMachineConfigOption;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.xml.ws.WebServiceException;

import org.apache.commons.collections.CollectionUtils;

/**
 *
 * This class provides a high-level API for clients to accomplish various operations
 * against vCenter Inventory Objects. It contains many stores for maintaining caches of
 * CPObjects, the specific implementation of which can be found in derived classes of
 * ObjectStore.
 */
public class CacheManager {

    private static final Logger log = Logger.getLogger(CacheManager.class);

    // Need to maintain one cache per store.
    private FolderStore fStore;
    private ResourcePoolStore rpStore;
    private ComputeResourceStore crStore;
    private HostStore hStore;
    private DSStore dsStore;
    private DSClusterStore dsClusterStore;
    private VirtualMachineStore vmStore;
    private SnapshotStore ssStore;
    private DatacenterStore dcStore;
    private DvsPortGroupStore dvspgStore;
    private DvsStore dvsStore;
    private OpaqueNetworkStore onStore;
    private final String vcGUID;
    private final VcSubsystem25 vcSubsystem;
    private VcVersion vcVersion;
    /**
     * Keys of the custom fields created on the VC, stored per type (HOST and COMPUTE_RESOURCE). A
     * type is missing when creating its field failed, and getCustomFieldKey then returns null for
     * it.
     */
    private Map<MoType, Integer> customFieldKey = new HashMap<MoType, Integer>();

    /**
     * All current stores keyed by MoType string. The compute resource store sits under both the
     * compute resource and cluster compute resource keys. The map is replaced, not mutated, at the
     * end of each refresh.
     */
    private Map<String, ObjectStore> storeMap = new HashMap<String, ObjectStore>(); 

    /**
     * Traversal spec for a full refresh. It walks folders, datacenters, compute
     * resources, hosts, the resource pool hierarchy, vm folders, datastores,
     * datastore folders and network folders.
     */
    private static final SelectionSpec[] fullTraversal = buildFullTraversal();

    /**
     * Traversal spec for Hosts and Datastore Entities.
     * This fetches the host and datastore hierarchy (including clusters), the
     * resource pool hierarchy and network folders, but not the vm folders.
     */
    private static final SelectionSpec[] hostDsTraversal = buildHostDatastoreTraversal();

    /**
     * Traversal spec for Hosts Entities.
     * This fetches the host to datacenter hierarchy (including clusters), the
     * resource pool hierarchy and network folders. This will not fetch datastores
     * or vm folders.
     */
    private static final SelectionSpec[] hostTraversal = buildHostTraversal();

    // Worker thread pool to perform the refresh
    private final ScheduledExecutorService cacheRefresher;
    // Worker thread pool for populating vms added to the cache
    private final ScheduledExecutorService vmRefresher;
    private final CacheThreadFactory threadFactory;

    /**
     * Wakeup period of the refresh scheduler. The three rates below count wakeups, not minutes.
     */
    private TimeSpan cacheRefreshInterval = ConfigManager.getProperty(
            NamedConfigKey.CACHE_REFRESH_WAKEUP_INTERVAL);
    /**
     * Defaults used when the configured rate is below 1. With these values a basic refresh runs on
     * every third wakeup, a datastore refresh on every fifteenth and a full refresh on every
     * thirtieth.
     */
    private int basicRefreshRate = 3;
    private int dsRefreshRate = 15;
    private int fullRefreshRate = 30;
    private Boolean refreshDatastoreStats = ConfigManager.getProperty(
            NamedConfigKey.CACHE_REFRESH_DATASTORE_STATS);

    private static final long VM_REFRESH_INTERVAL = 2L; //sec;
    /**
     * Moids of VMs waiting to be fetched from the VC. VmRefresher consumes it, and during a full
     * refresh handleNewVms drains it so VMs edited mid-refresh are fetched again into the new
     * store. The queue has no capacity bound, so offer only fails if Integer.MAX_VALUE entries are
     * waiting.
     */
    private final LinkedBlockingQueue<String> vmsToRefresh = new LinkedBlockingQueue<String>();
    /**
     * Held by a full refresh and by each VmRefresher batch, so batch VM fetches never run while
     * the VM store is being rebuilt.
     */
    ReentrantLock vmRefreshLock = new ReentrantLock();
    /**
     * Held by a full refresh and by folder add/remove, so folder edits wait until the new folder
     * store is in place.
     */
    ReentrantLock folderRefreshLock = new ReentrantLock();
    /**
     * Held by every refresh type and by host edits (vGPU commits, maintenance status), so those
     * edits land on the host store that survives the swap.
     */
    ReentrantLock hostRefreshLock = new ReentrantLock();
    private final CachedResourceSelector selector;
    /**
     * Handed to the resource selector via getSelectorLock.
     */
    private final ReentrantLock selectorLock = new ReentrantLock();
    /**
     * True from the start of a full refresh's VC query until handleNewVms runs or the refresher's
     * finally block clears it. Other threads read it to decide whether a VM edit must also be
     * queued in vmsToRefresh.
     */
    private volatile boolean isFullRefreshRunning = false;
    /**
     * Set once the first full population in the constructor has finished, which
     * ensureInitalization waits for.
     */
    private volatile boolean isCacheInitialized = false;
    private final ReentrantLock cacheInitLock = new ReentrantLock();
    private final Condition cacheInitCondition = cacheInitLock.newCondition();
    private static final long MAX_CACHE_INIT_WAIT_TIME_MIN = 10; //minutes
    /**
     * When set, the next refresher wakeup runs a full refresh whatever the counter says. The full
     * refresh then clears it.
     */
    private volatile boolean forceFullCacheRefresh = false;
    /**
     * Moref of the VC's VM memory usage alarm, or null if it was not found or lookup failed.
     */
    private ManagedObjectReference vmMemoryUsageAlarm;

    /**
     * Builds the cache synchronously: the first full population runs inside the constructor, and
     * any failure in it propagates out. Background refreshing starts only after the cache is
     * marked initialized.
     */
    public CacheManager(String vcGUID, VcSubsystem25 vcSubsystem) throws CPVcSubsystemException, CPVcException {

        this.vcGUID = vcGUID;
        this.vcSubsystem = vcSubsystem;
        // Rates must be set before the refresher starts, because refreshCache takes the counter
        // modulo each rate.
        configureRefreshRates();
        // The resource selector is initialized before the cache is populated
        selector = new CachedResourceSelector(this);

        // The custom field keys are needed while populating the cache
        createAndHandleCustomFieldForHost();
        createAndHandleCustomFieldForCluster();
        // Custom field keys are read before populating because hosts flagged for maintenance
        // during population start a HostMaintenanceEnabler with the HOST key.
        initVmMemoryUsageAlarm();
        VGpuUtil.loadVgpuProfilesFromResourceBundle();

        log.info("Initializing cache for VC " + vcGUID);
        // First population: no stores exist yet, so the host, compute resource and datastore
        // comparisons in populateTempStores and compareHostList are skipped.
        populateCache(RefreshType.FULL);
        try {
            // The flag is set and waiters are signalled under cacheInitLock, so a thread in
            // ensureInitalization cannot miss the signal between its check and its await.
            cacheInitLock.lock();
            isCacheInitialized = true;
            cacheInitCondition.signalAll();
        } finally {
            cacheInitLock.unlock();
        }
        log.info("Cache Initialized for VC " + vcGUID);
        // The single factory is reused for both executors. Its prefix is changed just before each
        // executor is created, so the refresh and VM worker threads get distinct names.
        threadFactory = new CacheThreadFactory(vcSubsystem.getServiceUrl());
        cacheRefresher = Executors.newSingleThreadScheduledExecutor(threadFactory.setPrefix("CacheRefreshThread-"));
        // The initial delay equals the interval, so no refresh runs right after the constructor's
        // own full population. With a 5 minute interval, the first refresher wakeup comes 5
        // minutes after construction.
        cacheRefresher.scheduleWithFixedDelay(new CacheRefresher(this),
                cacheRefreshInterval.getMinutes() /* initial delay */,
                cacheRefreshInterval.getMinutes() /* interval delay */,
                TimeUnit.MINUTES);
        // Runs a VmRefresher 2 seconds after the previous run returns. Each run blocks in take
        // until a moid arrives, so the worker effectively waits on the queue.
        vmRefresher = Executors.newSingleThreadScheduledExecutor(threadFactory.setPrefix("VmRefreshThread-"));
        vmRefresher.scheduleWithFixedDelay(new VmRefresher(this),
                VM_REFRESH_INTERVAL /*initial delay*/,
                VM_REFRESH_INTERVAL /*interval delay*/,
                TimeUnit.SECONDS);
    }

    /**
     * Waits for the cache to be initialized.
     *
     * @return <code>true</code> if cache was initialized successfully.
     *
     */
    public boolean ensureInitalization() {

        // Fast path on the volatile flag avoids taking the lock once initialization is done.
        if (isCacheInitialized) {
            return true;
        }
        try {
            cacheInitLock.lock();
            // Waits at most 10 minutes. A timeout, an interrupt or a wakeup before the flag is set
            // all fall through, and the method then returns false.
            cacheInitCondition.await(MAX_CACHE_INIT_WAIT_TIME_MIN, TimeUnit.MINUTES);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } finally {
            cacheInitLock.unlock();
        }
        // Read after the wait, so the result reflects whatever the constructor managed to publish
        // within the wait.
        return isCacheInitialized;
    }

    /**
     * Values below 1 are ignored and the field defaults kept. This also keeps the modulo in
     * refreshCache away from zero, which would throw ArithmeticException. For example, a
     * configured datastore rate of 0 leaves dsRefreshRate at 15.
     */
    private void configureRefreshRates() {

        int dsRate = ConfigManager.getProperty(NamedConfigKey.CACHE_DATASTORE_REFRESH_RATE);
        int fullRate = ConfigManager.getProperty(NamedConfigKey.CACHE_FULL_REFRESH_RATE);
        int basicRate = ConfigManager.getProperty(NamedConfigKey.CACHE_BASIC_REFRESH_RATE);
        if (dsRate >= 1) {
            this.dsRefreshRate = dsRate;
        }

        if (fullRate >= 1) {
            this.fullRefreshRate = fullRate;
        }

        if (basicRate >= 1) {
            this.basicRefreshRate = basicRate;
        }

    }

    /**
     * Builds the traversal for a full refresh. Select-set entries refer to traversal specs by
     * name, and the collector resolves each name to the spec with that name in the returned array,
     * so every name listed here must also be built below. visitFolders lists itself, so nested
     * folders are walked to any depth.
     */
    private static SelectionSpec[] buildFullTraversal() {

        TraversalSpec visitFolders = new TraversalSpec();
        visitFolders.setName("visitFolders");
        visitFolders.setType("Folder");
        visitFolders.setPath("childEntity");
        visitFolders.setSkip(false);
        visitFolders.getSelectSet().addAll(Arrays.asList(
                VcUtil.newSelectionSpec("visitFolders"),
                VcUtil.newSelectionSpec("crToRp"),
                VcUtil.newSelectionSpec("dcToHf"),
                VcUtil.newSelectionSpec("crToH"),
                VcUtil.newSelectionSpec("dcToVmf"),
                VcUtil.newSelectionSpec("crToDs"),
                VcUtil.newSelectionSpec("dcToDsf"),
                VcUtil.newSelectionSpec("dcToNf")
                ));

        // crToRp enters a compute resource's root pool, and rpToRp then recurses through child
        // pools via their resourcePool property.
        TraversalSpec crToRp = new TraversalSpec();
        crToRp.setName("crToRp");
        crToRp.setType(MoType.COMPUTE_RESOURCE.toString());
        crToRp.setPath("resourcePool");
        crToRp.setSkip(false);
        crToRp.getSelectSet().addAll(Arrays.asList(
                VcUtil.newSelectionSpec("rpToRp")
                ));

        TraversalSpec rpToRp = new TraversalSpec();
        rpToRp.setName("rpToRp");
        rpToRp.setType(MoType.RESOURCE_POOL.toString());
        rpToRp.setPath("resourcePool");
        rpToRp.setSkip(false);
        rpToRp.getSelectSet().addAll(Arrays.asList(
                VcUtil.newSelectionSpec("rpToRp")
                ));

        TraversalSpec dcToHf = new TraversalSpec();
        dcToHf.setName("dcToHf");
        dcToHf.setType(MoType.DATACENTER.toString());
        dcToHf.setPath("hostFolder");
        dcToHf.setSkip(false);
        dcToHf.getSelectSet().addAll(Arrays.asList(
                VcUtil.newSelectionSpec("visitFolders")
                ));

        // crToH and crToDs have no select set, so the walk stops at hosts and datastores.
        TraversalSpec crToH = new TraversalSpec();
        crToH.setName("crToH");
        crToH.setType(MoType.COMPUTE_RESOURCE.toString());
        crToH.setPath("host");
        crToH.setSkip(false);

        TraversalSpec dcToVmf = new TraversalSpec();
        dcToVmf.setName("dcToVmf");
        dcToVmf.setType(MoType.DATACENTER.toString());
        dcToVmf.setPath("vmFolder");
        dcToVmf.setSkip(false);
        dcToVmf.getSelectSet().addAll(Arrays.asList(
                VcUtil.newSelectionSpec("visitFolders")
                ));

        TraversalSpec crToDs = new TraversalSpec();
        crToDs.setName("crToDs");
        crToDs.setType(MoType.COMPUTE_RESOURCE.toString());
        crToDs.setPath("datastore");
        crToDs.setSkip(false);

        TraversalSpec dcToNf = new TraversalSpec();

        dcToNf.setName("dcToNf");
        dcToNf.setType(MoType.DATACENTER.toString());
        dcToNf.setPath("networkFolder");
        dcToNf.setSkip(false);
        dcToNf.getSelectSet().addAll(Arrays.asList(
                VcUtil.newSelectionSpec("visitFolders")
                ));

        TraversalSpec dcToDsf = new TraversalSpec();
        dcToDsf.setName("dcToDsf");
        dcToDsf.setType(MoType.DATACENTER.toString());
        dcToDsf.setPath("datastoreFolder");
        dcToDsf.setSkip(false);
        dcToDsf.getSelectSet().addAll(Arrays.asList(
                VcUtil.newSelectionSpec("visitFolders")
                ));

        // Both specs and the recursion names share one array. The ObjectSpec starting at the root
        // gets all of them as its select set.
        SelectionSpec[] selectionSpecs = {
                visitFolders,
                dcToVmf,
                dcToHf,
                crToH,
                crToRp,
                rpToRp,
                crToDs,
                dcToDsf,
                dcToNf
        };

        return selectionSpecs;
    }

    /**
     * Same as the full traversal minus dcToVmf, so vm folders are not entered and VMs reached only
     * through them are not returned.
     */
    private static SelectionSpec[] buildHostDatastoreTraversal() {

        TraversalSpec visitFolders = new TraversalSpec();
        visitFolders.setName("visitFolders");
        visitFolders.setType("Folder");
        visitFolders.setPath("childEntity");
        visitFolders.setSkip(false);
        visitFolders.getSelectSet().addAll(Arrays.asList(
                VcUtil.newSelectionSpec("visitFolders"),
                VcUtil.newSelectionSpec("crToRp"),
                VcUtil.newSelectionSpec("dcToHf"),
                VcUtil.newSelectionSpec("crToH"),
                VcUtil.newSelectionSpec("crToDs"),
                VcUtil.newSelectionSpec("dcToDsf"),
                VcUtil.newSelectionSpec("dcToNf")
                ));

        TraversalSpec crToRp = new TraversalSpec();
        crToRp.setName("crToRp");
        crToRp.setType(MoType.COMPUTE_RESOURCE.toString());
        crToRp.setPath("resourcePool");
        crToRp.setSkip(false);
        crToRp.getSelectSet().addAll(Arrays.asList(
                VcUtil.newSelectionSpec("rpToRp")
                ));

        TraversalSpec rpToRp = new TraversalSpec();
        rpToRp.setName("rpToRp");
        rpToRp.setType(MoType.RESOURCE_POOL.toString());
        rpToRp.setPath("resourcePool");
        rpToRp.setSkip(false);
        rpToRp.getSelectSet().addAll(Arrays.asList(
                VcUtil.newSelectionSpec("rpToRp")
                ));

        TraversalSpec dcToHf = new TraversalSpec();
        dcToHf.setName("dcToHf");
        dcToHf.setType(MoType.DATACENTER.toString());
        dcToHf.setPath("hostFolder");
        dcToHf.setSkip(false);
        dcToHf.getSelectSet().addAll(Arrays.asList(
                VcUtil.newSelectionSpec("visitFolders")
                ));

        TraversalSpec crToH = new TraversalSpec();
        crToH.setName("crToH");
        crToH.setType(MoType.COMPUTE_RESOURCE.toString());
        crToH.setPath("host");
        crToH.setSkip(false);

        TraversalSpec crToDs = new TraversalSpec();
        crToDs.setName("crToDs");
        crToDs.setType(MoType.COMPUTE_RESOURCE.toString());
        crToDs.setPath("datastore");
        crToDs.setSkip(false);

        TraversalSpec dcToNf = new TraversalSpec();
        dcToNf.setName("dcToNf");
        dcToNf.setType(MoType.DATACENTER.toString());
        dcToNf.setPath("networkFolder");
        dcToNf.setSkip(false);
        dcToNf.getSelectSet().addAll(Arrays.asList(
                VcUtil.newSelectionSpec("visitFolders")
                ));

        TraversalSpec dcToDsf = new TraversalSpec();
        dcToDsf.setName("dcToDsf");
        dcToDsf.setType(MoType.DATACENTER.toString());
        dcToDsf.setPath("datastoreFolder");
        dcToDsf.setSkip(false);
        dcToDsf.getSelectSet().addAll(Arrays.asList(
                VcUtil.newSelectionSpec("visitFolders")
                ));

        SelectionSpec[] selectionSpecs = {
                visitFolders,
                dcToHf,
                crToH,
                crToRp,
                rpToRp,
                crToDs,
                dcToDsf,
                dcToNf
        };

        return selectionSpecs;
    }

    /**
     * Also drops crToDs and dcToDsf, so datastores and datastore folders are not walked. Only
     * hosts, clusters, pools, datacenters and network folders are visited.
     */
    private static SelectionSpec[] buildHostTraversal() {

        TraversalSpec visitFolders = new TraversalSpec();
        visitFolders.setName("visitFolders");
        visitFolders.setType("Folder");
        visitFolders.setPath("childEntity");
        visitFolders.setSkip(false);
        visitFolders.getSelectSet().addAll(Arrays.asList(
                VcUtil.newSelectionSpec("visitFolders"),
                VcUtil.newSelectionSpec("crToRp"),
                VcUtil.newSelectionSpec("dcToHf"),
                VcUtil.newSelectionSpec("crToH"),
                VcUtil.newSelectionSpec("dcToNf")
                ));

        TraversalSpec crToRp = new TraversalSpec();
        crToRp.setName("crToRp");
        crToRp.setType(MoType.COMPUTE_RESOURCE.toString());
        crToRp.setPath("resourcePool");
        crToRp.setSkip(false);
        crToRp.getSelectSet().addAll(Arrays.asList(
                VcUtil.newSelectionSpec("rpToRp")
                ));

        TraversalSpec rpToRp = new TraversalSpec();
        rpToRp.setName("rpToRp");
        rpToRp.setType(MoType.RESOURCE_POOL.toString());
        rpToRp.setPath("resourcePool");
        rpToRp.setSkip(false);
        rpToRp.getSelectSet().addAll(Arrays.asList(
                VcUtil.newSelectionSpec("rpToRp")
                ));

        TraversalSpec dcToHf = new TraversalSpec();
        dcToHf.setName("dcToHf");
        dcToHf.setType(MoType.DATACENTER.toString());
        dcToHf.setPath("hostFolder");
        dcToHf.setSkip(false);
        dcToHf.getSelectSet().addAll(Arrays.asList(
                VcUtil.newSelectionSpec("visitFolders")
                ));

        TraversalSpec crToH = new TraversalSpec();
        crToH.setName("crToH");
        crToH.setType(MoType.COMPUTE_RESOURCE.toString());
        crToH.setPath("host");
        crToH.setSkip(false);

        TraversalSpec dcToNf = new TraversalSpec();
        dcToNf.setName("dcToNf");
        dcToNf.setType(MoType.DATACENTER.toString());
        dcToNf.setPath("networkFolder");
        dcToNf.setSkip(false);
        dcToNf.getSelectSet().addAll(Arrays.asList(
                VcUtil.newSelectionSpec("visitFolders")
                ));

        SelectionSpec[] selectionSpecs = {
                visitFolders,
                dcToHf,
                crToH,
                crToRp,
                rpToRp,
                dcToNf
        };

        return selectionSpecs;
    }

    /**
     * Helper function that populates the entire cache from VC.
     * @throws CPVcException
     */
    private void populateCache(RefreshType refreshType) throws CPVcSubsystemException, CPVcException {

        // Populate the VC Version before everything else.
        vcVersion = extractVcVersion(vcSubsystem.getAbout());
        // vcVersion is refreshed on every cycle before anything else, so stores built below can
        // read the current version.
        if (log.isDebugEnabled()) {
            log.debug("VC Version: " + vcVersion);
        }

        // We only trigger a refresh of datastore stats here. The actual fetch will
        // happen during a populateTempStores() call from the VcSubsystem.
        if ((refreshType == RefreshType.DATASTORE || refreshType == RefreshType.FULL)
                && refreshDatastoreStats
                && getDSStore() != null) {
            // Asks the VC to refresh stats only for datastores already cached. On the first full
            // population dsStore is still null, so this step is skipped.
            vcSubsystem.refreshDatastore(getDSStore().getAllDatastoreMoids());
        }

        // New data always goes into fresh stores. Readers keep using the current ones until
        // replaceExistingStores swaps them in.
        Map<String, ObjectStore> tempStoreMap = createTempStores(refreshType);
        populateTempStores(tempStoreMap, refreshType);

        OpaqueNetworkStore tmpOnStore = (OpaqueNetworkStore)tempStoreMap.get(MoType.OPAQUE_NETWORK.toString());
        // Only a full refresh rebuilds the VM store, so usage is counted from the new VM store
        // then. Basic and datastore refreshes count from the VM store still in use.
        if (refreshType == RefreshType.FULL) {
            VirtualMachineStore tmpVmStore = (VirtualMachineStore) tempStoreMap.get(
                    MoType.VIRTUAL_MACHINE.toString());
            handleExtendedVms(tmpVmStore);
            aggregateOpaqueNetworkUsage(tmpVmStore, tmpOnStore);
        } else {
            // vmStore may still be null if no full refresh has completed yet.
            aggregateOpaqueNetworkUsage(vmStore, tmpOnStore);
        }
        // Runs last, after every repair step has finished on the temporary stores.
        replaceExistingStores(tempStoreMap, refreshType);
    }

    /**
     * Utility function to create temporary stores container to hold refreshed data
     */
    private Map<String, ObjectStore> createTempStores(RefreshType refreshType) {
        // The switch falls through: FULL adds folder, VM and snapshot stores and continues into
        // DATASTORE, which adds the datastore and datastore cluster stores and continues into
        // BASIC. A full refresh thus builds twelve stores, a datastore refresh nine and a basic
        // refresh seven.
        Map<String, ObjectStore> tempStoreMap = new HashMap<String, ObjectStore>();

        switch (refreshType) {
            case FULL:
                // We currently do not cache simple networks. So don't create a store for it. 
                addStore(tempStoreMap, new FolderStore(this));
                addStore(tempStoreMap, new VirtualMachineStore(this));
                addStore(tempStoreMap, new SnapshotStore(this));
                // Falls through: a full refresh also rebuilds the datastore and basic stores.
            case DATASTORE:
                addStore(tempStoreMap, new DSStore(this));
                addStore(tempStoreMap, new DSClusterStore(this));
            // Reached both by fall-through from the cases above and directly for a basic refresh.
            case BASIC:
                addStore(tempStoreMap, new ResourcePoolStore(this));
                addStore(tempStoreMap, new HostStore(this));
                addStore(tempStoreMap, new ComputeResourceStore(this));
                addStore(tempStoreMap, new DatacenterStore(this));
                addStore(tempStoreMap, new DvsStore(this));
                addStore(tempStoreMap, new DvsPortGroupStore(this));
                addStore(tempStoreMap, new OpaqueNetworkStore(this));
                break;
        }

        return tempStoreMap;
    }

    /**
     * Builds the VcVersion object from the given about info.
     * @return the corresponding VcVersion Object.
     */
    public VcVersion extractVcVersion(AboutInfo aboutInfo)
    throws CPVcConnectionException, CPInternalErrorException {

        // Parsed version needed for the cache
        String version    = aboutInfo.getVersion();
        String apiVersion = aboutInfo.getApiVersion();

        // Both strings come straight from the VC's about info. Parsing is left to VcVersion.
        return new VcVersion(version, apiVersion);
    }

    /**
     * Helper function called by populateCache()
     * @throws CPVcSubsystemException
     */
    private void populateTempStores(Map<String, ObjectStore> tempStoreMap, RefreshType refreshType)
    throws CPVcSubsystemException, CPVcException {
        log.info("Populating temporary stores for cache from VC " + vcGUID);

        //========================================================
        //Populate all propertySpecs
        //========================================================
        ObjectSpec objSpec = new ObjectSpec();
        // The ObjectSpec starts at the VC root folder. Setting skip to false below includes the
        // root itself in the results, and the select set chosen here decides how far the walk
        // goes.
        objSpec.setObj(vcSubsystem.getRoot());
        switch(refreshType) {
            case FULL:
                objSpec.getSelectSet().addAll(Arrays.asList(fullTraversal));
                // From here until handleNewVms clears it, VM edits made by other threads are also
                // queued for re-fetch into the new VM store.
                isFullRefreshRunning = true;
                break;
            case DATASTORE:
                objSpec.getSelectSet().addAll(Arrays.asList(hostDsTraversal));
                break;
            case BASIC:
                objSpec.getSelectSet().addAll(Arrays.asList(hostTraversal));
                break;
        }
        objSpec.setSkip(false);
        List<ObjectSpec>  objectSpecs = Arrays.asList(objSpec);
        
        List<PropertySpec> propSpecs = new LinkedList<PropertySpec>();
        // One property spec per store. The collector returns only objects whose type matches one
        // of these specs, so types without a store are not fetched.
        for(ObjectStore store : tempStoreMap.values()){
            PropertySpec ps = store.getBasicPropertySpec();
            propSpecs.add(ps);
        }

        PropertyFilterSpec pfSpec = new PropertyFilterSpec();
        pfSpec.getObjectSet().addAll(objectSpecs);
        pfSpec.getPropSet().addAll(propSpecs);

        ObjectContent[] objs = null;
        try {
            // One blocking call returns every matched object. On failure, nothing has been swapped
            // yet and the current stores stay in use.
            objs = vcSubsystem.initializeCache(pfSpec);
        }catch (CPVcException | CPVcSubsystemException e) {
            log.error("Cache initialization failed for VC " + vcGUID + " with error " + e.getMessage());
            log.debug("Cache initialization failed ", e);
            throw e;
        }

        boolean recoverParentVms = false;
        Set<String> newHostMoids = new HashSet<String>();
        // Objects with no moref, or whose type has no store in this refresh, are skipped.
        // Otherwise the store for that type turns the content into a cached object.
        for (ObjectContent obj: objs) {
            ManagedObjectReference mor = obj.getObj();
            if (mor == null) {
                continue;
            }
            //Create store based on the Managed object reference type
            String type = mor.getType();
            ObjectStore store = tempStoreMap.get(type);
            if(store != null){
                CachedObject cachedObj = store.handleObject(obj);
                if (store instanceof HostStore) {
                    CPHost oldHostCO = null;
                    CPHost newHostCO = (CPHost) cachedObj;
                    // Every host seen in this refresh is recorded, so compareHostList can diff
                    // against the hosts cached before.
                    newHostMoids.add(newHostCO.getMoid());
                    // Maintenance is entered on a separate thread so the refresh does not wait for
                    // the VC task. The HOST key may be null if its custom field could not be
                    // created.
                    if (newHostCO.putInMaintenance()) {
                        // Put the host into maintenance in the background
                        new Thread(new HostMaintenanceEnabler(newHostCO.getMoid(), vcSubsystem,
                                customFieldKey.get(MoType.HOST))).start();
                    }
                    // getHStore still returns the store from the previous refresh here, because
                    // the swap happens later, so old and new host objects can be compared.
                    if (getHStore() != null) {
                        oldHostCO = getHStore().getHostNoRefresh(newHostCO.getMoid());
                        // A host that was cached powered off and is now powered on triggers one
                        // parent VM recovery after the loop, however many hosts qualify.
                        if (newHostCO.isPoweredOn() &&
                                oldHostCO != null &&
                                !oldHostCO.isPoweredOn()) {
                            recoverParentVms = true;
                            if (log.isDebugEnabled()) {
                                log.debug("Parent vm recovery needed for host " + newHostCO.getMoid());
                            }
                        }
                        // The entering-maintenance-or-standby flag exists only in the cache, so it
                        // is copied from the old object unless the VC now reports the host in
                        // maintenance or standby. In those cases the new object keeps its own
                        // value.
                        if (oldHostCO != null &&
                                !newHostCO.isInMaintenanceMode() &&
                                !newHostCO.isStandBy()) {
                            // Preserve the entering maintenance/standby status set on the previously cached host
                            newHostCO.setEnteringMaintenanceOrStandbyMode(
                                    oldHostCO.isEnteringMaintenanceOrStandbyMode());
                        }
                    }
                } else if (store instanceof ComputeResourceStore) {
                    // The EDRS scale-out flag is copied from the old cluster object so it survives
                    // until populateRecentEDRSScaleOutEvent queries it again after the swap.
                    if (getCRStore() != null) {
                        CPComputeResource newCRCO = (CPComputeResource) cachedObj;
                        CPComputeResource oldCRCO = getCRStore().getCRNoRefresh(newCRCO.getMoid());
                        if (oldCRCO != null) {
                            newCRCO.setRecentEdrsScaleOutEvent(oldCRCO.hasRecentEdrsScaleOutEvent());
                        }
                        // The cleaner starts only when parents are disabled and skip-maintenance
                        // changed from true to false since the last refresh.
                        if (vcSubsystem.getVcConfig().isParentsDisabled() && oldCRCO != null &&
                            oldCRCO.isSkipMaintenance() && !newCRCO.isSkipMaintenance()) {
                            new Thread(new ClusterParentVmsCleaner(newCRCO, vcSubsystem)).start();
                        }
                    }
                }
            }
        }
        // Runs before the swap, while getHStore still returns the old host store.
        compareHostList(newHostMoids);
        if (recoverParentVms) {
            new Thread(new ParentVmRecoverer(true)).start();
        }

        log.info("Temporary stores for cache populated for VC " + vcGUID);
    }

    /**
     * Helper function to calculate number of used ports(meaning nics of VMs that are attached to
     * this opaque network) on each opaque network.
     * @param tmpVmStore : Repopulated tmpVmStore holding latest vm information
     * @param tmpOnStore : Repopulated Opaque Network Store holding latest opaque network information
     */
    private void aggregateOpaqueNetworkUsage(VirtualMachineStore tmpVmStore,
            OpaqueNetworkStore tmpOnStore) {
        for(CPOpaqueNetwork oNetwork : tmpOnStore.getAllOpaqueNetworks()) {
            int usedPorts = 0;
            // Sums ports over the VMs listed on the network. For example, VM A maps the network id
            // to 2, VM B has no entry for it and VM C is no longer cached: used ports are 2 + 1 +
            // 0 = 3.
            for(String vmMoid : oNetwork.getVms()) {
                try {
                    CPVirtualMachine cpVm = tmpVmStore.getVirtualMachineByMoid(vmMoid);
                    if (cpVm == null) {
                        if (log.isDebugEnabled()) {
                            log.debug("VM " + vmMoid + " appears in network " + oNetwork.getMoid() +
                                    " but does not exist anymore. Possibly deleted." +
                                    " Assume no consumption over this network.");
                        }
                        continue;
                    }
                    // The per-VM map is keyed by the network id, not by the network moid.
                    Integer vmPortCount = cpVm.getNetworkCountMap().get(oNetwork.getNetworkId());
                    if (vmPortCount == null) {
                        if (log.isDebugEnabled()) {
                            log.debug("VM " + vmMoid + " doesn't have " + oNetwork.getMoid() +
                                    " in its network map." +
                                    " Possibly the nic was just added to the vm." +
                                    " Assume consumption of one port for this network.");
                        }
                        usedPorts++;
                    }
                    else {
                        usedPorts += vmPortCount.intValue();
                    }
                }
                catch(CPVcSubsystemException | CPVcException e) {
                    if (log.isDebugEnabled()) {
                        log.debug("Ignoring " + vmMoid + " for calculating opaque network used ports");
                    }
                }
            }
            oNetwork.setNumUsedPorts(usedPorts);
        }
    }

    /**
     * Helper function to compare the cached host moids with the new
     * host moids and add them to the update tracker
     */
    private void compareHostList(Set<String> newHostMoids) throws CPVcSubsystemException, CPVcException {
        // No previous host store means no baseline to diff against, as on the first population.
        if (getHStore() == null) {
            return;
        }
        List<CPHost> oldHosts = getHStore().getAllHosts();
        Set<String> oldHostMoids = oldHosts
                .stream()
                .map(cpHost -> cpHost.getMoid())
                .collect(Collectors.toSet());

        // Example: old {host-1, host-2} and new {host-2, host-3} give added [host-3] and removed
        // [host-1].
        List<ManagedObjectReference> addedHostMoRefs = newHostMoids
                .stream()
                .filter(hostId -> !oldHostMoids.contains(hostId))
                .map(hostId -> MoType.HOST.getMoRef(hostId))
                .collect(Collectors.toList());

        List<ManagedObjectReference> removedHostMoRefs = oldHostMoids
                .stream()
                .filter(hostId -> !newHostMoids.contains(hostId))
                .map(hostId -> MoType.HOST.getMoRef(hostId))
                .collect(Collectors.toList());

        // The tracker is called only when at least one host was added or removed.
        if (!addedHostMoRefs.isEmpty() || !removedHostMoRefs.isEmpty()) {
            vcSubsystem.updateTracker.addRemoveHosts(addedHostMoRefs, removedHostMoRefs);
        }
    }

    /**
     * Helper function that swaps current set of stores with newly populated temporary stores.
     * @param tempStoreMap
     */
    private synchronized void replaceExistingStores(Map<String, ObjectStore> tempStoreMap, RefreshType refreshType)
    throws CPVcSubsystemException, CPVcException{    	
        // VMs queued during the full refresh are fetched into the new VM store before it becomes
        // visible. The same monitor guards the getters, so readers cannot see the new store
        // without those VMs.
        if (refreshType == RefreshType.FULL) {
            handleNewVms((VirtualMachineStore) tempStoreMap.get(MoType.VIRTUAL_MACHINE.toString()));
        }

        // Each store field is taken from the temporary map. The cluster compute resource key
        // matches no branch, and the compute resource store is assigned once under its own key.
        for(String key : tempStoreMap.keySet()){
            if(MoType.FOLDER.toString().equals(key)){
                fStore = (FolderStore)tempStoreMap.get(key);
            }else if(MoType.RESOURCE_POOL.toString().equals(key)){
                rpStore = (ResourcePoolStore)tempStoreMap.get(key);
            }else if(MoType.COMPUTE_RESOURCE.toString().equals(key)){
                crStore = (ComputeResourceStore)tempStoreMap.get(key);
            }else if(MoType.DATACENTER.toString().equals(key)){
                dcStore = (DatacenterStore)tempStoreMap.get(key);
            }else if(MoType.HOST.toString().equals(key)){
                hStore = (HostStore)tempStoreMap.get(key);
            }else if(MoType.DATASTORE.toString().equals(key)){
                dsStore = (DSStore)tempStoreMap.get(key);
            } else if (MoType.DATASTORE_CLUSTER.toString().equals(key)) {
                dsClusterStore = (DSClusterStore) tempStoreMap.get(key);
            }else if(MoType.SNAPSHOT.toString().equals(key)){
                ssStore = (SnapshotStore)tempStoreMap.get(key);
            }else if(MoType.VIRTUAL_MACHINE.toString().equals(key)){
                vmStore = (VirtualMachineStore)tempStoreMap.get(key);
            }else if(MoType.DVS_PORT_GROUP.toString().equals(key)){
                dvspgStore = (DvsPortGroupStore)tempStoreMap.get(key);
            }else if(MoType.DVS.toString().equals(key)){
                dvsStore =  (DvsStore)tempStoreMap.get(key);
            }else if(MoType.OPAQUE_NETWORK.toString().equals(key)){
                onStore =  (OpaqueNetworkStore)tempStoreMap.get(key);
            }
        }

        // Stores that were not refreshed in this cycle are carried over to the new map.
        for (String key : storeMap.keySet()) {
            // After a basic refresh, for example, the folder, VM, snapshot, datastore and
            // datastore cluster stores from the previous map are kept as they were.
            if (!tempStoreMap.containsKey(key)) {
                tempStoreMap.put(key, storeMap.get(key));
            }
        }
        storeMap = tempStoreMap;
    }

    /**
     * Reads the field directly without the monitor, and needs at least one completed population so
     * crStore is set.
     */
    public Set<CPComputeResource> getAllClusterComputeResources() {

        return crStore.getAllClusterComputeResources();
    }

    /**
     * Removes vms from the extended set that are not part of the full refresh and then
     * refetches the extended properties of the remaining extended vms synchronously
     * into the temporary vm store.
     */
    private void handleExtendedVms(VirtualMachineStore tempVmStore)
    throws CPVcSubsystemException, CPVcException {

        // Skipped on the first population, when no VM store exists to carry extended VMs from.
        if (getVmStore() != null) {
            // Example: extended set {vm-1, vm-2} where only vm-1 was returned by the full refresh.
            // vm-2 is dropped and only vm-1 has its extended properties fetched into the temporary
            // store.
            Set<String> extendedVms = getVmStore().getExtendedVmSet();
            Set<String> removedVms = new HashSet<String>();
            for(String vmMoid : extendedVms) {
                if(!tempVmStore.isInCache(vmMoid)) {
                    removedVms.add(vmMoid);
                }
            }
            extendedVms.removeAll(removedVms);
            tempVmStore.setExtendedVmSet(extendedVms);
            log.info("Repopulating cache with " + extendedVms.size() + " extended vms post full cache refresh.");
            // Synchronous, so the new VM store already holds extended properties when it is
            // swapped in.
            populateVms(tempVmStore, extendedVms, true);
        }
    }

    /**
     * Vms queued for refresh while the full cache refresh was running may be stale in the
     * temporary vm store. They are removed from it and fetched again from the VC.
     */
    private synchronized void handleNewVms(VirtualMachineStore tempVmStore)
    throws CPVcSubsystemException, CPVcException {
        // Cleared before draining, so from here on edits go straight to the store without being
        // queued. Queued moids are drained under the monitor that also guards the store getters.
        isFullRefreshRunning = false;
        Set<String> newVms = new HashSet<>();
        vmsToRefresh.drainTo(newVms);
        log.info(newVms.size() + " vms added, edited and removed during full cache refresh operation. Resolving them in the cache");
        for(String newVm : newVms) {
            // Each queued VM's entry from the full refresh is discarded first, because it may
            // predate the edit that queued it. populateVms then puts back only VMs still present
            // in the VC.
            tempVmStore.removeObject(newVm);
        }
        populateVms(tempVmStore, newVms, false);
    }

    public void shutdown() {

        // Interrupts both workers. A VmRefresher blocked in take sees an InterruptedException and
        // restores the interrupt flag.
        cacheRefresher.shutdownNow();
        vmRefresher.shutdownNow();
    }

    /**
     * Helper function to add stores
     */
    private void addStore(Map<String, ObjectStore> stores, ObjectStore store){
        // The cluster compute resource key points at the same store, so cluster objects returned
        // by the collector are routed to the compute resource store.
        stores.put(store.getType(), store);
        if (MoType.COMPUTE_RESOURCE.toString().equals(store.getType())) {
            stores.put(MoType.CLUSTER_COMPUTE_RESOURCE.toString(), store);
        }
    }

    public VcVersion getVcVersion() {

        return vcVersion;
    }

    /**
     * All store getters share the instance monitor with replaceExistingStores, so each returns a
     * store from before or after a swap, never in between.
     */
    public synchronized FolderStore getFStore() {

        return fStore;
    }

    public synchronized VirtualMachineStore getVmStore() {

        return vmStore;
    }

    public synchronized ResourcePoolStore getRpStore() {

        return rpStore;
    }

    public synchronized HostStore getHStore() {

        return hStore;
    }

    public synchronized ComputeResourceStore getCRStore() {

        return crStore;
    }

    public synchronized DSStore getDSStore() {

        return dsStore;
    }

    public synchronized DSClusterStore getDSClusterStore() {

        return dsClusterStore;
    }

    public synchronized SnapshotStore getSSStore() {

        return ssStore;
    }

    public synchronized DvsPortGroupStore getDvsPortGroupStore() {

        return dvspgStore;
    }

    public synchronized DvsStore getDvsStore() {

        return dvsStore;
    }

    public synchronized DatacenterStore getDcStore() {

        return dcStore;
    }

    public synchronized OpaqueNetworkStore getOpaqueNetworkStore() {

        return onStore;
    }

    /**
     * Takes effect at the refresher's next wakeup, which then runs a full refresh and resets the
     * flag.
     */
    public void setForceFullCacheRefresh(boolean forceRefresh) {

        forceFullCacheRefresh = forceRefresh;
    }

    /**
     * This method is a single point of access that returns the
     * cached object of the given type and moid.
     */
    CachedObject getObject(String type, String moid)
    throws CPVcSubsystemException, CPVcException {
        // Routes on the MoType string. Both compute resource and cluster compute resource map to
        // the compute resource store.
        if(MoType.FOLDER.toString().equals(type)){
            return getFStore().getFolder(moid);
        }else if(MoType.RESOURCE_POOL.toString().equals(type)){
            return getRpStore().getResourcePool(moid);
        }else if(MoType.COMPUTE_RESOURCE.toString().equals(type)
                || MoType.CLUSTER_COMPUTE_RESOURCE.toString().equals(type)){
            return getCRStore().getComputeResource(moid);
        }else if(MoType.DATACENTER.toString().equals(type)){
            return getDcStore().getDatacenter(moid);
        }else if(MoType.HOST.toString().equals(type)){
            return getHStore().getHost(moid);
        }else if(MoType.DATASTORE.toString().equals(type)){
            return getDSStore().getDatastore(moid);
        }else if (MoType.DATASTORE_CLUSTER.toString().equals(type)) {
            return getDSClusterStore().getDatastoreCluster(moid);
        }else if(MoType.SNAPSHOT.toString().equals(type)){
            return getSSStore().getSnapshot(moid);
        }else if(MoType.VIRTUAL_MACHINE.toString().equals(type)){
            return getVmStore().getVirtualMachineByMoid(moid);
        }else if(MoType.DVS_PORT_GROUP.toString().equals(type)){
            return getDvsPortGroupStore().getDvsPortGroup(moid);
        }else if(MoType.DVS.toString().equals(type)){
            return getDvsStore().getDvs(moid);
        }else if(MoType.OPAQUE_NETWORK.toString().equals(type)){
            return getOpaqueNetworkStore().getOpaqueNetwork(moid);
        }
        // Returned for a type that has no store, such as a plain network.
        return null;
    }

    public Integer getCustomFieldKey(MoType type) {

        return customFieldKey.get(type);
    }

    public ManagedObjectReference getVmMemoryUsageAlarm() {

        return vmMemoryUsageAlarm;
    }

    /**
     * This method is a single point of access that retrieves the given
     * properties of the managed object without caching them.
     */
    public ObjectContent populateProperties(ManagedObjectReference moRef, String[] pathSet)
    throws CPVcSubsystemException, CPVcException {

        // Goes straight to the VC. Nothing fetched here is written into any store.
        return vcSubsystem.getObjectContent(moRef, pathSet);
    }

    /**
     * Helper function to fetch the basic or extended props of vms for the given set of moids.
     * @param vmMoids
     * @throws CPVcSubsystemException
     * @throws CPVcException
     */
    private void populateVms(VirtualMachineStore usedVmStore, Set<String> vmMoids,
            boolean extended) throws CPVcSubsystemException, CPVcException {

        // Null or empty input makes no VC call.
        if (vmMoids == null || vmMoids.isEmpty())
            return;

        // Basic properties are used for new or edited VMs, and the extended set only for VMs
        // already marked extended.
        String[] pathSet;
        if (extended) {
            pathSet = usedVmStore.getExtendedPathSet();
        } else {
            pathSet = usedVmStore.getBasicPathSet();
        }
        // One batched call for all moids. Moids missing from the result no longer exist in the VC.
        ObjectContent[] objs = vcSubsystem.getObjectContents(vmMoids, MoType.VIRTUAL_MACHINE, pathSet);
        Set<String> moidsInVC = new HashSet<String>();
        for (ObjectContent obj : objs) {
            ManagedObjectReference mor = obj.getObj();
            if (mor != null) {
                usedVmStore.handleObject(obj);
                moidsInVC.add(mor.getValue());
            }
        }
        // Example: asked for {vm-1, vm-2}, VC returns only vm-1, so vm-1 is updated and vm-2 is
        // removed from the store.
        for (String vmMoid : vmMoids) {
            if (!moidsInVC.contains(vmMoid)) {
                if (log.isDebugEnabled())
                    log.debug("Removing vm " + vmMoid + " from the cache as it no longer exists in the VC.");
                usedVmStore.removeObject(vmMoid);
            }
        }
        return;
    }

    public boolean addVmsToCacheAsync(String vmMoid, String cloneUuid) {
        // The clone uuid is linked to the moid immediately, before the asynchronous fetch runs.
        if (cloneUuid != null) {
            getVmStore().associateIds(vmMoid, cloneUuid);
        }
        // The fetch itself happens in a later VmRefresher batch. The result is false only if the
        // queue rejects the moid.
        return vmsToRefresh.offer(vmMoid);
    }

    public CPVirtualMachine addVmsToCacheSync(String vmMoid) {

        CPVirtualMachine vm = null;
        if (log.isDebugEnabled()) {
            log.debug("Refreshing cached data for " + vmMoid);
        }
        // During a full refresh the moid is also queued, so the temporary VM store built in
        // parallel gets a fresh copy too. The refresh below updates only the store currently
        // visible.
        if (isFullRefreshRunning) {
            vmsToRefresh.offer(vmMoid);
        }
        try {
            // Returns null when the refresh fails. The failure is logged and not thrown.
            vm = getVmStore().refreshObject(vmMoid, false);
        } catch (CPVcSubsystemException | CPVcException e) {
            log.warn("Failed to refesh VM " + vmMoid + " in cache. Ignoring");
            log.debug("Ignoring failure to refesh VM " + vmMoid, e);
        }
        return vm;
    }

    public void updateVmUuidsAndName(String vmMoid, String uuid, String name, String biosUuid) {
        // Each of these VM edit methods queues the moid during a full refresh, because the edit is
        // applied only to the current VM store and would otherwise be lost when the temporary
        // store replaces it.
        if (isFullRefreshRunning) {
            vmsToRefresh.offer(vmMoid);
        }
        getVmStore().updateUuidsAndName(vmMoid, uuid, name, biosUuid);
    }

    public void updateVmRootSnapshot(String vmMoid, String rootSnapshotMoid) {
        if (isFullRefreshRunning) {
            vmsToRefresh.offer(vmMoid);
        }
        getVmStore().updateRootSnapshot(vmMoid, rootSnapshotMoid);
    }

    public void updateVmNetworksInCache(String vmMoid, String[] networkMoids) {
        if (isFullRefreshRunning) {
            vmsToRefresh.offer(vmMoid);
        }
        getVmStore().updateVmNetworksInCache(vmMoid, networkMoids);
    }

    public void updateVmUuid(String vmMoid, String uuid) {
        if (isFullRefreshRunning) {
            vmsToRefresh.offer(vmMoid);
        }
        getVmStore().updateVmUuid(vmMoid, uuid);
    }

    public void updateDisabledMethods(MoType type, String moid, String[] disabledMethods)
            throws CPInternalErrorException {

        // Only folders and VMs keep disabled methods in the cache. Any other type throws.
        if (type == MoType.FOLDER) {
            getFStore().updateDisabledMethods(moid, disabledMethods);
        } else if (type == MoType.VIRTUAL_MACHINE){
            getVmStore().updateDisabledMethods(moid, disabledMethods);
        } else {
            throw new CPInternalErrorException("No cached disabled methods for type : " + type.toString());
        }
    }

    public void updateDebugState(String vmMoid, String debugState){
        getVmStore().updateDebugState(vmMoid, debugState);
    }

    public void updateVmFolder(String vmMoid, String folderMoid) {
        if (isFullRefreshRunning) {
            vmsToRefresh.offer(vmMoid);
        }
        getVmStore().updateVmFolder(vmMoid, folderMoid);
    }

    public void updatePrimeId(String vmMoid, String newValue)
    throws CPVcSubsystemException, CPVcException {
        if (isFullRefreshRunning) {
            vmsToRefresh.offer(vmMoid);
        }
        getVmStore().updatePrimeId(vmMoid, newValue);
    }

    public void updateItUuidForReplicaVm(String vmMoid, String newItUuid)
            throws CPVcSubsystemException, CPVcException {
        if (isFullRefreshRunning) {
            vmsToRefresh.offer(vmMoid);
        }
        getVmStore().updateItUuid(vmMoid, newItUuid);
    }

    public void removeVM (String vmMoid) {
        if (isFullRefreshRunning) {
            vmsToRefresh.offer(vmMoid);
        }
        getVmStore().removeObject(vmMoid);
    }

    public void removeFolder (String folderMoid) {
        // The folder lock makes this wait for a running full refresh, so the removal applies to
        // the folder store that comes out of it.
        folderRefreshLock.lock();
        try {
            getFStore().removeFolderFromCache(folderMoid);
        } finally {
            folderRefreshLock.unlock();
        }
    }

    public VirtualMachineConfigOption getVirtualMachineConfigOption (
            String envBrowserMoid)
            throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getVirtualMachineConfigOption(envBrowserMoid);
    }

    public String getVirtualMachineVgpuProfile (String vmMoid)
            throws CPVcSubsystemException, CPVcException {
        String vgpuProfileId = null;
        if (getVmStore() != null) {
            CPVirtualMachine vm = getVmStore().getVirtualMachineByMoid(vmMoid);
            if (vm != null) {
                vgpuProfileId = vm.getVgpuProfileId();
            }
        }
        // The VC is queried when the VM is not cached or its cached profile is null.
        return vgpuProfileId != null ?
            vgpuProfileId : vcSubsystem.getVirtualMachineVgpuProfile(vmMoid);
    }

    public String getVirtualMachineByInstanceUUID (
            String instanceUUID)
            throws CPVcSubsystemException, CPVcException {
        return vcSubsystem.getVmMoId(instanceUUID);
    }


    public void addFolderToCache(String moid, String name, String parent) {
        folderRefreshLock.lock();
        try {
            getFStore().addFolderToCache(moid, name, parent);
        } finally {
            folderRefreshLock.unlock();
        }
    }

    /**
     * The selection methods below delegate to the CachedResourceSelector built in the constructor.
     */
    public InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink getBestLink(
            List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks,
            String cloneName, InternalVmViewGenerator.LinkFilter filter,
            boolean isLinkedClone /* true if linked clone call */)
            throws CPException {
        return selector.getBestLink(fullLinks, cloneName, filter, isLinkedClone);
    }

    public InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd getBestDSLinkForReplicaTiering(
            List<InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd> cloneDses,
            CPVirtualMachine replicaVm,
            InternalVmViewGenerator.ExistingInternalVmView.HostLinkEnd selectedHostLink,
            String cloneName,
            boolean isLC) {

        return selector.getBestDSLinkForReplicaTiering(
                cloneDses, replicaVm, selectedHostLink, cloneName, isLC);

    }

    public CPNetwork getBestNework(List<CPNetwork> networkList) {
        return selector.getBestNetwork(networkList);
    }

    public CPDatastore getBestDatastore(String[] datastoreMoids) {
        return selector.getBestDatastore(datastoreMoids);
    }

    public String getBestGPUHostForPowerOn(
            List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks,
            CPVirtualMachine vm,
            InternalVmViewGenerator.LinkFilter filter,
            Set<String> triedHosts)
            throws CPException {
        return selector.getBestGPUHostForPowerOn(fullLinks, vm, filter, triedHosts);
    }

    public boolean reservePort(CPNetwork network) {
        return selector.reservePort(network);
    }

    public boolean unreservePort(CPNetwork network) {
        return selector.unreservePort(network);
    }

    public void commitVGpuSlotsForPowerOn(String hostMoid, String vmMoid,
            String cloneName, String profileId, boolean isTaskSuccess) {
        // The host lock is held by every refresh type, so the commit applies to the host object in
        // the store that survives a concurrent refresh.
        hostRefreshLock.lock();
        try {
            // A failed host lookup is logged and the commit skipped.
            CPHost host = getHStore().getHost(hostMoid);
            host.commitVGpuSlotsForPowerOn(vmMoid, cloneName, profileId, isTaskSuccess);
        } catch (CPVcSubsystemException | CPVcException e) {
            log.warn("Unexpected failure getting the host " + hostMoid +
                    " from the cache during vGPU poweron commit. Ignoring.");
        } finally {
        hostRefreshLock.unlock();
        }
    }

    public void commitVGpuSlotsForPowerOff(String hostMoid, String vmMoid,
            String profileId) {
        hostRefreshLock.lock();
        try {
            CPHost host = getHStore().getHost(hostMoid);
            host.commitVGpuSlotsForPowerOff(vmMoid, profileId);
        } catch (CPVcSubsystemException | CPVcException e) {
            log.warn("Unexpected failure getting the host " + hostMoid +
                    " from the cache during vGPU poweroff commit. Ignoring.");
        } finally {
        hostRefreshLock.unlock();
        }
    }

    /**
     * Package-private accessor for the lock handed to the selector.
     */
    ReentrantLock getSelectorLock() {
        return selectorLock;
    }

    private void createAndHandleCustomFieldForHost() {
        try {
            CustomFieldDef field = vcSubsystem.createCustomFieldForHostIfNeeded(
                    "InstantClone.Maintenance");
            // Called at construction and before each full refresh, so the HOST key is re-read
            // every full cycle. On any listed failure the previous key, if any, is left in place.
            customFieldKey.put(MoType.HOST, field.getKey());
        }catch (DuplicateNameFaultMsg
                | InvalidPrivilegeFaultMsg
                | RuntimeFaultFaultMsg
                | CPVcSubsystemException
                | CPVcException
                | WebServiceException e ) {
            // Failures are logged and ignored
            log.warn("Unable to read the custom field for maintenance: InstantClone.Maintenance Ignoring.");
        }
    }

    private void createAndHandleCustomFieldForCluster() {
        try {
            CustomFieldDef field = vcSubsystem.createCustomFieldForClusterIfNeeded(
                    "InstantClone.SkipMaintenance");
            // The cluster field key is stored under COMPUTE_RESOURCE, the same key used for the
            // compute resource store.
            customFieldKey.put(MoType.COMPUTE_RESOURCE, field.getKey());
        } catch (DuplicateNameFaultMsg
                | InvalidPrivilegeFaultMsg
                | RuntimeFaultFaultMsg
                | CPVcSubsystemException
                | CPVcException
                | WebServiceException e ) {
            // Failures are logged and ignored
            log.warn("Unable to read the custom field for maintenance: InstantClone.SkipMaintenance Ignoring.");
        }
    }

    private void initVmMemoryUsageAlarm() {

        try {
            List<ManagedObjectReference> vcAllAlarmsMORs =
                    vcSubsystem.getAllAlarms(vcSubsystem.getAlarmManager());
            // Empty or null alarm lists skip the search and leave vmMemoryUsageAlarm unchanged.
            if(CollectionUtils.isNotEmpty(vcAllAlarmsMORs)){
                Set<String> vcAllAlarmsMoids = new HashSet<String>();
                for (ManagedObjectReference vcAlarm : vcAllAlarmsMORs) {
                    vcAllAlarmsMoids.add(vcAlarm.getValue());
                }
                String[] properties = {"info"};
                ObjectContent[] objs = vcSubsystem.getObjectContents(vcAllAlarmsMoids, MoType.ALARM, properties);
                if (objs != null) {
                    for (ObjectContent obj : objs) {
                        List<DynamicProperty> props = obj.getPropSet();
                        // Only the first property is examined, which is "info" since it is the
                        // only one requested.
                        if ("info".equals(props.get(0).getName())) {
                            AlarmInfo alarmInfo =
                                    (AlarmInfo) props.get(0).getVal();
                            // The first alarm whose system name matches, ignoring case, is kept
                            // and the search stops. If none matches, the field is left as it was.
                            if ("alarm.VmMemoryUsageAlarm".equalsIgnoreCase(alarmInfo.getSystemName())) {
                                vmMemoryUsageAlarm = obj.getObj();
                                if (log.isDebugEnabled()) {
                                    log.debug("VmMemoryUsageAlarm alarm : " + alarmInfo.getKey() + " initialization succeeded for VC.");
                                }
                                return;
                            }
                        }
                    }
                }
            }

        } catch (CPVcException | CPInternalErrorException | RuntimeFaultFaultMsg | CPVcSubsystemException e1) {
            log.error("VmMemoryUsageAlarm alarm initialization failed for VC : " + vcGUID + " with error " + e1.getMessage());
        }
    }

    /**
     * VC-side faults are wrapped in CPVcException, together with the service URL and user name.
     */
    int getDvsFreePorts(String dvsMoid, String portGroupKey) throws CPVcException {
        try {
            return vcSubsystem.getFreePortCount(dvsMoid, portGroupKey);
        } catch (RuntimeFaultFaultMsg | WebServiceException re) {
            throw new CPVcException ("RemoteException encountered while retrieving free port count for dvs: ",
                    vcSubsystem.getServiceUrl(), vcSubsystem.getServiceUsername(), re);
        }
    }

    /**
     * Names threads as prefix plus the VC service URL. The prefix is read when each thread is
     * created, so it must be set before the executor starts its thread.
     */
    private static final class CacheThreadFactory implements ThreadFactory {

        private final String vcUrl;
        private String prefix = "CacheRefresh";

        public CacheThreadFactory(String vcUrl) {
            this.vcUrl = vcUrl;
        }

        /**
         * Returns this, so the factory can be passed inline to an executor factory method.
         */
        public CacheThreadFactory setPrefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        @Override
        public Thread newThread(Runnable r) {

            return new Thread(r, prefix + this.vcUrl);
        }
    }

    /**
     * Ordered by scope: DATASTORE covers everything BASIC does plus datastores, and FULL adds
     * folders, VMs and snapshots.
     */
    private static enum RefreshType {
        BASIC,
        DATASTORE,
        FULL
    }

    /**
     * Holds the wakeup counter. A single-thread executor runs it, so count is touched by one
     * thread at a time.
     */
    private static final class CacheRefresher implements Runnable {

        /**
         * Starts at 1, so the first wakeup never matches a full refresh (1 % 30 != 0) right after
         * the constructor's own full population.
         */
        private int count = 1;
        private final CacheManager cm;

        private CacheRefresher(CacheManager cm) {
            this.cm = cm;
        }

        @Override
        public void run() {
            // Every exception is caught here because an exception escaping a task run by
            // scheduleWithFixedDelay would cancel all later runs.
            try {
                refreshCache();
            } catch (Exception e) {
                log.error("Cache refresh failed " + e.getMessage());
                log.debug("Cache refresh failed. Will refresh at the next scheduled cycle ", e);
            }
        }

        private void refreshCache() throws CPVcSubsystemException, CPVcException {
            RefreshType refreshType;
            // Checks go from largest scope down. With defaults, count 30 gives FULL even though it
            // also divides by 15 and 3, count 15 gives DATASTORE, count 6 gives BASIC, and counts
            // 1, 2, 4 and 5 only increment the counter.
            if (count % cm.fullRefreshRate == 0 || cm.forceFullCacheRefresh) {
                refreshType = RefreshType.FULL;
            } else if (count % cm.dsRefreshRate == 0) {
                refreshType = RefreshType.DATASTORE;
            } else if (count % cm.basicRefreshRate == 0) {
                refreshType = RefreshType.BASIC;
            } else {
                // Wakeups that match no rate just advance the counter.
                count++;
                return;
            }
            if (log.isDebugEnabled()) {
                log.debug("Starting "+ refreshType +" refresh of cache");
            }
            switch (refreshType) {
                // Full requires synchronization with actual VMs
                case FULL:
                    /**
                     * Refresh the custom field keys before the full refresh.
                     */
                    cm.createAndHandleCustomFieldForHost();
                    // Custom field keys and vGPU profiles are reloaded before each full refresh,
                    // so host maintenance handling during population uses current keys.
                    cm.createAndHandleCustomFieldForCluster();
                    VGpuUtil.loadVgpuProfilesFromResourceBundle();

                    // Locks are taken in the order vm, folder, host and released in reverse. Other
                    // methods take at most one of them.
                    cm.vmRefreshLock.lock();
                    cm.folderRefreshLock.lock();
                    cm.hostRefreshLock.lock();
                    try {
                        cm.populateCache(refreshType);
                    } finally {
                        cm.hostRefreshLock.unlock();
                        cm.folderRefreshLock.unlock();
                        cm.vmRefreshLock.unlock();
                        // Cleared even when populateCache throws. Otherwise later VM edits would
                        // keep being queued for a full refresh that never finishes.
                        cm.isFullRefreshRunning = false;
                        cm.setForceFullCacheRefresh(false);
                    }
                    // dont let the counter overflow
                    count = 1;
                    break;

                case DATASTORE:
                case BASIC:
                    // Basic and datastore refreshes rebuild the host store, so only host edits are
                    // blocked.
                    cm.hostRefreshLock.lock();
                    try {
                        cm.populateCache(refreshType);
                    } finally {
                        cm.hostRefreshLock.unlock();
                        cm.isFullRefreshRunning = false;
                    }
                    // Only non-full refreshes advance the counter here. A full refresh resets it
                    // to 1, which keeps it bounded by the full refresh rate.
                    count++;
                    break;
            }
            // Runs after the swap, against the compute resource store now in use.
            cm.populateRecentEDRSScaleOutEvent();
            if (log.isDebugEnabled()) {
                log.debug(refreshType +" refresh of cache completed");
            }
        }
    }

    /**
     * Blocks until at least one moid is queued, then takes the rest in one batch and fetches them
     * with basic properties.
     */
    private static final class VmRefresher implements Runnable {

        private final CacheManager cm;

        private VmRefresher(CacheManager cm) {
            this.cm = cm;
        }

        @Override
        public void run() {
            try {
                // Taken before the lock, so a VmRefresher waiting on an empty queue never holds
                // vmRefreshLock.
                String vmMoid = cm.vmsToRefresh.take();
                // Blocks while a full refresh holds the lock. Moids queued meanwhile may be
                // drained by handleNewVms, leaving only this one moid for the batch.
                cm.vmRefreshLock.lock();
                try {
                    Set<String> newVms = new HashSet<>();
                    // Example: vm-1 was taken and vm-2 and vm-3 are still queued, so one VC call
                    // fetches all three.
                    cm.vmsToRefresh.drainTo(newVms);
                    newVms.add(vmMoid);
                    if (log.isDebugEnabled()) {
                        log.debug(newVms.size() + " new vms will be added to the cache.");
                    }
                    cm.populateVms(cm.getVmStore(), newVms, false);
                } finally {
                    cm.vmRefreshLock.unlock();
                }
            } catch (InterruptedException e) {
                // Interrupts come from shutdownNow. The flag is restored so the executor sees it.
                log.error("VM refresher interrupted. Shutting down.");
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                log.error("VM refresh failed " + e.getMessage());
                log.debug("VM refresh failed. Will refresh at the next scheduled cycle ", e);
            }
        }
    }

    public void updateEnteringMaintenaceModeStatus(String hostMoid,
            boolean isEnteringMaintenance, boolean updateInMaintenace) {
        // The host lock keeps a concurrent refresh from replacing the host store between lookup
        // and update.
        hostRefreshLock.lock();
        try {
            CPHost host = getHStore().getHost(hostMoid);
            host.setEnteringMaintenanceOrStandbyMode(isEnteringMaintenance);
            if(updateInMaintenace) {
                // Only a true value is written into the basic data, so this method can mark a host
                // in maintenance but never clears it.
                host.basic.setInMaintenanceMode(updateInMaintenace);
            }
        } catch (CPVcSubsystemException | CPVcException e) {
           log.warn("Unexpected failure getting the host " + hostMoid + " from the cache");
        } finally {
            hostRefreshLock.unlock();
        }
    }

    /**
     * Returns at once when the VC's feature set lacks EDRS, leaving the flags carried over from
     * the previous cluster objects.
     */
    private void populateRecentEDRSScaleOutEvent() {
        if (!Feature.EDRS.isSupported(vcSubsystem.getFeatureSet())) {
            return;
        }
        // Each cluster's flag is re-queried from the VC. Entries that are not clusters are
        // skipped.
        for (CPComputeResource cr :  getCRStore().getAllClusterComputeResources()) {
            if (!cr.IsCluster()) {
                continue;
            }
            try {
                cr.setRecentEdrsScaleOutEvent(vcSubsystem.hasRecentEDRSScaleOutEvent(cr.getMoid()));
            } catch (CPVcConnectionException | CPInternalErrorException | RuntimeFaultFaultMsg e) {
                if (log.isDebugEnabled()) {
                    log.debug("Error during querying EDRS scale out event for " + cr.getMoid() +
                            ". Defaulting to false: ", e);
                }
                // Any listed query failure sets the flag to false instead of keeping the
                // carried-over value.
                cr.setRecentEdrsScaleOutEvent(false);
            }
        }
    }
}
