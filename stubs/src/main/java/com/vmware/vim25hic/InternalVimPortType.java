/*
 * Stand-in for the vSphere SDK port interface InternalVimPortType (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.List;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Declares, with no implementation, the remote operations the callers invoke. Every method takes
 * the managed object it acts on as its first argument, _this, and every one declares
 * RuntimeFaultFaultMsg, with a few adding further fault exceptions. Each operation whose name ends
 * in Task returns a ManagedObjectReference. Unlike the wsimport-generated port interface, this
 * stub carries no JAX-WS annotations, so it fixes only method names, parameter types, return types
 * and throws clauses.
 */
public interface InternalVimPortType {

   CustomFieldDef addCustomFieldDef(ManagedObjectReference _this, String name, String moType, PrivilegePolicyDef fieldDefPolicy, PrivilegePolicyDef fieldPolicy)
      throws DuplicateNameFaultMsg, InvalidPrivilegeFaultMsg, RuntimeFaultFaultMsg;

   void addTag(ManagedObjectReference _this, List<Tag> tag)
      throws RuntimeFaultFaultMsg;

   void cancelWaitForUpdates(ManagedObjectReference _this)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference cloneVMTask(ManagedObjectReference _this, ManagedObjectReference folder, String name, VirtualMachineCloneSpec spec)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference configureDigestTask(ManagedObjectReference _this, List<CbrcDeviceSpec> deviceSpec, boolean enable, boolean forceReconfigure, boolean recompute)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference copyTask(ManagedObjectReference _this, ManagedObjectReference sourceDatacenter, String sourceName, ManagedObjectReference destinationDatacenter, String destinationName, boolean force, String fileType)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference createContainerView(ManagedObjectReference _this, ManagedObjectReference container, List<String> type, boolean recursive)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference createFilter(ManagedObjectReference _this, PropertyFilterSpec spec, boolean partialUpdates)
      throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;

   ManagedObjectReference createFolder(ManagedObjectReference _this, String name)
      throws DuplicateNameFaultMsg, RuntimeFaultFaultMsg;

   ManagedObjectReference createForkChildTask(ManagedObjectReference _this, String name, VirtualMachineCreateChildSpec spec)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference createLinkedCloneTask(ManagedObjectReference _this, String name, String cloneDir, boolean powerOn)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference createListView(ManagedObjectReference _this, List<ManagedObjectReference> obj)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference createSnapshotTask(ManagedObjectReference _this, String name, String description, boolean memory, boolean quiesce)
      throws RuntimeFaultFaultMsg;

   XMLGregorianCalendar currentTime(ManagedObjectReference _this)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference customizeVMTask(ManagedObjectReference _this, CustomizationSpec spec)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference deleteTask(ManagedObjectReference _this, ManagedObjectReference datacenter, String datastorePath, String fileType)
      throws RuntimeFaultFaultMsg;

   void destroyPropertyFilter(ManagedObjectReference _this)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference destroyTask(ManagedObjectReference _this)
      throws RuntimeFaultFaultMsg;

   void destroyView(ManagedObjectReference _this)
      throws RuntimeFaultFaultMsg;

   void disableAlarm(ManagedObjectReference _this, ManagedObjectReference alarm, ManagedObjectReference entity)
      throws RuntimeFaultFaultMsg;

   void disableMethods(ManagedObjectReference _this, List<ManagedObjectReference> entity, List<DisabledMethodRequest> method, String sourceId, boolean sessionScope)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference enableForkParentTask(ManagedObjectReference _this)
      throws RuntimeFaultFaultMsg;

   List<EntityDisabledMethodInfo> enableMethods(ManagedObjectReference _this, List<ManagedObjectReference> entity, List<String> method, String sourceId)
      throws RuntimeFaultFaultMsg;

   List<String> fetchDVPortKeys(ManagedObjectReference _this, DistributedVirtualSwitchPortCriteria criteria)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference findByInventoryPath(ManagedObjectReference _this, String inventoryPath)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference findByUuid(ManagedObjectReference _this, ManagedObjectReference datacenter, String uuid, boolean vmSearch, Boolean instanceUuid)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference findChild(ManagedObjectReference _this, ManagedObjectReference entity, String name)
      throws RuntimeFaultFaultMsg;

   List<ManagedObjectReference> getAlarm(ManagedObjectReference _this, ManagedObjectReference entity)
      throws RuntimeFaultFaultMsg;

