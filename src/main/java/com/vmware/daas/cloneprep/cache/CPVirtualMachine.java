/*
 * Caches one virtual machine's properties, keyed by its managed object id in a
 * VirtualMachineStore, and answers queries about its devices, disks, network cards, snapshots and
 * identity values. Properties live in two beans: BasicProperties, created with the object, and
 * ExtendedProperties, which starts null. The lazy getters call refreshIfNeeded, which asks the
 * store to refresh this object and then reads the bean again. Snapshot lookups search the cached
 * trees first and force one store refresh before failing. A populated flag, guarded by a lock and
 * condition, lets readers block in waitForPopulated until markAsPopulated runs, for up to
 * MAX_WAIT_TIME seconds.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVirtualDiskException;
import com.vmware.daas.cloneprep.common.Externalizable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.service.vcobject.VcVm;
import com.vmware.daas.cloneprep.vcsubsystem.GuestInfo;
import com.vmware.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualDeviceBackingInfo;
import com.vmware.vim25hic.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25hic.VirtualEthernetCard;
import com.vmware.vim25hic.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25hic.VirtualEthernetCardOpaqueNetworkBackingInfo;
import com.vmware.vim25hic.VirtualMachineConfigOption;
import com.vmware.vim25hic.VirtualMachineConfigSpec;
import com.vmware.vim25hic.VirtualMachineVideoCard;
import com.vmware.vim25hic.VirtualPCIPassthrough;
import com.vmware.vim25hic.VirtualPCIPassthroughVmiopBackingInfo;
import com.vmware.vim25hic.VirtualTPM;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Store information on the Virtual machine
 */
public class CPVirtualMachine extends CachedObject implements Externalizable<VcVm> {
    /**
     * Logger
     */
    private static final Logger logger = Logger.getLogger(CPVirtualMachine.class);

    /**
     * Upper bound, in seconds, that waitForPopulated blocks on propCondition before giving up and
     * returning the current flag.
     */
    private static final long MAX_WAIT_TIME = 120;
    /**
     * Guards the populated flag while threads wait on or signal propCondition; it is separate from
     * the object monitor that refreshIfNeeded synchronizes on.
     */
    private final Lock propPopulationLock = new ReentrantLock();
    private final Condition propCondition = propPopulationLock.newCondition();
    /**
     * Volatile so the fast paths in waitForPopulated and markAsPopulated can read it without
     * taking propPopulationLock. It only moves from false to true within this class.
     */
    private volatile boolean populated = false;

    /**
     * Final and created in the constructor, so basic-property getters never see a null bean,
     * although single fields in it may still be null.
     */
    final BasicProperties basic;
    /**
     * Starts null and is not set anywhere in this class. The lazy getters treat null as "extended
     * data not fetched yet" and ask the store to refresh before reading it.
     */
    ExtendedProperties ext;


    public CPVirtualMachine(VirtualMachineStore vmStore, String moid) {
        super(vmStore, moid);
        basic = new BasicProperties();
    }

    /**
     * Package-private counter with a default of 0; in this class it is only read by toString.
     */
    int newlyAddedDeviceKey = 0;

    /**
     * Memo for getDataCenterMoid; it stays null until the superclass lookup returns a non-null
     * value.
     */
    private String dcMoid;

