/*
 * Wraps one vCenter virtual machine: the constructor reads the property set that getPropertySet
 * requests, caches the config, host, pool, folder, datastores, snapshots, config files and guest
 * info, and builds a map from each controller key to the unit numbers its devices use. Read
 * methods derive disks, the system disk and its base backing, snapshots and extra config values
 * from that cached config. addDisks, addExtraConfigs and setInstanceUuid only fill reconfigSpec,
 * which callers fetch with getReconfigSpec to submit, and getDevices overlays that spec on the
 * config so placement sees pending controllers. Disk placement needs setVmConfigOptions first,
 * because controller capacities come from those options. Each placement also reserves its unit
 * number in the shared map, so successive disks get distinct slots.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.CPVirtualDiskException;
import com.vmware.daas.cloneprep.common.CPVirtualDiskException.Reason;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.GuestInfo.GuestOsType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.ArrayOfManagedObjectReference;
import com.vmware.vim25hic.ArrayOfString;
import com.vmware.vim25hic.Description;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.VirtualBusLogicController;
import com.vmware.vim25hic.VirtualController;
import com.vmware.vim25hic.VirtualControllerOption;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25hic.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25hic.VirtualDeviceFileBackingInfo;
import com.vmware.vim25hic.VirtualDeviceOption;
import com.vmware.vim25hic.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25hic.VirtualLsiLogicController;
import com.vmware.vim25hic.VirtualMachineConfigInfo;
import com.vmware.vim25hic.VirtualMachineConfigSpec;
import com.vmware.vim25hic.VirtualMachineProfileSpec;
import com.vmware.vim25hic.VirtualMachineSnapshotInfo;
import com.vmware.vim25hic.VirtualSCSIController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a Virtual Machine on virtual center. Use this
 * class for any status requests or activities for a Virtual Machine.
 */
public class VirtualMachine {

   public static final String VM_CONFIG = "config";

   private static final String VM_PARENT ="parent";

   private static final String VM_RUNTIME_HOST = "runtime.host";

   public static final String VM_RESOURCEPOOL = "resourcePool";

   private static final String VM_SNAPSHOT = "snapshot";

   private static final String VM_DATASTORE = "datastore";

   public static final String VM_ENVIRONMENT_BROWSER = "environmentBrowser";

   private static final String VM_LAYOUT_CONFIG_FILES = "layout.configFile";

   private static final String VM_GUEST_INFO = "guest";

   /**
    * New SCSI controllers are searched for on bus numbers below this value, so buses 0 to 3.
    */
   private static final int MAX_SCSI_CONTROLLERS_NUMBER = 4;

   private static final int SCSI_CONTROLLER_TEMP_KEY = -20;

   /**
    * Summary text given to every SCSI controller that addSCSIController creates, whatever that
    * controller's actual class is.
    */
   private static final String SCSI_CONTROLLER_SUMMARY = "BusLogic";

   public static final String PERSISTENT_DISK_MODE = "persistent";

   public static final String DEFAULT_DISK_MODE = PERSISTENT_DISK_MODE;

   public static final String VM_CONFIG_HARDWARE_DEVICE = "config.hardware.device";

   public static final String DELTA_DISK_REDOLOG_FORMAT_NAME = "redoLogFormat";

   public static final String DELTA_DISK_NATIVE_FORMAT_NAME = "nativeFormat";

   public static final String DELTA_DISK_SESPARSE_FORMAT_NAME = "seSparseFormat";

   public static enum PowerState {
      PowerOn, PowerOff, Suspended;
   }

   /**
    * One controller's key, bus number and highest usable unit number, built by getDiskInfo and
    * scanned in bus order by the slot search.
    */
   private static class DiskControllerInfo {

      private int controllerKey;
      private int busNumber;
      private int maxUnitNumber;

      public int getMaxUnitNumber() {
         return maxUnitNumber;
      }

      public int getBusNumber() {
         return busNumber;
      }

      public int getControllerKey() {
         return controllerKey;
      }

      public DiskControllerInfo(int controllerKey,
                               int busNumber,
                               int maxUnitNumber) {
         this.controllerKey = controllerKey;
         this.busNumber = busNumber;
         this.maxUnitNumber = maxUnitNumber;
      }
   }

   private static final Logger log = Logger.getLogger(VirtualMachine.class);

   /**
    * Property paths that getPropertySet requests; the constructor has a branch for each name and
    * asserts on any other, so a path added here needs a matching branch there.
    */
   private static final String[] mVmProps = {
      VM_CONFIG, VM_DATASTORE, VM_RESOURCEPOOL, VM_RUNTIME_HOST,
      VM_PARENT, VM_ENVIRONMENT_BROWSER, VM_SNAPSHOT, VM_LAYOUT_CONFIG_FILES, VM_GUEST_INFO
   };

   private String vmMoId;

   /**
    * Set from the config's files only while the layout.configFile property is processed in the
    * constructor.
    */
   private String vmxDatastorePath;

   private String[] datastores;

   private String resourcePool;

   private String host;

   /**
    * Configuration as fetched from the server; no method here updates it, so pending changes live
    * only in reconfigSpec.
    */
   private VirtualMachineConfigInfo vmConfig;

   /**
    * Pending changes collected by addDisks, addSCSIController, addExtraConfigs and
    * setInstanceUuid; created empty at the end of the constructor.
    */
   private VirtualMachineConfigSpec reconfigSpec;

   private String folder;

   private String envBrowser;

   private List<SnapshotTree> snapshots;

   private GuestInfo guestInfo;

   /**
    * Controller key to its sorted list of unit numbers already taken. getNextUnusedUnitNumber
    * inserts each reserved number and addSCSIController adds an entry for each new controller, so
    * the map also reflects devices still pending in reconfigSpec.
    */
   private Map<Integer, List<Integer>> mUsedUnitNumberMap;

