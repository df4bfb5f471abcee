/*
 * The in-memory vCenter stand-in (no vendor counterpart): one vCenter per JVM, seeded from the
 * classpath resource vcenter-inventory.json (or the file named by the system property
 * vcsim.inventory), reached through getPort(), which com.vmware.vim25hic.InternalVimService
 * hands out. Each port (VimPort) is one client connection with its own request context and
 * session; all of them share this inventory. The inventory is a map of managed objects
 * (reference + top-level properties holding com.vmware.vim25hic data objects); operations
 * change it and every later read sees the change. Tasks finish at once.
 */
package com.vmware.vcsim;

import com.vmware.vim25hic.ArrayOfCustomFieldDef;
import com.vmware.vim25hic.ArrayOfCustomFieldValue;
import com.vmware.vim25hic.ArrayOfManagedObjectReference;
import com.vmware.vim25hic.ArrayOfString;
import com.vmware.vim25hic.CustomFieldDef;
import com.vmware.vim25hic.CustomFieldStringValue;
import com.vmware.vim25hic.CustomFieldValue;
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
import com.vmware.vim25hic.VirtualMachineConfigInfo;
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

public final class VCenterStandIn {

   /** Tasks kept for the collector to report (oldest dropped first). */
   private static final int TASKS_KEPT = 500;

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
   }

   private static VCenterStandIn instance;

   final Map<ManagedObjectReference, ManagedObject> objects = new LinkedHashMap<>();
   private final Deque<ManagedObjectReference> tasks = new ArrayDeque<>();
   private final Map<String, String> sessions = new HashMap<>();
   private final List<CustomFieldDef> fieldDefs = new ArrayList<>();
   /** custom field key -> managed object type it applies to (null: all types) */
   private final Map<Integer, String> fieldTypes = new HashMap<>();
   private int nextId = 1;
   private int nextFieldKey = 100;
   /** Bumped on every change (for update waiting). */
   private long version;

   final ServiceContent content = new ServiceContent();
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

   synchronized ManagedObject find(ManagedObjectReference mor) {
      return mor == null ? null : objects.get(ManagedObject.ref(mor.getType(), mor.getValue()));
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
         if (name.equals("value")) {
            return mo.get("customValue");
         }
      }
      if (isA(type, "ManagedEntity") && name.equals("disabledMethod")) {
         ArrayOfString out = new ArrayOfString();
         out.getString().addAll(mo.disabledMethods.keySet());
         return out;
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
      return key;
   }

   synchronized boolean isSession(String key) {
      return key != null && sessions.containsKey(key);
   }

   synchronized void logout(String key) {
      sessions.remove(key);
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

   synchronized void destroyView(ManagedObjectReference view) throws RuntimeFaultFaultMsg {
      ManagedObject mo = require(view);
      objects.remove(mo.mor);
      changed();
   }

   // ---- tasks ----

   /** A finished task: error null means success with the given result. */
   synchronized ManagedObjectReference task(String name, ManagedObjectReference entity, Object result,
                                            MethodFault error, String errorMessage) {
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
      while (tasks.size() > TASKS_KEPT) {
         objects.remove(tasks.removeFirst());
      }
      return task.ref();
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
      runtime.setPowerState(VirtualMachinePowerState.POWERED_OFF);
      changed();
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
