/*
 * Part of the in-memory vCenter stand-in (no vendor counterpart): the operations on virtual
 * machines and their neighbours that the clone jobs call. Each changes the inventory and ends
 * as a finished Task (VCenterStandIn.task): full and linked clones from a snapshot, instant
 * clones of a running parent, snapshots (create, revert), reconfiguration (extraConfig, where an
 * empty value removes the key as in vCenter; devices; CPU, memory, uuid), power on, guest
 * shutdown, guest customization handed to the guest (customizeVM), moves into folders,
 * relocation, cluster reconfiguration (HA/DRS VM overrides), alarms disabled per entity, CBRC
 * digests and the KMS status. The guest of a VM that runs is GuestAgent's business.
 */
package com.vmware.vcsim;

import com.vmware.vim25hic.ArrayOfCbrcDigestConfigureResult;
import com.vmware.vim25hic.ArrayOfCryptoManagerKmipClusterStatus;
import com.vmware.vim25hic.ArrayOfManagedObjectReference;
import com.vmware.vim25hic.ArrayUpdateOperation;
import com.vmware.vim25hic.CbrcDeviceSpec;
import com.vmware.vim25hic.CbrcDigestConfigureResult;
import com.vmware.vim25hic.CbrcDigestInfoResult;
import com.vmware.vim25hic.ClusterConfigInfo;
import com.vmware.vim25hic.ClusterConfigInfoEx;
import com.vmware.vim25hic.ClusterConfigSpecEx;
import com.vmware.vim25hic.ClusterDasVmConfigInfo;
import com.vmware.vim25hic.ClusterDasVmConfigSpec;
import com.vmware.vim25hic.ClusterDrsVmConfigInfo;
import com.vmware.vim25hic.ClusterDrsVmConfigSpec;
import com.vmware.vim25hic.ComputeResourceConfigSpec;
import com.vmware.vim25hic.CustomizationSpec;
import com.vmware.vim25hic.DuplicateName;
import com.vmware.vim25hic.GuestInfo;
import com.vmware.vim25hic.HostRuntimeInfo;
import com.vmware.vim25hic.HostSystemConnectionState;
import com.vmware.vim25hic.InvalidPowerState;
import com.vmware.vim25hic.InvalidState;
import com.vmware.vim25hic.InvalidStateFaultMsg;
import com.vmware.vim25hic.KmipClusterInfo;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.NotSupported;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.RuntimeFaultFaultMsg;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25hic.VirtualDeviceFileBackingInfo;
import com.vmware.vim25hic.VirtualDisk;
import com.vmware.vim25hic.VirtualEthernetCard;
import com.vmware.vim25hic.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25hic.VirtualHardware;
import com.vmware.vim25hic.VirtualMachineCloneSpec;
import com.vmware.vim25hic.VirtualMachineConfigInfo;
import com.vmware.vim25hic.VirtualMachineConfigInfoDatastoreUrlPair;
import com.vmware.vim25hic.VirtualMachineConfigSpec;
import com.vmware.vim25hic.VirtualMachineFileInfo;
import com.vmware.vim25hic.VirtualMachineInstantCloneSpec;
import com.vmware.vim25hic.VirtualMachinePowerState;
import com.vmware.vim25hic.VirtualMachineRelocateSpec;
import com.vmware.vim25hic.VirtualMachineRelocateSpecDiskLocator;
import com.vmware.vim25hic.VirtualMachineRuntimeInfo;
import com.vmware.vim25hic.VirtualMachineSnapshotInfo;
import com.vmware.vim25hic.VirtualMachineSnapshotTree;
import com.vmware.vim25hic.VirtualMachineSummary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class VirtualMachines {

   private final VCenterStandIn vc;
   final GuestAgent guest;
   /** VM moid -> the guest customization its guest runs at its next start (customizeVM) */
   final Map<String, CustomizationSpec> customizations = new HashMap<>();

   VirtualMachines(VCenterStandIn vc) {
      this.vc = vc;
      this.guest = new GuestAgent(vc, this);
   }

   static VirtualMachineRuntimeInfo runtime(ManagedObject vm) {
      return (VirtualMachineRuntimeInfo) vm.get("runtime");
   }

   static VirtualMachineConfigInfo config(ManagedObject vm) {
      return (VirtualMachineConfigInfo) vm.get("config");
   }

   static boolean isOn(ManagedObject vm) {
      return runtime(vm).getPowerState() == VirtualMachinePowerState.POWERED_ON;
   }

   /** The value of an extraConfig key (null when unset). */
   static String extra(ManagedObject vm, String key) {
      for (OptionValue o : config(vm).getExtraConfig()) {
         if (key.equals(o.getKey())) {
            return o.getValue() == null ? null : String.valueOf(o.getValue());
         }
      }
      return null;
   }

   /** Sets extraConfig keys; an empty or null value removes the key, as vCenter does. */
   static void setExtra(VirtualMachineConfigInfo config, List<OptionValue> options) {
      for (OptionValue o : options) {
         config.getExtraConfig().removeIf(x -> x.getKey().equals(o.getKey()));
         if (o.getValue() != null && !String.valueOf(o.getValue()).isEmpty()) {
            OptionValue v = new OptionValue();
            v.setKey(o.getKey());
            v.setValue(String.valueOf(o.getValue()));
            config.getExtraConfig().add(v);
         }
      }
   }

   private RuntimeFaultFaultMsg notA(ManagedObject mo, String what) {
      return VCenterStandIn.invalidArgument(mo + " is not a " + what);
   }

   private ManagedObject vm(ManagedObjectReference ref) throws RuntimeFaultFaultMsg {
      ManagedObject mo = vc.require(ref);
      if (!mo.type().equals("VirtualMachine")) {
         throw notA(mo, "VirtualMachine");
      }
      return mo;
   }

   // ---- creating VMs ----

   /**
    * The host a new VM of the pool runs on: the wanted one, else the source's if in the pool's
    * cluster, else the first usable one (null: none).
    */
   private ManagedObject placeHost(ManagedObject pool, ManagedObjectReference wanted, ManagedObjectReference sourceHost)
         throws RuntimeFaultFaultMsg {
      if (wanted != null) {
         return vc.require(wanted);
      }
      ManagedObject cluster = vc.find(pool.refProp("owner"));
      List<ManagedObjectReference> hosts = cluster == null ? new ArrayList<>() : cluster.refs("host");
      if (sourceHost != null && (cluster == null || hosts.contains(sourceHost))) {
         return vc.require(sourceHost);
      }
      for (ManagedObjectReference h : hosts) {
         ManagedObject host = vc.find(h);
         HostRuntimeInfo rt = host == null ? null : (HostRuntimeInfo) host.get("runtime");
         if (rt != null && rt.getConnectionState() == HostSystemConnectionState.CONNECTED
               && !rt.isInMaintenanceMode()) {
            return host;
         }
      }
      return null;
   }

   /**
    * A new VM named name in folder, built from config (copied), in pool on host; disks go to
    * their locator's datastore, else to ds (linked when the locator gives a delta format).
    */
   private ManagedObject newVm(ManagedObject source, String name, ManagedObject folder, VirtualMachineConfigInfo from,
                               ManagedObject pool, ManagedObject host, ManagedObjectReference ds,
                               List<VirtualMachineRelocateSpecDiskLocator> locators) throws RuntimeFaultFaultMsg {
      ManagedObject dsMo = vc.require(ds);
      ManagedObject vm = vc.create("VirtualMachine", vc.newId("vm-"));
      vm.set("name", name);
      VirtualMachineConfigInfo config = PropertyPath.copy(from);
      config.setName(name);
      config.setUuid(UUID.randomUUID().toString());
      config.setInstanceUuid(UUID.randomUUID().toString());
      config.setTemplate(false);
      VirtualMachineFileInfo files = new VirtualMachineFileInfo();
      files.setVmPathName("[" + dsMo.name() + "] " + name + "/" + name + ".vmx");
      config.setFiles(files);
      config.getDatastoreUrl().clear();
      VirtualMachineConfigInfoDatastoreUrlPair pair = new VirtualMachineConfigInfoDatastoreUrlPair();
      pair.setName(dsMo.name());
      config.getDatastoreUrl().add(pair);
      if (config.getHardware() == null) {
         config.setHardware(new VirtualHardware());
      }
      vm.refs("datastore").add(dsMo.ref());
      for (VirtualDevice d : config.getHardware().getDevice()) {
         if (d instanceof VirtualEthernetCard) {
            // a new VM gets new MAC addresses
            ((VirtualEthernetCard) d).setMacAddress(newMac());
         }
         if (!(d instanceof VirtualDisk)) {
            continue;
         }
         VirtualMachineRelocateSpecDiskLocator locator = null;
         for (VirtualMachineRelocateSpecDiskLocator l : locators) {
            if (l.getDiskId() == d.getKey()) {
               locator = l;
            }
         }
         ManagedObject diskDs = locator != null && locator.getDatastore() != null ? vc.require(locator.getDatastore()) : dsMo;
         VirtualDiskFlatVer2BackingInfo sourceBacking = d.getBacking() instanceof VirtualDiskFlatVer2BackingInfo
               ? (VirtualDiskFlatVer2BackingInfo) d.getBacking() : null;
         VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
         if (locator != null && locator.getDiskBackingInfo() instanceof VirtualDiskFlatVer2BackingInfo) {
            backing = PropertyPath.copy((VirtualDiskFlatVer2BackingInfo) locator.getDiskBackingInfo());
         } else if (sourceBacking != null) {
            backing = PropertyPath.copy(sourceBacking);
         }
         // a linked clone's disk is a delta on the source's; a full clone's stands alone
         boolean delta = backing.getDeltaDiskFormat() != null;
         backing.setParent(delta ? sourceBacking : null);
         backing.setFileName("[" + diskDs.name() + "] " + name + "/" + name
               + (d.getUnitNumber() == null || d.getUnitNumber() == 0 ? "" : "_" + d.getUnitNumber())
               + (delta ? "-delta" : "") + ".vmdk");
         backing.setDatastore(diskDs.ref());
         d.setBacking(backing);
         if (!vm.refs("datastore").contains(diskDs.mor)) {
            vm.refs("datastore").add(diskDs.ref());
         }
      }
      vm.set("config", config);
      for (ManagedObjectReference d : vm.refs("datastore")) {
         vc.require(d).refs("vm").add(vm.ref());
      }
      VirtualMachineRuntimeInfo runtime = new VirtualMachineRuntimeInfo();
      runtime.setPowerState(VirtualMachinePowerState.POWERED_OFF);
      runtime.setInstantCloneFrozen(false);
      runtime.setHost(host.ref());
      vm.set("runtime", runtime);
      host.refs("vm").add(vm.ref());
      vm.set("resourcePool", pool.ref());
      pool.refs("vm").add(vm.ref());
      folder.refs("childEntity").add(vm.ref());
      vm.set("parent", folder.ref());
      ManagedObject cluster = vc.find(host.refProp("parent"));
      if (cluster != null) {
         vm.set("environmentBrowser", cluster.refProp("environmentBrowser"));
      }
      for (ManagedObjectReference n : source.refs("network")) {
         ManagedObject net = vc.find(n);
         if (net != null) {
            vm.refs("network").add(net.ref());
            net.refs("vm").add(vm.ref());
         }
      }
      VirtualMachineSummary summary = PropertyPath.copy((VirtualMachineSummary) source.get("summary"));
      if (summary != null) {
         summary.getConfig().setName(name);
         vm.set("summary", summary);
      }
      GuestInfo guestInfo = new GuestInfo();
      GuestInfo sourceGuest = (GuestInfo) source.get("guest");
      if (sourceGuest != null) {
         guestInfo.setGuestId(sourceGuest.getGuestId());
         guestInfo.setGuestFullName(sourceGuest.getGuestFullName());
         guestInfo.setToolsVersionStatus(sourceGuest.getToolsVersionStatus());
      }
      guestInfo.setToolsRunningStatus(GuestAgent.TOOLS_NOT_RUNNING);
      vm.set("guest", guestInfo);
      return vm;
   }

   /** A MAC address from VMware's range for vCenter-assigned addresses. */
   static String newMac() {
      java.util.concurrent.ThreadLocalRandom r = java.util.concurrent.ThreadLocalRandom.current();
      return String.format("00:50:56:%02x:%02x:%02x", r.nextInt(0x40, 0x80), r.nextInt(256), r.nextInt(256));
   }

   private ManagedObject folder(ManagedObjectReference ref, String name) throws RuntimeFaultFaultMsg {
      ManagedObject folder = vc.require(ref);
      if (!VCenterStandIn.isA(folder.type(), "Folder") || !folder.strings("childType").contains("VirtualMachine")) {
         throw notA(folder, "VM folder");
      }
      for (ManagedObjectReference c : folder.refs("childEntity")) {
         ManagedObject child = vc.find(c);
         if (child != null && name.equalsIgnoreCase(child.name())) {
            return null;
         }
      }
      return folder;
   }

   /** The snapshot tree entry of a snapshot (null: none). */
   static VirtualMachineSnapshotTree tree(List<VirtualMachineSnapshotTree> trees, ManagedObjectReference snap) {
      for (VirtualMachineSnapshotTree t : trees) {
         if (t.getSnapshot().equals(snap)) {
            return t;
         }
         VirtualMachineSnapshotTree found = tree(t.getChildSnapshotList(), snap);
         if (found != null) {
            return found;
         }
      }
      return null;
   }

   ManagedObjectReference cloneVm(ManagedObjectReference source, ManagedObjectReference folderRef,
                                               String name, VirtualMachineCloneSpec spec)
         throws RuntimeFaultFaultMsg {
      synchronized (vc) {
         ManagedObject src = vm(source);
         vc.checkEnabled(src, "CloneVM_Task");
         if (name == null || name.isEmpty() || name.length() > 80) {
            throw VCenterStandIn.invalidArgument("name: '" + name + "' is not a valid VM name");
         }
         ManagedObject folder = folder(folderRef, name);
         if (folder == null) {
            return vc.task("CloneVM_Task", src.ref(), null, new DuplicateName(), "The name '" + name + "' already exists.");
         }
         VirtualMachineConfigInfo from = config(src);
         if (spec.getSnapshot() != null) {
            ManagedObject snap = vc.require(spec.getSnapshot());
            if (!src.mor.equals(snap.refProp("vm"))) {
               throw VCenterStandIn.invalidArgument("snapshot: " + snap + " is not a snapshot of " + src);
            }
            from = (VirtualMachineConfigInfo) snap.get("config");
         }
         VirtualMachineRelocateSpec loc = spec.getLocation() == null ? new VirtualMachineRelocateSpec() : spec.getLocation();
         ManagedObject pool = vc.require(loc.getPool() != null ? loc.getPool() : src.refProp("resourcePool"));
         ManagedObject host = placeHost(pool, loc.getHost(), runtime(src).getHost());
         if (host == null) {
            return vc.task("CloneVM_Task", src.ref(), null, new InvalidState(),
                  "No host in " + pool.mor.getValue() + " can run the VM.");
         }
         ManagedObjectReference ds = loc.getDatastore() != null ? loc.getDatastore() : src.refs("datastore").get(0);
         ManagedObject vm = newVm(src, name, folder, from, pool, host, ds, loc.getDisk());
         // Of the clone spec, this code uses only config, location, snapshot, template and
         // powerOn. Its customization is never read, whereas vCenter applies a clone spec's
         // customization to the new VM's guest.
         VirtualMachineConfigSpec cs = spec.getConfig();
         if (cs != null) {
            reconfigure(vm, cs);
         }
         applyDevices(vm, loc.getDeviceChange());
         config(vm).setTemplate(spec.isTemplate());
         vc.changed();
         if (spec.isPowerOn()) {
            powerOnNow(vm, null);
         }
         return vc.task("CloneVM_Task", src.ref(), vm.ref(), null, null);
      }
   }

   ManagedObjectReference instantClone(ManagedObjectReference source, VirtualMachineInstantCloneSpec spec)
         throws RuntimeFaultFaultMsg {
      synchronized (vc) {
         ManagedObject src = vm(source);
         vc.checkEnabled(src, "InstantClone_Task");
         String name = spec.getName();
         if (!isOn(src)) {
            return vc.task("InstantClone_Task", src.ref(), null, new InvalidPowerState(),
                  "The attempted operation cannot be performed in the current state (Powered off).");
         }
         VirtualMachineRelocateSpec loc = spec.getLocation() == null ? new VirtualMachineRelocateSpec() : spec.getLocation();
         ManagedObject folder = folder(loc.getFolder() != null ? loc.getFolder() : src.refProp("parent"), name);
         if (folder == null) {
            return vc.task("InstantClone_Task", src.ref(), null, new DuplicateName(),
                  "The name '" + name + "' already exists.");
         }
         ManagedObject pool = vc.require(loc.getPool() != null ? loc.getPool() : src.refProp("resourcePool"));
         // the child runs where its parent's memory is
         ManagedObject host = vc.require(runtime(src).getHost());
         ManagedObjectReference ds = loc.getDatastore() != null ? loc.getDatastore() : src.refs("datastore").get(0);
         List<VirtualMachineRelocateSpecDiskLocator> linked = new ArrayList<>();
         for (VirtualDevice d : config(src).getHardware().getDevice()) {
            if (d instanceof VirtualDisk) {
               VirtualMachineRelocateSpecDiskLocator l = new VirtualMachineRelocateSpecDiskLocator();
               l.setDiskId(d.getKey());
               VirtualDiskFlatVer2BackingInfo b = new VirtualDiskFlatVer2BackingInfo();
               b.setDiskMode("persistent");
               b.setDeltaDiskFormat("seSparseFormat");
               l.setDiskBackingInfo(b);
               linked.add(l);
            }
         }
         ManagedObject vm = newVm(src, name, folder, config(src), pool, host, ds, linked);
         if (spec.getBiosUuid() != null) {
            config(vm).setUuid(spec.getBiosUuid());
         }
         setExtra(config(vm), spec.getConfig());
         applyDevices(vm, loc.getDeviceChange());
         // the child starts running from its parent's memory; its guest goes on from there
         runtime(vm).setPowerState(VirtualMachinePowerState.POWERED_ON);
         connectNics(vm, true);
         vc.changed();
         guest.started(vm);
         return vc.task("InstantClone_Task", src.ref(), vm.ref(), null, null);
      }
   }

   // ---- snapshots ----

   ManagedObjectReference createSnapshot(ManagedObjectReference ref, String name, String description)
         throws RuntimeFaultFaultMsg {
      synchronized (vc) {
         ManagedObject vm = vm(ref);
         vc.checkEnabled(vm, "CreateSnapshot_Task");
         VirtualMachineSnapshotInfo info = (VirtualMachineSnapshotInfo) vm.get("snapshot");
         if (info == null) {
            info = new VirtualMachineSnapshotInfo();
            vm.set("snapshot", info);
         }
         ManagedObject snap = vc.create("VirtualMachineSnapshot", vc.newId("snapshot-"));
         snap.set("vm", vm.ref());
         snap.set("config", PropertyPath.copy(config(vm)));
         VirtualMachineSnapshotTree tree = new VirtualMachineSnapshotTree();
         tree.setId(maxId(info.getRootSnapshotList()) + 1);
         tree.setName(name);
         tree.setDescription(description == null ? "" : description);
         tree.setSnapshot(snap.ref());
         tree.setState(runtime(vm).getPowerState());
         tree.setCreateTime(VCenterStandIn.now());
         VirtualMachineSnapshotTree current = info.getCurrentSnapshot() == null ? null
               : tree(info.getRootSnapshotList(), info.getCurrentSnapshot());
         if (current == null) {
            info.getRootSnapshotList().add(tree);
            vm.refs("rootSnapshot").add(snap.ref());
         } else {
            current.getChildSnapshotList().add(tree);
            vc.require(current.getSnapshot()).refs("childSnapshot").add(snap.ref());
         }
         info.setCurrentSnapshot(snap.ref());
         newDeltas(config(vm), tree.getId());
         vc.changed();
         return vc.task("CreateSnapshot_Task", vm.ref(), snap.ref(), null, null);
      }
   }

   /** After a snapshot the VM writes on to a new delta disk of each disk (seSparse, as on VMFS 6). */
   static void newDeltas(VirtualMachineConfigInfo config, int snapshotId) {
      for (VirtualDevice d : config.getHardware().getDevice()) {
         if (d instanceof VirtualDisk && d.getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
            VirtualDiskFlatVer2BackingInfo old = (VirtualDiskFlatVer2BackingInfo) d.getBacking();
            VirtualDiskFlatVer2BackingInfo b = PropertyPath.copy(old);
            b.setFileName(old.getFileName().replaceFirst("(-\\d{6})?\\.vmdk$", "")
                  + String.format("-%06d.vmdk", snapshotId));
            b.setDeltaDiskFormat("seSparseFormat");
            b.setParent(old);
            d.setBacking(b);
         }
      }
   }

   private static int maxId(List<VirtualMachineSnapshotTree> trees) {
      int max = 0;
      for (VirtualMachineSnapshotTree t : trees) {
         max = Math.max(max, Math.max(t.getId() == null ? 0 : t.getId(), maxId(t.getChildSnapshotList())));
      }
      return max;
   }

   ManagedObjectReference revertToSnapshot(ManagedObjectReference snapRef, ManagedObjectReference hostRef,
                                           Boolean suppressPowerOn) throws RuntimeFaultFaultMsg {
      synchronized (vc) {
         ManagedObject snap = vc.require(snapRef);
         if (!snap.type().equals("VirtualMachineSnapshot")) {
            throw notA(snap, "VirtualMachineSnapshot");
         }
         ManagedObject vm = vm(snap.refProp("vm"));
         vc.checkEnabled(vm, "RevertToSnapshot_Task");
         VirtualMachineSnapshotInfo info = (VirtualMachineSnapshotInfo) vm.get("snapshot");
         VirtualMachineSnapshotTree tree = tree(info.getRootSnapshotList(), snap.mor);
         VirtualMachineConfigInfo restored = PropertyPath.copy((VirtualMachineConfigInfo) snap.get("config"));
         VirtualMachineConfigInfo now = config(vm);
         restored.setName(now.getName());
         restored.setFiles(now.getFiles());
         restored.setUuid(now.getUuid());
         restored.setInstanceUuid(now.getInstanceUuid());
         vm.set("config", restored);
         info.setCurrentSnapshot(snap.ref());
         if (isOn(vm)) {
            stop(vm);
         }
         if (hostRef != null) {
            moveToHost(vm, vc.require(hostRef));
         }
         if (tree.getState() == VirtualMachinePowerState.POWERED_ON && !Boolean.TRUE.equals(suppressPowerOn)) {
            powerOnNow(vm, null);
         }
         vc.changed();
         return vc.task("RevertToSnapshot_Task", vm.ref(), null, null, null);
      }
   }

   // ---- guest customization ----

   /** Hands a customization to the stopped VM: its guest runs it at the next start (GuestAgent). */
   ManagedObjectReference customize(ManagedObjectReference ref, CustomizationSpec spec) throws RuntimeFaultFaultMsg {
      synchronized (vc) {
         ManagedObject vm = vm(ref);
         vc.checkEnabled(vm, "CustomizeVM_Task");
         if (isOn(vm)) {
            return vc.task("CustomizeVM_Task", vm.ref(), null, new InvalidPowerState(),
                  "The attempted operation cannot be performed in the current state (Powered on).");
         }
         if (spec == null || spec.getIdentity() == null) {
            throw VCenterStandIn.invalidArgument("spec: the identity is required");
         }
         customizations.put(vm.mor.getValue(), spec);
         return vc.task("CustomizeVM_Task", vm.ref(), null, null, null);
      }
   }

   // ---- reconfiguration ----

   ManagedObjectReference reconfig(ManagedObjectReference ref, VirtualMachineConfigSpec spec) throws RuntimeFaultFaultMsg {
      synchronized (vc) {
         ManagedObject vm = vm(ref);
         vc.checkEnabled(vm, "ReconfigVM_Task");
         reconfigure(vm, spec);
         vc.changed();
         return vc.task("ReconfigVM_Task", vm.ref(), null, null, null);
      }
   }

   /**
    * Only extraConfig, deviceChange, uuid, instanceUuid, numCPUs, memoryMB and numCoresPerSocket
    * are read from the spec. vCenter also applies other fields such as name and annotation, which
    * this code ignores.
    */
   private void reconfigure(ManagedObject vm, VirtualMachineConfigSpec spec) throws RuntimeFaultFaultMsg {
      VirtualMachineConfigInfo config = config(vm);
      setExtra(config, spec.getExtraConfig());
      applyDevices(vm, spec.getDeviceChange());
      if (spec.getUuid() != null) {
         config.setUuid(spec.getUuid());
      }
      if (spec.getInstanceUuid() != null) {
         config.setInstanceUuid(spec.getInstanceUuid());
      }
      VirtualMachineSummary summary = (VirtualMachineSummary) vm.get("summary");
      // vCenter records numCPUs and memoryMB in config.hardware as well. Here only summary.config
      // changes, and a VM with no summary keeps no record of them at all.
      if (summary != null && spec.getNumCPUs() != null) {
         summary.getConfig().setNumCpu(spec.getNumCPUs());
      }
      if (summary != null && spec.getMemoryMB() != null) {
         summary.getConfig().setMemorySizeMB(spec.getMemoryMB().intValue());
      }
      // vCenter reports this as config.hardware.numCoresPerSocket. Here it is stored only as an
      // extraConfig entry, so a caller reading the hardware does not see it.
      if (spec.getNumCoresPerSocket() != null) {
         OptionValue o = new OptionValue();
         o.setKey("cpuid.coresPerSocket");
         o.setValue(String.valueOf(spec.getNumCoresPerSocket()));
         setExtra(config, List.of(o));
      }
   }

   /** Adds, edits (by key) and removes devices. */
   private void applyDevices(ManagedObject vm, List<VirtualDeviceConfigSpec> changes) throws RuntimeFaultFaultMsg {
      List<VirtualDevice> devices = config(vm).getHardware().getDevice();
      for (VirtualDeviceConfigSpec c : changes) {
         VirtualDevice d = PropertyPath.copy(c.getDevice());
         if (d == null || c.getOperation() == null) {
            throw VCenterStandIn.invalidArgument("deviceChange: operation and device are required");
         }
         boolean known = devices.removeIf(x -> x.getKey() == d.getKey());
         if (c.getOperation() == VirtualDeviceConfigSpecOperation.ADD) {
            if (d.getKey() <= 0 || known) {
               int key = 4000;
               for (VirtualDevice x : devices) {
                  key = Math.max(key, x.getKey() + 1);
               }
               d.setKey(key);
            }
            devices.add(d);
         } else if (c.getOperation() == VirtualDeviceConfigSpecOperation.EDIT) {
            if (!known) {
               throw VCenterStandIn.invalidArgument("deviceChange: no device with key " + d.getKey());
            }
            devices.add(d);
         } else if (!known) {
            throw VCenterStandIn.invalidArgument("deviceChange: no device with key " + d.getKey());
         }
      }
   }

   // ---- power ----

   ManagedObjectReference powerOn(ManagedObjectReference ref, ManagedObjectReference hostRef) throws RuntimeFaultFaultMsg {
      synchronized (vc) {
         ManagedObject vm = vm(ref);
         vc.checkEnabled(vm, "PowerOnVM_Task");
         if (isOn(vm)) {
            return vc.task("PowerOnVM_Task", vm.ref(), null, new InvalidPowerState(),
                  "The attempted operation cannot be performed in the current state (Powered on).");
         }
         if (config(vm).isTemplate()) {
            return vc.task("PowerOnVM_Task", vm.ref(), null, new NotSupported(), "A template cannot be powered on.");
         }
         powerOnNow(vm, hostRef == null ? null : vc.require(hostRef));
         return vc.task("PowerOnVM_Task", vm.ref(), null, null, null);
      }
   }

   /** A running VM's network cards are connected, a stopped VM's are not. */
   static void connectNics(ManagedObject vm, boolean connected) {
      for (VirtualDevice d : config(vm).getHardware().getDevice()) {
         if (d instanceof VirtualEthernetCard && d.getConnectable() != null) {
            d.getConnectable().setConnected(connected);
         }
      }
   }

   private void powerOnNow(ManagedObject vm, ManagedObject host) {
      if (host != null) {
         moveToHost(vm, host);
      }
      runtime(vm).setPowerState(VirtualMachinePowerState.POWERED_ON);
      connectNics(vm, true);
      vc.changed();
      guest.started(vm);
   }

   /** The VM stops (power off, or the guest shut down): its guest and its frozen state go. */
   void stop(ManagedObject vm) {
      runtime(vm).setPowerState(VirtualMachinePowerState.POWERED_OFF);
      runtime(vm).setInstantCloneFrozen(false);
      connectNics(vm, false);
      GuestInfo g = (GuestInfo) vm.get("guest");
      if (g != null) {
         g.setToolsRunningStatus(GuestAgent.TOOLS_NOT_RUNNING);
         g.setHostName(null);
      }
      vc.changed();
   }

   void shutdownGuest(ManagedObjectReference ref) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg {
      synchronized (vc) {
         ManagedObject vm = vm(ref);
         vc.checkEnabled(vm, "ShutdownGuest");
         if (!isOn(vm)) {
            throw new InvalidStateFaultMsg(
                  "The attempted operation cannot be performed in the current state (Powered off).", new InvalidPowerState());
         }
         GuestInfo g = (GuestInfo) vm.get("guest");
         // For a running VM without Tools, vCenter's ShutdownGuest fails with a ToolsUnavailable
         // fault. This code throws InvalidState with that message instead.
         if (g == null || !GuestAgent.TOOLS_RUNNING.equals(g.getToolsRunningStatus())) {
            throw new InvalidStateFaultMsg(
                  "Cannot complete operation because VMware Tools is not running in this virtual machine.", new InvalidState());
         }
         vc.event("VmGuestShutdownEvent", vm.ref(), "Guest OS shut down for " + vm.name());
         guest.shutdown(vm);
      }
   }

   // ---- placement ----

   private void moveToHost(ManagedObject vm, ManagedObject host) {
      ManagedObject old = vc.find(runtime(vm).getHost());
      if (old != null) {
         old.refs("vm").remove(vm.mor);
      }
      if (!host.refs("vm").contains(vm.mor)) {
         host.refs("vm").add(vm.ref());
      }
      runtime(vm).setHost(host.ref());
      vc.changed();
   }

   ManagedObjectReference moveIntoFolder(ManagedObjectReference folderRef, List<ManagedObjectReference> list)
         throws RuntimeFaultFaultMsg {
      synchronized (vc) {
         ManagedObject folder = vc.require(folderRef);
         if (!VCenterStandIn.isA(folder.type(), "Folder")) {
            throw notA(folder, "Folder");
         }
         vc.checkEnabled(folder, "MoveIntoFolder_Task");
         for (ManagedObjectReference e : list) {
            ManagedObject mo = vc.require(e);
            String kind = VCenterStandIn.isA(mo.type(), "Folder") ? "Folder" : mo.type();
            if (!folder.strings("childType").contains(kind)) {
               return vc.task("MoveIntoFolder_Task", folder.ref(), null, new NotSupported(),
                     "The operation is not supported on the object: " + mo + " in " + folder);
            }
            if (folder.mor.equals(mo.refProp("parent"))) {
               continue;
            }
            for (ManagedObjectReference c : folder.refs("childEntity")) {
               ManagedObject child = vc.find(c);
               if (child != null && child.name().equalsIgnoreCase(mo.name())) {
                  return vc.task("MoveIntoFolder_Task", folder.ref(), null, new DuplicateName(),
                        "The name '" + mo.name() + "' already exists.");
               }
            }
            ManagedObject old = vc.find(mo.refProp("parent"));
            if (old != null) {
               old.refs("childEntity").remove(mo.mor);
            }
            folder.refs("childEntity").add(mo.ref());
            mo.set("parent", folder.ref());
         }
         vc.changed();
         return vc.task("MoveIntoFolder_Task", folder.ref(), null, null, null);
      }
   }

   ManagedObjectReference relocate(ManagedObjectReference ref, VirtualMachineRelocateSpec spec) throws RuntimeFaultFaultMsg {
      synchronized (vc) {
         ManagedObject vm = vm(ref);
         vc.checkEnabled(vm, "RelocateVM_Task");
         // Only host, pool and folder are taken from the relocate spec. Its datastore and disk
         // locators are ignored, so unlike vCenter the VM's files and datastore references stay
         // where they were.
         if (spec.getHost() != null) {
            ManagedObject host = vc.require(spec.getHost());
            if (!host.type().equals("HostSystem")) {
               throw notA(host, "HostSystem");
            }
            moveToHost(vm, host);
         }
         if (spec.getPool() != null) {
            ManagedObject pool = vc.require(spec.getPool());
            ManagedObject old = vc.find(vm.refProp("resourcePool"));
            if (old != null) {
               old.refs("vm").remove(vm.mor);
            }
            pool.refs("vm").add(vm.ref());
            vm.set("resourcePool", pool.ref());
         }
         if (spec.getFolder() != null) {
            ManagedObjectReference t = moveIntoFolder(spec.getFolder(), List.of(vm.ref()));
            Object error = ((com.vmware.vim25hic.TaskInfo) vc.require(t).get("info")).getError();
            if (error != null) {
               return t;
            }
         }
         vc.changed();
         return vc.task("RelocateVM_Task", vm.ref(), null, null, null);
      }
   }

   // ---- clusters and alarms ----

   /** Applies HA/DRS VM overrides and the HA settings to the cluster's configuration. */
   ManagedObjectReference reconfigureCluster(ManagedObjectReference ref, ComputeResourceConfigSpec spec, boolean modify)
         throws RuntimeFaultFaultMsg {
      synchronized (vc) {
         ManagedObject cluster = vc.require(ref);
         if (!cluster.type().equals("ClusterComputeResource") || !(spec instanceof ClusterConfigSpecEx)) {
            throw VCenterStandIn.invalidArgument("spec: a ClusterConfigSpecEx for a cluster is needed, not "
                  + cluster.type());
         }
         vc.checkEnabled(cluster, "ReconfigureComputeResource_Task");
         ClusterConfigSpecEx ex = (ClusterConfigSpecEx) spec;
         ClusterConfigInfo info = (ClusterConfigInfo) cluster.get("configuration");
         ClusterConfigInfoEx infoEx = (ClusterConfigInfoEx) cluster.get("configurationEx");
         // With modify false, vCenter replaces the whole cluster configuration with the spec. Here
         // only the HA and DRS VM override lists are cleared first, and every other setting is
         // kept.
         if (!modify) {
            info.getDasVmConfig().clear();
            info.getDrsVmConfig().clear();
         }
         for (ClusterDasVmConfigSpec s : ex.getDasVmConfigSpec()) {
            ClusterDasVmConfigInfo i = s.getInfo();
            vc.require(i.getKey());
            boolean had = info.getDasVmConfig().removeIf(x -> x.getKey().equals(i.getKey()));
            if (had != (s.getOperation() == ArrayUpdateOperation.EDIT)) {
               throw VCenterStandIn.invalidArgument("dasVmConfigSpec: " + s.getOperation().value() + " for "
                     + i.getKey().getValue() + (had ? ", which has one" : ", which has none"));
            }
            info.getDasVmConfig().add(PropertyPath.copy(i));
         }
         for (ClusterDrsVmConfigSpec s : ex.getDrsVmConfigSpec()) {
            ClusterDrsVmConfigInfo i = s.getInfo();
            vc.require(i.getKey());
            boolean had = info.getDrsVmConfig().removeIf(x -> x.getKey().equals(i.getKey()));
            if (had != (s.getOperation() == ArrayUpdateOperation.EDIT)) {
               throw VCenterStandIn.invalidArgument("drsVmConfigSpec: " + s.getOperation().value() + " for "
                     + i.getKey().getValue() + (had ? ", which has one" : ", which has none"));
            }
            info.getDrsVmConfig().add(PropertyPath.copy(i));
         }
         // Only dasConfig options and its enabled flag are applied from the spec. Other parts of a
         // ClusterConfigSpecEx, such as drsConfig, rulesSpec and groupSpec, are ignored here,
         // whereas vCenter applies them.
         if (ex.getDasConfig() != null) {
            com.vmware.vim25hic.ClusterDasConfigInfo das = info.getDasConfig();
            for (OptionValue o : ex.getDasConfig().getOption()) {
               das.getOption().removeIf(x -> x.getKey().equals(o.getKey()));
               das.getOption().add(PropertyPath.copy(o));
            }
            if (ex.getDasConfig().isEnabled() != null) {
               das.setEnabled(ex.getDasConfig().isEnabled());
            }
            infoEx.setDasConfig(PropertyPath.copy(das));
         }
         vc.changed();
         return vc.task("ReconfigureComputeResource_Task", cluster.ref(), null, null, null);
      }
   }

   /** A VM gone from the inventory leaves the clusters' VM overrides. */
   void forget(ManagedObject vm) {
      customizations.remove(vm.mor.getValue());
      for (ManagedObject mo : vc.all()) {
         ClusterConfigInfo info = mo.type().equals("ClusterComputeResource") ? (ClusterConfigInfo) mo.get("configuration") : null;
         if (info != null) {
            info.getDasVmConfig().removeIf(x -> x.getKey().equals(vm.mor));
            info.getDrsVmConfig().removeIf(x -> x.getKey().equals(vm.mor));
         }
      }
   }

   void disableAlarm(ManagedObjectReference alarm, ManagedObjectReference entity) throws RuntimeFaultFaultMsg {
      synchronized (vc) {
         ManagedObject a = vc.require(alarm);
         if (!a.type().equals("Alarm")) {
            throw notA(a, "Alarm");
         }
         ManagedObject e = vc.require(entity);
         if (!VCenterStandIn.isA(e.type(), "ManagedEntity")) {
            throw notA(e, "ManagedEntity");
         }
         ArrayOfManagedObjectReference on = (ArrayOfManagedObjectReference) a.get("disabledOn");
         if (on == null) {
            on = new ArrayOfManagedObjectReference();
            a.set("disabledOn", on);
         }
         if (!on.getManagedObjectReference().contains(e.mor)) {
            on.getManagedObjectReference().add(e.ref());
         }
         vc.changed();
      }
   }

   // ---- CBRC and KMS ----

   /** Turns the digest (CBRC) of the given disks on or off. */
   ManagedObjectReference configureDigest(ManagedObjectReference mgr, List<CbrcDeviceSpec> specs, boolean enable)
         throws RuntimeFaultFaultMsg {
      synchronized (vc) {
         ArrayOfCbrcDigestConfigureResult out = new ArrayOfCbrcDigestConfigureResult();
         for (CbrcDeviceSpec s : specs) {
            ManagedObject vm = vm(s.getVm());
            CbrcDigestConfigureResult r = new CbrcDigestConfigureResult();
            r.setSpec(PropertyPath.copy(s));
            VirtualDisk disk = disk(vm, s.getDeviceKey());
            if (disk == null || !(disk.getBacking() instanceof VirtualDiskFlatVer2BackingInfo)) {
               r.setFault(localized(new com.vmware.vim25hic.InvalidArgument(), "no flat disk " + s.getDeviceKey()
                     + " on " + vm.mor.getValue()));
            } else {
               ((VirtualDiskFlatVer2BackingInfo) disk.getBacking()).setDigestEnabled(enable);
            }
            out.getCbrcDigestConfigureResult().add(r);
         }
         vc.changed();
         return vc.task("ConfigureDigest_Task", mgr, out, null, null);
      }
   }

   List<CbrcDigestInfoResult> queryDigestInfo(List<CbrcDeviceSpec> specs) throws RuntimeFaultFaultMsg {
      synchronized (vc) {
         List<CbrcDigestInfoResult> out = new ArrayList<>();
         for (CbrcDeviceSpec s : specs) {
            ManagedObject vm = vm(s.getVm());
            VirtualDisk disk = disk(vm, s.getDeviceKey());
            CbrcDigestInfoResult r = new CbrcDigestInfoResult();
            if (disk == null || !(disk.getBacking() instanceof VirtualDiskFlatVer2BackingInfo)) {
               r.setFault(localized(new com.vmware.vim25hic.InvalidArgument(), "no flat disk " + s.getDeviceKey()));
            } else {
               VirtualDiskFlatVer2BackingInfo b = (VirtualDiskFlatVer2BackingInfo) disk.getBacking();
               r.setInfo(PropertyPath.copy(b));
            }
            out.add(r);
         }
         return out;
      }
   }

   private static VirtualDisk disk(ManagedObject vm, int key) {
      for (VirtualDevice d : config(vm).getHardware().getDevice()) {
         if (d instanceof VirtualDisk && d.getKey() == key) {
            return (VirtualDisk) d;
         }
      }
      return null;
   }

   static com.vmware.vim25hic.LocalizedMethodFault localized(com.vmware.vim25hic.MethodFault f, String message) {
      com.vmware.vim25hic.LocalizedMethodFault lmf = new com.vmware.vim25hic.LocalizedMethodFault();
      lmf.setFault(f);
      lmf.setLocalizedMessage(message);
      return lmf;
   }

   /** The stand-in has no key management servers: no clusters, and their status is an empty list. */
   List<KmipClusterInfo> kmipServers() {
      return new ArrayList<>();
   }

   ManagedObjectReference kmipStatus(ManagedObjectReference mgr, List<KmipClusterInfo> clusters) throws RuntimeFaultFaultMsg {
      synchronized (vc) {
         Iterator<KmipClusterInfo> it = clusters == null ? null : clusters.iterator();
         if (it != null && it.hasNext()) {
            throw VCenterStandIn.invalidArgument("clusters: no such KMS cluster");
         }
         return vc.task("RetrieveKmipServersStatus_Task", mgr, new ArrayOfCryptoManagerKmipClusterStatus(), null, null);
      }
   }
}