   /**
    * File names from the layout.configFile property; getVmsdPath uses the first one.
    */
   private String[] mConfigFiles;

   private boolean mVmMoIdChanged;

   /**
    * Must be set before any disk placement, since getMatchingControllerOption asserts it is
    * present.
    */
   private VmConfigOptions mConfigOptions;

   /**
    * Counter for temporary keys of new devices; getNextDeviceKey decrements it before use, so new
    * devices get -1, -2, -3 and so on, apart from the positive keys of existing devices, and
    * findAvailableControllers treats a negative key as a newly added controller.
    */
   private int mNewlyAddedDeviceKey = 0;

   /**
    * Holds -1 until setDeltaDiskGrainSize is called; only the getter reads it here.
    */
   private int mDeltaDiskGrainSize = -1;

   private Class mNewParentOsDiskControllerType;

   public String[] getDatastores() {
      return datastores;
   }

   public String getResourcePool() {
      return resourcePool;
   }

   public String getHost() {
      return host;
   }

   public String getVmMoId() {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Vm moid is null!!");
      return vmMoId;
   }

   public String getVmxDatastorePath() {
      Assert.that(StringUtils.isNotEmpty(vmxDatastorePath),
                  "Datastore path is null.");
      return this.vmxDatastorePath;
   }

   public String getVmDatastorePath() throws CPException {
       // The directory is derived by VcUtil from the .vmx datastore path, so it asserts when that
       // path was never set.
       return VcUtil.getVirtualMachineDirectory(getVmxDatastorePath());
   }

   public String getVmsdPath() throws CPException {
      // Joins the VM directory with the first layout config file name; mConfigFiles is only filled
      // when the layout.configFile property was present.
      return getVmDatastorePath() + mConfigFiles[0];
   }

   public String getEnvBrowser() {
      return envBrowser;
   }

   public List<VirtualDisk> getVirtualDisks() throws CPVirtualDiskException {
      // Reads only the fetched config devices, so disks added through addDisks but not yet applied
      // on the server are not listed.
      return getVirtualDisks(getConfig().getHardware().getDevice());
   }

   public VmConfigOptions getVmConfigOptions() {
      return mConfigOptions;
   }

   public void setVmConfigOptions(final VmConfigOptions value) {
      // Asserts that the options come from this VM's resource pool; getDiskInfo later takes each
      // controller's unit capacity from them.
      Assert.that(getResourcePool().equals(value.getResourcePoolMoId()),
                  "The options should be from the same resourcepool");
      mConfigOptions = value;
   }

   public int getDeltaDiskGrainSize() throws Exception {
      return mDeltaDiskGrainSize;
   }

   public void setDeltaDiskGrainSize(final int value) {
      mDeltaDiskGrainSize = value;
   }

   public VirtualDisk getVirtualDisk(Integer diskKey) throws Exception {
      // Matches on the disk key's int value against each wrapped disk from getVirtualDisks.
      return Util.findMatching(getVirtualDisks(), diskKey,
                               new Util.Finder<VirtualDisk, Integer>() {
         @Override
         public boolean find(VirtualDisk t, Integer s) {
            return t.getDiskKey() == s.intValue();
         }
      });
   }

   /**
    * Skips every device that is not a disk and wraps each disk with the controller its
    * controllerKey names. The first disk whose controller is missing aborts the whole call with
    * DiskControllerNotFound, and the message names the backing file when there is one, otherwise
    * the backing class.
    */
   public static List<VirtualDisk> getVirtualDisks(List<VirtualDevice> devices)
                                                         throws CPVirtualDiskException {
       List<VirtualDisk> vcDisks = new ArrayList<VirtualDisk>();
       for (VirtualDevice device : devices) {
          com.vmware.vim25hic.VirtualDisk vDisk = device instanceof com.vmware.vim25hic.VirtualDisk
                      ? (com.vmware.vim25hic.VirtualDisk) device :
                         null;
          if (vDisk == null) {
             continue;
          }
          VirtualController diskController = getController
                                       (vDisk.getControllerKey(), devices);

          if (diskController == null) {
             VirtualDeviceFileBackingInfo backingInfo =
               vDisk.getBacking() instanceof VirtualDeviceFileBackingInfo
                                       ? (VirtualDeviceFileBackingInfo)
                                                                vDisk.getBacking()
                                       : null;
             String extMsg = null;
             if (backingInfo != null && backingInfo.getFileName() != null) {
                extMsg = String.format("The disk path is %s.",
                                        backingInfo.getFileName());
             } else {
                extMsg = String.format("The backing type is %s.",
                                        vDisk.getBacking().getClass());
             }
             String msg = String
                         .format("Could not locate controller with key: %s. %s",
                                 vDisk.getControllerKey(), extMsg);
             log.warn(msg);
             throw new CPVirtualDiskException(msg,
                                    Reason.DiskControllerNotFound);
          }
          VirtualDisk vcDisk = new VirtualDisk(vDisk, diskController);
          vcDisks.add(vcDisk);
       }
       return vcDisks;
    }

   private static VirtualController
   getController(final Integer key, final List<VirtualDevice> devices) {
      VirtualDevice ret = Util.
                           findMatching(devices, key,
                           new Util.Finder<VirtualDevice, Integer>() {

              @Override
              public boolean find(VirtualDevice t, Integer s) {
                 if (t instanceof VirtualController) {
                    VirtualController vCont = (VirtualController) t;
                    // Compares the controller's absolute key with the lookup key, so a controller
                    // keyed -3 matches a disk whose controllerKey is 3.
                    return Math.abs(vCont.getKey()) == key;
                 }
                 return false;
              }
           });
      return (VirtualController) ret;
   }

   public VirtualMachineConfigInfo getConfig() {
      Assert.notNull(vmConfig, "VM Config is null!");
      return vmConfig;
   }

