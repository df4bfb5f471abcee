/*
 * The in-memory vCenter stand-in (no vendor counterpart): one vCenter per JVM, seeded from the
 * classpath resource vcenter-inventory.json (or the file named by the system property
 * vcsim.inventory), reached through getPort(), which com.vmware.vim25hic.InternalVimService
 * hands out. Each port (VimPort) is one client connection with its own request context and
 * session; all of them share this inventory. The inventory is a map of managed objects
 * (reference + top-level properties holding com.vmware.vim25hic data objects); operations
 * change it and every later read sees the change. Tasks finish at once; each finished task
 * and each login/logout is logged as an event (queryEvents).
 */
package com.vmware.vcsim;

import com.vmware.vim25hic.ArrayOfCustomFieldDef;
import com.vmware.vim25hic.ArrayOfCustomFieldValue;
import com.vmware.vim25hic.ArrayOfManagedObjectReference;
import com.vmware.vim25hic.ArrayOfString;
import com.vmware.vim25hic.CustomFieldDef;
import com.vmware.vim25hic.CustomFieldStringValue;
import com.vmware.vim25hic.CustomFieldValue;
import com.vmware.vim25hic.CustomizationSpecItem;
import com.vmware.vim25hic.DVPortgroupConfigInfo;
import com.vmware.vim25hic.DistributedVirtualSwitchPortCriteria;
import com.vmware.vim25hic.DuplicateName;
import com.vmware.vim25hic.DuplicateNameFaultMsg;
import com.vmware.vim25hic.Event;
import com.vmware.vim25hic.EventEx;
import com.vmware.vim25hic.EventFilterSpec;
import com.vmware.vim25hic.EventFilterSpecRecursionOption;
import com.vmware.vim25hic.InternalServiceInstanceContent;
import com.vmware.vim25hic.InternalVimPortType;
import com.vmware.vim25hic.InvalidArgument;
import com.vmware.vim25hic.InvalidPowerState;
import com.vmware.vim25hic.LocalizableMessage;
import com.vmware.vim25hic.LocalizedMethodFault;
import com.vmware.vim25hic.ManagedObjectNotFound;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.MethodFault;
import com.vmware.vim25hic.RuntimeFault;
import com.vmware.vim25hic.RuntimeFaultFaultMsg;
import com.vmware.vim25hic.ServiceContent;
import com.vmware.vim25hic.TaskInfo;
import com.vmware.vim25hic.TaskInfoState;
import com.vmware.vim25hic.VirtualHardwareOption;
import com.vmware.vim25hic.VirtualMachineConfigInfo;
import com.vmware.vim25hic.VirtualMachineConfigOption;
import com.vmware.vim25hic.VirtualMachinePowerState;
import com.vmware.vim25hic.VirtualMachineRuntimeInfo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public final class VCenterStandIn {

   private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger(VCenterStandIn.class);

   /** Tasks kept for the collector to report (oldest dropped first). */
   private static final int TASKS_KEPT = 500;
   /** Events kept for queryEvents (oldest dropped first). */
   private static final int EVENTS_KEPT = 1000;
   /** The newest virtual hardware version the hosts run (ESXi 7.0 U2 and later). */
   static final int NEWEST_HW_VERSION = 19;

   /** Managed object type -> its supertype (types not listed derive from ManagedObject). */
   private static final Map<String, String> SUPERTYPE = new HashMap<>();
   static {
      for (String t : new String[] { "Folder", "Datacenter", "ComputeResource", "HostSystem",
            "ResourcePool", "VirtualMachine", "Datastore", "Network", "DistributedVirtualSwitch" }) {
         SUPERTYPE.put(t, "ManagedEntity");
      }
      SUPERTYPE.put("ManagedEntity", "ExtensibleManagedObject");
      SUPERTYPE.put("ClusterComputeResource", "ComputeResource");
      SUPERTYPE.put("VirtualApp", "ResourcePool");
      SUPERTYPE.put("StoragePod", "Folder");
      SUPERTYPE.put("DistributedVirtualPortgroup", "Network");
      SUPERTYPE.put("OpaqueNetwork", "Network");
      SUPERTYPE.put("VmwareDistributedVirtualSwitch", "DistributedVirtualSwitch");
      SUPERTYPE.put("ContainerView", "ManagedObjectView");
      SUPERTYPE.put("ListView", "ManagedObjectView");
      SUPERTYPE.put("InventoryView", "ManagedObjectView");
      SUPERTYPE.put("ManagedObjectView", "View");
      SUPERTYPE.put("CryptoManagerKmip", "CryptoManager");
   }

   private static VCenterStandIn instance;

   final Map<ManagedObjectReference, ManagedObject> objects = new LinkedHashMap<>();
   private final Deque<ManagedObjectReference> tasks = new ArrayDeque<>();
   private final Map<String, String> sessions = new HashMap<>();
   /** logged events, each with the entity it is about (or null) */
   private final Deque<Object[]> events = new ArrayDeque<>();
   private int nextEventKey = 1;
   private final List<CustomFieldDef> fieldDefs = new ArrayList<>();
   /** custom field key -> managed object type it applies to (null: all types) */
   private final Map<Integer, String> fieldTypes = new HashMap<>();
   private int nextId = 1;
   private int nextFieldKey = 100;
   /** Bumped on every change (for update waiting). */
   private long version;

   /** the operations on VMs (clones, snapshots, power, ...) and their guests */
   final VirtualMachines vms = new VirtualMachines(this);
   final ServiceContent content = new ServiceContent();
   final InternalServiceInstanceContent internalContent = new InternalServiceInstanceContent();
   /** the CustomizationSpecManager's specifications by name */
   final Map<String, CustomizationSpecItem> customizationSpecs = new LinkedHashMap<>();
   String user;
   String password;

   private VCenterStandIn() {
   }

   /** A new client connection (port) to the one vCenter of this JVM. */
   public static InternalVimPortType getPort() {
      return new VimPort(get());
   }

   static synchronized VCenterStandIn get() {
      if (instance == null) {
         VCenterStandIn vc = new VCenterStandIn();
         InventorySeed.load(vc);
         instance = vc;
      }
      return instance;
   }

   // ---- types and objects ----

   static boolean isA(String type, String wanted) {
      if (wanted == null || wanted.equals("ManagedObject")) {
         return true;
      }
      for (String t = type; t != null; t = SUPERTYPE.get(t)) {
         if (t.equals(wanted)) {
            return true;
         }
      }
      return false;
   }

   synchronized String newId(String prefix) {
      return prefix + (nextId++);
   }

   synchronized ManagedObject create(String type, String value) {
      ManagedObject mo = new ManagedObject(type, value);
      objects.put(mo.ref(), mo);
      changed();
      return mo;
   }

   /** The object a reference names; as in vCenter, the type may be one of the object's supertypes. */
   synchronized ManagedObject find(ManagedObjectReference mor) {
      if (mor == null) {
         return null;
      }
      ManagedObject mo = objects.get(ManagedObject.ref(mor.getType(), mor.getValue()));
      if (mo == null && mor.getValue() != null) {
         for (ManagedObject candidate : objects.values()) {
            if (mor.getValue().equals(candidate.mor.getValue()) && isA(candidate.type(), mor.getType())) {
               return candidate;
            }
         }
      }
      return mo;
   }

   synchronized ManagedObject require(ManagedObjectReference mor) throws RuntimeFaultFaultMsg {
      ManagedObject mo = find(mor);
      if (mo == null) {
         ManagedObjectNotFound fault = new ManagedObjectNotFound();
         fault.setObj(mor);
         throw fault(fault, "The object '" + (mor == null ? "null" : "vim." + mor.getType() + ":"
               + mor.getValue()) + "' has already been deleted or has not been completely created");
      }
      return mo;
   }

   synchronized Collection<ManagedObject> all() {
      return new ArrayList<>(objects.values());
   }

   synchronized void changed() {
      version++;
      notifyAll();
   }

   synchronized long version() {
      return version;
   }

   static RuntimeFaultFaultMsg fault(RuntimeFault fault, String message) {
      LocalizableMessage msg = new LocalizableMessage();
      msg.setMessage(message);
      fault.getFaultMessage().add(msg);
      return new RuntimeFaultFaultMsg(message, fault);
   }

   static RuntimeFaultFaultMsg invalidArgument(String message) {
      return fault(new InvalidArgument(), message);
   }

   // ---- properties ----

   /** A top-level property: stored, or derived from the rest of the inventory. */
   synchronized Object property(ManagedObject mo, String name) {
      String type = mo.type();
      if (isA(type, "ManagedEntity") || isA(type, "ExtensibleManagedObject")) {
         if (name.equals("availableField")) {
            ArrayOfCustomFieldDef out = new ArrayOfCustomFieldDef();
            for (CustomFieldDef def : fieldDefs) {
               String forType = fieldTypes.get(def.getKey());
               if (forType == null || isA(type, forType)) {
                  out.getCustomFieldDef().add(def);
               }
            }
            return out;
         }
         if (name.equals("value") || name.equals("customValue")) {
            // an entity without custom values reports an empty list, as vCenter does
            Object values = mo.get("customValue");
            return values != null ? values : new ArrayOfCustomFieldValue();
         }
      }
      if (isA(type, "ManagedEntity") && name.equals("disabledMethod")) {
         ArrayOfString out = new ArrayOfString();
         out.getString().addAll(mo.disabledMethods.keySet());
         return out;
      }
      if (type.equals("HostSystem") && name.equals("summary")) {
         // the host's load: the memory of its powered-on VMs; the stand-in's guests use no CPU
         int memoryMB = 0;
         for (ManagedObjectReference vmRef : mo.refs("vm")) {
            ManagedObject vm = find(vmRef);
            if (vm != null && ((VirtualMachineRuntimeInfo) vm.get("runtime")).getPowerState()
                  == VirtualMachinePowerState.POWERED_ON && vm.get("summary") != null) {
               Integer mb = ((com.vmware.vim25hic.VirtualMachineSummary) vm.get("summary")).getConfig().getMemorySizeMB();
               memoryMB += mb == null ? 0 : mb;
            }
         }
         com.vmware.vim25hic.HostListSummaryQuickStats stats = new com.vmware.vim25hic.HostListSummaryQuickStats();
         stats.setOverallCpuUsage(0);
         stats.setOverallMemoryUsage(memoryMB);
         // The summary carries only quick stats, and its CPU usage is fixed at 0, unlike vCenter's
         // HostListSummary, which also fills in hardware, runtime and config details.
         com.vmware.vim25hic.HostListSummary summary = new com.vmware.vim25hic.HostListSummary();
         summary.setQuickStats(stats);
         return summary;
      }
      if (type.equals("CustomFieldsManager") && name.equals("field")) {
         ArrayOfCustomFieldDef out = new ArrayOfCustomFieldDef();
         out.getCustomFieldDef().addAll(fieldDefs);
         return out;
      }
      if (type.equals("ContainerView") && name.equals("view")) {
         ArrayOfManagedObjectReference out = new ArrayOfManagedObjectReference();
         out.getManagedObjectReference().addAll(containerViewContents(mo));
         return out;
      }
      return mo.get(name);
   }

   /** Names of all top-level properties of an object (for PropertySpec.all). */
   synchronized List<String> propertyNames(ManagedObject mo) {
      Set<String> names = new LinkedHashSet<>(mo.props.keySet());
      String type = mo.type();
      if (isA(type, "ManagedEntity")) {
         names.addAll(Arrays.asList("availableField", "value", "disabledMethod"));
      }
      if (type.equals("HostSystem")) {
         names.add("summary");
      }
      if (type.equals("CustomFieldsManager")) {
         names.add("field");
      }
      if (type.equals("ContainerView")) {
         names.add("view");
      }
      return new ArrayList<>(names);
   }

   /** The inventory children of an entity, as a container view sees them. */
   synchronized List<ManagedObjectReference> children(ManagedObject mo) {
      List<ManagedObjectReference> out = new ArrayList<>();
      String type = mo.type();
      if (isA(type, "Folder")) {
         out.addAll(mo.refs("childEntity"));
      } else if (isA(type, "Datacenter")) {
         for (String p : new String[] { "vmFolder", "hostFolder", "datastoreFolder", "networkFolder" }) {
            if (mo.refProp(p) != null) {
               out.add(mo.refProp(p));
            }
         }
      } else if (isA(type, "ComputeResource")) {
         out.addAll(mo.refs("host"));
         if (mo.refProp("resourcePool") != null) {
            out.add(mo.refProp("resourcePool"));
         }
      } else if (isA(type, "ResourcePool")) {
         out.addAll(mo.refs("resourcePool"));
         out.addAll(mo.refs("vm"));
      } else if (isA(type, "HostSystem")) {
         out.addAll(mo.refs("vm"));
      }
      return out;
   }

   private List<ManagedObjectReference> containerViewContents(ManagedObject view) {
      ManagedObject container = find(view.refProp("container"));
      Set<ManagedObjectReference> found = new LinkedHashSet<>();
      if (container != null) {
         boolean recursive = Boolean.TRUE.equals(view.get("recursive"));
         collect(container, view.strings("type"), recursive, found, new LinkedHashSet<>());
      }
      return new ArrayList<>(found);
   }

   private void collect(ManagedObject container, List<String> types, boolean recursive,
                        Set<ManagedObjectReference> found, Set<ManagedObjectReference> seen) {
      if (!seen.add(container.mor)) {
         return;
      }
      for (ManagedObjectReference childRef : children(container)) {
         ManagedObject child = find(childRef);
         if (child == null) {
            continue;
         }
         boolean wanted = types.isEmpty();
         for (String t : types) {
            wanted |= isA(child.type(), t);
         }
         if (wanted) {
            found.add(child.ref());
         }
         if (recursive) {
            collect(child, types, true, found, seen);
         }
      }
   }

   // ---- sessions ----

   synchronized String login(String userName, String pw) {
      if (user == null || userName == null || !user.equalsIgnoreCase(userName)
            || password == null || !password.equals(pw)) {
         return null;
      }
      String key = UUID.randomUUID().toString();
      sessions.put(key, userName);
      event("UserLoginSessionEvent", null, "User " + userName + " logged in");
      LOG.info("vCenter stand-in: " + userName + " logged in (" + sessions.size() + " sessions)");
      return key;
   }

   synchronized boolean isSession(String key) {
      return key != null && sessions.containsKey(key);
   }

   synchronized void logout(String key) {
      String userName = sessions.remove(key);
      if (userName != null) {
         event("UserLogoutSessionEvent", null, "User " + userName + " logged out");
         LOG.info("vCenter stand-in: " + userName + " logged out (" + sessions.size() + " sessions)");
      }
      // views live as long as the session that made them
      for (ManagedObject mo : all()) {
         if (key != null && key.equals(mo.ownerSession)) {
            objects.remove(mo.mor);
         }
      }
      changed();
   }

   // ---- views ----

   synchronized ManagedObjectReference createContainerView(String session, ManagedObjectReference container,
                                                           List<String> types, boolean recursive)
         throws RuntimeFaultFaultMsg {
      ManagedObject c = require(container);
      if (!isA(c.type(), "Folder") && !isA(c.type(), "Datacenter") && !isA(c.type(), "ComputeResource")
            && !isA(c.type(), "ResourcePool") && !isA(c.type(), "HostSystem")) {
         throw invalidArgument("container: " + c.type() + " is not a container");
      }
      ManagedObject view = create("ContainerView", "session[" + session + "]" + newId("view-"));
      view.ownerSession = session;
      view.set("container", c.ref());
      view.set("recursive", recursive);
      if (types != null) {
         view.strings("type").addAll(types);
      }
      return view.ref();
   }

   synchronized ManagedObjectReference createListView(String session, List<ManagedObjectReference> objs) {
      ManagedObject view = create("ListView", "session[" + session + "]" + newId("view-"));
      view.ownerSession = session;
      view.refs("view");
      addToView(view, objs);
      return view.ref();
   }

   /** Adds and removes objects; returns those to add that do not exist. */
   synchronized List<ManagedObjectReference> modifyListView(ManagedObjectReference view,
                                                           List<ManagedObjectReference> add,
                                                           List<ManagedObjectReference> remove)
         throws RuntimeFaultFaultMsg {
      ManagedObject mo = require(view);
      List<ManagedObjectReference> missing = addToView(mo, add);
      if (remove != null) {
         mo.refs("view").removeAll(remove);
      }
      changed();
      return missing;
   }

   /** Replaces the objects; returns those that do not exist. */
   synchronized List<ManagedObjectReference> resetListView(ManagedObjectReference view,
                                                          List<ManagedObjectReference> objs)
         throws RuntimeFaultFaultMsg {
      ManagedObject mo = require(view);
      mo.refs("view").clear();
      List<ManagedObjectReference> missing = addToView(mo, objs);
      changed();
      return missing;
   }

   private List<ManagedObjectReference> addToView(ManagedObject view, List<ManagedObjectReference> objs) {
      List<ManagedObjectReference> missing = new ArrayList<>();
      if (objs != null) {
         List<ManagedObjectReference> list = view.refs("view");
         for (ManagedObjectReference o : objs) {
            ManagedObject mo = find(o);
            if (mo == null) {
               missing.add(o);
            } else if (!list.contains(mo.mor)) {
               list.add(mo.ref());
            }
         }
      }
      return missing;
   }

   synchronized void destroyView(ManagedObjectReference view) throws RuntimeFaultFaultMsg {
      ManagedObject mo = require(view);
      objects.remove(mo.mor);
      changed();
   }

   // ---- tasks ----

   /** A finished task: error null means success with the given result. */
   synchronized ManagedObjectReference task(String name, ManagedObjectReference entity, Object result,
                                            MethodFault error, String errorMessage) {
      // The task is created already finished, in success or error, with no queued or running
      // stage, unlike vCenter, where a task usually starts queued or running and reaches its end
      // state later.
      ManagedObject task = create("Task", newId("task-"));
      TaskInfo info = new TaskInfo();
      info.setName(name);
      if (error == null) {
         info.setState(TaskInfoState.SUCCESS);
         info.setResult(result);
      } else {
         info.setState(TaskInfoState.ERROR);
         LocalizableMessage msg = new LocalizableMessage();
         msg.setMessage(errorMessage);
         error.getFaultMessage().add(msg);
         LocalizedMethodFault lmf = new LocalizedMethodFault();
         lmf.setFault(error);
         lmf.setLocalizedMessage(errorMessage);
         info.setError(lmf);
      }
      task.set("info", info);
      if (entity != null) {
         task.set("entity", entity);
      }
      tasks.addLast(task.ref());
      event("TaskEvent", entity, "Task: " + name + (error == null ? "" : " failed: " + errorMessage));
      while (tasks.size() > TASKS_KEPT) {
         objects.remove(tasks.removeFirst());
      }
      return task.ref();
   }

   // ---- events and alarms ----

   synchronized void event(String typeId, ManagedObjectReference entity, String message) {
      EventEx e = new EventEx();
      e.setKey(nextEventKey++);
      e.setEventTypeId(typeId);
      e.setCreatedTime(now());
      e.setFullFormattedMessage(message);
      events.addLast(new Object[] { e, entity });
      while (events.size() > EVENTS_KEPT) {
         events.removeFirst();
      }
   }

   static XMLGregorianCalendar now() {
      try {
         return DatatypeFactory.newInstance().newXMLGregorianCalendar(new java.util.GregorianCalendar());
      } catch (DatatypeConfigurationException e) {
         throw new IllegalStateException(e);
      }
   }

   /** The logged events the filter selects (type ids, begin time, entity with recursion). */
   synchronized List<Event> queryEvents(EventFilterSpec filter) {
      List<Event> out = new ArrayList<>();
      for (Object[] logged : events) {
         EventEx e = (EventEx) logged[0];
         ManagedObjectReference entity = (ManagedObjectReference) logged[1];
         if (filter != null) {
            if (!filter.getEventTypeId().isEmpty() && !filter.getEventTypeId().contains(e.getEventTypeId())) {
               continue;
            }
            // Only the begin time is checked; an end time in the filter is ignored here, unlike
            // vCenter, which also leaves out events created after it.
            if (filter.getTime() != null && filter.getTime().getBeginTime() != null
                  && e.getCreatedTime().compare(filter.getTime().getBeginTime()) < 0) {
               continue;
            }
            if (filter.getEntity() != null && filter.getEntity().getEntity() != null) {
               ManagedObjectReference wanted = filter.getEntity().getEntity();
               ManagedObject about = find(entity);
               // Any recursion other than SELF matches the entity itself and everything under it,
               // so CHILDREN here also takes the entity's own events, unlike vCenter, where
               // CHILDREN covers only its descendants.
               boolean self = filter.getEntity().getRecursion() == EventFilterSpecRecursionOption.SELF;
               if (entity == null || (self ? !entity.equals(wanted) : about == null || !isUnder(about, wanted))) {
                  continue;
               }
            }
         }
         out.add(PropertyPath.copy(e));
      }
      return out;
   }

   /** The alarms defined on the entity (null: all alarms). */
   synchronized List<ManagedObjectReference> alarms(ManagedObjectReference entity) throws RuntimeFaultFaultMsg {
      if (entity != null) {
         require(entity);
      }
      List<ManagedObjectReference> out = new ArrayList<>();
      for (ManagedObject mo : objects.values()) {
         if (mo.type().equals("Alarm")) {
            com.vmware.vim25hic.AlarmInfo info = (com.vmware.vim25hic.AlarmInfo) mo.get("info");
            if (entity == null || entity.equals(info.getEntity())) {
               out.add(mo.ref());
            }
         }
      }
      return out;
   }

   // ---- folders ----

   synchronized ManagedObjectReference createFolder(ManagedObjectReference parent, String name)
         throws DuplicateNameFaultMsg, RuntimeFaultFaultMsg {
      ManagedObject p = require(parent);
      if (!p.strings("childType").contains("Folder")) {
         throw fault(new com.vmware.vim25hic.NotSupported(), "The operation is not supported on the object.");
      }
      if (name == null || name.isEmpty() || name.length() > 80) {
         throw invalidArgument("name: '" + name + "' is not a valid folder name");
      }
      for (ManagedObjectReference child : p.refs("childEntity")) {
         ManagedObject c = find(child);
         if (c != null && name.equalsIgnoreCase(c.name())) {
            DuplicateName fault = new DuplicateName();
            throw new DuplicateNameFaultMsg("The name '" + name + "' already exists.", fault);
         }
      }
      ManagedObject f = create("Folder", newId(p.mor.getValue().replaceAll("\\d+$", "")));
      f.set("name", name);
      f.strings("childType").addAll(p.strings("childType"));
      p.refs("childEntity").add(f.ref());
      f.set("parent", p.ref());
      changed();
      return f.ref();
   }

   // ---- distributed switches ----

   /**
    * The keys of the switch's ports that match the criteria. The ports of a port group are its
    * portKeys; the VMs on the port group (their network property) take its ports in order, so
    * those ports are connected, and active when the VM is powered on. There are no uplink ports.
    */
   synchronized List<String> dvPortKeys(ManagedObjectReference dvs, DistributedVirtualSwitchPortCriteria c)
         throws RuntimeFaultFaultMsg {
      ManagedObject sw = require(dvs);
      List<String> out = new ArrayList<>();
      if (c != null && Boolean.TRUE.equals(c.isUplinkPort())) {
         return out;
      }
      for (ManagedObjectReference pgRef : sw.refs("portgroup")) {
         ManagedObject pg = find(pgRef);
         if (pg == null) {
            continue;
         }
         DVPortgroupConfigInfo config = (DVPortgroupConfigInfo) pg.get("config");
         if (c != null && !c.getPortgroupKey().isEmpty()
               && c.getPortgroupKey().contains(config.getKey()) == Boolean.FALSE.equals(c.isInside())) {
            continue;
         }
         List<ManagedObject> vms = new ArrayList<>();
         for (ManagedObjectReference vmRef : pg.refs("vm")) {
            ManagedObject vm = find(vmRef);
            if (vm != null) {
               vms.add(vm);
            }
         }
         List<String> keys = pg.strings("portKeys");
         for (int i = 0; i < keys.size(); i++) {
            boolean connected = i < vms.size();
            boolean active = connected && ((VirtualMachineRuntimeInfo) vms.get(i).get("runtime")).getPowerState()
                  == VirtualMachinePowerState.POWERED_ON;
            if (c != null && c.isConnected() != null && c.isConnected() != connected) {
               continue;
            }
            if (c != null && c.isActive() != null && c.isActive() != active) {
               continue;
            }
            out.add(keys.get(i));
         }
      }
      return out;
   }

   // ---- environment browsers ----

   private static final Pattern HW_VERSION = Pattern.compile("vmx-(\\d+)");

   /** The config option for a hardware version key ("vmx-NN"; null: the newest the hosts run). */
   synchronized VirtualMachineConfigOption configOption(ManagedObjectReference browser, String key)
         throws RuntimeFaultFaultMsg {
      require(browser);
      int hw = NEWEST_HW_VERSION;
      if (key != null) {
         Matcher m = HW_VERSION.matcher(key);
         if (!m.matches() || Integer.parseInt(m.group(1)) < 4 || Integer.parseInt(m.group(1)) > NEWEST_HW_VERSION) {
            throw invalidArgument("key: no config option '" + key + "'");
         }
         hw = Integer.parseInt(m.group(1));
      }
      VirtualMachineConfigOption option = new VirtualMachineConfigOption();
      // Only the version key and the hardware version are filled in, unlike vCenter, whose config
      // option also describes guest operating systems, devices and defaults.
      option.setVersion("vmx-" + hw);
      VirtualHardwareOption hardware = new VirtualHardwareOption();
      hardware.setHwVersion(hw);
      option.setHardwareOptions(hardware);
      return option;
   }

   // ---- custom fields ----

   synchronized CustomFieldDef addCustomFieldDef(String name, String moType) {
      for (CustomFieldDef def : fieldDefs) {
         String forType = fieldTypes.get(def.getKey());
         if (def.getName().equals(name) && (forType == null ? moType == null : forType.equals(moType))) {
            return null;
         }
      }
      CustomFieldDef def = new CustomFieldDef();
      def.setKey(nextFieldKey++);
      def.setName(name);
      fieldDefs.add(def);
      fieldTypes.put(def.getKey(), moType);
      changed();
      return def;
   }

   synchronized CustomFieldDef fieldDef(String name, String entityType) {
      for (CustomFieldDef def : fieldDefs) {
         String forType = fieldTypes.get(def.getKey());
         if (def.getName().equals(name) && (forType == null || isA(entityType, forType))) {
            return def;
         }
      }
      return null;
   }

   synchronized void setField(ManagedObjectReference entity, int key, String value) throws RuntimeFaultFaultMsg {
      ManagedObject mo = require(entity);
      String forType = fieldTypes.get(key);
      if (!fieldTypes.containsKey(key) || (forType != null && !isA(mo.type(), forType))) {
         throw invalidArgument("key: no custom field " + key + " for " + mo.type());
      }
      ArrayOfCustomFieldValue values = (ArrayOfCustomFieldValue) mo.get("customValue");
      if (values == null) {
         values = new ArrayOfCustomFieldValue();
         mo.set("customValue", values);
      }
      List<CustomFieldValue> list = values.getCustomFieldValue();
      list.removeIf(v -> v.getKey() == key);
      CustomFieldStringValue v = new CustomFieldStringValue();
      v.setKey(key);
      v.setValue(value == null ? "" : value);
      list.add(v);
      changed();
   }

   synchronized void setCustomValue(ManagedObjectReference entity, String name, String value)
         throws RuntimeFaultFaultMsg {
      ManagedObject mo = require(entity);
      CustomFieldDef def = fieldDef(name, mo.type());
      if (def == null) {
         throw invalidArgument("key: no custom field named '" + name + "' for " + mo.type());
      }
      setField(entity, def.getKey(), value);
   }

   // ---- disabled methods ----

   synchronized void disableMethods(List<ManagedObjectReference> entities, List<String> methods, String sourceId)
         throws RuntimeFaultFaultMsg {
      for (ManagedObjectReference e : entities) {
         ManagedObject mo = require(e);
         for (String m : methods) {
            mo.disabledMethods.put(m, sourceId);
         }
      }
      changed();
   }

   synchronized void enableMethods(List<ManagedObjectReference> entities, List<String> methods, String sourceId)
         throws RuntimeFaultFaultMsg {
      for (ManagedObjectReference e : entities) {
         ManagedObject mo = require(e);
         for (String m : methods) {
            String source = mo.disabledMethods.get(m);
            if (source != null && (sourceId == null || sourceId.equals(source))) {
               mo.disabledMethods.remove(m);
            }
         }
      }
      changed();
   }

   /** Throws the fault a client gets when calling a method disabled on the entity. */
   synchronized void checkEnabled(ManagedObject mo, String method) throws RuntimeFaultFaultMsg {
      String source = mo.disabledMethods.get(method);
      if (source != null) {
         // A plain RuntimeFault with the reason in its message is thrown, unlike vCenter, which
         // raises a MethodDisabled fault carrying the source.
         throw fault(new RuntimeFault(), "MethodDisabled: the method " + method + " is disabled on "
               + mo.mor.getValue() + " by '" + source + "'");
      }
   }

   // ---- search ----

   synchronized ManagedObjectReference findVmByUuid(ManagedObjectReference datacenter, String uuid,
                                                    boolean instanceUuid) {
      for (ManagedObject mo : objects.values()) {
         if (!mo.type().equals("VirtualMachine")) {
            continue;
         }
         VirtualMachineConfigInfo config = (VirtualMachineConfigInfo) mo.get("config");
         if (config == null) {
            continue;
         }
         String id = instanceUuid ? config.getInstanceUuid() : config.getUuid();
         if (uuid.equalsIgnoreCase(id) && (datacenter == null || isUnder(mo, datacenter))) {
            return mo.ref();
         }
      }
      return null;
   }

   /** The direct inventory child of an entity with the name (null: none). */
   synchronized ManagedObjectReference findChild(ManagedObjectReference entity, String name) throws RuntimeFaultFaultMsg {
      for (ManagedObjectReference c : children(require(entity))) {
         ManagedObject child = find(c);
         if (child != null && child.name() != null && child.name().equals(name)) {
            return child.ref();
         }
      }
      return null;
   }

   synchronized boolean isUnder(ManagedObject mo, ManagedObjectReference ancestor) {
      for (ManagedObject p = mo; p != null; p = find(p.refProp("parent"))) {
         if (p.mor.equals(ancestor)) {
            return true;
         }
      }
      return false;
   }

   // ---- virtual machines ----

   synchronized ManagedObjectReference powerOff(ManagedObjectReference vm) throws RuntimeFaultFaultMsg {
      ManagedObject mo = require(vm);
      checkEnabled(mo, "PowerOffVM_Task");
      VirtualMachineRuntimeInfo runtime = (VirtualMachineRuntimeInfo) mo.get("runtime");
      if (runtime.getPowerState() != VirtualMachinePowerState.POWERED_ON
            && runtime.getPowerState() != VirtualMachinePowerState.SUSPENDED) {
         return task("PowerOffVM_Task", mo.ref(), null, new InvalidPowerState(),
               "The attempted operation cannot be performed in the current state (Powered off).");
      }
      vms.stop(mo);
      return task("PowerOffVM_Task", mo.ref(), null, null, null);
   }

   synchronized ManagedObjectReference destroy(ManagedObjectReference entity) throws RuntimeFaultFaultMsg {
      ManagedObject mo = require(entity);
      checkEnabled(mo, "Destroy_Task");
      List<ManagedObject> doomed = new ArrayList<>();
      collectDoomed(mo, doomed);
      for (ManagedObject d : doomed) {
         VirtualMachineRuntimeInfo runtime = (VirtualMachineRuntimeInfo) d.get("runtime");
         if (d.type().equals("VirtualMachine") && runtime != null
               && runtime.getPowerState() != VirtualMachinePowerState.POWERED_OFF) {
            return task("Destroy_Task", mo.ref(), null, new InvalidPowerState(),
                  "The attempted operation cannot be performed in the current state (Powered on).");
         }
      }
      for (ManagedObject d : doomed) {
         remove(d);
         if (d.type().equals("VirtualMachine")) {
            // its snapshots go with it, and so do the clusters' overrides for it
            for (ManagedObject s : all()) {
               if (s.type().equals("VirtualMachineSnapshot") && d.mor.equals(s.refProp("vm"))) {
                  objects.remove(s.mor);
               }
            }
            vms.forget(d);
         }
      }
      return task("Destroy_Task", mo.ref(), null, null, null);
   }

   private void collectDoomed(ManagedObject mo, List<ManagedObject> out) {
      if (isA(mo.type(), "Folder") || isA(mo.type(), "ResourcePool")) {
         for (ManagedObjectReference child : new ArrayList<>(children(mo))) {
            ManagedObject c = find(child);
            if (c != null) {
               collectDoomed(c, out);
            }
         }
      }
      out.add(mo);
   }

   /** Removes an object and every reference to it from MOR-list properties of other objects. */
   synchronized void remove(ManagedObject mo) {
      objects.remove(mo.mor);
      for (ManagedObject other : objects.values()) {
         for (Object value : other.props.values()) {
            if (value instanceof ArrayOfManagedObjectReference) {
               ((ArrayOfManagedObjectReference) value).getManagedObjectReference().remove(mo.mor);
            }
         }
      }
      changed();
   }
}