    /**
     * Waits until the property on this object is populated
     * @return if the object got populated at the expiry of wait
     */
    public final boolean waitForPopulated() {
        // Unlocked fast path: once populated is true, callers return at once without touching the
        // lock.
        if (!populated) {
            try {
                propPopulationLock.lock();
                // It is possible that all the previous waiting threads just got out of the
                // empty check to the lock section and get queued for wait. Then the
                // first thread will keep on trying and the un-fortunate threads which
                // are one before the last are blocked here until this thread signals
                // to wake all of them.
                if (!populated) {
                    // Waits at most MAX_WAIT_TIME seconds. The result is not looped on, so a
                    // timeout, a signal or an interrupt all fall through to return whatever
                    // populated holds then, possibly still false.
                    propCondition.await(MAX_WAIT_TIME, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ie) {
                // Restores the interrupt status that await cleared, so callers higher up can still
                // see the interrupt; the method then returns false unless population finished
                // meanwhile.
                Thread.currentThread().interrupt();
            } finally {
                propPopulationLock.unlock();
            }
        }
        // Read after the lock is released; the volatile read still sees a true written by
        // markAsPopulated on any thread.
        return populated;
    }

    /**
     * Marks that property on this object is now populated successfully. This function will
     * signal all the waiting threads after the properties is populated.
     */
    final void markAsPopulated() {
        // If the object is already populated, do nothing
        if (populated) {
            // Skips locking when already populated, so repeated calls cost only a volatile read.
            return;
        }
        try {
            propPopulationLock.lock();
            // Set while holding the lock, so a waiter that has just re-checked populated under the
            // lock cannot miss this signal.
            populated = true;
            // Incase there are any waiting threads on this lock obect, signal them
            propCondition.signalAll();
        } finally {
            propPopulationLock.unlock();
        }
    }

    public Map<String,Integer> getNetworkCountMap() {
        // Returns the map built by setDeviceAttrs, or the immutable empty map if device data was
        // never set.
        return basic.networkCountMap;
    }

    public String getInstanceUuid() {
        return basic.instanceUuid;
    }

    public String getBiosUuid() {
        return basic.biosUuid;
    }

    public String getCloneUuid() {
        return basic.cloneUuid;
    }

    public String getReplicaUuid() {
        return basic.replicaUuid;
    }

    public String getDebugState() {
        return basic.debugState;
    }

    public String getMasterVmDebugMode() { return basic.masterVmDebugMode; }

    public String [] getDisabledMethod() {
        return basic.disabledMethod;
    }
    public String getClientUuid() {
        return basic.clientUuid;
    }

    public GuestInfo getGuestInfo() {
        return basic.guestInfo;
    }

    public String getComputerHostName() {
        return basic.computerHostName;
    }

    public String getHost() {
        return basic.host;
    }

    /**
     * Returns a Boolean that defaults to FALSE in BasicProperties, but it becomes null if the
     * setter was given null.
     */
    public Boolean isLinkedClone() {
        return basic.isLinkedClone;
    }

    public Boolean isSurrogateClone() {
        return basic.isSurrogateClone;
    }

    public String getRootSnapshotMoid() {
        return basic.rootSnapshotMoid;
    }

    /**
     * Get the originating Host MOID in which this vm was cloned from
     * @return originating host moid, or the current host moid if not available
     */
    public String getOriginationHost() {
        // Falls back to the current host when no origination host was recorded; both may be null
        // before basic properties are populated.
        return basic.originationHost != null ? basic.originationHost : basic.host;
    }

    public void updateHost(String hostMoid) {
        // Overwrites only the cached host value; nothing is sent to the store.
        basic.host = hostMoid;
    }

    public Integer getAgentCustomizationFlags() throws CPVcSubsystemException, CPVcException {
        // Refreshes only when the extended bean is missing, unlike the other lazy getters, which
        // also refresh when their own field is null.
        if (ext == null) {
            // Case of the same VM object being refreshed from this VM's snapshot
            refreshIfNeeded(VirtualMachineStore.VM_PROPS.AGENT_CUSTOMIZATION_FLAGS);
        }
        // Return 0 (no flags) when no flags are set to simplify handling by clients
        if (ext.agentCustomizationFlags == null) {
            // A null flags value is reported as 0, so callers can test bits without a null check;
            // for example, an unset field yields 0 and any bit test on it is false.
            return 0;
        }

        return ext.agentCustomizationFlags;
    }

    public String getMasterMetaData() throws CPVcSubsystemException, CPVcException {
        // Refresh is requested when either the extended bean or this single field is missing;
        // after the refresh the field is read again, and it may still be null if the store found
        // no value.
        if (ext == null || ext.masterMetaData == null) {
            // Case of the same VM object being refreshed from this VM's snapshot
            refreshIfNeeded(VirtualMachineStore.VM_PROPS.MASTER_META_DATA);
        }
        return ext.masterMetaData;
    }

    public String getPrimedFqdn() throws CPVcSubsystemException, CPVcException {
        if (ext == null || ext.primedFqdn == null) {
            // Case of the same VM object being refreshed from this VM's snapshot
            refreshIfNeeded(VirtualMachineStore.VM_PROPS.PRIMED_FQDN);
        }
        return ext.primedFqdn;
    }

    public String getItUuid() throws CPVcSubsystemException, CPVcException {
        if (ext == null || ext.itUuid == null) {
            // Case of the same VM object being refreshed from this VM's snapshot
            refreshIfNeeded(VirtualMachineStore.VM_PROPS.IT_UUID);
        }
        return ext.itUuid;
    }

    public String getForkedCloneMacAddress() {
        return basic.macAddress;
    }

    /**
     * Resync target values are basic properties and are returned as cached, without triggering a
     * store refresh, even though the signature declares refresh exceptions.
     */
    public String getResyncTargetMacAddress() throws CPVcSubsystemException, CPVcException {
        // No Refresh required here
        return basic.resyncTargetMacAddress;
    }

    public String getResyncTargetFolderMoId() throws CPVcSubsystemException, CPVcException {
        // No Refresh required here
        return basic.resyncTargetFolderMoId;
    }

    public String getResyncTargetBiosUuid() throws CPVcSubsystemException, CPVcException {
        // No Refresh required here
        return basic.resyncTargetBiosUuid;
    }

    public String getResyncTargetName() throws CPVcSubsystemException, CPVcException {
        // No Refresh required here
        return basic.resyncTargetCloneName;
    }

    /**
     * Returns the cached list itself, not a copy, so changes made by a caller affect what later
     * lookups see.
     */
    public List<SnapshotTree> getVmSnapshots() throws CPVcSubsystemException, CPVcException {
        if (ext == null || ext.snapshots == null) {
            // Case of the same VM object being refreshed from this VM's snapshot
            refreshIfNeeded(VirtualMachineStore.VM_PROPS.SNAPSHOT);
        }
        return ext.snapshots;
    }

    public SnapshotTree findSnapshotById(String snapshotId) throws CPException {
        // First search only uses the cached snapshot trees and returns null rather than throwing
        // when nothing matches.
        SnapshotTree ret = findSnapshotByIdInternal(snapshotId);
        if (ret != null) {
            return ret;
        }

        // Snapshot was not found, force refresh from vCenter
        store.refreshObject(getMoid(), true);

        // retry again after svi vc object refresh
        ret = findSnapshotByIdInternal(snapshotId);
        // Still missing after a forced refresh means the snapshot does not exist on this VM as far
        // as the store knows, so this is reported as an error instead of returning null.
        if (ret == null) {
            throw new CPException("Failed to retrieve snapshot with Id: " + snapshotId + " from VM: " + getMoid());
        }
        return ret;
    }

    public SnapshotTree findSnapshotByCreationTime(long ssCreateTime) throws CPException {
        // Same cache-then-refresh-then-throw sequence as findSnapshotById, but matches on creation
        // time; for example, a time present only in vCenter and not yet cached is found on the
        // second attempt after the forced refresh.
        SnapshotTree ret = findSnapshotByCreationTimeInternal(ssCreateTime);
        if (ret != null) {
            return ret;
        }

        // Snapshot was not found, force refresh from vCenter
        store.refreshObject(getMoid(), true);

        // retry again after svi vc object refresh
        ret = findSnapshotByCreationTimeInternal(ssCreateTime);
        if (ret == null) {
            throw new CPException("Failed to retrieve snapshot with creationTime: " + ssCreateTime + " from VM: " + getMoid());
        }
        return ret;
    }

    private SnapshotTree findSnapshotByIdInternal(String snapshotId) throws CPException {
        // No refresh is done here; the public callers decide when to force one, so this stays a
        // pure cache lookup.
        if (ext == null) {
            // Case of the same VM object being refreshed from this VM's snapshot
            return null;
        }
        List<SnapshotTree> vmSnapshots = ext.snapshots;
        if (vmSnapshots == null || vmSnapshots.isEmpty()) {
            return null;
        }
        // Each list entry is a root tree whose own search also covers its descendants; the first
        // root that yields a match wins.
        for (SnapshotTree st : vmSnapshots) {
            SnapshotTree t = st.findSnapshotById(snapshotId);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private SnapshotTree findSnapshotByCreationTimeInternal(long ssCreateTime) throws CPException {
        if (ext == null) {
            // Case of the same VM object being refreshed from this VM's snapshot
            return null;
        }
        List<SnapshotTree> vmSnapshots = ext.snapshots;
        if (vmSnapshots == null || vmSnapshots.isEmpty()) {
            return null;
        }
        // Each root tree is searched in list order and the first tree reporting a match by
        // creation time ends the loop.
        for (SnapshotTree st : vmSnapshots) {
            SnapshotTree t = st.findSnapshotByCreateTime(ssCreateTime);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /**
     * Helper routine that provide a snapshot object when an MoId is provided.
     */
    public SnapshotTree findSnapshotByMoId(String targetSnapshotMoId) throws CPException {
        // Cached trees are tried first; only a miss triggers a forced store refresh followed by a
        // single retry.
        SnapshotTree ret = findSnapshotByMoIdInternal(targetSnapshotMoId);
        if (ret != null) {
            return ret;
        }

        // Snapshot was not found, force refresh from vCenter
        store.refreshObject(getMoid(), true);

        // retry again after svi vc object refresh
        ret = findSnapshotByMoIdInternal(targetSnapshotMoId);
        if (ret == null) {
            // Thrown only after the retry against refreshed data also returns null.
            throw new CPException("Failed to retrieve snapshot with moid: " + targetSnapshotMoId + " from VM: " + getMoid());
        }
        return ret;
    }

    public String[] getDatastores() throws CPVcSubsystemException,
            CPVcException {
        // Datastore ids are extended properties; a missing bean or a null array triggers a refresh
        // that includes extended data before the array is returned.
        if (ext == null || ext.datastores == null) {
            // Case of the same VM object being refreshed from this VM's snapshot
            refreshIfNeeded(VirtualMachineStore.VM_PROPS.DATASTORE);
        }
        return ext.datastores;
    }

    public String getEnvironmentBrowser() throws CPVcSubsystemException,
            CPVcException {
        // The returned id is what getVmConfigOption passes to the store to look up the VM
        // configuration option.
        if (ext == null || ext.environmentBrowser == null) {
            // Case of the same VM object being refreshed from this VM's snapshot
            refreshIfNeeded(VirtualMachineStore.VM_PROPS.ENVBROWSER);
        }
        return ext.environmentBrowser;
    }

    public String getResourcePool() throws CPVcSubsystemException, CPVcException {
        if (ext == null || ext.resourcePool == null) {
            // Case of the same VM object being refreshed from this VM's snapshot
            refreshIfNeeded(VirtualMachineStore.VM_PROPS.RESOURCEPOOL);
        }
        return ext.resourcePool;
    }

    @Override
    public String getDataCenterMoid() {
        // A cached non-null value short-circuits the superclass lookup; a null result is not
        // remembered, so every later call asks the superclass again.
        if (dcMoid != null) {
            return dcMoid;
        }

        dcMoid = super.getDataCenterMoid();

        return dcMoid;
    }

    public VirtualDevice[] getDevices(VirtualMachineConfigSpec reconfigSpec)
            throws CPVcSubsystemException, CPVcException {
        // Combines the cached device array with the changes described by reconfigSpec; how they
        // are merged is decided by VirtualMachineHelper.
        return VirtualMachineHelper.getDevices(basic.devices, reconfigSpec);
    }

    public String getVersion() throws CPVcSubsystemException, CPVcException {
        // Refreshes extended data when the hardware version is missing, then reads it from the
        // extended bean.
        if (ext == null || ext.version == null) {
            // Case of the same VM object being refreshed from this VM's snapshot
            refreshIfNeeded(VirtualMachineStore.VM_PROPS.VERSION);
        }
        return ext.version;
    }

    public VirtualMachineConfigOption getVmConfigOption() throws CPVcSubsystemException, CPVcException {
        // getEnvironmentBrowser may itself refresh the object before the store is asked for the
        // config option.
        return ((VirtualMachineStore) store).getVmConfigOption(getEnvironmentBrowser());
    }

    public VirtualDisk getSystemDisk() throws CPVirtualDiskException, CPVcSubsystemException, CPVcException {
        // Uses the cached device array only; no refresh is attempted when no disks are found.
        TreeSet<VirtualDisk> disks = VirtualMachineHelper.getVirtualDisks(basic.devices);
        if (disks == null || disks.size() == 0) {
            // An empty or null set is reported with the DiskNotFound reason, so callers can tell a
            // missing disk apart from other disk failures.
            throw new CPVirtualDiskException("Unable to find virtual disks for VM: " + getMoid(),
                CPVirtualDiskException.Reason.DiskNotFound);
        }

        // The system disk is taken to be the first element under the TreeSet's ordering of
        // VirtualDisk.
        return disks.first();
    }

    public String getSystemBaseDiskDatastoreMoId() throws CPException {
        // Both base-disk methods rely on the helper to pick the backing; a null backing and a
        // backing without a datastore are reported as separate errors.
        VirtualDiskFlatVer2BackingInfo backing = VirtualMachineHelper.getSystemBaseDiskBacking(this);
        if (backing == null) {
            throw new CPException("Failed to find system base disk backing info");
        }

        ManagedObjectReference dsMor = backing.getDatastore();
        if (dsMor == null) {
            throw new CPException("Failed to get Datastore object from backing info");
        }

        // Returns the plain id string held in the managed object reference, not the reference
        // itself.
        return dsMor.getValue();
    }

    public String getSystemBaseDiskPath() throws CPException {
        VirtualDiskFlatVer2BackingInfo backing = VirtualMachineHelper.getSystemBaseDiskBacking(this);
        if (backing == null) {
            throw new CPException("Failed to find system base disk backing info");
        }

        return backing.getFileName();
    }

    public VirtualDevice[] getCurrentDevices() {
        // Returns the cached array itself; callers that change it change the cache.
        return basic.devices;
    }

    public Integer getMemorySizeInMB() {
        return basic.memorySizeInMB;
    }

    public Integer getNumOfCpu() {
        return basic.numOfCpu;
    }

    public Integer getCoresPerSocket() {
        return basic.coresPerSocket;
    }

    public String getPrimedId() throws CPVcSubsystemException, CPVcException {
        if (ext == null || ext.primedId == null) {
            // Case of the same VM object being refreshed from this VM's snapshot
            refreshIfNeeded(VirtualMachineStore.VM_PROPS.PRIMED_ID);
        }
        return ext.primedId;
    }

    /**
     * Returns the cached network array as stored, possibly null before basic properties are set.
     */
    public String[] getNetworks() {
        return basic.networks;
    }

    public void setPrimedId(String primedId)  throws CPVcSubsystemException, CPVcException {
        // When the extended bean has not been loaded the value is dropped silently, and a later
        // getPrimedId refreshes from the store instead.
        if ( ext != null) {
            ext.primedId = primedId;
        }
    }

    public void setItUuid(String itUuid)  throws CPVcSubsystemException, CPVcException {
        // Same as setPrimedId: with no extended bean the call does nothing.
        if ( ext != null) {
            ext.itUuid = itUuid;
        }
    }

    public void setSurrogateClone(Boolean isSurrogateClone) {
        basic.isSurrogateClone = isSurrogateClone;
    }

    public boolean isPrimed() throws CPVcSubsystemException, CPVcException {
        // Compares case-insensitively, so ids that differ only in letter case count as primed.
        // StringUtils.equalsIgnoreCase also treats two nulls as equal, so a null primed id and a
        // null client uuid give true.
        return StringUtils.equalsIgnoreCase(getPrimedId(), basic.clientUuid);
    }

    /**
     * Synchronized on this object so that concurrent callers needing the same property run one
     * after another, and a thread that waited can see the value filled in by the previous one.
     */
    private synchronized void refreshIfNeeded(VirtualMachineStore.VM_PROPS prop)
            throws CPVcSubsystemException, CPVcException {
        Object bean = null;
        try {
            // Picks which bean to inspect from the property's category; for an extended property
            // this may be null if ext has not been set yet.
            if (prop.isBasicProp()) {
                bean = basic;
            } else {
                bean = ext;
            }
            // PropertyUtils reads the property through the bean's public getter named by
            // getPropName, so the check only works for properties that have such a getter; a
            // missing getter ends in NoSuchMethodException.
            if (bean == null || PropertyUtils.getProperty(bean, prop.getPropName()) == null) {
                if (logger.isDebugEnabled()) {
                    if (bean == null) {
                        logger.debug("Populating " + (prop.isBasicProp() ? "basic" : "extended")
                                + " properties for the first time for " + getMoid());
                    } else {
                        logger.debug("Trying to repopulate " + getMoid() + " for property "
                                + prop.getPropName());
                    }
                }
                // Extended properties are refreshed as well when the requested one is not basic
                store.refreshObject(getMoid(), !prop.isBasicProp());
            } else {
                // Reached when a thread that was blocked on the monitor finds that the previous
                // holder already filled the value, avoiding a second round trip to the store.
                if (logger.isDebugEnabled()) {
                    logger.debug(prop.getPropName()
                            + " got populated by another thread. Skipping duplicate refresh");
                }
            }
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // Reflection failures are routed to Assert.fail, not to the declared vCenter
            // exceptions, because they mean the bean does not expose the named property.
            Assert.fail("Unable to get " + prop.getPropName() + " in " + bean, e);
        }
    }

    public VirtualMachineConfigSpec getReconfigSpec(VirtualDisk[] disks, int minBusNumber,
            GuestInfo.GuestOsType osType, boolean allowAddController) throws CPVirtualDiskException,
                    CPVcSubsystemException, CPVcException {
        // All controller and bus placement for the new disks is delegated to VirtualMachineHelper;
        // minBusNumber and allowAddController are passed through unchanged.
        return VirtualMachineHelper.addDisks(this, disks, minBusNumber, osType,
                allowAddController);
    }

    public VirtualEthernetCard getFirstEthernetCardWithDVSBacking()
            throws CPVcSubsystemException, CPVcException {
        return getFirstEthernetCard(true);
    }

    /**
     * Helper routine to get the first ethernet card from a VM.
     * @param dvsOnly only consider cards with a distributed virtual port backing
     * @return the first matching ethernet card or null if none exists
     * @throws CPVcSubsystemException
     * @throws CPVcException
     */
    public VirtualEthernetCard getFirstEthernetCard(boolean dvsOnly) throws CPVcSubsystemException,
            CPVcException {
        // Scans the cached device array in its stored order, so the first card found is the first
        // ethernet card in that array, not one picked by key or label.
        final VirtualDevice[] vds = getCurrentDevices();
        if (vds == null || vds.length == 0) {
            return null;
        }
        VirtualEthernetCard foundDevice = null;
        for (VirtualDevice vd : vds) {
            if (vd instanceof VirtualEthernetCard) {
                VirtualDeviceBackingInfo backingInfo = vd.getBacking();
                // With dvsOnly false any ethernet card is accepted; with dvsOnly true cards backed
                // by anything other than a distributed virtual port are skipped and the scan goes
                // on.
                if (dvsOnly && !(backingInfo instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Skip VirtualEthernetCard: " + vd.getKey()
                                + " as Vm's network card is not of DVS type");
                    }
                    continue;
                }
                foundDevice = (VirtualEthernetCard) vd;
                break;
            }
        }
        return foundDevice;
    }

    /**
     * Gets all VM's video cards into a list
     * @return list of video cards, empty if there are none
     * @throws CPVcSubsystemException
     * @throws CPVcException
     */
    public List<VirtualMachineVideoCard> getVideoCards() throws CPVcSubsystemException, CPVcException {
        // Always returns a new, modifiable list, empty rather than null when the VM has no devices
        // or no video cards.
        List<VirtualMachineVideoCard> videoCardsList = new ArrayList<>();
        final VirtualDevice[] vds = getCurrentDevices();
        if (vds == null || vds.length == 0) {
            return videoCardsList;
        }
        for (VirtualDevice vd : vds) {
            if (vd instanceof VirtualMachineVideoCard) {
                videoCardsList.add((VirtualMachineVideoCard) vd);
            }
        }
        return videoCardsList;
    }

    /**
     * Get Passthrough device present in vm devices. If the vm has already a passthrough
     * device, it returns the first one matching criteria
     * @return VirtualPCIPassthrough passthrough device or null if no passthrough device exists
     * @throws CPVcSubsystemException
     * @throws CPVcException
     */
    public VirtualPCIPassthrough getPassthruDevice()
            throws CPVcSubsystemException, CPVcException {
        // Only the first passthrough device in array order is returned; any later ones are
        // ignored.
        final VirtualDevice[] vds = getCurrentDevices();
        if (vds == null || vds.length == 0) {
            return null;
        }
        VirtualPCIPassthrough foundDevice = null;
        for (VirtualDevice vd : vds) {
            if (vd instanceof VirtualPCIPassthrough) {
                foundDevice = (VirtualPCIPassthrough) vd;
                break;
            }
        }
        return foundDevice;
    }

    /**
     * Get VTPM device present in vm devices.
     * @return VirtualTPM vtpm device or null if no vtpm device exists
     * @throws CPVcSubsystemException
     * @throws CPVcException
     */
    public VirtualTPM getVtpmDevice()
            throws CPVcSubsystemException, CPVcException {
        // Returns the first VirtualTPM in device order, or null for a missing or empty device
        // array.
        final VirtualDevice[] vds = getCurrentDevices();
        if (vds == null || vds.length == 0) {
            return null;
        }
        VirtualTPM foundDevice = null;
        for (VirtualDevice vd : vds) {
            if (vd instanceof VirtualTPM) {
                foundDevice = (VirtualTPM) vd;
                break;
            }
        }
        return foundDevice;
    }

    /**
     * Get vgpu profileId associated with the VM
     * @return vgpu profile id or null if the VM has no passthrough device
     * @throws CPVcSubsystemException
     * @throws CPVcException
     */
    public String getVgpuProfileId() throws CPVcSubsystemException, CPVcException {
        // Looks only at the first passthrough device; if that one is not vGPU-backed, null is
        // returned even when a later passthrough device would be.
        final VirtualPCIPassthrough ptDevice = getPassthruDevice();
        if (ptDevice == null) {
            return null;
        } else if (!(ptDevice.getBacking() instanceof VirtualPCIPassthroughVmiopBackingInfo)) {
            return null;
        } else {
            final VirtualPCIPassthroughVmiopBackingInfo backing =
                    (VirtualPCIPassthroughVmiopBackingInfo)(ptDevice.getBacking());
            return backing.getVgpu();
        }
    }

    /**
     * Get vgpu profileId associated with the Master VM from metadata
     * @return vgpu profile id or null if not set
     */
    public String getmMasterVmVgpuProfileId() {
        // Reads the profile recorded for the master VM in basic properties, not the one on this
        // VM's own passthrough device as getVgpuProfileId does.
        return basic.masterVmVgpuProfile;
    }

    public boolean isLinuxVm() {
        // Stored as a string; Boolean.parseBoolean gives true only for "true" in any letter case,
        // and false for null or any other text.
        return Boolean.parseBoolean(basic.linuxVm);
    }

    public Boolean isInternalTemplateVm() {
        return basic.isInternalTemplateVm;
    }

    public Boolean isParentVm() {
        return basic.isParentVm;
    }

    public Boolean isReplicaVm() {
        return basic.isReplicaVm;
    }

    public String getFirstDVSPortGroupKey() throws CPVcSubsystemException, CPVcException {
        // Only cards with distributed virtual port backing are returned by this call, which is
        // what makes the cast below hold.
        final VirtualEthernetCard ethernetCard = getFirstEthernetCardWithDVSBacking();

        if (ethernetCard == null) {
            return null;
        }

        final VirtualEthernetCardDistributedVirtualPortBackingInfo backing =
                (VirtualEthernetCardDistributedVirtualPortBackingInfo) ethernetCard.getBacking();

        // The port connection is used without a null check, so a DVS-backed card must carry a
        // port.
        final DistributedVirtualSwitchPortConnection existingPort = backing.getPort();

        // Returns the portgroup key recorded on that port connection.
        return existingPort.getPortgroupKey();
    }

    private SnapshotTree findSnapshotByMoIdInternal(String targetSnapshotMoId) {
        if (ext == null) {
            // Case of the same VM object being refreshed from this VM's snapshot
            return null;
        }
        // Reads the cached snapshot list directly; this helper never triggers a refresh on a miss.
        final List<SnapshotTree> vmSnapshots = ext.snapshots;
        if (vmSnapshots == null || vmSnapshots.isEmpty()) {
            return null;
        }

        SnapshotTree target = null;
        //  We have a possible one deep subtree because we take snapshots on master and on replicas.
        //  It is possible that either master or all of the replicas have more deep snapshots.
        //  We should use a recursive approach, but unless we cross the boundary of generational
        //  snapshots for replicas, we can be safe.
        for (SnapshotTree sst : vmSnapshots) {
            // Each root tree searches its own subtree, and the loop stops at the first root that
            // returns a match.
            target = sst.findSnapshotByMoId(targetSnapshotMoId);
            if (target != null) {
                break;
            }
        }

        // Both branches return the value found, which may be null when no root matched.
        if (target == null) {
            return null;
        } else {
            return target;
        }
    }

    public boolean isItPrimingComputerAccount() throws CPVcSubsystemException, CPVcException {
        // The field defaults to FALSE in ExtendedProperties, so in practice the refresh runs when
        // the bean is missing or the field was set to null.
        if (ext == null || ext.itPrimingComputerAccount == null) {
            // Case of the same VM object being refreshed from this VM's snapshot
            refreshIfNeeded(VirtualMachineStore.VM_PROPS.IS_IT_PRIMING_COMPUTER_ACCOUNT);
        }
        // Auto-unboxed to boolean, so the field must be non-null by this point.
        return ext.itPrimingComputerAccount;
    }

    @Override
    public String toString() {
        // Prints the lock and condition objects along with the beans; the bean parts show their
        // default Object text because neither bean overrides toString.
        return "CPVirtualMachine [\n    propPopulationLock = " + propPopulationLock +
                ", \n    propCondition = " + propCondition +
                ", \n    populated = " + populated +
                ", \n    basic = " + basic +
                ", \n    ext = " + ext +
                ", \n    newlyAddedDeviceKey = " + newlyAddedDeviceKey +
                "\n]";
    }

    /**
     * Bean for the values kept in basic; refreshIfNeeded reads its properties by name through
     * PropertyUtils, and the store fills it through these setters.
     */
    public static class BasicProperties {
        private String instanceUuid;
        private String cloneUuid;
        private String biosUuid;
        private String computerHostName;
        private VirtualDevice[] devices;
        private String macAddress;
        private String resyncTargetMacAddress;
        private String resyncTargetFolderMoId;
        private String resyncTargetCloneName;
        private String resyncTargetBiosUuid;
        private GuestInfo guestInfo;
        private String replicaUuid;
        private String clientUuid;
        private Integer numOfCpu;
        private Integer coresPerSocket;
        private String[] networks;
        private Integer memorySizeInMB;
        private String debugState;
        private String masterVmDebugMode;
        private String[] disabledMethod;
        private String masterVmVgpuProfile;
        private String linuxVm;
        private String host;
        private String rootSnapshotMoid;
        private String originationHost;
        /**
         * The Boolean flags default to FALSE, so the matching getters on the outer class return
         * false until set otherwise.
         */
        private Boolean isInternalTemplateVm = Boolean.FALSE;
        private Boolean isReplicaVm = Boolean.FALSE;
        private Boolean isParentVm = Boolean.FALSE;
        private Boolean isLinkedClone = Boolean.FALSE;
        private Boolean isSurrogateClone = Boolean.FALSE;
        /**
         * Starts as the immutable empty map and is replaced as a whole by setDeviceAttrs, never
         * changed in place.
         */
        private Map<String, Integer> networkCountMap = Collections.emptyMap();

        public void setInstanceUuid(String instanceUuid) {
            this.instanceUuid = instanceUuid;
        }

        public void setBiosUuid(String biosUuid) {
            this.biosUuid = biosUuid;
        }

        public void setCloneUuid(String cloneUuid) {
            this.cloneUuid = cloneUuid;
        }

        public void setReplicaUuid(String replicaUuid) {
        	this.replicaUuid = replicaUuid;
        }

        public void setClientUuid(String clientUuid) {
            this.clientUuid = clientUuid;
        }

        public void setComputerHostName(String computerHostName) {
            this.computerHostName = computerHostName;
        }

        /**
         * devices must be non-null: it is stored first and then looped over.
         */
        public void setDeviceAttrs(VirtualDevice[] devices) {
            this.devices = devices;
            Map<String, Integer> tmpNetworkCountMap = new HashMap<String, Integer>();
            // The MAC address is overwritten at each ethernet card up to and including the first
            // card whose backing is not opaque. Only opaque-backed cards before that point are
            // counted. For example, cards A (opaque net1), B (opaque net1), C (DVS), D (opaque
            // net2) give the map {net1=2} and the MAC address of C.
            for (final VirtualDevice device : devices) {
                // Save Ethernet card's macAddress
                if (device instanceof VirtualEthernetCard) {
                    final VirtualEthernetCard enetCard = (VirtualEthernetCard) device;
                    this.macAddress = enetCard.getMacAddress();
                    // Stop at the first ethernet card without an opaque network backing
                    if (!(device.getBacking() instanceof VirtualEthernetCardOpaqueNetworkBackingInfo)) {
                        // Ends the scan of the whole device list, so any opaque-backed cards after
                        // this card are neither counted nor used for the MAC address.
                        break;
                    }
                    final VirtualEthernetCardOpaqueNetworkBackingInfo opaqueNetworkBackingInfo =
                            (VirtualEthernetCardOpaqueNetworkBackingInfo) device.getBacking();
                    final String networkId = opaqueNetworkBackingInfo.getOpaqueNetworkId();
                    // getOrDefault starts an id's count at 0, so the first card on a network
                    // stores 1 and a second card on the same network stores 2.
                    Integer count = tmpNetworkCountMap.getOrDefault(networkId, 0) + 1;
                    tmpNetworkCountMap.put(networkId, count);
                }
            }
            // The map is built locally and then assigned in one step, so readers of
            // networkCountMap see either the old map or the complete new one.
            networkCountMap = tmpNetworkCountMap;
        }

        public void setResyncMacAddress(String macAddress) {
            this.resyncTargetMacAddress = macAddress;
        }

        public void setResyncTargetFolder(String folderMoId) {
            this.resyncTargetFolderMoId = folderMoId;
        }

        public void setResyncTargetName(String cloneName) {
            this.resyncTargetCloneName = cloneName;
        }

        public void setResyncTargetBiosUuid(String biosUuid) {
            this.resyncTargetBiosUuid = biosUuid;
        }
        public void setGuestInfo(GuestInfo guestInfo) {
            this.guestInfo = guestInfo;
        }

        public Integer getMemorySizeInMB() {
            return memorySizeInMB;
        }

        public void setMemorySizeInMB(Integer memorySizeInMB) {
            this.memorySizeInMB = memorySizeInMB;
        }

        public Integer getNumOfCpu() {
            return numOfCpu;
        }

        public void setNumOfCpu(Integer numOfCpu) {
            this.numOfCpu = numOfCpu;
        }

        public Integer getCoresPerSocket() {
            return coresPerSocket;
        }

        public void setCoresPerSocket(Integer coresPerSocket) {
            this.coresPerSocket = coresPerSocket;
        }

        public void setNetworks(String[] networks) {
            this.networks = networks;
        }

        public void setDebugState(String debugState) {
            this.debugState = debugState;
        }

        public void setMasterVmDebugMode(String masterVmDebugMode) {
            this.masterVmDebugMode = masterVmDebugMode;
        }

        public void setDisabledMethod(String[] disabledMethod) {
            this.disabledMethod = disabledMethod;
        }

        public void setMasterVmVgpuProfile(String vGpuProfileId) {
            this.masterVmVgpuProfile = vGpuProfileId;
        }

        public void setLinuxVm(String linuxVm) {
            this.linuxVm = linuxVm;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public void setRootSnapshotMoid(String rootSnapshotMoid) {
            this.rootSnapshotMoid = rootSnapshotMoid;
        }

        public void setOriginationHost(String host) {
            this.originationHost = host;
        }

        public void setIsInternalTemplateVm(Boolean isInternalTemplateVm) {
            this.isInternalTemplateVm = isInternalTemplateVm;
        }

        public void setIsReplicaVm(Boolean isReplicaVm) {
            this.isReplicaVm = isReplicaVm;
        }

        public void setIsParentVm(Boolean isParentVm) {
            this.isParentVm = isParentVm;
        }

        public void setIsLinkedClone(Boolean isLinkedClone) {
            this.isLinkedClone = isLinkedClone;
        }

        public void setIsSurrogateClone(Boolean isSurrogateClone) {
            this.isSurrogateClone = isSurrogateClone;
        }
    }

    /**
     * Extended bean held in ext; its public getters are what refreshIfNeeded inspects through
     * PropertyUtils to decide whether a refresh is still needed.
     */
    public static class ExtendedProperties {
        private List<SnapshotTree> snapshots;
        private String[] datastores;
        private String version;
        private String environmentBrowser;
        private String primedId;
        private String masterMetaData;
        private String primedFqdn;
        private String itUuid;
        private String resourcePool;
        /**
         * Defaults to FALSE, so isItPrimingComputerAccount only triggers a refresh for this field
         * when it was set to null.
         */
        private Boolean itPrimingComputerAccount = Boolean.FALSE;
        /**
         * Left null when no flags are known; getAgentCustomizationFlags turns null into 0.
         */
        private Integer agentCustomizationFlags;

        public List<SnapshotTree> getSnapshots() {
            return snapshots;
        }

        public void setSnapshots(List<SnapshotTree> snapshots) {
            this.snapshots = snapshots;
        }

        public String[] getDatastores() {
            return datastores;
        }

        public void setDatastores(String[] datastores) {
            this.datastores = datastores;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getEnvironmentBrowser() {
            return environmentBrowser;
        }

        public void setEnvironmentBrowser(String environmentBrowser) {
            this.environmentBrowser = environmentBrowser;
        }

        public String getPrimedId() {
            return primedId;
        }

        public void setPrimedId(String primedId) {
            this.primedId = primedId;
        }

        public String getMasterMetaData() {
            return masterMetaData;
        }

        public void setMasterMetaData(String masterMetaData) {
            this.masterMetaData = masterMetaData;
        }

        public String getPrimedFqdn() {
            return primedFqdn;
        }

        public void setPrimedFqdn(String primedFqdn) {
            this.primedFqdn = primedFqdn;
        }

        public String getItUuid() {
            return itUuid;
        }

        public void setItUuid(String itUuid) {
            this.itUuid = itUuid;
        }

        public String getResourcePool() {
            return resourcePool;
        }

        public void setResourcePool(String resourcePool) {
            this.resourcePool = resourcePool;
        }

        public void setItPrimingComputerAccount(
                Boolean itPrimingComputerAccount) {
            this.itPrimingComputerAccount = itPrimingComputerAccount;
        }

        public void setAgentCustomizationFlags(Integer flags) {
            this.agentCustomizationFlags = flags;
        }

        public Integer getAgentCustomizationFlags() {
            return agentCustomizationFlags;
        }
    }

    /**
     * Plain holder for power state, quiesce state and runtime host id; nothing in this class reads
     * or writes it.
     */
    public static class VmRuntimeProperties {
        private boolean isPoweredOff;
        private boolean isUnQuiesced;
        private String runtimeHost;

        public boolean isPoweredOff() {
            return isPoweredOff;
        }

        public void setPoweredOff(boolean poweredOff) {
            isPoweredOff = poweredOff;
        }

        public boolean isUnQuiesced() {
            return isUnQuiesced;
        }

        public void setUnQuiesced(boolean unQuiesced) {
            isUnQuiesced = unQuiesced;
        }

        public String getRuntimeHost() {
            return runtimeHost;
        }

        public void setRuntimeHost(String runtimeHost) {
            this.runtimeHost = runtimeHost;
        }
    }

    @Override
    public VcVm transform() {
        VcVm ret = new VcVm();
        // Fills the shared core fields first; the lines that follow only add VM-specific values on
        // top.
        Util.populateExternalCore(this, ret);
        try {
            // getPath can throw CPException, and since the uuid and clone id lines come after it
            // in the same try block, a path failure leaves all three fields unset.
            ret.vmPath = getPath();
            ret.instanceUuid = getInstanceUuid();
            ret.cloneId = getCloneUuid();
        } catch (CPException e) {
            logger.error("Failed to get VmPath", e);
        }
        GuestInfo gInfo = getGuestInfo();
        // Missing guest info is logged and skipped, so the VcVm is still returned with osType and
        // computerHostName left unset.
        if (gInfo == null) {
            logger.error("Failed to get guest Info");
        } else {
            // The OS type written out is the guest full name from the guest info, and the host
            // name is taken from the guest info too, not from the separately cached
            // computerHostName.
            ret.osType = gInfo.getGuestFullName();
            ret.computerHostName = gInfo.getComputerHostName();
        }
        return ret;
    }
}