   /**
    * Linear search that returns the value of the first entry whose key is equal, cast to String;
    * returns null when there is no extra config or no entry matches.
    */
   public String getExtraConfigValue(String key) {
      Assert.notNull(key, "ExtraConfig key cannot be null");
      List<OptionValue> extraConfigs = getConfig().getExtraConfig();
      if (null == extraConfigs || extraConfigs.isEmpty()) {
         return null;
      }
      for(OptionValue xconfig: extraConfigs) {
         if (StringUtils.equals(key, xconfig.getKey())) {
            return (String) xconfig.getValue();
         }
      }
      return null;
   }

   public void addExtraConfigs(final Map<VcConstants.ExtraConfigKey, String> xconfig) {
      if (xconfig == null || xconfig.isEmpty()) {
         return;
      }
      List<OptionValue> extraConfig = VcUtil.constructExtraConfigs(xconfig);
      // Clears the spec's list before adding, so a second call discards what an earlier call put
      // there instead of merging.
      reconfigSpec.getExtraConfig().clear();
      reconfigSpec.getExtraConfig().addAll(extraConfig);
   }

   public String getBiosUuid() {
      return getConfig().getUuid();
   }

   public String getName() {
      return getConfig().getName();
   }

   public String getFolder() {
      return folder;
   }

   public String getVersion() {
      return vmConfig.getVersion();
   }

   public List<SnapshotTree> getVmSnapshots() {
      return snapshots;
   }

   public GuestInfo getGuestInfo() {
      return guestInfo;
   }

   public VirtualMachineConfigSpec getReconfigSpec() {
      return reconfigSpec;
   }

   /**
    * Requests exactly the paths in mVmProps, which is the shape of ObjectContent that the
    * constructor expects.
    */
   public static PropertySpec getPropertySet() {
      PropertySpec spec = new PropertySpec();
      spec.setType(MoType.VIRTUAL_MACHINE.toString());
      spec.getPathSet().addAll(Arrays.asList(mVmProps));
      return spec;
   }

   @Deprecated
   protected VirtualMachine() {
   }

   /**
    * Fills the fields from each returned property in the order the server sends them. The config
    * property has to come before layout.configFile, since that branch reads vmConfig to get the
    * .vmx path.
    */
   public VirtualMachine(ObjectContent content,
                         String vmMoId,
                         String serviceUrl,
                         String userName)
                                          throws CPVcUnexpectedResultException {
      Assert.notNull(content, "Object content null");
      Assert.that(content.getObj() != null && content.getPropSet() != null);

      // initialize
      this.vmMoId = content.getObj().getValue();
      mVmMoIdChanged = false;

      for (DynamicProperty prop : content.getPropSet()) {
         // Every property must have a name, because the branches below dispatch on it.
         Assert.that(StringUtils.isNotEmpty(prop.getName()));

         if (prop.getName().equals(VM_CONFIG)) {
            vmConfig =
                     getPropertyValue(prop.getVal(),
                                      VirtualMachineConfigInfo.class);
         } else if (prop.getName().equals(VM_PARENT)) {
            folder = getPropertyValue(prop.getVal(),
                                           ManagedObjectReference.class).getValue();
         } else if (prop.getName().equals(VM_RUNTIME_HOST)) {
            host = getPropertyValue(prop.getVal(),
                                              ManagedObjectReference.class).getValue();
         } else if (prop.getName().equals(VM_RESOURCEPOOL)) {
            resourcePool = getPropertyValue(prop.getVal(),
                                                      ManagedObjectReference.class)
                                                      .getValue();
         } else if (prop.getName().equals(VM_DATASTORE)) {
            // Keeps only the moid strings of the datastores, in the order returned.
            ArrayOfManagedObjectReference dsArray =
               getPropertyValue(prop.getVal(), ArrayOfManagedObjectReference.class);
            List<ManagedObjectReference> datastores =
                             dsArray.getManagedObjectReference();

            int i = 0;
            this.datastores = new String[datastores.size()];
            for (ManagedObjectReference ds : datastores) {
               this.datastores[i++] = ds.getValue();
            }
         } else if (prop.getName().equals(VM_ENVIRONMENT_BROWSER)) {
            envBrowser = getPropertyValue(prop.getVal(),
                                               ManagedObjectReference.class)
                                                     .getValue();
         } else if (prop.getName().equals(VM_SNAPSHOT)) {
            VirtualMachineSnapshotInfo ssInfo =
                                      getPropertyValue(prop.getVal(),
                                                       VirtualMachineSnapshotInfo.class);
            // Snapshots stay null when the VM has no snapshot tree; findSnapshotByMoId then
            // throws.
            if (ssInfo != null && ssInfo.getRootSnapshotList() != null) {
               snapshots =
                           SnapshotTree
                                       .getSnapshots(ssInfo.getRootSnapshotList());
            }
         } else if (prop.getName().equals(VM_LAYOUT_CONFIG_FILES)) {
            ArrayOfString stringArray =
               getPropertyValue(prop.getVal(), ArrayOfString.class);
            mConfigFiles = stringArray.getString().toArray(new String[0]);

            // An empty file list is reported as an inaccessible datastore, and the exception
            // carries the service URL and user for context.
            if (mConfigFiles == null || mConfigFiles.length == 0) {
               throw new CPVcUnexpectedResultException(String.format("Datastore used by VM %s is inaccessible.",
                                                                     vmMoId), serviceUrl, userName);
            }

            Assert.that(StringUtils.isNotEmpty(mConfigFiles[0]), "Invalid VMSD file.");
            vmxDatastorePath = vmConfig.getFiles().getVmPathName();
            Assert.that(StringUtils.isNotEmpty(vmxDatastorePath),
                        "datastore path cannot be null.");
         } else if(prop.getName().equals(VM_GUEST_INFO)) {
            if (prop.getVal() != null) {
               // A value of another type is passed on as null to the GuestInfo wrapper rather than
               // rejected.
               this.guestInfo = new GuestInfo(prop.getVal() instanceof com.vmware.vim25hic.GuestInfo
                                              ? (com.vmware.vim25hic.GuestInfo) prop.getVal() : null);
            }
         } else {
            // Asserts on any property name that mVmProps does not request.
            Assert.that(false, "Got extra property: {0}", new Object[] { prop.getName() });
         }
      }

      // Runs after the loop because getUnitNumberMap walks vmConfig's devices, which is only known
      // once the config property has been read.
      reconfigSpec = new VirtualMachineConfigSpec();
      mUsedUnitNumberMap = this.getUnitNumberMap();
   }

