/*
 * Part of the in-memory vCenter stand-in (no vendor counterpart): one client connection to
 * the vCenter of this JVM, implementing the SDK port interface InternalVimPortType and, like
 * a JAX-WS proxy, javax.xml.ws.BindingProvider (the request context keeps what callers put
 * in it, e.g. the endpoint address, which is only recorded: the vCenter is in-process).
 * It holds the session of its login; every call but retrieveServiceContent, login and
 * currentTime needs one (else NotAuthenticated). Values cross the port as copies, as over
 * SOAP. Port methods no job reaches yet throw UnsupportedOperationException naming them.
 */
package com.vmware.vcsim;

import com.vmware.vim25hic.*;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.EndpointReference;

/**
 * Each port call first checks that the port has a live session and that the target reference names
 * an object of the expected type. It then hands the work to the shared VCenterStandIn, to its vms
 * helper, or to this port's own PropertyCollector, and copies any data structure it returns before
 * giving it back. A second login replaces the port's earlier session and ends it on the vCenter.
 * Logout destroys this port's property filters before the session ends, so no filter outlives the
 * session that created it.
 */
final class VimPort implements InternalVimPortType, BindingProvider {

   private final VCenterStandIn vc;
   private final PropertyCollector collector;
   private final Map<String, Object> requestContext = new HashMap<>();
   private final Map<String, Object> responseContext = new HashMap<>();
   private volatile String session;

   VimPort(VCenterStandIn vc) {
      this.vc = vc;
      this.collector = new PropertyCollector(vc);
   }

   private static UnsupportedOperationException unsupported(String method) {
      return new UnsupportedOperationException("vCenter stand-in: " + method + " is not supported yet");
   }

   private void checkSession() throws RuntimeFaultFaultMsg {
      if (!vc.isSession(session)) {
         throw VCenterStandIn.fault(new NotAuthenticated(), "The session is not authenticated.");
      }
   }

   /** The object behind a reference, which must be of the given type. */
   private ManagedObject target(ManagedObjectReference _this, String type) throws RuntimeFaultFaultMsg {
      ManagedObject mo = vc.require(_this);
      if (!VCenterStandIn.isA(mo.type(), type)) {
         throw VCenterStandIn.invalidArgument("_this: " + mo + " is not a " + type);
      }
      return mo;
   }

   // ---- BindingProvider ----

   @Override
   public Map<String, Object> getRequestContext() {
      return requestContext;
   }

   @Override
   public Map<String, Object> getResponseContext() {
      return responseContext;
   }

   @Override
   public Binding getBinding() {
      // A real JAX-WS proxy returns its Binding here; this stub returns null, so callers that
      // configure handlers through the binding will fail.
      return null;
   }

   @Override
   public EndpointReference getEndpointReference() {
      // A JAX-WS proxy with a SOAP/HTTP binding returns its endpoint reference here; this stub
      // throws instead.
      throw unsupported("getEndpointReference");
   }

   @Override
   public <T extends EndpointReference> T getEndpointReference(Class<T> clazz) {
      // As with the no-argument form, this stub throws where a JAX-WS proxy would return a
      // reference of the requested class.
      throw unsupported("getEndpointReference");
   }

   // ---- service instance and sessions ----

   @Override
   public ServiceContent retrieveServiceContent(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
      target(_this, "ServiceInstance");
      return PropertyPath.copy(vc.content);
   }

