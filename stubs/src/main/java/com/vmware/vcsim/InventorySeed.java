/*
 * Part of the in-memory vCenter stand-in (no vendor counterpart): builds the vCenter's
 * inventory from its seed, the JSON resource vcenter-inventory.json on the classpath, or the
 * file named by the system property vcsim.inventory (read with gson). The seed names things
 * plainly (hosts, datastores, folders, VMs by name); this class makes the managed objects,
 * their references and the data objects the property collector reports. See the seed's
 * "_doc" entry for its format.
 */
package com.vmware.vcsim;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.vim25hic.AboutInfo;
import com.vmware.vim25hic.AlarmInfo;
import com.vmware.vim25hic.ArrayOfCustomFieldValue;
import com.vmware.vim25hic.ArrayOfDatastoreHostMount;
import com.vmware.vim25hic.ClusterComputeResourceSummary;
import com.vmware.vim25hic.ClusterConfigInfo;
import com.vmware.vim25hic.ClusterConfigInfoEx;
import com.vmware.vim25hic.ClusterDasConfigInfo;
import com.vmware.vim25hic.ClusterUsageSummary;
import com.vmware.vim25hic.CustomFieldDef;
import com.vmware.vim25hic.CustomFieldStringValue;
import com.vmware.vim25hic.CustomizationIdentification;
import com.vmware.vim25hic.CustomizationSpec;
import com.vmware.vim25hic.CustomizationSpecItem;
import com.vmware.vim25hic.CustomizationSysprep;
import com.vmware.vim25hic.CustomizationSysprepRebootOption;
import com.vmware.vim25hic.CustomizationWinOptions;
import com.vmware.vim25hic.DVPortgroupConfigInfo;
import com.vmware.vim25hic.DatastoreHostMount;
import com.vmware.vim25hic.DatastoreSummary;
import com.vmware.vim25hic.Description;
import com.vmware.vim25hic.GuestInfo;
import com.vmware.vim25hic.HostConfigInfo;
import com.vmware.vim25hic.HostCpuInfo;
import com.vmware.vim25hic.HostHardwareInfo;
import com.vmware.vim25hic.HostRuntimeInfo;
import com.vmware.vim25hic.HostSystemConnectionState;
import com.vmware.vim25hic.HostSystemPowerState;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.ServiceContent;
import com.vmware.vim25hic.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25hic.VirtualDeviceConnectInfo;
import com.vmware.vim25hic.VirtualDisk;
import com.vmware.vim25hic.VirtualEthernetCard;
import com.vmware.vim25hic.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25hic.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25hic.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25hic.VirtualHardware;
import com.vmware.vim25hic.VirtualLsiLogicController;
import com.vmware.vim25hic.VirtualMachineConfigInfo;
import com.vmware.vim25hic.VirtualMachineConfigSummary;
import com.vmware.vim25hic.VirtualMachineSummary;
import com.vmware.vim25hic.VirtualMachineConfigInfoDatastoreUrlPair;
import com.vmware.vim25hic.VirtualMachineFileInfo;
import com.vmware.vim25hic.VirtualMachinePowerState;
import com.vmware.vim25hic.VirtualMachineRuntimeInfo;
import com.vmware.vim25hic.VirtualMachineSnapshotInfo;
import com.vmware.vim25hic.VirtualMachineSnapshotTree;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Builds the in-memory vCenter inventory once. The JSON seed comes from the file named by the
 * vcsim.inventory property, or else from the classpath resource. Any failure to read the seed
 * raises IllegalStateException, as does a seed that names an unknown folder, host, datastore,
 * network, custom field or protection. load reads the seed and build walks it in order: service
 * managers and alarms, then custom field definitions, then each datacenter, then the customization
 * specs. Each datacenter is built from its datastores, networks, distributed switches, clusters
 * with their hosts, folders and VMs. Later entries find earlier ones through the name maps filled
 * along the way. So a datacenter's datastores, networks and port groups must come before its
 * clusters, and a folder's parent path must come before the folder.
 */
final class InventorySeed {