   /**
    * Returns only the disk devices, ordered by controller key and then unit number.
    */
   public static List<com.vmware.vim25hic.VirtualDisk> getVcDisks(List<VirtualDevice> devices) {
      List<com.vmware.vim25hic.VirtualDisk> virtualDisks = new ArrayList<com.vmware.vim25hic.VirtualDisk>();
      for (VirtualDevice device : devices) {
         if (device instanceof com.vmware.vim25hic.VirtualDisk) {
            virtualDisks.add((com.vmware.vim25hic.VirtualDisk)device);
         }
      }
      return sortVirtualDisks(virtualDisks);
   }

   private static List<com.vmware.vim25hic.VirtualDisk> sortVirtualDisks(List<com.vmware.vim25hic.VirtualDisk> disks) {

      List<com.vmware.vim25hic.VirtualDisk> result = new ArrayList<com.vmware.vim25hic.VirtualDisk>(disks);
      // Orders by controller key first and by unit number within the same controller, e.g.
      // (1001,0), (1000,1), (1000,0) sort to (1000,0), (1000,1), (1001,0).
      Collections.sort(result, new Comparator<com.vmware.vim25hic.VirtualDisk>() {
         public int compare(com.vmware.vim25hic.VirtualDisk x, com.vmware.vim25hic.VirtualDisk y) {
             // first, compare controller keys
             // then, compare unit numbers
             int comparisonResult;
             if (Objects.equals(x.getControllerKey(), y.getControllerKey())) {
                comparisonResult = x.getUnitNumber().compareTo(y.getUnitNumber());
             } else {
                comparisonResult = x.getControllerKey().compareTo(y.getControllerKey());
             }
             return comparisonResult;
         }
      });
      return result;
   }

   /**
    * Gives the device list as it will be after the pending reconfigSpec is applied: a copy of the
    * config devices with each device change replayed in order. getControllers and
    * getNextUnusedSCSIBusNumber use it, so controllers added earlier in the same session are seen.
    */
   public List<VirtualDevice> getDevices() {
      List<VirtualDevice> devices = new ArrayList<VirtualDevice>(this.getConfig().getHardware().getDevice());

      if (this.getReconfigSpec() == null
                  || this.getReconfigSpec().getDeviceChange() == null) {
         return devices;
      }

      for (VirtualDeviceConfigSpec spec : this.getReconfigSpec()
                  .getDeviceChange()) {
         VirtualDeviceConfigSpecOperation operation = spec.getOperation();
         // ADD appends the pending device, so a new controller can be chosen before the server
         // knows it.
         if (VirtualDeviceConfigSpecOperation.ADD == operation) {
            devices.add(spec.getDevice());
         } else if (VirtualDeviceConfigSpecOperation.EDIT == operation) {
            boolean match = false;
            int i = 0;
            for (VirtualDevice device : devices) {
               if (device.getKey() == spec.getDevice().getKey()) {
                  match = true;
                  break;
               }
               i++;
            }

            // Replace the existing device with the one which is changed
            if (match) {
               // The edited device replaces the one with the same key but moves to the end of the
               // list.
               devices.remove(i);
               devices.add(spec.getDevice());
            } else {
               if (log.isDebugEnabled()){
                  log.debug("Existing device edited, but no match found");
               }
            }
         } else if (VirtualDeviceConfigSpecOperation.REMOVE == operation) {
            // REMOVE drops the first element equal to the spec's device, using
            // List.remove(Object).
            devices.remove(spec.getDevice());
         }
      }
      return devices;
   }

   private static <T> boolean isCompatibleDevice(VirtualDevice device, Class< T> deviceType) {
      // Subclasses match, so asking for VirtualSCSIController also accepts BusLogic and LSI Logic
      // controllers.
      return deviceType.isAssignableFrom(device.getClass());
   }

   private static <T> T getPropertyValue(Object val,  Class< T> clazz) {
      T retval = null;
      // A null value passes this check but casts to null and then fails the assertion, as does a
      // value of any other type, so each property read this way must be present and of the
      // expected type.
      if (val == null || clazz.isAssignableFrom(val.getClass())) {
         retval =  clazz.cast(val);
      }
      Assert.that(retval != null, "Invalid type for the property");
      return retval;
   }

