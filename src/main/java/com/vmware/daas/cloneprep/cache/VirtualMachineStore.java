/*
 * Keeps an in-memory cache of VC virtual machines, turns property-collector results into
 * CPVirtualMachine objects, and answers lookups and usage queries over them. handleObject maps
 * each raw property through the VM_PROPS table onto a VM's basic or lazily created extended
 * holder. It then indexes the VM by moid, clone uuid and instance uuid under the inherited store
 * write lock. Clone creation goes through reserveVmUuid, then associateIds, or unreserveVmUuid on
 * failure, and the update methods patch single fields of an already cached VM. The find/is*Unused
 * queries classify a client's VMs as replica, parent, internal template or ordinary clone, and
 * derive which internal VMs no clone still references.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.vcsubsystem.GuestInfo;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.ArrayOfVirtualDevice;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualMachineConfigOption;
import com.vmware.vim25hic.VirtualMachineSnapshotInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Manages virtual machine objects in the Cloneprep cache.
 */
public class VirtualMachineStore extends ObjectStore {

    /**
     * Value key that pairs a VM's CPU count with its memory size, so two keys are equal exactly
     * when both numbers match.
     */
    private static class CPUMemory {

        private final int numCPUs;
        private final int memoryMB;

        /**
         * Copies both numbers from the VM at construction, so later changes to the VM do not alter
         * this key.
         */
        private CPUMemory(CPVirtualMachine vm)
        {
            this.numCPUs = vm.getNumOfCpu();
            this.memoryMB = vm.getMemorySizeInMB();
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            // Example: 2 CPUs and 4096 MB give 31 * 4096 + 2 = 126978; equal pairs always produce
            // equal hashes, as equals requires.
            int result = prime * memoryMB + numCPUs;
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) {
                return true;
            }
            // Comparing getClass rather than using instanceof means only exact CPUMemory instances
            // can be equal.
            if ((obj == null) || (getClass() != obj.getClass())) {
                return false;
            }
            CPUMemory other = (CPUMemory) obj;
            return (memoryMB == other.memoryMB) && (numCPUs == other.numCPUs);
        }
    }

    /**
     * The CacheManager passed to ObjectStore is the cm used below to resolve instance uuids and
     * config options from VC.
     */
    VirtualMachineStore(CacheManager cm)
    {
        super(cm);
    }

    // cache objects for quick reference
    private final Map<String, CPVirtualMachine> moidCache = new HashMap<String, CPVirtualMachine>();
    /**
     * Keyed by clone uuid; an entry may be a placeholder with a null moid that reserveVmUuid put
     * there before the clone exists.
     */
    private final Map<String, CPVirtualMachine> cloneGuidCache = new HashMap<String, CPVirtualMachine>();
    /**
     * Keyed by instance uuid; handleObject overwrites entries here without any collision check.
     */
    private final Map<String, CPVirtualMachine> instanceUuidCache = new HashMap<String, CPVirtualMachine>();
    /**
     * Moids whose refreshes request extended properties; not final because setExtendedVmSet swaps
     * in a caller's set.
     */
    private Set<String> extendedVmSet = new HashSet<String>();
    /**
     * Keyed by environment browser moid; no shown method removes entries, so a fetched option
     * stays cached for the life of the store.
     */
    private final Map<String, VirtualMachineConfigOption> vmConfigOptionCache = new HashMap<String, VirtualMachineConfigOption>();
    private static final Logger logger = Logger.getLogger(VirtualMachineStore.class);

    /**
     * Maps a VC property path to its VM_PROPS constant; the key sets of these two maps are the
     * property lists handed to the base store.
     */
    private static final Map<String, VM_PROPS> BASIC_PROPS_MAP = new HashMap<String, VM_PROPS>();
    private static final Map<String, VM_PROPS> EXTENDED_PROPS_MAP = new HashMap<String, VM_PROPS>();

    static {
        // Puts every enum constant into exactly one of the two maps, chosen by its basic flag.
        for (VM_PROPS prop : VM_PROPS.values()) {
            if (prop.isBasicProp) {
                BASIC_PROPS_MAP.put(prop.val, prop);
            } else {
                EXTENDED_PROPS_MAP.put(prop.val, prop);
            }
        }
    }

    /**
     * Enum defines all the properties that required to be refreshed from VC
     */
    static enum VM_PROPS {
        // basic properties
        INSTANCE_UUID("config.instanceUuid", String.class, "instanceUuid", true),
        /**
         * Each constant holds a VC property path, the Java type of the target attribute, the
         * attribute name set on the VM's basic or ext holder, the basic flag and a transform
         * applied to the raw value.
         */
        BIOS_UUID("config.uuid", String.class, "biosUuid", true),
        RESYNC_TO_FOLDER("config.extraConfig[\"cloneprep.resync.to.folder\"].value", String.class, "resyncTargetFolder", true),
        RESYNC_TO_CLONE_NAME("config.extraConfig[\"cloneprep.resync.to.name\"].value", String.class, "resyncTargetName", true),
        RESYNC_TO_MAC_ADDRESS("config.extraConfig[\"guestinfo.resync.mac.addr\"].value", String.class, "resyncMacAddress", true),
        RESYNC_TO_BIOS_UUID("config.extraConfig[\"cloneprep.resync.to.bios.uuid\"].value", String.class, "resyncTargetBiosUuid", true),
        CLONE_UUID("config.extraConfig[\"guestinfo.cloneprep.clone.uuid\"].value", String.class, "cloneUuid", true),
        REPLICA_UUID("config.extraConfig[\"cloneprep.replica.uuid\"].value", String.class, "replicaUuid", true),
        CLIENT_UUID("config.extraConfig[\"cloneprep.client.uuid\"].value", String.class, "clientUuid", true),
        COMPUTER_HOST_NAME("config.extraConfig[\"guestinfo.hostName\"].value", String.class, "computerHostName", true),
        NUM_CPU("summary.config.numCpu", Integer.class, "numOfCpu", true),
        MEMORY_SIZE_MB("summary.config.memorySizeMB", Integer.class, "memorySizeInMB", true),
        /**
         * extraConfig values arrive as option values, so this entry and the other extraConfig
         * integers and booleans are converted through a Util transform before being stored.
         */
        CORES_PER_SOCKET("config.extraConfig[\"cpuid.coresPerSocket\"].value", Integer.class, "coresPerSocket", true, Util.INTEGER_TRANSFORM),
        /**
         * Not basic, so this value lands in the extended holder and is only fetched on extended
         * refreshes.
         */
        AGENT_CUSTOMIZATION_FLAGS("config.extraConfig[\"guestinfo.AgentCustomizationFlags\"].value", Integer.class, "agentCustomizationFlags",
                false, Util.INTEGER_TRANSFORM),
        // complex properties
        GUESTINFO("guest", GuestInfo.class, "guestInfo", true, new Util.Transformable<Object, GuestInfo>() {
            @Override
            public GuestInfo transform(Object param)
            {
                // Wraps the vim25 GuestInfo in the cloneprep GuestInfo type that the attribute
                // expects.
                return new GuestInfo((com.vmware.vim25hic.GuestInfo) param);
            }
        }),
        /**
         * Passed through Util.MOID_TRANSFORM so that the attribute is stored as a String rather
         * than as a managed object reference.
         */
        HOST("runtime.host", String.class, "host", true, Util.MOID_TRANSFORM),
        ORIGINATION_HOST("config.extraConfig[\"cloneprep.origination.host\"].value", String.class, "originationHost", true),
        ROOT_SNAPSHOT_MOID("rootSnapshot", String.class, "rootSnapshotMoid", true, Util.MOR_ARRAY_STRING_TRANSFORM),
        SNAPSHOT("snapshot", List.class, "snapshots", false, new Util.Transformable<Object, List<SnapshotTree>>() {
            @Override
            public List<SnapshotTree> transform(Object param)
            {
                // Yields null when there is no snapshot info or no root list, so a VM without
                // snapshots ends up with a null snapshots attribute.
                VirtualMachineSnapshotInfo ssInfo = (VirtualMachineSnapshotInfo) param;
                if ((ssInfo == null) || (ssInfo.getRootSnapshotList() == null)) {
                    return null;
                }
                return SnapshotTree.getSnapshots(ssInfo.getRootSnapshotList());
            }
        }),
        DATASTORE("datastore", String[].class, "datastores", false, Util.MOR_ARRAY_TRANSFORM),
        VERSION("config.version", String.class, "version", false),
        DEVICES("config.hardware.device", VirtualDevice[].class, "deviceAttrs", true, new Util.Transformable<Object, VirtualDevice[]>() {
            @Override
            public VirtualDevice[] transform(Object param)
            {
                // Casts the raw value to the vim25 array wrapper and copies its device list into a
                // plain array.
                ArrayOfVirtualDevice deviceArray = (ArrayOfVirtualDevice) param;
                return deviceArray.getVirtualDevice().toArray(new VirtualDevice[0]);
            }
        }),
        ENVBROWSER("environmentBrowser", String.class, "environmentBrowser", false, Util.MOID_TRANSFORM),
        // customized properties
        PRIMED_ID("config.extraConfig[\"cloneprep.primed\"].value", String.class, "primedId", false),
        MASTER_META_DATA("config.extraConfig[\"cloneprep.master.metadata\"].value", String.class, "masterMetaData", false),
        PRIMED_FQDN("config.extraConfig[\"guestinfo.primed.fqdn\"].value", String.class, "primedFqdn", false),
        IT_UUID("config.extraConfig[\"cloneprep.internal.template.uuid\"].value", String.class, "itUuid", false),

        RESOURCEPOOL("resourcePool", String.class, "resourcePool", false, Util.MOID_TRANSFORM),
        NETWORK("network", String[].class, "networks", true, Util.MOR_ARRAY_TRANSFORM),
        DISABLE_METHOD("disabledMethod", String[].class, "disabledMethod", true, Util.STRING_ARRAY_TRANSFORM),
        DEBUG_STATE("config.extraConfig[\"cloneprep.debug.state\"].value", String.class, "debugState", true),
        DEBUG_MODE("config.extraConfig[\"cloneprep.debug.mode\"].value", String.class, "masterVmDebugMode", true),
        MASTER_VM_VGPU_PROFILE("config.extraConfig[\"cloneprep.master.vgpu.profile\"].value", String.class, "masterVmVgpuProfile", true),
        IS_LINUX_VM("config.extraConfig[\"cloneprep.os.linux\"].value", String.class, "linuxVm", true),
        IS_IT("config.extraConfig[\"guestinfo.it\"].value", Boolean.class, "isInternalTemplateVm", true, Util.BOOLEAN_TRANSFORM),
        IS_REPLICA("config.extraConfig[\"guestinfo.replica\"].value", Boolean.class, "isReplicaVm", true, Util.BOOLEAN_TRANSFORM),
        IS_PARENT("config.extraConfig[\"guestinfo.parent\"].value", Boolean.class, "isParentVm", true, Util.BOOLEAN_TRANSFORM),

        IS_IT_PRIMING_COMPUTER_ACCOUNT("config.extraConfig[\"cloneprep.it.priming.computer.account\"].value", Boolean.class,
                "itPrimingComputerAccount", false, Util.BOOLEAN_TRANSFORM),
        IS_LINKED_CLONE("config.extraConfig[\"guestinfo.linkedclone\"].value", Boolean.class, "isLinkedClone", true, Util.BOOLEAN_TRANSFORM),
        IS_SURROGATE_CLONE("config.extraConfig[\"guestinfo.surrogate\"].value", Boolean.class, "isSurrogateClone", true, Util.BOOLEAN_TRANSFORM);

        /**
         * Property path used both as the map key and as the name matched against
         * DynamicProperty.getName in handleObject.
         */
        private String val;
        private Class<?> clazz;
        private String propName;
        private boolean isBasicProp;
        private Util.Transformable<Object, ?> trans;

        VM_PROPS(String val, Class<?> clazz, String propName, boolean isBasic)
        {
            // Defaults the transform to Util.NO_TRANSFORM for properties stored in the form they
            // arrive in.
            this(val, clazz, propName, isBasic, Util.NO_TRANSFORM);
        }

        VM_PROPS(String val, Class<?> clazz, String propName, boolean isBasic, Util.Transformable<Object, ?> tr)
        {
            this.val = val;
            this.clazz = clazz;
            this.propName = propName;
            this.isBasicProp = isBasic;
            this.trans = tr;
        }

        boolean isBasicProp()
        {
            return isBasicProp;
        }

        String getPropName()
        {
            return this.propName;
        }
    }

    @Override
    protected String getType()
    {
        // Tells the base store which managed object type this store handles.
        return MoType.VIRTUAL_MACHINE.toString();
    }

    @Override
    protected Collection<String> getBasicPropsList()
    {
        // Returns the static map's live key set rather than a copy.
        return BASIC_PROPS_MAP.keySet();
    }

    @Override
    protected Collection<String> getExtendedPropsList()
    {
        return EXTENDED_PROPS_MAP.keySet();
    }

    @Override
    protected CPVirtualMachine handleObject(ObjectContent obj)
    {
        // Called with one ObjectContent result; the VM is found or created by moid, then filled
        // from the result's property set.
        ManagedObjectReference mor = obj.getObj();

        CPVirtualMachine vmCO = null;
        // The lock covers only get-or-create, so concurrent results for the same moid share one
        // instance; the property values are applied after the lock is released.
        storeWriteLock.lock();

        try {
            vmCO = moidCache.get(mor.getValue());
            if (vmCO == null) {
                vmCO = new CPVirtualMachine(this, mor.getValue());
                moidCache.put(vmCO.getMoid(), vmCO);
            }
        } finally {
            storeWriteLock.unlock();
        }

        // Each property is routed by name: basic names go to vmCO.basic, extended names to
        // vmCO.ext, and any other name to the inherited handleParentProperty.
        for (DynamicProperty dProp : obj.getPropSet()) {

            if (BASIC_PROPS_MAP.containsKey(dProp.getName())) {
                VirtualMachineStore.VM_PROPS prop = BASIC_PROPS_MAP.get(dProp.getName());
                // setAttribute receives the attribute name, the expected class and the transformed
                // value for the matching VM_PROPS constant.
                setAttribute(vmCO.basic, prop.propName, prop.clazz, prop.trans.transform(dProp.getVal()));
            } else if (EXTENDED_PROPS_MAP.containsKey(dProp.getName())) {
                if (vmCO.ext == null) {
                    // ext is created on the first extended property; once it exists, refreshObject
                    // keeps requesting extended properties for this VM.
                    vmCO.ext = new CPVirtualMachine.ExtendedProperties();
                }
                VirtualMachineStore.VM_PROPS prop = EXTENDED_PROPS_MAP.get(dProp.getName());
                setAttribute(vmCO.ext, prop.propName, prop.clazz, prop.trans.transform(dProp.getVal()));
            } else {
                handleParentProperty(vmCO, dProp);
            }
        }

        // A vm flagged as replica but lacking the replica name prefix is not treated as a replica.
        if (vmCO.isReplicaVm() && !vmCO.getName().startsWith(InternalVmType.REPLICA.getPrefix())) {
            // Runs after all properties are applied, because both the replica flag and the name
            // must already be set.
            vmCO.basic.setIsReplicaVm(false);
        }

        // The index updates and markAsPopulated run together under the write lock, so a reader
        // holding the read lock does not see a half-indexed VM.
        storeWriteLock.lock();
        try {
            if (null == vmCO.getCloneUuid()) {
                if (logger.isTraceEnabled()) {
                    logger.trace("CloneUUID is not present for VM: " + vmCO.getMoid() + " will not add to GUID cache.");
                }
            } else {
                // Keep an existing entry that belongs to a differently named vm.
                CPVirtualMachine existingVm = cloneGuidCache.get(vmCO.getCloneUuid());
                // Only an existing entry that has a name different from this VM's name blocks the
                // update; an entry with no name, or with the same name, is overwritten by this VM.
                if ((existingVm != null) && (existingVm.getName() != null) && !vmCO.getName().equals(existingVm.getName())) {
                    logger.error("CloneUuid collision. CloneUuid=" + vmCO.getCloneUuid() + " already exists for vm=" + existingVm.getMoid()
                            + ". This will not be added for new vm=" +
                            vmCO.getMoid()
                            );
                } else {
                    cloneGuidCache.put(vmCO.getCloneUuid(), vmCO);
                }
            }

            if (vmCO.getInstanceUuid() != null) {
                // A VM with a null instance uuid stays reachable by moid and clone uuid, but is
                // not put into this index.
                instanceUuidCache.put(vmCO.getInstanceUuid(), vmCO);
            } else {
                log.warn("null instanceUuid for vm " + vmCO.getMoid());
            }

            // Marked only after its indexes are updated.
            vmCO.markAsPopulated();
        } finally {
            storeWriteLock.unlock();
        }

        return vmCO;
    }

    /**
     * Reserves a clone uuid before the clone exists by mapping it to a placeholder VM with a null
     * moid; returns false if the uuid is already taken, whether by a real VM or by another
     * reservation.
     */
    public boolean reserveVmUuid(String cloneUuid)
    {
        storeWriteLock.lock();
        try {
            // Check and put happen under one write lock, so two callers racing for the same uuid
            // cannot both get true.
            if (cloneGuidCache.containsKey(cloneUuid)) {
                return false;
            }
            // no need to refresh the vm contents here because we don't have vmMoid now.
            cloneGuidCache.put(cloneUuid, new CPVirtualMachine(this, null));
        } finally {
            storeWriteLock.unlock();
        }

        return true;
    }

    /**
     * Undoes a reservation when clone creation fails; returns false when the uuid is not in the
     * clone index.
     */
    public boolean unreserveVmUuid(String cloneUuid)
    {
        storeWriteLock.lock();
        try {
            if (!cloneGuidCache.containsKey(cloneUuid)) {
                return false;
            }
            CPVirtualMachine vmCO = cloneGuidCache.get(cloneUuid);
            // If the entry already has a moid, handleObject or associateIds has cached a VM, so
            // removeObject clears it from all indexes instead of only dropping the uuid.
            if ((vmCO != null) && (vmCO.getMoid() != null)) {
                // A partially created vm is cached; remove it from cache.
                removeObject(vmCO.getMoid());
                log.warn("Removing partially created vm: " + vmCO.getMoid() + " from cache upon clone creaton failure.");
            } else {
                // Only the cloneUUID is reserved; remove it from cache.
                cloneGuidCache.remove(cloneUuid);
                if (log.isDebugEnabled()) {
                    log.debug("Unreserve cache for cloneUUID: " + cloneUuid + " upon clone creation failure.");
                }
            }
        } finally {
            storeWriteLock.unlock();
        }

        return true;
    }

    // populates Ids after the clone's creation
    void associateIds(String vmMoid, String cloneUuid)
    {
        // Builds a new, unpopulated VM holding only the moid and clone uuid; it replaces the
        // reservation placeholder and any object already cached under this moid.
        CPVirtualMachine vmCO = new CPVirtualMachine(this, vmMoid);
        vmCO.basic.setCloneUuid(cloneUuid);

        storeWriteLock.lock();
        try {
            cloneGuidCache.put(cloneUuid, vmCO);
            moidCache.put(vmMoid, vmCO);
        } finally {
            storeWriteLock.unlock();
        }
    }

    /**
     * The moid index is read without the lock; on a miss the VM is fetched from VC with basic
     * properties only.
     */
    public CPVirtualMachine getVirtualMachineByMoid(String vmMoid) throws CPVcSubsystemException, CPVcException
    {
        CPVirtualMachine vmCO = moidCache.get(vmMoid);
        if (vmCO == null) {
            vmCO = refreshObject(vmMoid, false);
        }
        return vmCO;
    }

    /**
     * Never contacts VC; for a reserved uuid this returns the placeholder whose moid is null.
     */
    public CPVirtualMachine getVirtualMachineByCloneUUID(String cloneUUID) throws CPVcSubsystemException, CPVcException
    {
        CPVirtualMachine vmCO = cloneGuidCache.get(cloneUUID);
        return vmCO;
    }

    /**
     * On a miss the moid is resolved through the CacheManager and the VM is then refreshed from VC
     * with basic properties.
     */
    public CPVirtualMachine getVirtualMachineByInstanceUUID(String instanceUUID) throws CPVcSubsystemException, CPVcException
    {
        CPVirtualMachine vmCO = instanceUuidCache.get(instanceUUID);
        if (vmCO == null) {
            String vmMoid = cm.getVirtualMachineByInstanceUUID(instanceUUID);
            vmCO = refreshObject(vmMoid, false);
        }
        return vmCO;
    }

    /**
     * Returns a copy of all cached virtual machines.
     */
    public Set<CPVirtualMachine> getAllVirtualMachines()
    {
        storeReadLock.lock();
        try {
            // A new set holding the same VM objects, so later changes to the cache do not change
            // it, while changes to a VM object are still visible.
            Set<CPVirtualMachine> ret = new HashSet<CPVirtualMachine>();

            Collection<CPVirtualMachine> vms = moidCache.values();
            for (CPVirtualMachine vm : vms) {
                ret.add(vm);
            }
            return ret;
        } finally {
            storeReadLock.unlock();
        }
    }

    public List<CPVirtualMachine> getAllVirtualMachinesByFolder(String folderMoid)
    {
        storeReadLock.lock();

        try {
            List<CPVirtualMachine> ret = new ArrayList<CPVirtualMachine>();

            Collection<CPVirtualMachine> vms = moidCache.values();
            for (CPVirtualMachine vm : vms) {
                // StringUtils.equals treats two nulls as equal, so a null folderMoid selects VMs
                // whose parent is null.
                if (StringUtils.equals(vm.getParent(), folderMoid)) {
                    ret.add(vm);
                }
            }
            return ret;
        } finally {
            storeReadLock.unlock();
        }
    }

    /**
     * Find out vms that match the type. A vm matches if its type flag is set, or if it lies in the given folder
     * and its name starts with the type's prefix. A null cloneprepUuid means that it is a "don't care" field.
     *
     * @param folderMoid
     * @param type
     * @param cloneprepUuid
     * @return the matching vms
     */
    public List<CPVirtualMachine> getMatchingInternalVirtualMachines(String folderMoid, InternalVmType type, String cloneprepUuid)
    {
        storeReadLock.lock();

        try {
            List<CPVirtualMachine> ret = new ArrayList<CPVirtualMachine>();
            Collection<CPVirtualMachine> vms = moidCache.values();
            // The type prefix is the fallback test for VMs whose type flag is not set.
            String prefix = type.getPrefix();
            for (CPVirtualMachine vm : vms) {
                boolean isTypeMatched = false;

                switch (type) {
                    // Only these three types have a flag of their own; RESYNC_SURROGATE leaves
                    // isTypeMatched false, so such VMs match only by folder and name prefix, and
                    // any other type fails the assertion.
                    case INTERNAL_TEMPLATE:
                        isTypeMatched = vm.isInternalTemplateVm();
                        break;
                    case REPLICA:
                        isTypeMatched = vm.isReplicaVm();
                        break;
                    case PARENT:
                        isTypeMatched = vm.isParentVm();
                        break;
                    case RESYNC_SURROGATE:
                        break;
                    default:
                        Assert.fail("unsupported InternalVmType " + type.name());
                }

                // A VM is kept if its flag matched, or else if it sits directly in folderMoid and
                // its name starts with the prefix; for example an unflagged VM in that folder
                // whose name starts with the replica prefix is kept for REPLICA.
                if (!isTypeMatched && (!StringUtils.equals(vm.getParent(), folderMoid) || !(vm.getName().startsWith(prefix)))) {
                    continue;
                }
                // The cloneprepUuid filter is compared against each VM's client uuid.
                if ((cloneprepUuid != null) && (!StringUtils.equals(vm.getClientUuid(), cloneprepUuid))) {
                    continue;
                }

                ret.add(vm);
            }
            return ret;
        } finally {
            storeReadLock.unlock();
        }
    }

    /**
     * Find unused replicas with their unused parents, and orphaned parents (grouped under a null key).
     *
     * @param clientUuid
     * @param rFolderMoids
     * @param pFolderMoids
     * @param itFolderMoids
     * @return unused replicas mapped to their unused parents
     * @throws CPVcException
     * @throws CPVcSubsystemException
     */
    public Map<CPVirtualMachine, Set<CPVirtualMachine>> findAllUnusedInternalVms(String clientUuid, Set<String> rFolderMoids,
            Set<String> pFolderMoids,
            Set<String> itFolderMoids)
                    throws CPVcSubsystemException,
                    CPVcException
    {

        // Replicas are keyed by instance uuid, because other VMs refer to a replica through their
        // replicaUuid attribute, which is matched against that instance uuid.
        Set<CPVirtualMachine> allParents = new HashSet<>();
        Map<String, CPVirtualMachine> allReplicaUuidMap = new HashMap<>();
        Map<String, CPVirtualMachine> unusedReplicaUuidMap = new HashMap<>();
        // Replica uuids referenced by any clone; usedReplicasWithICs holds the subset referenced
        // by at least one clone that is not a linked clone.
        Set<String> usedReplicas = new HashSet<>();

        Set<String> usedReplicasWithICs = new HashSet<>();

        Map<CPVirtualMachine, Set<CPVirtualMachine>> unusedReplicaParentGroup = new HashMap<>();

        /*
         * 1. Find all the replica and parent for the given client.
         * 2. Find if the replica is used.
         * 3. Find if the replica is primed
         * 4. if replica is unused and it is not primed add it to unused replicas.
         */
        storeReadLock.lock();
        try {
            Collection<CPVirtualMachine> vms = moidCache.values();
            for (CPVirtualMachine vm : vms) {
                // clientUuid must be non-null, since equals is called on it for every VM.
                if (!clientUuid.equals(vm.getClientUuid())) {
                    continue;
                }
                // The checks are ordered, so a VM that qualifies as a replica, by flag or by
                // folder, is never also counted as a parent or internal template.
                if (isReplicaVm(vm, rFolderMoids)) {
                    allReplicaUuidMap.put(vm.getInstanceUuid(), vm);
                } else if (isParentVm(vm, pFolderMoids)) {
                    allParents.add(vm);
                } else if (isITVm(vm, itFolderMoids)) {
                    // Nothing to do for IT
                } else {
                    // This is non internal vm.
                    if ((null == vm.getReplicaUuid()) || (null == vm.getCloneUuid())) {
                        continue;
                    }
                    usedReplicas.add(vm.getReplicaUuid());
                    if (!vm.isLinkedClone()) {
                        usedReplicasWithICs.add(vm.getReplicaUuid());
                    }
                }
            }
        } finally {
            storeReadLock.unlock();
        }
        // The classification runs under the read lock; grouping works on the collected copies
        // after the lock is released.
        for (CPVirtualMachine replica : allReplicaUuidMap.values()) {
            // A replica is unused when no clone references its instance uuid and it is not primed;
            // each one starts with an empty parent group.
            if (!usedReplicas.contains(replica.getInstanceUuid()) && !replica.isPrimed()) {
                unusedReplicaUuidMap.put(replica.getInstanceUuid(), replica);
                unusedReplicaParentGroup.put(replica, new HashSet<CPVirtualMachine>());
            }
        }

        // Used replicas whose clones are all linked clones.
        Set<String> usedReplicasWithoutICs = new HashSet<>(usedReplicas);
        // Example: usedReplicas {A, B} and usedReplicasWithICs {B} leave {A}, a replica whose
        // clones are all linked clones.
        usedReplicasWithoutICs.removeAll(usedReplicasWithICs);

        /*
         * For each parent, find its replica. If the replica is not used
         * add the parent to the replica's group.
         */
        HashSet<CPVirtualMachine> orphanedParents = new HashSet<>();

        for (CPVirtualMachine parent : allParents) {
            // A parent whose replica still exists joins that replica's group only if the replica
            // is unused; a parent whose replica is no longer among the client's replicas becomes
            // an orphan.
            if (allReplicaUuidMap.containsKey(parent.getReplicaUuid())) {
                CPVirtualMachine unusedReplica = unusedReplicaUuidMap.get(parent.getReplicaUuid());
                if (unusedReplica != null) {
                    // Unused parent.
                    Set<CPVirtualMachine> unusedParents = unusedReplicaParentGroup.get(unusedReplica);
                    unusedParents.add(parent);
                }
            } else {
                // Parent of deleted replica so it is orphaned as well
                orphanedParents.add(parent);
            }

            // Parents of replicas used only by linked clones are treated as orphans as well.
            if (usedReplicasWithoutICs.contains(parent.getReplicaUuid())) {
                // Such a replica is in usedReplicas, so it never has a group of its own, and a
                // parent therefore ends up in at most one group.
                orphanedParents.add(parent);
            }
        }

        // Put orphaned parents in own group (replica is represented with null value).
        if (!orphanedParents.isEmpty()) {
            // HashMap allows a null key; the null entry is present only when at least one orphan
            // exists, so callers must handle a null replica key.
            unusedReplicaParentGroup.put(null, orphanedParents);
        }

        return unusedReplicaParentGroup;
    }

    /**
     * Find all internal templates that are not used.
     *
     * @param clientUuid
     * @param rFolderMoids
     * @param itFolderMoids
     * @return moids of the unused internal templates
     * @throws CPVcException
     * @throws CPVcSubsystemException
     */
    public List<String> findAllUnusedInternalTemplates(String clientUuid, Set<String> rFolderMoids,
            Set<String> itFolderMoids)
                    throws CPVcSubsystemException,
                    CPVcException
    {
        Set<CPVirtualMachine> allReplicas = new HashSet<>();
        Set<CPVirtualMachine> allInternalTs = new HashSet<>();
        List<String> unusedInternalTMoids = new ArrayList<>();
        Set<String> usedInternalTUuids = new HashSet<>();
        /*
         * 1. Find all the vms for the given client
         * 2. Among them find the replica and IT vms
         * 3. Given all replica and internal template vms for the client find all
         * the internal templates not used by any replica
         */
        storeReadLock.lock();
        try {
            Collection<CPVirtualMachine> vms = moidCache.values();
            for (CPVirtualMachine vm : vms) {
                if (!clientUuid.equals(vm.getClientUuid())) {
                    continue;
                }

                // Replica is tested first, so a VM matching both the replica and internal template
                // tests counts only as a replica.
                if (isReplicaVm(vm, rFolderMoids)) {
                    allReplicas.add(vm);
                } else if (isITVm(vm, itFolderMoids)) {
                    allInternalTs.add(vm);
                }
            }
        } finally {
            storeReadLock.unlock();
        }

        for (CPVirtualMachine replica : allReplicas) {
            // Collects the internal template uuid recorded on each replica of this client.
            usedInternalTUuids.add(replica.getItUuid());
        }

        for (CPVirtualMachine it : allInternalTs) {
            // An internal template is unused when no replica of the same client names its instance
            // uuid.
            if (!usedInternalTUuids.contains(it.getInstanceUuid())) {
                unusedInternalTMoids.add(it.getMoid());
            }
        }
        return unusedInternalTMoids;
    }

    /**
     * Determine if the given replica VM is unused.
     *
     * @param replicaVmMoid
     * @param rFolderMoids
     * @param pFolderMoids
     * @param itFolderMoids
     * @return true if is unused.
     */
    public boolean isReplicaUnused(String replicaVmMoid, Set<String> rFolderMoids, Set<String> pFolderMoids, Set<String> itFolderMoids)
            throws CPVcSubsystemException,
            CPVcException {
        // Reads the moid index without the lock; returns false when the VM is not cached, is
        // primed, or does not qualify as a replica.
        CPVirtualMachine replicaVm = moidCache.get(replicaVmMoid);
        if ((replicaVm == null) || replicaVm.isPrimed() || !isReplicaVm(replicaVm, rFolderMoids)) {
            return false;
        }
        storeReadLock.lock();
        try {
            Collection<CPVirtualMachine> vms = moidCache.values();
            for (CPVirtualMachine vm : vms) {
                // The replica's client uuid must be non-null here, since equals is called on it.
                if (!replicaVm.getClientUuid().equals(vm.getClientUuid())) {
                    continue;
                }
                if (isReplicaVm(vm, rFolderMoids)) {
                    continue;
                }
                if (isParentVm(vm, pFolderMoids)) {
                    continue;
                }
                if (isITVm(vm, itFolderMoids)) {
                    continue;
                }

                // Internal VMs were skipped above, so only an ordinary VM that references this
                // replica and has a clone uuid marks the replica as used.
                if (replicaVm.getInstanceUuid().equals(vm.getReplicaUuid()) && (vm.getCloneUuid() != null)) {
                    return false;
                }
            }
        } finally {
            storeReadLock.unlock();
        }

        return true;
    }

    /**
     * Verifies if the given parent vm from the replica vm is still
     * in use.
     *
     * @param parentVmMoid
     * @param replicaVmMoid
     * @param rFolderMoids
     * @param pFolderMoids
     * @param itFolderMoids
     * @return true if is unused.
     */
    public boolean isParentUnused(String parentVmMoid, String replicaVmMoid, Set<String> rFolderMoids,
            Set<String> pFolderMoids,
            Set<String> itFolderMoids)
                    throws CPVcSubsystemException,
                    CPVcException
    {

        // With no replica moid the parent has nothing tying it to a replica and is reported
        // unused.
        if (replicaVmMoid == null) {
            return true;
        }

        CPVirtualMachine replicaVm = moidCache.get(replicaVmMoid);
        CPVirtualMachine parentVm = moidCache.get(parentVmMoid);

        // Both VMs must be cached and must qualify, by flag or folder, as replica and parent,
        // otherwise the parent is not reported unused.
        if ((replicaVm == null) || !isReplicaVm(replicaVm, rFolderMoids) || (parentVm == null) || !isParentVm(parentVm, pFolderMoids)) {
            return false;
        }

        if (replicaVm.isPrimed()) {
            return false;
        }

        storeReadLock.lock();
        try {
            Collection<CPVirtualMachine> vms = moidCache.values();
            for (CPVirtualMachine vm : vms) {
                if (!replicaVm.getClientUuid().equals(vm.getClientUuid())) {
                    continue;
                }
                if (isReplicaVm(vm, rFolderMoids)) {
                    continue;
                }
                if (isParentVm(vm, pFolderMoids)) {
                    continue;
                }
                if (isITVm(vm, itFolderMoids)) {
                    continue;
                }

                // Unlike isReplicaUnused, no clone uuid is required here: any ordinary VM of the
                // client that references the replica keeps the parent in use.
                if (replicaVm.getInstanceUuid().equals(vm.getReplicaUuid())) {
                    return false;
                }
            }
        } finally {
            storeReadLock.unlock();
        }

        return true;
    }

    /**
     * Check if given internal template had been consumed or not
     *
     * @param internalTemplateMoid
     * @param rFolderMoids
     * @param itFolderMoids
     * @return true if is unused.
     */
    public boolean isInternalTemplateUnused(String internalTemplateMoid, Set<String> rFolderMoids,
            Set<String> itFolderMoids)
                    throws CPVcSubsystemException,
                    CPVcException
    {
        // Returns false when the template is not cached or does not qualify as an internal
        // template.
        CPVirtualMachine internalTemplateVm = moidCache.get(internalTemplateMoid);
        if ((null == internalTemplateVm) || !isITVm(internalTemplateVm, itFolderMoids)) {
            return false;
        }

        Set<CPVirtualMachine> allReplicas = new HashSet<>();
        storeReadLock.lock();
        try {
            Collection<CPVirtualMachine> vms = moidCache.values();
            for (CPVirtualMachine vm : vms) {
                // Replicas are gathered under the read lock and compared against the template
                // after it is released.
                if (internalTemplateVm.getClientUuid().equals(vm.getClientUuid())) {
                    if (isReplicaVm(vm, rFolderMoids)) {
                        allReplicas.add(vm);
                    }
                }
            }
        } finally {
            storeReadLock.unlock();
        }

        for (CPVirtualMachine replica : allReplicas) {
            // The template is in use as soon as one replica of the same client records its
            // instance uuid.
            if (internalTemplateVm.getInstanceUuid().equals(replica.getItUuid())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Return set of parent VMs originating from the given host.
     *
     * @param clientUuid
     * @param hostMoid
     * @param pFolderMoids
     * @return moids of the parent vms
     */
    public Set<String> findAllParentVmsForHost(String clientUuid, String hostMoid, Set<String> pFolderMoids)
    {
        Set<String> parentVms = new HashSet<>();
        // A null host yields an empty set rather than a scan.
        if (hostMoid == null) {
            return parentVms;
        }

        List<CPVirtualMachine> vms;
        storeReadLock.lock();
        try {
            // Copies the values under the read lock and filters the copy after the lock is
            // released, so the scan does not hold the lock.
            vms = new ArrayList<>(moidCache.values());
        } finally {
            storeReadLock.unlock();
        }
        for (CPVirtualMachine vm : vms) {

            // A null clientUuid matches VMs of every client.
            if (((clientUuid == null) || clientUuid.equals(vm.getClientUuid())) && isParentVm(vm, pFolderMoids)) {
                // Host moids are compared ignoring case here, whereas the multi-host variant below
                // uses an exact set lookup.
                if (hostMoid.equalsIgnoreCase(vm.getOriginationHost())) {
                    parentVms.add(vm.getMoid());
                }
            }
        }
        return parentVms;
    }

    /**
     * Return set of parent VMs originating from any of the given hosts.
     *
     * @param clientUuid
     * @param hostMoids
     * @param pFolderMoids
     * @return moids of the parent vms
     */
    public Set<String> findAllParentVmsForHosts(String clientUuid, Set<String> hostMoids, Set<String> pFolderMoids)
    {
        Set<String> parentVms = new HashSet<>();
        if (hostMoids == null) {
            return parentVms;
        }

        List<CPVirtualMachine> vms;
        storeReadLock.lock();
        try {
            vms = new ArrayList<>(moidCache.values());
        } finally {
            storeReadLock.unlock();
        }
        for (CPVirtualMachine vm : vms) {

            if (((clientUuid == null) || clientUuid.equals(vm.getClientUuid())) && isParentVm(vm, pFolderMoids)) {
                // Set.contains matches exact strings only.
                if (hostMoids.contains(vm.getOriginationHost())) {
                    parentVms.add(vm.getMoid());
                }
            }
        }
        return parentVms;
    }

    /**
     * Find all replicas whose master meta data matches that of the given IT.
     *
     * @param clientUuid
     * @param rFolderMoids
     * @param itMoid
     * @return moids of the matching replicas
     * @throws CPVcException
     * @throws CPVcSubsystemException
     */
    public Set<String> findMatchingReplicasForIT(String clientUuid, Set<String> rFolderMoids, String itMoid)
            throws CPVcSubsystemException,
            CPVcException
    {
        Set<CPVirtualMachine> allReplicas = new HashSet<>();
        Set<String> matchingReplicas = new HashSet<>();
        // Unlike the other queries, this may fetch the internal template from VC when it is not
        // cached.
        CPVirtualMachine itVm = getVirtualMachineByMoid(itMoid);
        if (itVm == null)
            return matchingReplicas;

        storeReadLock.lock();
        try {
            Collection<CPVirtualMachine> vms = moidCache.values();
            for (CPVirtualMachine vm : vms) {
                if (clientUuid.equals(vm.getClientUuid())) {
                    if (isReplicaVm(vm, rFolderMoids)) {
                        allReplicas.add(vm);
                    }
                }
            }
        } finally {
            storeReadLock.unlock();
        }
        for (CPVirtualMachine replica : allReplicas) {
            // The template's master metadata must be non-null here, since equals is called on it.
            if (itVm.getMasterMetaData().equals(replica.getMasterMetaData())) {
                matchingReplicas.add(replica.getMoid());
            }
        }

        return matchingReplicas;
    }

    @Override
    public CPVirtualMachine refreshObject(String vmMoid, boolean extended) throws CPVcSubsystemException, CPVcException
    {
        // A VM that already has extended properties is always refreshed as extended, so its ext
        // holder stays up to date.
        CPVirtualMachine vmCO = moidCache.get(vmMoid);
        if ((vmCO != null) && (vmCO.ext != null)) {
            extended = true;
        }

        if (extended) {
            storeWriteLock.lock();
            try {
                // Recording the moid lets later refreshes of this store include it in extended
                // fetches.
                extendedVmSet.add(vmMoid);
            } finally {
                storeWriteLock.unlock();
            }
        }
        // Delegates to the inherited MoRef-based refresh, which returns the base cached type that
        // is cast here.
        return (CPVirtualMachine) refreshObject(MoType.VIRTUAL_MACHINE.getMoRef(vmMoid), extended);
    }

    void removeObject(String vmMoid)
    {

        storeWriteLock.lock();
        try {
            // Removing by moid first gives access to the uuids needed to clear the other two
            // indexes.
            CPVirtualMachine vmCO = moidCache.remove(vmMoid);
            if (vmCO != null) {
                if (vmCO.getCloneUuid() != null) {
                    CPVirtualMachine vmFromGuidCache = cloneGuidCache.get(vmCO.getCloneUuid());
                    // The clone uuid entry is removed only while it still maps to this moid, so an
                    // entry already reassigned to another VM is kept.
                    if ((vmFromGuidCache != null) && vmFromGuidCache.getMoid().equalsIgnoreCase(vmCO.getMoid())) {
                        // Removing only if the corresponding vm is in the cache.
                        cloneGuidCache.remove(vmCO.getCloneUuid());
                    }
                }
                if (vmCO.getInstanceUuid() != null) {
                    instanceUuidCache.remove(vmCO.getInstanceUuid());
                }
            }
            // Cleared even when the moid was not cached.
            extendedVmSet.remove(vmMoid);
        } finally {
            storeWriteLock.unlock();
        }
    }

    // update Uuid
    void updateUuidsAndName(String vmMoid, String uuid, String name, String biosUuid) throws CPInternalErrorException
    {
        // Sets the clone uuid, name and BIOS uuid of a cached VM and indexes it under the new
        // clone uuid; throws CPInternalErrorException if the moid is not cached.
        storeWriteLock.lock();
        try {
            CPVirtualMachine vmCO = moidCache.get(vmMoid);
            if (vmCO == null) {
                throw new CPInternalErrorException("Failed to update cached VM : " + vmMoid + " for uuid and name since it is not in cache.");
            }
            if (vmCO != null) {
                vmCO.basic.setCloneUuid(uuid);
                vmCO.core.setName(name);
                vmCO.basic.setBiosUuid(biosUuid);
                cloneGuidCache.put(uuid, vmCO);
            }
        } finally {
            storeWriteLock.unlock();
        }
    }

    // update root snapshot moid
    void updateRootSnapshot(String vmMoid, String rootSnapshotMoid) throws CPInternalErrorException
    {
        // Sets only the root snapshot moid of a cached VM, avoiding a full refresh; throws if the
        // moid is not cached.
        storeWriteLock.lock();
        try {
            CPVirtualMachine vmCO = moidCache.get(vmMoid);
            if (vmCO == null) {
                throw new CPInternalErrorException("Failed to update cached VM : " + vmMoid + " for root snapshot since it is not in cache.");
            }
            if (vmCO != null) {
                vmCO.basic.setRootSnapshotMoid(rootSnapshotMoid);
            }
        } finally {
            storeWriteLock.unlock();
        }
    }

    // updates only networks of the VM object without a full refresh
    void updateVmNetworksInCache(String vmMoid, String[] networkMoids) throws CPInternalErrorException
    {
        // Replaces the network moids of a cached VM; throws if the moid is not cached.
        storeWriteLock.lock();
        try {
            final CPVirtualMachine vmCO = moidCache.get(vmMoid);
            if (vmCO == null) {
                throw new CPInternalErrorException("Failed to update cached VM : " + vmMoid + " for network moids since it is not in cache.");
            }
            if (vmCO != null) {
                vmCO.basic.setNetworks(networkMoids);
            }
        } finally {
            storeWriteLock.unlock();
        }
    }

    // replaces the clone uuid of the cached VM
    void updateVmUuid(String vmMoid, String uuid) throws CPInternalErrorException
    {
        storeWriteLock.lock();
        try {
            CPVirtualMachine vmCO = moidCache.get(vmMoid);
            if (vmCO == null) {
                throw new CPInternalErrorException("Failed to update cached VM : " + vmMoid + " for uuid since it is not in cache.");
            }
            if (vmCO != null) {
                // Removes the old clone uuid key before the new one is put, so changing "u1" to
                // "u2" leaves only "u2" mapped to this VM.
                if (cloneGuidCache.containsKey(vmCO.getCloneUuid())) {
                    cloneGuidCache.remove(vmCO.getCloneUuid());
                }
                vmCO.basic.setCloneUuid(uuid);
                cloneGuidCache.put(uuid, vmCO);
            }
        } finally {
            storeWriteLock.unlock();
        }
    }

    void updateDebugState(String vmMoid, String debugState) throws CPInternalErrorException
    {
        // Sets the debug state of a cached VM; throws CPInternalErrorException if the moid is not
        // cached.
        storeWriteLock.lock();
        try {
            CPVirtualMachine vmCO = moidCache.get(vmMoid);
            if (vmCO == null) {
                throw new CPInternalErrorException("Failed to update cached VM : " + vmMoid + " for debug state since it is not in cache.");
            }
            vmCO.basic.setDebugState(debugState);
        } finally {
            storeWriteLock.unlock();
        }
    }

    /** Public method to update only disabled methods from an existing VM object in cache. */
    public void updateDisabledMethods(String vmMoid, String[] disabledMethods)
    {
        // Replaces the disabled method list of a cached VM under the write lock; throws
        // CPInternalErrorException if the moid is not cached.
        storeWriteLock.lock();
        try {
            CPVirtualMachine vmCO = moidCache.get(vmMoid);
            if (vmCO == null) {
                throw new CPInternalErrorException("Failed to update cached VM : " + vmMoid + " for disabled methods since it is not in cache.");
            }
            if (vmCO != null) {
                vmCO.basic.setDisabledMethod(disabledMethods);
            }
        } finally {
            storeWriteLock.unlock();
        }
    }

    void updatePrimeId(String vmMoid, String primedId) throws CPVcSubsystemException, CPVcException
    {
        // Sets the primed id on the cached VM; throws if the moid is not cached.
        storeWriteLock.lock();
        try {
            CPVirtualMachine vmCO = moidCache.get(vmMoid);
            if (vmCO == null) {
                throw new CPInternalErrorException("Failed to update cached VM : " + vmMoid + " for prime id since it is not in cache.");
            }
            if (vmCO != null) {
                vmCO.setPrimedId(primedId);
            }
        } finally {
            storeWriteLock.unlock();
        }
    }

    void updateItUuid(String vmMoid, String itUuid) throws CPVcSubsystemException, CPVcException
    {
        // Records the internal template uuid on the cached VM; throws if the moid is not cached.
        storeWriteLock.lock();
        try {
            CPVirtualMachine vmCO = moidCache.get(vmMoid);
            if (vmCO == null) {
                throw new CPInternalErrorException("Failed to update cached VM : " + vmMoid + " for itUuid since it is not in cache.");
            }
            if (vmCO != null) {
                vmCO.setItUuid(itUuid);
            }
        } finally {
            storeWriteLock.unlock();
        }
    }

    void updateVmFolder(String vmMoid, String folderMoid)
    {
        storeWriteLock.lock();
        try {
            CPVirtualMachine vmCO = moidCache.get(vmMoid);
            if (vmCO == null) {
                throw new CPInternalErrorException("Failed to update cached VM : " + vmMoid + " for folder since it is not in cache.");
            }
            if (vmCO != null) {
                // Re-parents the cached VM under folderMoid, with the parent typed as a folder.
                vmCO.core.setParentAttr(new CachedObject.ParentAttr(folderMoid, MoType.FOLDER.toString()));
            }
        } finally {
            storeWriteLock.unlock();
        }
    }

    protected VirtualMachineConfigOption getVmConfigOption(String envBrowserMoid) throws CPVcSubsystemException, CPVcException
    {
        VirtualMachineConfigOption configOption;
        // right now there is no mechanism to delete objects from this map
        storeReadLock.lock();
        try {
            configOption = vmConfigOptionCache.get(envBrowserMoid);
        } finally {
            storeReadLock.unlock();
        }

        if (configOption == null) {
            // Two threads that miss at the same time can both fetch from VC, and the later put
            // replaces the earlier one.
            configOption = populateConfigOption(envBrowserMoid);
        }

        return configOption;
    }

    private boolean isITVm(CPVirtualMachine vm, Set<String> folderMoid)
    {
        // A VM qualifies either by its own flag or by having its parent in the given folder set;
        // the set must be non-null.
        return vm.isInternalTemplateVm() || folderMoid.contains(vm.getParent());
    }

    private boolean isReplicaVm(CPVirtualMachine vm, Set<String> folderMoid)
    {
        return vm.isReplicaVm() || folderMoid.contains(vm.getParent());
    }

    private boolean isParentVm(CPVirtualMachine vm, Set<String> folderMoid)
    {
        return vm.isParentVm() || folderMoid.contains(vm.getParent());
    }

    private VirtualMachineConfigOption populateConfigOption(String envBrowserMoid) throws CPVcSubsystemException, CPVcException
    {
        VirtualMachineConfigOption configOption;
        // The VC call runs before the write lock is taken, so the lock is not held during the
        // remote fetch.
        configOption = cm.getVirtualMachineConfigOption(envBrowserMoid);
        storeWriteLock.lock();
        try {
            vmConfigOptionCache.put(envBrowserMoid, configOption);
        } finally {
            storeWriteLock.unlock();
        }
        return configOption;
    }

    /**
     * Returns a copy taken under the read lock.
     */
    Set<String> getExtendedVmSet()
    {
        storeReadLock.lock();
        try {
            // return a copy instead of original set to prevent possible
            // changes to the original extendedVmSet outside of the critical zone
            return new HashSet<>(extendedVmSet);
        } finally {
            storeReadLock.unlock();
        }
    }

    void setExtendedVmSet(Set<String> extendedVmSet)
    {
        storeWriteLock.lock();
        try {
            // Stores the caller's set itself, so later additions and removals by this store act on
            // that same set.
            this.extendedVmSet = extendedVmSet;
        } finally {
            storeWriteLock.unlock();
        }
    }

    void removeExtendedVm(List<String> vmMoids)
    {
        storeWriteLock.lock();
        try {
            // Removes every listed moid; moids that are not in the set are ignored.
            extendedVmSet.removeAll(vmMoids);
        } finally {
            storeWriteLock.unlock();
        }
    }

    boolean isInCache(String vmMoid)
    {
        // Unlocked lookup; true only when a VM object is cached under this moid.
        if (moidCache.get(vmMoid) != null) {
            return true;
        }
        return false;
    }

}