   CustomizationSpecItem getCustomizationSpec(ManagedObjectReference _this, String name)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference instantCloneTask(ManagedObjectReference _this, VirtualMachineInstantCloneSpec spec)
      throws RuntimeFaultFaultMsg;

   List<KmipClusterInfo> listKmipServers(ManagedObjectReference _this, Integer limit)
      throws RuntimeFaultFaultMsg;

   UserSession login(ManagedObjectReference _this, String userName, String password, String locale)
      throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg;

   void logout(ManagedObjectReference _this)
      throws RuntimeFaultFaultMsg;

   void makeDirectory(ManagedObjectReference _this, String name, ManagedObjectReference datacenter, Boolean createParentDirectories)
      throws RuntimeFaultFaultMsg;

   List<ManagedObjectReference> modifyListView(ManagedObjectReference _this, List<ManagedObjectReference> add, List<ManagedObjectReference> remove)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference moveIntoFolderTask(ManagedObjectReference _this, List<ManagedObjectReference> list)
      throws RuntimeFaultFaultMsg;

   HostServiceTicket nfcRandomAccessOpenDisk(ManagedObjectReference _this, ManagedObjectReference vm, int diskKey, ManagedObjectReference host)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference powerOffVMTask(ManagedObjectReference _this)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference powerOnVMTask(ManagedObjectReference _this, ManagedObjectReference host)
      throws RuntimeFaultFaultMsg;

   VirtualMachineConfigOption queryConfigOption(ManagedObjectReference _this, String key, ManagedObjectReference host)
      throws RuntimeFaultFaultMsg;

   List<CbrcDigestInfoResult> queryDigestInfo(ManagedObjectReference _this, List<CbrcDeviceSpec> deviceSpec)
      throws RuntimeFaultFaultMsg;

   List<Event> queryEvents(ManagedObjectReference _this, EventFilterSpec filter)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference reconfigVMTask(ManagedObjectReference _this, VirtualMachineConfigSpec spec)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference reconfigureComputeResourceTask(ManagedObjectReference _this, ComputeResourceConfigSpec spec, boolean modify)
      throws RuntimeFaultFaultMsg;

   void refreshDatastore(ManagedObjectReference _this)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference registerVMTask(ManagedObjectReference _this, String path, String name, boolean asTemplate, ManagedObjectReference pool, ManagedObjectReference host)
      throws RuntimeFaultFaultMsg;

   void reload(ManagedObjectReference _this)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference relocateVMTask(ManagedObjectReference _this, VirtualMachineRelocateSpec spec, VirtualMachineMovePriority priority)
      throws RuntimeFaultFaultMsg;

   List<ManagedObjectReference> resetListView(ManagedObjectReference _this, List<ManagedObjectReference> obj)
      throws RuntimeFaultFaultMsg;

   InternalServiceInstanceContent retrieveInternalContent(ManagedObjectReference _this)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference retrieveKmipServersStatusTask(ManagedObjectReference _this, List<KmipClusterInfo> clusters)
      throws RuntimeFaultFaultMsg;

   List<ObjectContent> retrieveProperties(ManagedObjectReference _this, List<PropertyFilterSpec> specSet)
      throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;

   ServiceContent retrieveServiceContent(ManagedObjectReference _this)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference revertToCurrentSnapshotTask(ManagedObjectReference _this, ManagedObjectReference host, Boolean suppressPowerOn)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference revertToSnapshotTask(ManagedObjectReference _this, ManagedObjectReference host, Boolean suppressPowerOn)
      throws RuntimeFaultFaultMsg;

   ManagedObjectReference searchDatastoreTask(ManagedObjectReference _this, String datastorePath, HostDatastoreBrowserSearchSpec searchSpec)
      throws RuntimeFaultFaultMsg;

   void setCustomValue(ManagedObjectReference _this, String key, String value)
      throws RuntimeFaultFaultMsg;

   void setField(ManagedObjectReference _this, ManagedObjectReference entity, int key, String value)
      throws RuntimeFaultFaultMsg;

   void shutdownGuest(ManagedObjectReference _this)
      throws InvalidStateFaultMsg, RuntimeFaultFaultMsg;

   ManagedObjectReference upgradeVMTask(ManagedObjectReference _this, String version)
      throws RuntimeFaultFaultMsg;

   UpdateSet waitForUpdatesEx(ManagedObjectReference _this, String version, WaitOptions options)
      throws InvalidCollectorVersionFaultMsg, RuntimeFaultFaultMsg;
}