   /**
    * Builds the controller key to used unit numbers map from the fetched config. Every controller
    * gets an entry even when empty, and each device's unit number goes into the list of the
    * controller it sits on. For example, a SCSI controller 1000 on controller 100 at unit 3, plus
    * a disk on 1000 at unit 0, gives {100:[3], 1000:[0]}.
    */
   private Map<Integer, List<Integer>> getUnitNumberMap() {
      Map<Integer, List<Integer>> usedUnitNumbersMap = new HashMap<Integer, List<Integer>>();

      for (VirtualDevice vDev : this.getConfig().getHardware().getDevice()) {
         List<Integer> usedUnitNumbers = null;
         if (vDev instanceof VirtualController) {
            if (!usedUnitNumbersMap.containsKey(vDev.getKey())) {
               usedUnitNumbersMap.put(vDev.getKey(), new ArrayList<Integer>());
            }
            usedUnitNumbers = usedUnitNumbersMap.get(vDev.getKey());
         }

         // For a controller that itself sits on another controller, this replaces its own list
         // with the parent's, so its unit number is recorded under the parent.
         if (vDev.getControllerKey() != null) {
            if (!usedUnitNumbersMap.containsKey(vDev.getControllerKey())) {
               usedUnitNumbersMap.put(vDev.getControllerKey(),
                                      new ArrayList<Integer>());
            }
            usedUnitNumbers = usedUnitNumbersMap.get(vDev.getControllerKey());
         }

         if (usedUnitNumbers != null && vDev.getUnitNumber() != null) {
            usedUnitNumbers.add(vDev.getUnitNumber());
         }
      }

      // Each list is sorted because getNextUnusedUnitNumber scans it in ascending order and
      // inserts at a computed index.
      for (int controllerKey : usedUnitNumbersMap.keySet()) {
         Collections.sort(usedUnitNumbersMap.get(controllerKey));
      }

      return usedUnitNumbersMap;
   }

   public String getInstanceUUID() {
      return getConfig().getInstanceUuid();
   }

   /**
    * The system disk is the one labelled "Hard disk 1", compared without case; an empty disk list
    * throws, while a list with no such label returns null.
    */
   public VirtualDisk getSystemDisk() throws CPVirtualDiskException {
      List<VirtualDisk> disks = getVirtualDisks();
      if (disks == null || disks.size () == 0) {
          throw new CPVirtualDiskException("Unable to find virtual disks for VM: " +
                vmMoId, Reason.DiskNotFound);
      }
      for (VirtualDisk disk : disks) {
         if (StringUtils.equalsIgnoreCase(disk.getDiskLabel(), "Hard disk 1")) {
            return disk;
         }
      }
      return null;
   }

   /**
    * Get root (base) disk backing info of the system disk
    * (currently named "Hard disk 1").
    *
    * If the backing has no parent, the backing itself is returned.
    * Otherwise the root base disk is returned
    * (by querying backing.parent till get null)
    */
   public VirtualDiskFlatVer2BackingInfo getSystemBaseDiskBacking() throws CPException {
      VirtualDisk osDisk = getSystemDisk();
      Assert.notNull(osDisk, "Failed to retrieve base disk for vm: " + getVmMoId());
      VirtualDeviceFileBackingInfo backingInfo = osDisk.getBackingInfo();
      // The cast assumes the system disk has a flat version 2 backing, the only type that exposes
      // the parent chain walked below.
      VirtualDiskFlatVer2BackingInfo diskBacking =
              (VirtualDiskFlatVer2BackingInfo) backingInfo;
      VirtualDiskFlatVer2BackingInfo rootDisk = diskBacking;
      // Walk up the parent chain to the root base disk.
      VirtualDiskFlatVer2BackingInfo parentDisk = diskBacking.getParent();
      while (parentDisk != null) {
        rootDisk = parentDisk;
        parentDisk = parentDisk.getParent();
      }
      return rootDisk;
   }

   /**
    * Return the datastore MoId for the base disk
    */
   public String getSystemBaseDiskDatastoreMoId() throws CPException {
      VirtualDiskFlatVer2BackingInfo backing = getSystemBaseDiskBacking();
      if (backing == null) {
            throw new CPException("Failed to find system base disk backing info");
      }
      // The datastore comes from the root backing, so for a linked clone it is the datastore of
      // the shared base disk, not of the delta.
      ManagedObjectReference dsMor = backing.getDatastore();
      if (dsMor == null) {
            throw new CPException("Failed to get Datastore object from backing info");
      }
      return dsMor.getValue();
   }


   public String getSystemBaseDiskPath() throws CPException {
      VirtualDiskFlatVer2BackingInfo backing = getSystemBaseDiskBacking();
      if (backing == null) {
         throw new CPException("Failed to find system base disk backing info");
      }
      // Returns the datastore file name of the root backing found by getSystemBaseDiskBacking.
      return backing.getFileName();
   }

   /**
    * Searches each root snapshot tree in turn and stops at the first hit; throws both when the VM
    * has no snapshots and when no tree holds the moid.
    */
   public SnapshotTree findSnapshotByMoId(String targetSnapshotMoId) throws CPException {
      List<SnapshotTree> vmSnapshots = getVmSnapshots();
      if (vmSnapshots == null || vmSnapshots.isEmpty()) {
         throw new CPException("Failed to retrieve snapshot with moid: " +
                               targetSnapshotMoId + " from VM: " + getVmMoId());
      }

      SnapshotTree target = null;
      for (SnapshotTree sst : vmSnapshots) {
         target = sst.findSnapshotByMoId(targetSnapshotMoId);
         if (target != null) {
            break;
         }
      }

      if (target == null) {
         throw new CPException("Failed to retrieve snapshot with moid: " +
                               targetSnapshotMoId + " for VM: " + getVmMoId());
      }

      return target;
   }

   public void addDisks(VirtualDisk[] disks) throws CPVirtualDiskException {
      // No minimum bus number, the Other guest type, and no new controller may be added, so the
      // disks must fit on existing or already pending controllers.
      addDisks(disks, -1, null, false);
   }
   public void setInstanceUuid(final String instanceUuid) {
      Assert.notNull(instanceUuid, "Cannot set null instance UUID to config spec");
      reconfigSpec.setInstanceUuid(instanceUuid);
   }