   @Override
   public XMLGregorianCalendar currentTime(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
      target(_this, "ServiceInstance");
      try {
         return DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar());
      } catch (DatatypeConfigurationException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * The locale argument is ignored, so this stub never throws the InvalidLocale fault that
    * vCenter's login can raise.
    */
   @Override
   public UserSession login(ManagedObjectReference _this, String userName, String password, String locale)
         throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg {
      target(_this, "SessionManager");
      String key = vc.login(userName, password);
      if (key == null) {
         InvalidLogin fault = new InvalidLogin();
         String message = "Cannot complete login due to an incorrect user name or password.";
         LocalizableMessage msg = new LocalizableMessage();
         msg.setMessage(message);
         fault.getFaultMessage().add(msg);
         throw new InvalidLoginFaultMsg(message, fault);
      }
      if (session != null) {
         vc.logout(session);
      }
      session = key;
      UserSession us = new UserSession();
      us.setKey(key);
      return us;
   }

   @Override
   public void logout(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
      target(_this, "SessionManager");
      checkSession();
      collector.destroyAllFilters();
      vc.logout(session);
      session = null;
   }

   @Override
   public InternalServiceInstanceContent retrieveInternalContent(ManagedObjectReference _this)
         throws RuntimeFaultFaultMsg {
      target(_this, "ServiceInstance");
      return PropertyPath.copy(vc.internalContent);
   }

   // ---- property collector and views ----

   @Override
   public List<ObjectContent> retrieveProperties(ManagedObjectReference _this, List<PropertyFilterSpec> specSet)
         throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "PropertyCollector");
      return collector.retrieve(specSet);
   }

   @Override
   public ManagedObjectReference createContainerView(ManagedObjectReference _this, ManagedObjectReference container,
                                                     List<String> type, boolean recursive)
         throws RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "ViewManager");
      return vc.createContainerView(session, container, type == null ? null : new ArrayList<>(type), recursive);
   }

   @Override
   public ManagedObjectReference createListView(ManagedObjectReference _this, List<ManagedObjectReference> obj)
         throws RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "ViewManager");
      return vc.createListView(session, obj);
   }

   @Override
   public List<ManagedObjectReference> modifyListView(ManagedObjectReference _this, List<ManagedObjectReference> add,
                                                      List<ManagedObjectReference> remove)
         throws RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "ListView");
      return PropertyPath.copy(vc.modifyListView(_this, add, remove));
   }

   @Override
   public List<ManagedObjectReference> resetListView(ManagedObjectReference _this, List<ManagedObjectReference> obj)
         throws RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "ListView");
      return PropertyPath.copy(vc.resetListView(_this, obj));
   }

   /**
    * The partialUpdates flag is ignored here, whereas vCenter uses it to shape the updates the
    * filter reports.
    */
   @Override
   public ManagedObjectReference createFilter(ManagedObjectReference _this, PropertyFilterSpec spec,
                                              boolean partialUpdates)
         throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "PropertyCollector");
      return collector.createFilter(session, spec);
   }

   @Override
   public void destroyPropertyFilter(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
      checkSession();
      collector.destroyFilter(_this);
   }

   @Override
   public UpdateSet waitForUpdatesEx(ManagedObjectReference _this, String version, WaitOptions options)
         throws InvalidCollectorVersionFaultMsg, RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "PropertyCollector");
      try {
         return collector.waitForUpdates(version, options);
      } catch (InvalidPropertyFaultMsg e) {
         // the paths were checked when the filter was made
         throw new IllegalStateException(e);
      }
   }

   @Override
   public void cancelWaitForUpdates(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "PropertyCollector");
      collector.cancelWait();
   }

   @Override
   public void destroyView(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "View");
      vc.destroyView(_this);
   }

   // ---- custom fields ----

   @Override
   public CustomFieldDef addCustomFieldDef(ManagedObjectReference _this, String name, String moType,
                                           PrivilegePolicyDef fieldDefPolicy, PrivilegePolicyDef fieldPolicy)
         throws DuplicateNameFaultMsg, InvalidPrivilegeFaultMsg, RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "CustomFieldsManager");
      CustomFieldDef def = vc.addCustomFieldDef(name, moType);
      if (def == null) {
         DuplicateName fault = new DuplicateName();
         throw new DuplicateNameFaultMsg("The name '" + name + "' already exists.", fault);
      }
      return PropertyPath.copy(def);
   }

   @Override
   public void setField(ManagedObjectReference _this, ManagedObjectReference entity, int key, String value)
         throws RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "CustomFieldsManager");
      vc.setField(entity, key, value);
   }

   @Override
   public void setCustomValue(ManagedObjectReference _this, String key, String value) throws RuntimeFaultFaultMsg {
      checkSession();
      vc.setCustomValue(_this, key, value);
   }

   // ---- events, alarms, environment browsers, datastores, switches ----

   @Override
   public List<Event> queryEvents(ManagedObjectReference _this, EventFilterSpec filter) throws RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "EventManager");
      return vc.queryEvents(filter);
   }

   @Override
   public List<ManagedObjectReference> getAlarm(ManagedObjectReference _this, ManagedObjectReference entity)
         throws RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "AlarmManager");
      return vc.alarms(entity);
   }

   @Override
   public VirtualMachineConfigOption queryConfigOption(ManagedObjectReference _this, String key,
                                                       ManagedObjectReference host)
         throws RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "EnvironmentBrowser");
      if (host != null) {
         target(host, "HostSystem");
      }
      return vc.configOption(_this, key);
   }

   @Override
   public void refreshDatastore(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
      checkSession();
      // the stand-in's datastore summaries are always current: nothing to refresh
      target(_this, "Datastore");
   }

   @Override
   public List<String> fetchDVPortKeys(ManagedObjectReference _this, DistributedVirtualSwitchPortCriteria criteria)
         throws RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "DistributedVirtualSwitch");
      return vc.dvPortKeys(_this, criteria);
   }

   @Override
   public ManagedObjectReference createFolder(ManagedObjectReference _this, String name)
         throws DuplicateNameFaultMsg, RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "Folder");
      return vc.createFolder(_this, name);
   }

   // ---- authorization manager: disabled methods ----

   @Override
   public void disableMethods(ManagedObjectReference _this, List<ManagedObjectReference> entity,
                              List<DisabledMethodRequest> method, String sourceId, boolean sessionScope)
         throws RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "AuthorizationManager");
      List<String> names = new ArrayList<>();
      for (DisabledMethodRequest r : method) {
         names.add(r.getMethod());
      }
      vc.disableMethods(entity, names, sourceId);
   }

   @Override
   public List<EntityDisabledMethodInfo> enableMethods(ManagedObjectReference _this, List<ManagedObjectReference> entity,
                                                       List<String> method, String sourceId)
         throws RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "AuthorizationManager");
      vc.enableMethods(entity, method, sourceId);
      return new ArrayList<>();
   }

   // ---- search index ----

   @Override
   public ManagedObjectReference findByUuid(ManagedObjectReference _this, ManagedObjectReference datacenter,
                                            String uuid, boolean vmSearch, Boolean instanceUuid)
         throws RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "SearchIndex");
      if (!vmSearch) {
         throw unsupported("findByUuid for hosts");
      }
      return vc.findVmByUuid(datacenter, uuid, Boolean.TRUE.equals(instanceUuid));
   }

   // ---- virtual machines and entities ----

   @Override
   public ManagedObjectReference powerOffVMTask(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "VirtualMachine");
      return vc.powerOff(_this);
   }

   @Override
   public ManagedObjectReference destroyTask(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "ManagedEntity");
      return vc.destroy(_this);
   }

   // ---- the clone jobs' operations (VirtualMachines), and those no job reaches yet ----

   @Override
   public void addTag(ManagedObjectReference _this, List<Tag> tag)
         throws RuntimeFaultFaultMsg {
      throw unsupported("addTag");
   }


   @Override
   public ManagedObjectReference cloneVMTask(ManagedObjectReference _this, ManagedObjectReference folder, String name, VirtualMachineCloneSpec spec)
         throws RuntimeFaultFaultMsg {
      checkSession();
      return vc.vms.cloneVm(_this, folder, name, spec);
   }

   /**
    * The forceReconfigure and recompute flags are ignored and not passed on; only the device specs
    * and enable take effect.
    */
   @Override
   public ManagedObjectReference configureDigestTask(ManagedObjectReference _this, List<CbrcDeviceSpec> deviceSpec, boolean enable, boolean forceReconfigure, boolean recompute)
         throws RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "CbrcManager");
      return vc.vms.configureDigest(_this, deviceSpec, enable);
   }

   @Override
   public ManagedObjectReference copyTask(ManagedObjectReference _this, ManagedObjectReference sourceDatacenter, String sourceName, ManagedObjectReference destinationDatacenter, String destinationName, boolean force, String fileType)
         throws RuntimeFaultFaultMsg {
      throw unsupported("copyTask");
   }



   @Override
   public ManagedObjectReference createForkChildTask(ManagedObjectReference _this, String name, VirtualMachineCreateChildSpec spec)
         throws RuntimeFaultFaultMsg {
      throw unsupported("createForkChildTask");
   }

   @Override
   public ManagedObjectReference createLinkedCloneTask(ManagedObjectReference _this, String name, String cloneDir, boolean powerOn)
         throws RuntimeFaultFaultMsg {
      throw unsupported("createLinkedCloneTask");
   }


   /**
    * The memory and quiesce flags are ignored, so the snapshot never records the memory state or
    * quiesces the guest, unlike vCenter.
    */
   @Override
   public ManagedObjectReference createSnapshotTask(ManagedObjectReference _this, String name, String description, boolean memory, boolean quiesce)
         throws RuntimeFaultFaultMsg {
      checkSession();
      return vc.vms.createSnapshot(_this, name, description);
   }

   @Override
   public ManagedObjectReference customizeVMTask(ManagedObjectReference _this, CustomizationSpec spec)
         throws RuntimeFaultFaultMsg {
      checkSession();
      return vc.vms.customize(_this, PropertyPath.copy(spec));
   }

   @Override
   public ManagedObjectReference deleteTask(ManagedObjectReference _this, ManagedObjectReference datacenter, String datastorePath, String fileType)
         throws RuntimeFaultFaultMsg {
      throw unsupported("deleteTask");
   }


   @Override
   public void disableAlarm(ManagedObjectReference _this, ManagedObjectReference alarm, ManagedObjectReference entity)
         throws RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "AlarmManager");
      vc.vms.disableAlarm(alarm, entity);
   }

   @Override
   public ManagedObjectReference enableForkParentTask(ManagedObjectReference _this)
         throws RuntimeFaultFaultMsg {
      throw unsupported("enableForkParentTask");
   }


   @Override
   public ManagedObjectReference findByInventoryPath(ManagedObjectReference _this, String inventoryPath)
         throws RuntimeFaultFaultMsg {
      throw unsupported("findByInventoryPath");
   }

   @Override
   public ManagedObjectReference findChild(ManagedObjectReference _this, ManagedObjectReference entity, String name)
         throws RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "SearchIndex");
      return vc.findChild(entity, name);
   }


   @Override
   public CustomizationSpecItem getCustomizationSpec(ManagedObjectReference _this, String name)
         throws RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "CustomizationSpecManager");
      synchronized (vc) {
         CustomizationSpecItem item = vc.customizationSpecs.get(name);
         if (item == null) {
            throw VCenterStandIn.invalidArgument("name: there is no customization specification '" + name + "'");
         }
         return PropertyPath.copy(item);
      }
   }

   @Override
   public ManagedObjectReference instantCloneTask(ManagedObjectReference _this, VirtualMachineInstantCloneSpec spec)
         throws RuntimeFaultFaultMsg {
      checkSession();
      return vc.vms.instantClone(_this, spec);
   }

   /**
    * The limit argument is ignored, so every KMIP cluster the helper knows is returned.
    */
   @Override
   public List<KmipClusterInfo> listKmipServers(ManagedObjectReference _this, Integer limit)
         throws RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "CryptoManager");
      return vc.vms.kmipServers();
   }

   @Override
   public void makeDirectory(ManagedObjectReference _this, String name, ManagedObjectReference datacenter, Boolean createParentDirectories)
         throws RuntimeFaultFaultMsg {
      throw unsupported("makeDirectory");
   }


   @Override
   public ManagedObjectReference moveIntoFolderTask(ManagedObjectReference _this, List<ManagedObjectReference> list)
         throws RuntimeFaultFaultMsg {
      checkSession();
      return vc.vms.moveIntoFolder(_this, list);
   }

   @Override
   public HostServiceTicket nfcRandomAccessOpenDisk(ManagedObjectReference _this, ManagedObjectReference vm, int diskKey, ManagedObjectReference host)
         throws RuntimeFaultFaultMsg {
      throw unsupported("nfcRandomAccessOpenDisk");
   }

   @Override
   public ManagedObjectReference powerOnVMTask(ManagedObjectReference _this, ManagedObjectReference host)
         throws RuntimeFaultFaultMsg {
      checkSession();
      return vc.vms.powerOn(_this, host);
   }


   @Override
   public List<CbrcDigestInfoResult> queryDigestInfo(ManagedObjectReference _this, List<CbrcDeviceSpec> deviceSpec)
         throws RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "CbrcManager");
      return vc.vms.queryDigestInfo(deviceSpec);
   }


   @Override
   public ManagedObjectReference reconfigVMTask(ManagedObjectReference _this, VirtualMachineConfigSpec spec)
         throws RuntimeFaultFaultMsg {
      checkSession();
      return vc.vms.reconfig(_this, spec);
   }

   @Override
   public ManagedObjectReference reconfigureComputeResourceTask(ManagedObjectReference _this, ComputeResourceConfigSpec spec, boolean modify)
         throws RuntimeFaultFaultMsg {
      checkSession();
      return vc.vms.reconfigureCluster(_this, spec, modify);
   }


   @Override
   public ManagedObjectReference registerVMTask(ManagedObjectReference _this, String path, String name, boolean asTemplate, ManagedObjectReference pool, ManagedObjectReference host)
         throws RuntimeFaultFaultMsg {
      throw unsupported("registerVMTask");
   }

   @Override
   public void reload(ManagedObjectReference _this)
         throws RuntimeFaultFaultMsg {
      throw unsupported("reload");
   }

   /**
    * The priority argument is ignored, while vCenter uses it to schedule the migration.
    */
   @Override
   public ManagedObjectReference relocateVMTask(ManagedObjectReference _this, VirtualMachineRelocateSpec spec, VirtualMachineMovePriority priority)
         throws RuntimeFaultFaultMsg {
      checkSession();
      return vc.vms.relocate(_this, spec);
   }



   @Override
   public ManagedObjectReference retrieveKmipServersStatusTask(ManagedObjectReference _this, List<KmipClusterInfo> clusters)
         throws RuntimeFaultFaultMsg {
      checkSession();
      target(_this, "CryptoManager");
      return vc.vms.kmipStatus(_this, clusters);
   }

   @Override
   public ManagedObjectReference revertToCurrentSnapshotTask(ManagedObjectReference _this, ManagedObjectReference host, Boolean suppressPowerOn)
         throws RuntimeFaultFaultMsg {
      throw unsupported("revertToCurrentSnapshotTask");
   }

   @Override
   public ManagedObjectReference revertToSnapshotTask(ManagedObjectReference _this, ManagedObjectReference host, Boolean suppressPowerOn)
         throws RuntimeFaultFaultMsg {
      checkSession();
      return vc.vms.revertToSnapshot(_this, host, suppressPowerOn);
   }

   @Override
   public ManagedObjectReference searchDatastoreTask(ManagedObjectReference _this, String datastorePath, HostDatastoreBrowserSearchSpec searchSpec)
         throws RuntimeFaultFaultMsg {
      throw unsupported("searchDatastoreTask");
   }

   @Override
   public void shutdownGuest(ManagedObjectReference _this)
         throws InvalidStateFaultMsg, RuntimeFaultFaultMsg {
      checkSession();
      vc.vms.shutdownGuest(_this);
   }

   @Override
   public ManagedObjectReference upgradeVMTask(ManagedObjectReference _this, String version)
         throws RuntimeFaultFaultMsg {
      throw unsupported("upgradeVMTask");
   }

}