   static final String INVENTORY_PROPERTY = "vcsim.inventory";
   static final String INVENTORY_RESOURCE = "vcenter-inventory.json";
   static final String PROTECTION_SOURCE = "horizon.daas";
   private static final long GIB = 1024L * 1024 * 1024;

   private final VCenterStandIn vc;
   private final JsonObject seed;
   /** name -> object, per kind ("host", "datastore", "network", "folder" by path) */
   private final Map<String, ManagedObject> hosts = new LinkedHashMap<>();
   private final Map<String, ManagedObject> datastores = new LinkedHashMap<>();
   private final Map<String, ManagedObject> networks = new LinkedHashMap<>();
   private final Map<String, ManagedObject> folders = new LinkedHashMap<>();
   private final Map<String, ManagedObject> pools = new LinkedHashMap<>();
   /** distributed port groups by name (joined by the hosts of the clusters and the VMs that name them) */
   private final Map<String, ManagedObject> dvPortGroups = new LinkedHashMap<>();
   private ManagedObject defaultPool;
   private AboutInfo about;

   private InventorySeed(VCenterStandIn vc, JsonObject seed) {
      this.vc = vc;
      this.seed = seed;
   }

   static void load(VCenterStandIn vc) {
      new InventorySeed(vc, read()).build();
   }