   /**
    * Builds one ADD spec per disk and appends them all to reconfigSpec at the end. Each disk gets
    * a fresh negative key and a slot from findDiskAvailableSlot, which reserves the unit number in
    * mUsedUnitNumberMap, so two disks in one call never share a slot. The controller key and unit
    * number are also written back into the caller's VirtualDisk objects.
    */
   public void addDisks(VirtualDisk[] disks, int minBusNumber,
                        GuestOsType osType, boolean allowAddController) throws CPVirtualDiskException {
      List<VirtualDeviceConfigSpec> deviceChange = new ArrayList<VirtualDeviceConfigSpec>();

      for (int idx = 0; idx < disks.length; idx++) {
         VirtualDisk disk = disks[idx];

         VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
         backing.setDiskMode(PERSISTENT_DISK_MODE);
         // Thin provisioning is set only when sparseness was explicitly specified and is true;
         // otherwise the backing keeps its default.
         if (disk.getIsSparseSpecified() && disk.getIsSparse()) {
            backing.setThinProvisioned(true);
         }
         backing.setFileName(disk.getFullDiskPath());

         com.vmware.vim25hic.VirtualDisk dev = new com.vmware.vim25hic.VirtualDisk();
         dev.setBacking(backing);
         dev.setKey(getNextDeviceKey());

         GuestOsType guestOsType = GuestOsType.Other;
         if (osType != null) {
            guestOsType = osType;
         }
         // Chosen per disk, so once a SCSI controller exists or is pending, its class wins over
         // the guest OS default.
         Class<?> controllerType = getDefaultDiskControllerType(guestOsType);

         // Passing false for the base disk flag makes the search start at the first controller
         // that already holds devices or was just added.
         AvailableSlot slot = findDiskAvailableSlot(allowAddController, false,
               controllerType, minBusNumber);
         if (slot == null) {
            throw new CPVirtualDiskException("Could not find available slots on "
                        + ((controllerType == null) ? "any disk controllers"
                                    : "controllers of type " + controllerType.getName())
                        + " in VM: " + vmMoId, Reason.DiskControllerNotFound);
         }
         dev.setControllerKey(slot.controllerKey);
         disk.setControllerKey(slot.controllerKey);
         dev.setUnitNumber(slot.unitNumber);
         disk.setUnitNumber(slot.unitNumber);
         // Disks that already exist are attached with capacity 0, while new ones get diskSize
         // times 1024, e.g. 20 becomes 20480 KB.
         dev.setCapacityInKB(
                     disk.getAlreadyExists() ? 0L : disk.getDiskSize() * 1024L);

         Description desc = new Description();
         desc.setLabel(disk.getDiskLabel());
         desc.setSummary(disk.getDiskSummary());
         dev.setDeviceInfo(desc);

         VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
         spec.setDevice(dev);
         // The CREATE file operation is set only for new disks, so existing disk files are
         // attached without being created again.
         if (!disk.getAlreadyExists()) {
            spec.setFileOperation(
                        VirtualDeviceConfigSpecFileOperation.CREATE);
         }
         // A non-empty profile id turns into storage profile specs attached to this disk's change.
         if (!StringUtils.isEmpty(disk.getProfileId())) {
            List<VirtualMachineProfileSpec> profileSpecs = VcUtil.
                                                         constructProfileSpecs(disk.getProfileId());
            spec.getProfile().addAll(profileSpecs);
         }
         spec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
         deviceChange.add(spec);
      }

      // Any controller that addSCSIController created during the loop was appended earlier, so in
      // the change list each new controller comes before the disks that use it.
      addDeviceChanges(deviceChange);
   }

   /**
    * Get the next unused SCSI bus number
    *
    * @param minBusNumber minimum bus number for new controller
    * @return bus number for new controller or -1 if not available
    */
   private int getNextUnusedSCSIBusNumber(int minBusNumber) {
      // Looks at pending devices too, so a controller added earlier in this session keeps its bus
      // number reserved.
      List<Integer> busNumbers = new ArrayList<Integer>();

      for (VirtualDevice device : getDevices()) {
         if (device instanceof VirtualSCSIController) {
            VirtualSCSIController controller = (VirtualSCSIController) device;
            Assert.that(!busNumbers.contains(controller.getBusNumber()),
                  "More than one SCSI controller with the same bus number (%s) found.",
                  controller.getBusNumber());
            busNumbers.add(controller.getBusNumber());
         }
      }

      Collections.sort(busNumbers);

      int result = -1;
      if (!busNumbers.isEmpty()) {
         // The scan starts at the lowest existing bus or minBusNumber, whichever is larger, up to
         // bus 3. With buses [0,1] and minBusNumber -1 it checks 0 and 1 and returns 2; with buses
         // [0,1,2,3] it returns -1.
         int startBusNumber = Math.max(minBusNumber, busNumbers.get(0));
         for (int i = startBusNumber; i < MAX_SCSI_CONTROLLERS_NUMBER; i++) {
            if (!busNumbers.contains(i)) {
               result = i;
               break;
            }
         }
      } else {
         // With no SCSI controller yet, the new one gets minBusNumber, or bus 0 when minBusNumber
         // is negative.
         result = minBusNumber < 0 ? 0 : minBusNumber;
      }

      return result;
   }

   private int getNextDeviceKey() {
      --mNewlyAddedDeviceKey;
      return mNewlyAddedDeviceKey;
   }

   public static boolean isScsiController(Class<?> controllerType) {
      return VirtualSCSIController.class.isAssignableFrom(controllerType);
   }

   /**
    * Reuses the class of the first existing or pending SCSI controller so new disks join that
    * family; with none, WindowsXP gets BusLogic and every other guest type gets LSI Logic.
    */
   private Class<?> getDefaultDiskControllerType(
                                       final GuestOsType osType) {
      Class<?> result = null;

      // Use the type of the first existing SCSI controller, if any
      List<VirtualController> scsiControllers = getControllers(VirtualSCSIController.class);
      if ((scsiControllers != null) && (scsiControllers.size() > 0)) {
         result = scsiControllers.get(0).getClass();
      } else {
         switch (osType) {
            case WindowsXP:
               result = VirtualBusLogicController.class;
               break;

            case WindowsVista:
            case Windows7:
               result = VirtualLsiLogicController.class;
               break;

            default:
               result = VirtualLsiLogicController.class;
               break;
         }
      }
      return result;
   }

   private  AvailableSlot findDiskAvailableSlot(
                                    boolean addNewController,
                                    boolean findBaseDiskSlot,
                                    Class<?> controllerType,
                                    int minBusNumber) throws CPVirtualDiskException {

      AvailableSlot result = findDiskAvailableSlot(findBaseDiskSlot, controllerType, minBusNumber);
      // Only SCSI controllers can be added. After adding one, the search runs again and now sees
      // the new controller through getDevices and its empty entry in mUsedUnitNumberMap.
      if (result == null && addNewController && isScsiController(controllerType)) {
         int busNumber = getNextUnusedSCSIBusNumber(minBusNumber);
         if (busNumber != -1) {
            addSCSIController(controllerType, busNumber);
            result = findDiskAvailableSlot(findBaseDiskSlot, controllerType, minBusNumber);
         }
      }

      return result;
   }

   /**
    * Creates a controller of the given class through its no-argument constructor, gives it the bus
    * number and a temporary negative key, queues it as an ADD change, and returns the key.
    */
   private int addSCSIController(Class<?> controllerType, int busNumber) throws CPVirtualDiskException {
      Assert.that(isScsiController(controllerType),
            "Specified type is not SCSI controller type.");
      VirtualSCSIController controller;
      try {
         controller = (VirtualSCSIController) controllerType.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
         throw new CPVirtualDiskException("Could not create SCSI controller of type " +
               controllerType.getName() + " in VM: " + vmMoId, Reason.DiskControllerNotFound);
      }

      controller.setBusNumber(busNumber);
      // A negative bus number, as returned when all buses are taken, aborts here before anything
      // is queued.
      if (busNumber < 0) {
         throw new CPVirtualDiskException("Could not find available SCSI bus numbers in VM: " +
               vmMoId, Reason.DiskControllerNotFound);
      }

      controller.setKey(getNextDeviceKey());

      Description descr = new Description();
      descr.setLabel("SCSI controller " + controller.getBusNumber());
      descr.setSummary(SCSI_CONTROLLER_SUMMARY);
      controller.setDeviceInfo(descr);

      VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
      spec.setDevice(controller);
      spec.setOperation(VirtualDeviceConfigSpecOperation.ADD);

      List<VirtualDeviceConfigSpec> deviceChange = new ArrayList<VirtualDeviceConfigSpec>();
      deviceChange.add(spec);
      addDeviceChanges(deviceChange);

      // Add the new entry into the used unit numbers map.
      mUsedUnitNumberMap.put(controller.getKey(), new ArrayList<Integer>());

      return controller.getKey();
   }

   /**
    * Appends the given changes after those already queued, keeping their order; an empty list
    * leaves the spec untouched.
    */
   private void addDeviceChanges(
                     List<VirtualDeviceConfigSpec> deviceChange) {
      Assert.notNull(deviceChange, "Invalid device change list");
      if (deviceChange.isEmpty()) {
         return;
      }
      List<VirtualDeviceConfigSpec> deviceChangeList = new ArrayList<VirtualDeviceConfigSpec>();
      if (reconfigSpec != null && reconfigSpec.getDeviceChange() != null) {
         deviceChangeList.addAll(reconfigSpec.getDeviceChange());
      }
      deviceChangeList.addAll(deviceChange);
      // The merged list is written back only when reconfigSpec and its change list exist.
      if (reconfigSpec != null && reconfigSpec.getDeviceChange() != null) {
         reconfigSpec.getDeviceChange().clear();
         reconfigSpec.getDeviceChange().addAll(deviceChangeList);
      }
   }

   /**
    * Get disk controller and unit number values for the disk.
    *
    * @param findBaseDiskSlot - is it for base disk
    * @return the slot (disk controller key, unit number) for the new disk,
    *         or null if no available slot was found.
    * @throws CPVirtualDiskException
    */
   private  AvailableSlot findDiskAvailableSlot(
         boolean findBaseDiskSlot,
         Class<?> controllerType,
         int minBusNumber) throws CPVirtualDiskException {
      // Walks the candidate controllers in bus order, skips those below minBusNumber, and takes
      // the first free unit number. Each found unit is already reserved in mUsedUnitNumberMap by
      // getNextUnusedUnitNumber.
      int unitNumber = -1;
      int controllerKey = -1;
      AvailableSlot found = null;
      Assert.notNull(controllerType != null, "Controller type sould not be null.");
      // List of all available disk controllers sorted by their bus numbers.
      List<VirtualController> controllers = findAvailableControllers(controllerType, !findBaseDiskSlot);
      if ((controllers != null) && !controllers.isEmpty()) {
         List<DiskControllerInfo> diskInfos = new ArrayList<DiskControllerInfo>();
         for (VirtualController controller : controllers) {
            diskInfos.add(getDiskInfo(controller));
         }

         for (int i = 0 ; i < diskInfos.size(); i++) {
            DiskControllerInfo dci = diskInfos.get(i);
            if (dci.getBusNumber() >= minBusNumber) {
               int start = 0;
               // For a non-base disk, the first candidate is searched from its lowest used unit
               // upward. With used [2,3] that yields 4, while later candidates start from 0.
               if (!findBaseDiskSlot && i == 0) {
                  start = -1;
               }
               unitNumber = getNextUnusedUnitNumber(dci.getControllerKey(), start, dci.getMaxUnitNumber());
               if (unitNumber >= 0) {
                  controllerKey = dci.getControllerKey();
                  found = new AvailableSlot();
                  found.controllerKey = dci.getControllerKey();
                  found.unitNumber = unitNumber;
                  break;
               }
            }
         }
      }

      return found;
   }