   static JsonObject read() {
      String path = System.getProperty(INVENTORY_PROPERTY);
      try {
         if (path != null && !path.isEmpty()) {
            try (Reader r = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
               return JsonParser.parseReader(r).getAsJsonObject();
            }
         }
         InputStream in = InventorySeed.class.getClassLoader().getResourceAsStream(INVENTORY_RESOURCE);
         if (in == null) {
            throw new IllegalStateException("vCenter stand-in: no " + INVENTORY_RESOURCE + " on the classpath");
         }
         try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
         }
      } catch (IOException e) {
         throw new IllegalStateException("vCenter stand-in: cannot read the inventory seed: " + e, e);
      }
   }

   private static String str(JsonObject o, String field, String dflt) {
      JsonElement e = o.get(field);
      return e == null || e.isJsonNull() ? dflt : e.getAsString();
   }

   private static JsonArray arr(JsonObject o, String field) {
      JsonElement e = o.get(field);
      return e == null || !e.isJsonArray() ? new JsonArray() : e.getAsJsonArray();
   }

   private static JsonObject obj(JsonObject o, String field) {
      JsonElement e = o.get(field);
      return e == null || !e.isJsonObject() ? new JsonObject() : e.getAsJsonObject();
   }

   private void build() {
      vc.user = str(seed, "user", null);
      vc.password = str(seed, "password", null);
      JsonObject about = obj(seed, "about");
      AboutInfo info = new AboutInfo();
      info.setProductLineId(str(about, "productLineId", "vpx"));
      info.setVersion(str(about, "version", "7.0.3"));
      info.setApiVersion(str(about, "apiVersion", "7.0.3.0"));
      this.about = info;

      ManagedObject root = folder("group-d", "Datacenters", null, "Folder", "Datacenter");
      ServiceContent c = vc.content;
      c.setAbout(info);
      c.setRootFolder(root.ref());
      c.setSessionManager(manager("SessionManager", "SessionManager"));
      c.setPropertyCollector(manager("PropertyCollector", "propertyCollector"));
      c.setViewManager(manager("ViewManager", "ViewManager"));
      c.setSearchIndex(manager("SearchIndex", "SearchIndex"));
      c.setCustomFieldsManager(manager("CustomFieldsManager", "CustomFieldsManager"));
      c.setAuthorizationManager(manager("AuthorizationManager", "AuthorizationManager"));
      c.setTaskManager(manager("TaskManager", "TaskManager"));
      c.setEventManager(manager("EventManager", "EventManager"));
      c.setPerfManager(manager("PerformanceManager", "PerfMgr"));
      c.setSetting(manager("OptionManager", "VpxSettings"));
      c.setFileManager(manager("FileManager", "FileManager"));
      c.setAlarmManager(manager("AlarmManager", "AlarmManager"));
      c.setCustomizationSpecManager(manager("CustomizationSpecManager", "CustomizationSpecManager"));
      c.setGuestOperationsManager(manager("GuestOperationsManager", "guestOperationsManager"));
      c.setCryptoManager(manager("CryptoManagerKmip", "CryptoManager"));
      vc.create("ServiceInstance", "ServiceInstance").set("content", c);
      vc.internalContent.setNfcService(manager("NfcService", "NfcService"));
      vc.internalContent.setCbrcManager(manager("CbrcManager", "CbrcManager"));

      for (JsonElement a : arr(seed, "alarms")) {
         JsonObject ao = a.getAsJsonObject();
         ManagedObject alarm = vc.create("Alarm", vc.newId("alarm-"));
         AlarmInfo ai = new AlarmInfo();
         ai.setKey(alarm.mor.getValue());
         ai.setName(str(ao, "name", null));
         ai.setSystemName(str(ao, "systemName", null));
         ai.setEntity(root.ref());
         alarm.set("info", ai);
      }

      for (JsonElement f : arr(seed, "customFields")) {
         JsonObject field = f.getAsJsonObject();
         vc.addCustomFieldDef(str(field, "name", null), str(field, "moType", null));
      }
      for (JsonElement d : arr(seed, "datacenters")) {
         datacenter(root, d.getAsJsonObject());
      }
      for (JsonElement e : arr(seed, "customizationSpecs")) {
         customizationSpec(e.getAsJsonObject());
      }
   }

   /** A Windows (sysprep) guest customization specification of the CustomizationSpecManager. */
   private void customizationSpec(JsonObject o) {
      CustomizationIdentification id = new CustomizationIdentification();
      id.setJoinDomain(str(o, "joinDomain", null));
      id.setJoinWorkgroup(str(o, "joinWorkgroup", null));
      CustomizationSysprep sysprep = new CustomizationSysprep();
      sysprep.setIdentification(id);
      CustomizationWinOptions options = new CustomizationWinOptions();
      if ("shutdown".equals(str(o, "reboot", null))) {
         options.setReboot(CustomizationSysprepRebootOption.SHUTDOWN);
      }
      CustomizationSpec spec = new CustomizationSpec();
      spec.setIdentity(sysprep);
      spec.setOptions(options);
      CustomizationSpecItem item = new CustomizationSpecItem();
      item.setSpec(spec);
      vc.customizationSpecs.put(str(o, "name", null), item);
   }

   private ManagedObjectReference manager(String type, String value) {
      return vc.create(type, value).ref();
   }

   private ManagedObject folder(String prefix, String name, ManagedObject parent, String... childTypes) {
      ManagedObject f = vc.create("Folder", vc.newId(prefix));
      f.set("name", name);
      f.strings("childType").addAll(List.of(childTypes));
      if (parent != null) {
         link(parent, "childEntity", f);
      }
      return f;
   }

   /** Sets child.parent and adds the child to the parent's list property. */
   private static void link(ManagedObject parent, String listProperty, ManagedObject child) {
      parent.refs(listProperty).add(child.ref());
      child.set("parent", parent.ref());
   }

   private void datacenter(ManagedObject root, JsonObject d) {
      ManagedObject dc = vc.create("Datacenter", vc.newId("datacenter-"));
      dc.set("name", str(d, "name", "Datacenter"));
      link(root, "childEntity", dc);
      ManagedObject vmFolder = folder("group-v", "vm", dc, "Folder", "VirtualMachine", "VirtualApp");
      ManagedObject hostFolder = folder("group-h", "host", dc, "Folder", "ComputeResource");
      ManagedObject dsFolder = folder("group-s", "datastore", dc, "Folder", "Datastore", "StoragePod");
      ManagedObject netFolder = folder("group-n", "network", dc, "Folder", "Network", "DistributedVirtualSwitch");
      for (ManagedObject f : new ManagedObject[] { vmFolder, hostFolder, dsFolder, netFolder }) {
         // the four folders hang off the datacenter's properties, not its childEntity
         f.set("parent", dc.ref());
      }
      dc.set("vmFolder", vmFolder.ref());
      dc.set("hostFolder", hostFolder.ref());
      dc.set("datastoreFolder", dsFolder.ref());
      dc.set("networkFolder", netFolder.ref());
      folders.put("", vmFolder);

      for (JsonElement e : arr(d, "datastores")) {
         JsonObject dso = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
         String name = e.isJsonObject() ? str(dso, "name", null) : e.getAsString();
         ManagedObject ds = vc.create("Datastore", vc.newId("datastore-"));
         ds.set("name", name);
         DatastoreSummary summary = new DatastoreSummary();
         summary.setName(name);
         // The URL holds a UUID derived from the datastore name, so the same name always gives the
         // same URL. A real vCenter reports the volume's own identifier here instead.
         summary.setUrl("ds:///vmfs/volumes/" + UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)) + "/");
         summary.setCapacity(num(dso, "capacityGB", 1024) * GIB);
         summary.setFreeSpace(num(dso, "freeGB", 512) * GIB);
         summary.setType(str(dso, "type", "VMFS"));
         summary.setAccessible(true);
         ds.set("summary", summary);
         ds.set("host", new ArrayOfDatastoreHostMount());
         link(dsFolder, "childEntity", ds);
         dc.refs("datastore").add(ds.ref());
         datastores.put(name, ds);
      }
      for (JsonElement e : arr(d, "networks")) {
         ManagedObject net = vc.create("Network", vc.newId("network-"));
         net.set("name", e.getAsString());
         link(netFolder, "childEntity", net);
         dc.refs("network").add(net.ref());
         networks.put(e.getAsString(), net);
      }
      for (JsonElement e : arr(d, "dvSwitches")) {
         dvSwitch(dc, netFolder, e.getAsJsonObject());
      }
      for (JsonElement e : arr(d, "clusters")) {
         cluster(hostFolder, e.getAsJsonObject());
      }
      for (ManagedObject ds : datastores.values()) {
         DatastoreSummary summary = (DatastoreSummary) ds.get("summary");
         summary.setMultipleHostAccess(((ArrayOfDatastoreHostMount) ds.get("host")).getDatastoreHostMount().size() > 1);
      }
      JsonObject protections = obj(seed, "protections");
      for (JsonElement e : arr(d, "folders")) {
         JsonObject fo = e.getAsJsonObject();
         String path = str(fo, "path", null);
         int slash = path.lastIndexOf('/');
         ManagedObject parent = folders.get(slash < 0 ? "" : path.substring(0, slash));
         ManagedObject f = folder("group-v", path.substring(slash + 1), parent, "Folder", "VirtualMachine",
               "VirtualApp");
         protect(f, protections, str(fo, "protectedAs", null));
         folders.put(path, f);
      }
      for (JsonElement e : arr(d, "vms")) {
         vm(e.getAsJsonObject(), protections);
      }
   }

   private void cluster(ManagedObject hostFolder, JsonObject co) {
      ManagedObject cluster = vc.create("ClusterComputeResource", vc.newId("domain-c"));
      cluster.set("name", str(co, "name", "Cluster"));
      link(hostFolder, "childEntity", cluster);
      ManagedObject pool = vc.create("ResourcePool", vc.newId("resgroup-"));
      pool.set("name", "Resources");
      pool.set("parent", cluster.ref());
      pool.set("owner", cluster.ref());
      cluster.set("resourcePool", pool.ref());
      if (defaultPool == null) {
         defaultPool = pool;
      }
      for (JsonElement e : arr(co, "resourcePools")) {
         ManagedObject child = vc.create("ResourcePool", vc.newId("resgroup-"));
         child.set("name", e.getAsString());
         child.set("owner", cluster.ref());
         link(pool, "resourcePool", child);
         pools.put(e.getAsString(), child);
      }
      ClusterComputeResourceSummary summary = new ClusterComputeResourceSummary();
      summary.setUsageSummary(new ClusterUsageSummary());
      cluster.set("summary", summary);
      ClusterConfigInfoEx configEx = new ClusterConfigInfoEx();
      ClusterDasConfigInfo das = new ClusterDasConfigInfo();
      // HA and admission control are always reported off, and the seed has no field to change
      // them, unlike a real cluster, which reports its configured settings.
      das.setEnabled(false);
      das.setAdmissionControlEnabled(false);
      configEx.setDasConfig(das);
      cluster.set("configurationEx", configEx);
      ClusterConfigInfo configuration = new ClusterConfigInfo();
      configuration.setDasConfig(PropertyPath.copy(das));
      cluster.set("configuration", configuration);
      cluster.set("environmentBrowser", vc.create("EnvironmentBrowser", vc.newId("envbrowser-")).ref());
      for (ManagedObject ds : datastores.values()) {
         cluster.refs("datastore").add(ds.ref());
      }
      for (ManagedObject net : networks.values()) {
         cluster.refs("network").add(net.ref());
      }
      for (ManagedObject pg : dvPortGroups.values()) {
         cluster.refs("network").add(pg.ref());
      }
      for (JsonElement e : arr(co, "hosts")) {
         JsonObject ho = e.getAsJsonObject();
         ManagedObject host = vc.create("HostSystem", vc.newId("host-"));
         host.set("name", str(ho, "name", null));
         link(cluster, "host", host);
         HostConfigInfo config = new HostConfigInfo();
         AboutInfo product = new AboutInfo();
         product.setProductLineId("embeddedEsx");
         product.setVersion(about.getVersion());
         product.setApiVersion(about.getApiVersion());
         config.setProduct(product);
         host.set("config", config);
         HostHardwareInfo hardware = new HostHardwareInfo();
         HostCpuInfo cpu = new HostCpuInfo();
         cpu.setNumCpuCores((short) num(ho, "cpuCores", 16));
         cpu.setHz(num(ho, "cpuMhz", 2400) * 1000000L);
         hardware.setCpuInfo(cpu);
         hardware.setMemorySize(num(ho, "memoryGB", 256) * GIB);
         host.set("hardware", hardware);
         HostRuntimeInfo runtime = new HostRuntimeInfo();
         // Every seeded host is reported connected, powered on and out of maintenance mode, and
         // the seed has no field to change any of these states.
         runtime.setConnectionState(HostSystemConnectionState.CONNECTED);
         runtime.setPowerState(HostSystemPowerState.POWERED_ON);
         runtime.setInMaintenanceMode(false);
         host.set("runtime", runtime);
         for (ManagedObject ds : datastores.values()) {
            host.refs("datastore").add(ds.ref());
            DatastoreHostMount mount = new DatastoreHostMount();
            mount.setKey(host.ref());
            ((ArrayOfDatastoreHostMount) ds.get("host")).getDatastoreHostMount().add(mount);
         }
         for (ManagedObject net : networks.values()) {
            host.refs("network").add(net.ref());
            net.refs("host").add(host.ref());
         }
         for (ManagedObject pg : dvPortGroups.values()) {
            host.refs("network").add(pg.ref());
            pg.refs("host").add(host.ref());
         }
         customValues(host, obj(ho, "customValues"));
         hosts.put(host.name(), host);
      }
   }

   private static long num(JsonObject o, String field, long dflt) {
      JsonElement e = o.get(field);
      return e == null || e.isJsonNull() ? dflt : e.getAsLong();
   }

   /** A distributed switch with its port groups (ports numbered across the switch). */
   private void dvSwitch(ManagedObject dc, ManagedObject netFolder, JsonObject so) {
      String name = str(so, "name", "DSwitch");
      ManagedObject sw = vc.create("VmwareDistributedVirtualSwitch", vc.newId("dvs-"));
      sw.set("name", name);
      sw.set("uuid", UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString());
      link(netFolder, "childEntity", sw);
      int nextPort = 0;
      for (JsonElement e : arr(so, "portGroups")) {
         JsonObject po = e.getAsJsonObject();
         ManagedObject pg = vc.create("DistributedVirtualPortgroup", vc.newId("dvportgroup-"));
         pg.set("name", str(po, "name", null));
         pg.set("key", pg.mor.getValue());
         DVPortgroupConfigInfo config = new DVPortgroupConfigInfo();
         config.setKey(pg.mor.getValue());
         config.setName(pg.name());
         config.setNumPorts((int) num(po, "numPorts", 128));
         config.setDistributedVirtualSwitch(sw.ref());
         config.setType(str(po, "type", "earlyBinding"));
         config.setAutoExpand(true);
         config.setBackingType("standard");
         pg.set("config", config);
         for (int i = 0; i < config.getNumPorts(); i++) {
            pg.strings("portKeys").add(String.valueOf(nextPort++));
         }
         link(netFolder, "childEntity", pg);
         sw.refs("portgroup").add(pg.ref());
         dc.refs("network").add(pg.ref());
         dvPortGroups.put(pg.name(), pg);
      }
   }

   private void customValues(ManagedObject mo, JsonObject values) {
      for (Map.Entry<String, JsonElement> v : values.entrySet()) {
         CustomFieldDef def = vc.fieldDef(v.getKey(), mo.type());
         if (def == null) {
            throw new IllegalStateException("seed: no custom field " + v.getKey() + " for " + mo.type());
         }
         ArrayOfCustomFieldValue list = (ArrayOfCustomFieldValue) mo.get("customValue");
         if (list == null) {
            list = new ArrayOfCustomFieldValue();
            mo.set("customValue", list);
         }
         CustomFieldStringValue value = new CustomFieldStringValue();
         value.setKey(def.getKey());
         value.setValue(v.getValue().getAsString());
         list.getCustomFieldValue().add(value);
      }
   }

   private static void protect(ManagedObject mo, JsonObject protections, String protectedAs) {
      if (protectedAs == null) {
         return;
      }
      JsonArray methods = arr(protections, protectedAs);
      if (methods.size() == 0) {
         throw new IllegalStateException("seed: no protection named " + protectedAs);
      }
      for (JsonElement m : methods) {
         mo.disabledMethods.put(m.getAsString(), PROTECTION_SOURCE);
      }
   }

   private void vm(JsonObject vo, JsonObject protections) {
      String name = str(vo, "name", null);
      ManagedObject vm = vc.create("VirtualMachine", vc.newId("vm-"));
      vm.set("name", name);
      ManagedObject folder = folders.get(str(vo, "folder", ""));
      if (folder == null) {
         throw new IllegalStateException("seed: VM " + name + " is in an unknown folder");
      }
      link(folder, "childEntity", vm);
      ManagedObject host = hosts.get(str(vo, "host", null));
      ManagedObject ds = datastores.get(str(vo, "datastore", null));
      if (host == null || ds == null) {
         throw new IllegalStateException("seed: VM " + name + " needs a known host and datastore");
      }

      VirtualMachineConfigInfo config = new VirtualMachineConfigInfo();
      config.setName(name);
      config.setUuid(str(vo, "uuid", null));
      config.setInstanceUuid(str(vo, "instanceUuid", null));
      // Every seeded VM reports hardware version vmx-19 and is never a template, whatever the seed
      // holds.
      config.setTemplate(false);
      config.setVersion("vmx-19");
      VirtualMachineFileInfo files = new VirtualMachineFileInfo();
      files.setVmPathName("[" + ds.name() + "] " + name + "/" + name + ".vmx");
      config.setFiles(files);
      VirtualMachineConfigInfoDatastoreUrlPair pair = new VirtualMachineConfigInfoDatastoreUrlPair();
      pair.setName(ds.name());
      config.getDatastoreUrl().add(pair);
      for (Map.Entry<String, JsonElement> x : obj(vo, "extraConfig").entrySet()) {
         OptionValue option = new OptionValue();
         option.setKey(x.getKey());
         option.setValue(x.getValue().isJsonObject() ? encoded(x.getValue().getAsJsonObject())
               : x.getValue().getAsString());
         config.getExtraConfig().add(option);
      }
      vm.set("config", config);

      VirtualMachineRuntimeInfo runtime = new VirtualMachineRuntimeInfo();
      runtime.setHost(host.ref());
      runtime.setPowerState(VirtualMachinePowerState.POWERED_ON.value().equals(str(vo, "powerState", ""))
            ? VirtualMachinePowerState.POWERED_ON : VirtualMachinePowerState.POWERED_OFF);
      // a running parent VM is frozen (its guest agent froze it when it started)
      runtime.setInstantCloneFrozen(runtime.getPowerState() == VirtualMachinePowerState.POWERED_ON
            && "1".equals(str(obj(vo, "extraConfig"), "guestinfo.parent", null)));
      vm.set("runtime", runtime);

      ManagedObject pool = pools.getOrDefault(str(vo, "resourcePool", ""), defaultPool);
      vm.set("resourcePool", pool.ref());
      pool.refs("vm").add(vm.ref());
      host.refs("vm").add(vm.ref());
      vm.refs("datastore").add(ds.ref());
      ds.refs("vm").add(vm.ref());
      List<VirtualEthernetCard> nics = new java.util.ArrayList<>();
      JsonArray netNames = arr(vo, "networks");
      if (netNames.size() == 0) {
         for (String n : networks.keySet()) {
            netNames.add(n);
         }
      }
      for (JsonElement n : netNames) {
         ManagedObject net = networks.containsKey(n.getAsString()) ? networks.get(n.getAsString())
               : dvPortGroups.get(n.getAsString());
         if (net == null) {
            throw new IllegalStateException("seed: VM " + name + " is on an unknown network " + n);
         }
         vm.refs("network").add(net.ref());
         net.refs("vm").add(vm.ref());
         nics.add(nic(net, 4000 + nics.size()));
      }
      ManagedObject cluster = vc.find(host.refProp("parent"));
      vm.set("environmentBrowser", cluster.refProp("environmentBrowser"));

      VirtualDisk disk = new VirtualDisk();
      disk.setKey(2000);
      disk.setControllerKey(1000);
      disk.setUnitNumber(0);
      disk.setCapacityInKB(num(vo, "diskGB", 40) * 1024 * 1024);
      Description label = new Description();
      label.setLabel("Hard disk 1");
      label.setSummary(num(vo, "diskGB", 40) + " GB");
      disk.setDeviceInfo(label);
      VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
      backing.setFileName("[" + ds.name() + "] " + name + "/" + name + ".vmdk");
      backing.setDatastore(ds.ref());
      backing.setDiskMode("persistent");
      // Every seeded disk is thin provisioned and persistent, and the seed has no field for either
      // setting.
      backing.setThinProvisioned(true);
      disk.setBacking(backing);
      VirtualHardware hardware = new VirtualHardware();
      VirtualLsiLogicController scsi = new VirtualLsiLogicController();
      scsi.setKey(1000);
      scsi.setBusNumber(0);
      Description scsiLabel = new Description();
      scsiLabel.setLabel("SCSI controller 0");
      scsiLabel.setSummary("LSI Logic");
      scsi.setDeviceInfo(scsiLabel);
      hardware.getDevice().add(scsi);
      hardware.getDevice().add(disk);
      hardware.getDevice().addAll(nics);
      config.setHardware(hardware);

      VirtualMachines.connectNics(vm, runtime.getPowerState() == VirtualMachinePowerState.POWERED_ON);

      VirtualMachineSummary summary = new VirtualMachineSummary();
      VirtualMachineConfigSummary configSummary = new VirtualMachineConfigSummary();
      configSummary.setName(name);
      configSummary.setNumCpu((int) num(vo, "numCpu", 2));
      configSummary.setMemorySizeMB((int) num(vo, "memoryMB", 4096));
      configSummary.setGuestFullName(str(vo, "guestFullName", "Microsoft Windows 10 (64-bit)"));
      summary.setConfig(configSummary);
      vm.set("summary", summary);
      GuestInfo guest = new GuestInfo();
      guest.setGuestId(str(vo, "guestId", "windows9_64Guest"));
      guest.setGuestFullName(configSummary.getGuestFullName());
      guest.setToolsVersionStatus("guestToolsCurrent");
      if (runtime.getPowerState() == VirtualMachinePowerState.POWERED_ON) {
         // the guest reports its host name while it runs
         guest.setHostName(name);
      }
      guest.setToolsRunningStatus(runtime.getPowerState() == VirtualMachinePowerState.POWERED_ON
            ? GuestAgent.TOOLS_RUNNING : GuestAgent.TOOLS_NOT_RUNNING);
      vm.set("guest", guest);

      JsonArray snapshots = arr(vo, "snapshots");
      if (snapshots.size() > 0) {
         VirtualMachineSnapshotInfo info = new VirtualMachineSnapshotInfo();
         for (JsonElement s : snapshots) {
            VirtualMachineSnapshotTree tree = snapshot(vm, s.getAsJsonObject());
            info.getRootSnapshotList().add(tree);
            vm.refs("rootSnapshot").add(tree.getSnapshot());
         }
         // the current snapshot: the last one of the last branch
         VirtualMachineSnapshotTree current = info.getRootSnapshotList().get(info.getRootSnapshotList().size() - 1);
         while (!current.getChildSnapshotList().isEmpty()) {
            current = current.getChildSnapshotList().get(current.getChildSnapshotList().size() - 1);
         }
         info.setCurrentSnapshot(current.getSnapshot());
         vm.set("snapshot", info);
      }
      protect(vm, protections, str(vo, "protectedAs", null));
   }

   /** A network card on the network (a distributed port group's port, or a standard network). */
   private VirtualEthernetCard nic(ManagedObject net, int key) {
      VirtualEthernetCard nic = new VirtualEthernetCard();
      nic.setKey(key);
      nic.setControllerKey(100);
      nic.setUnitNumber(7 + key - 4000);
      nic.setAddressType("assigned");
      nic.setMacAddress(VirtualMachines.newMac());
      Description label = new Description();
      label.setLabel("Network adapter " + (key - 3999));
      label.setSummary(net.name());
      nic.setDeviceInfo(label);
      nic.setConnectable(new VirtualDeviceConnectInfo());
      if (net.type().equals("DistributedVirtualPortgroup")) {
         DVPortgroupConfigInfo pg = (DVPortgroupConfigInfo) net.get("config");
         DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
         port.setPortgroupKey(pg.getKey());
         port.setSwitchUuid((String) vc.find(pg.getDistributedVirtualSwitch()).get("uuid"));
         VirtualEthernetCardDistributedVirtualPortBackingInfo backing = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
         backing.setPort(port);
         nic.setBacking(backing);
      } else {
         VirtualEthernetCardNetworkBackingInfo backing = new VirtualEthernetCardNetworkBackingInfo();
         backing.setDeviceName(net.name());
         nic.setBacking(backing);
      }
      return nic;
   }

   private VirtualMachineSnapshotTree snapshot(ManagedObject vm, JsonObject so) {
      ManagedObject snap = vc.create("VirtualMachineSnapshot", vc.newId("snapshot-"));
      snap.set("vm", vm.ref());
      // the VM as it was then; it writes on to new delta disks
      snap.set("config", PropertyPath.copy(vm.get("config")));
      VirtualMachines.newDeltas((VirtualMachineConfigInfo) vm.get("config"), so.get("id").getAsInt());
      VirtualMachineSnapshotTree tree = new VirtualMachineSnapshotTree();
      tree.setId(so.get("id").getAsInt());
      tree.setName(str(so, "name", null));
      tree.setDescription(str(so, "description", ""));
      tree.setSnapshot(snap.ref());
      // Each seeded snapshot records the VM as powered off, whatever its power state. vSphere
      // instead records the state the VM had when the snapshot was taken.
      tree.setState(VirtualMachinePowerState.POWERED_OFF);
      try {
         tree.setCreateTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(
               str(so, "createTime", "2024-01-01T00:00:00Z")));
      } catch (DatatypeConfigurationException e) {
         throw new IllegalStateException(e);
      }
      for (JsonElement child : arr(so, "children")) {
         VirtualMachineSnapshotTree c = snapshot(vm, child.getAsJsonObject());
         tree.getChildSnapshotList().add(c);
         snap.refs("childSnapshot").add(c.getSnapshot());
      }
      return tree;
   }

   /** A JSON object as ClonePrep stores its metadata: "k=v&k=v" by sorted key, URL-encoded. */
   private static String encoded(JsonObject o) {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, JsonElement> e : new TreeMap<>(o.asMap()).entrySet()) {
         if (sb.length() > 0) {
            sb.append('&');
         }
         sb.append(e.getKey()).append('=').append(e.getValue().getAsString());
      }
      try {
         return URLEncoder.encode(sb.toString(), "UTF-8");
      } catch (UnsupportedEncodingException e) {
         throw new IllegalStateException(e);
      }
   }
}