   private  DiskControllerInfo getDiskInfo(VirtualDevice controller)
                                                      throws CPVirtualDiskException {
      Assert.that(controller instanceof VirtualController, "The device is not a controller.");
      VirtualController diskController = (VirtualController) controller;

      // Find controller configuration options for the specific ScsiController
      VirtualControllerOption contOpt = getMatchingControllerOption(diskController);
      if (contOpt == null) {
         throw new CPVirtualDiskException("Could not locate options for controller with key: " +
                  controller.getControllerKey(), Reason.DiskControllerNotFound);
      }

      // Unit numbers run from 0 to the option's device maximum minus one, e.g. a maximum of 16
      // gives units 0 to 15.
      return new DiskControllerInfo(diskController.getKey(),
                     diskController.getBusNumber(),
                     contOpt.getDevices().getMax() - 1);
   }

   /**
    * Pairs a controller with its option by comparing the option's type string with the
    * controller's simple class name, e.g. VirtualLsiLogicController, and returns the first match
    * or null.
    */
   private VirtualControllerOption getMatchingControllerOption(
                                                VirtualController controller) {
      Assert.notNull(mConfigOptions, "VmConfigOptions is not set");
      Assert.notNull(mConfigOptions.getOptions(), "VirtualMachineConfigOption is not set");
      Assert.notNull(mConfigOptions.getOptions().getHardwareOptions(), "Hardware option is null");
      // Iterate through config options for whatever controller is given
      List<VirtualDeviceOption> devOptions = mConfigOptions.getOptions().getHardwareOptions().getVirtualDeviceOption();

      if (devOptions != null) {
         for (VirtualDeviceOption vDevOpt : devOptions) {
            // Return the first controller option whose type matches the controller's class name.
            if (vDevOpt instanceof VirtualControllerOption) {
               VirtualControllerOption vContOpt = (VirtualControllerOption) vDevOpt;
               String type1 = vContOpt.getType();
               String type2 = controller.getClass().getSimpleName();

               if (StringUtils.equals(type1, type2)) {
                  return vContOpt;
               }
            }
         }
      }

      return null;
   }

   /**
    * Finds the first free unit number at or above the start value and inserts it into the
    * controller's sorted list. With used [0,1,3] and start -1, the start becomes 0 and steps past
    * 0 and 1 to 2, which is inserted at index 2 and returned. A value above maxUnitNumber returns
    * -1 and leaves the list unchanged.
    */
   private int getNextUnusedUnitNumber(int controllerKey, int unitNumber, int maxUnitNumber) {
      List<Integer> usedUnitNumbers = mUsedUnitNumberMap.get(controllerKey);
      Assert.notNull(usedUnitNumbers, "Controller " + controllerKey + " not found.");

      if (unitNumber < 0) {
         unitNumber = usedUnitNumbers.size() > 0 ? usedUnitNumbers.get(0) : 0;
      }

      int index = 0;

      for (int usedUnitNumber : usedUnitNumbers) {
         if (usedUnitNumber > unitNumber) {
            break;
         } else if (usedUnitNumber == unitNumber) {
            unitNumber++;
         }

         index++;
      }

      // First unused unit number is found
      if (unitNumber <= maxUnitNumber) {
         usedUnitNumbers.add(index, unitNumber);
      } else {
         // The controller is full
         unitNumber = -1;
      }

      return unitNumber;
   }

   /**
    * Returns the controllers of the given type sorted by bus number. When firstNonEmptyController
    * is set, the result starts at the first controller that was added in this session or already
    * has devices. For example, with bus 0 empty and bus 1 holding a disk, only bus 1 onward is
    * returned.
    */
   private List<VirtualController> findAvailableControllers(Class<?> controllerType, boolean firstNonEmptyController) {
      Assert.that(VcUtil.isSupportedControllerType(controllerType),
            "The specified type is not a valid controller type.");
      List<VirtualController> result = new ArrayList<VirtualController>();

      List<VirtualController> controllers = getControllers(controllerType);
      if ((controllers != null) && !controllers.isEmpty()) {
         // Sort controllers by BusNumber in order to find first available
         Collections.sort(controllers, new Comparator<VirtualController>() {
            public int compare(VirtualController x, VirtualController y) {
               Integer xb = x.getBusNumber();
               Integer yb = y.getBusNumber();
               return xb.compareTo(yb);
            }
         });

         int firstControllerIndex = -1;
         if (firstNonEmptyController) {
            int index = 0;
            for (VirtualController vCont : controllers) {
               int key = vCont.getKey();

               if (mUsedUnitNumberMap.containsKey(key)) {
                  // A negative key belongs to a controller queued by addSCSIController, which
                  // counts as a starting point even though it has no devices yet.
                  if (key < 0) {
                     firstControllerIndex = index;
                     break;
                  } else {
                     List<Integer> val = mUsedUnitNumberMap.get(key);
                     if ((val != null) && !val.isEmpty()) {
                        firstControllerIndex = index;
                        break;
                     }
                  }
               }
               index++;
            }
         }

         if (firstControllerIndex != -1) {
            // subList returns a view backed by the sorted list, which getControllers builds fresh
            // on every call.
            result = controllers.subList(firstControllerIndex, controllers.size());
         }
      }

      return result;
   }

   /**
    * Reads from getDevices, so pending controllers are included, and matches subclasses of the
    * given type.
    */
   public List<VirtualController> getControllers(Class<?> controllerType) {
      Assert.that(VcUtil.isSupportedControllerType(controllerType),
            "The specified type is not a valid controller type.");
      List<VirtualDevice> devices = getDevices();
      List<VirtualController> controllers = new ArrayList<VirtualController>();
      for (VirtualDevice device : devices) {
         if (isCompatibleDevice(device, controllerType)) {
            controllers.add((VirtualController)device);
         }
      }
      return controllers;
   }

   /**
    * A controller key and unit number pair returned by the slot search and copied into the new
    * disk device.
    */
   private static class AvailableSlot {
      int controllerKey;
      int unitNumber;
   }
}
