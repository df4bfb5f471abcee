package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVirtualDiskException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.GuestInfo;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.Description;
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
import com.vmware.vim25hic.VirtualMachineConfigOption;
import com.vmware.vim25hic.VirtualMachineConfigSpec;
import com.vmware.vim25hic.VirtualMachineProfileSpec;
import com.vmware.vim25hic.VirtualSCSIController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class VirtualMachineHelper {

   public static final String PERSISTENT_DISK_MODE = "persistent";
   // Set the default disk mode to be persistent
   public static final String DEFAULT_DISK_MODE = PERSISTENT_DISK_MODE;

   /**
    * SCSI bus numbers 0 to 3 are the only ones searched when controllers already exist.
    */
   private static final int MAX_SCSI_CONTROLLERS_NUMBER = 4;
   private static final String SCSI_CONTROLLER_SUMMARY = "BusLogic";

   private static final Logger log = Logger.getLogger(VirtualMachineHelper.class);

   /**
    * Controller key and unit number chosen for a new disk.
    */
   private static class AvailableSlot {
      int controllerKey;
      int unitNumber;
   }

   /**
    * Key, bus number and highest valid unit number of a controller, taken from its matching
    * controller option.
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

      public DiskControllerInfo(int controllerKey, int busNumber, int maxUnitNumber) {
         this.controllerKey = controllerKey;
         this.busNumber = busNumber;
         this.maxUnitNumber = maxUnitNumber;
      }
   }

   /**
    * Combines VM devices with devices to add/edit/remove specified in ConfigSpec to get the actual
    * set of VM devices.
    *
    * @param deviceArray VM devices.
    * @param reconfigSpec Reconfiguration spec.
    * @return actual VM devices.
    */
   public static VirtualDevice[] getDevices(
                                            VirtualDevice[] deviceArray,
                                            VirtualMachineConfigSpec reconfigSpec) {
      // A copy, so the caller's array is never modified.
      List<VirtualDevice> devices = new ArrayList<VirtualDevice>(Arrays.asList(deviceArray));
      if (reconfigSpec != null && reconfigSpec.getDeviceChange() != null) {
         for (VirtualDeviceConfigSpec spec : reconfigSpec.getDeviceChange()) {
            VirtualDeviceConfigSpecOperation operation = spec.getOperation();
            if (VirtualDeviceConfigSpecOperation.ADD.equals(operation)) {
               devices.add(spec.getDevice());
            } else if (VirtualDeviceConfigSpecOperation.EDIT.equals(operation)) {
               boolean match = false;
               int i = 0;
               for (VirtualDevice device : devices) {
                  // Edits are matched by device key; only the first match is replaced.
                  if (device.getKey() == spec.getDevice().getKey()) {
                     match = true;
                     break;
                  }
                  i++;
               }
               if (match) {
                  // The edited device replaces the old one at the end of the list, so edits change
                  // the device order.
                  devices.remove(i);
                  devices.add(spec.getDevice());
               } else if (log.isDebugEnabled()) {
                  log.debug("Existing device edited, but no match found");
               }
            } else if (VirtualDeviceConfigSpecOperation.REMOVE.equals(operation)) {
               // Removes the first element equal to the spec's device; if none is equal, the list
               // is unchanged.
               devices.remove(spec.getDevice());
            }
         }
      }

      return devices.toArray(new VirtualDevice[devices.size()]);
   }

   /**
    * Builds a reconfiguration spec that adds the specified virtual disks to the VM. Each disk is
    * placed in the next free slot of a controller of the default disk controller type. If no slot
    * is free and adding a controller is allowed, a new SCSI controller is added. Being unable to
    * find a slot, an exception is thrown.
    *
    * @param vmCO The virtual machine.
    * @param disks The disks to add.
    * @param minBusNumber The minimum bus number of the controllers to use.
    * @param osType The guest OS type, used to choose the default controller type.
    * @param allowAddController Whether a new SCSI controller may be added.
    * @return The reconfiguration spec.
    * @throws CPVirtualDiskException
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   public static VirtualMachineConfigSpec addDisks(
                                                   CPVirtualMachine vmCO,
                                                   VirtualDisk[] disks,
                                                   int minBusNumber,
                                                   GuestInfo.GuestOsType osType,
                                                   boolean allowAddController)
                                                               throws CPVirtualDiskException,
                                                               CPVcSubsystemException,
                                                               CPVcException {
      List<VirtualDeviceConfigSpec> deviceChange = new ArrayList<VirtualDeviceConfigSpec>();
      VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
      // The map is built once and then updated in place: every unit number handed out and every
      // controller added is recorded in it, so several disks in one call never share a slot even
      // though the new disks reach reconfigSpec only after the loop.
      Map<Integer, List<Integer>> mUsedUnitNumberMap = getUnitNumberMap(getDevices(vmCO.getCurrentDevices(), reconfigSpec));
      // Temporary keys of new devices count down from zero.
      vmCO.newlyAddedDeviceKey = 0;
      for (int idx = 0; idx < disks.length; idx++) {
         VirtualDisk disk = disks[idx];
         VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();

         // Disk Mode
         backing.setDiskMode(PERSISTENT_DISK_MODE);

         // Thin Provisioned
         if (disk.getIsSparseSpecified() && disk.getIsSparse()) {
            backing.setThinProvisioned(true);
         }
         // Specify name
         backing.setFileName(disk.getFullDiskPath());

         // Actual disk
         com.vmware.vim25hic.VirtualDisk dev = new com.vmware.vim25hic.VirtualDisk();
         dev.setBacking(backing);

         // VirtualDevice settings
         dev.setKey(getNextDeviceKey(vmCO));

         Class<?> controllerType = null;
         GuestInfo.GuestOsType guestOsType = GuestInfo.GuestOsType.Other;
         // A null osType is treated as Other.
         if (osType != null) {
            guestOsType = osType;
         }
         // getDevices sees controllers added in earlier iterations, because addSCSIController
         // writes them into reconfigSpec at once, but not the disks, which are appended only after
         // the loop.
         controllerType = getDefaultDiskControllerType(getDevices(vmCO.getCurrentDevices(), reconfigSpec), guestOsType);

         AvailableSlot slot = findDiskAvailableSlot(vmCO, allowAddController, false, controllerType, minBusNumber,
                  reconfigSpec, mUsedUnitNumberMap);
         // Thrown only after an existing slot was searched and, where allowed, a new controller
         // was tried.
         if (slot == null) {
            throw new CPVirtualDiskException("Could not find available slots on "
                     + (controllerType == null ? "any disk controllers" : "controllers of type "
                              + controllerType.getName()) + " in VM: " + vmCO.getMoid(),
                     CPVirtualDiskException.Reason.DiskControllerNotFound);
         }
         dev.setControllerKey(slot.controllerKey);
         disk.setControllerKey(slot.controllerKey);

         dev.setUnitNumber(slot.unitNumber);
         disk.setUnitNumber(slot.unitNumber);

         // Existing disks get capacity 0 so no space is allocated; new ones get getDiskSize()
         // times 1024 in long arithmetic, so 20 becomes 20480.
         dev.setCapacityInKB(disk.getAlreadyExists() ? 0L // does not allocate
                                                          // new space in
                                                          // datastore
                  : disk.getDiskSize() * 1024L);

         Description desc = new Description();
         desc.setLabel(disk.getDiskLabel());
         desc.setSummary(disk.getDiskSummary());
         dev.setDeviceInfo(desc);

         VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
         spec.setDevice(dev);

         // Virtual Disk File is created unless it already exists in
         // the Datastore.
         if (!disk.getAlreadyExists()) {
            // Without a file operation the existing file is attached as it is.
            spec.setFileOperation(VirtualDeviceConfigSpecFileOperation.CREATE);
         }

         // Null or empty profile ids add no profile.
         if (!StringUtils.isEmpty(disk.getProfileId())) {
            List<VirtualMachineProfileSpec> profileSpecs = VcUtil.constructProfileSpecs(disk.getProfileId());

            spec.getProfile().addAll(profileSpecs);
         }

         spec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
         deviceChange.add(spec);
      }
      // Controller specs were already appended by addSCSIController, so they come before the disks
      // that refer to their negative keys.
      addDeviceChanges(deviceChange, reconfigSpec);
      return reconfigSpec;
   }

   /**
    * Appends the specified device changes to the reconfiguration spec.
    */
   public static void addDeviceChanges(List<VirtualDeviceConfigSpec> deviceChange, VirtualMachineConfigSpec reconfigSpec) {
      Assert.notNull(deviceChange, "Invalid device change list");

      // An empty list leaves the spec untouched.
      if (deviceChange.isEmpty()) {
         // No changes to be made
         return;
      }

      List<VirtualDeviceConfigSpec> deviceChangeList = new ArrayList<VirtualDeviceConfigSpec>();

      if (reconfigSpec.getDeviceChange() != null) {
         deviceChangeList.addAll(reconfigSpec.getDeviceChange());
      }
      // Existing changes keep their place and the new ones follow in their given order.
      deviceChangeList.addAll(deviceChange);

      reconfigSpec.getDeviceChange().clear();
      reconfigSpec.getDeviceChange().addAll(deviceChangeList);
   }


   /**
    * Find an available slot on a controller within a scsi bus.
    *
    * @param vmCO The virtual machine.
    * @param addNewController Whether to add a new SCSI controller if there are no available slots.
    * @param findBaseDiskSlot Whether to find a base disk slot instead of the next available slot.
    * @param controllerType The type of controller to search for.
    * @param minBusNumber The minimum bus number of the controllers to use.
    * @param reconfigSpec The reconfiguration spec.
    * @param mUsedUnitNumberMap The mapping from controller key to list of used unit numbers.
    * @return The controller key and unit number, or null if no slot was found.
    * @throws CPVirtualDiskException If an error occurs while searching.
    */
   private static AvailableSlot findDiskAvailableSlot(
   			CPVirtualMachine vmCO,
            boolean addNewController,
            boolean findBaseDiskSlot,
            Class<?> controllerType,
            int minBusNumber,
            VirtualMachineConfigSpec reconfigSpec,
            Map<Integer, List<Integer>> mUsedUnitNumberMap) throws CPVirtualDiskException,
            CPVcSubsystemException, CPVcException {
      // Looking for the next available slot.
      AvailableSlot result = findDiskAvailableSlot(vmCO, 
    		  reconfigSpec, 
    		  findBaseDiskSlot, 
    		  controllerType, 
    		  minBusNumber,
              mUsedUnitNumberMap);

      if (result == null && addNewController && isScsiController(controllerType)) {
         // Only SCSI controllers are added automatically.
    	 int busNumber = getNextUnusedSCSIBusNumber(getDevices(vmCO.getCurrentDevices(), reconfigSpec), minBusNumber);
         // -1 means every bus below MAX_SCSI_CONTROLLERS_NUMBER is taken; no controller is added
         // and null is returned.
         if (busNumber != -1) {
            // This also puts the new key into the map with an empty list, which the retry below
            // needs to find a slot on it.
            addSCSIController(vmCO, controllerType, busNumber, reconfigSpec, mUsedUnitNumberMap);
            // Looking for the next available slot after adding the
            // controller.
            result = findDiskAvailableSlot(vmCO, 
            		reconfigSpec, 
            		findBaseDiskSlot, 
            		controllerType,
                 minBusNumber,
                 mUsedUnitNumberMap);
         }
      }

      return result;
   }

   /**
    * Find an available slot on the existing controllers of the specified type.
    */
   private static AvailableSlot findDiskAvailableSlot(
           			CPVirtualMachine vmCO,
                    VirtualMachineConfigSpec reconfigSpec,
                    boolean findBaseDiskSlot,
                    Class<?> controllerType,
                    int minBusNumber,
                    Map<Integer, List<Integer>> mUsedUnitNumberMap) throws CPVirtualDiskException,
                    CPVcSubsystemException, CPVcException {
      int unitNumber = -1;
      int controllerKey = -1;
      AvailableSlot result = null;

      Assert.notNull(controllerType != null, "Controller type sould not be null.");

      // First, find available controller.
      List<VirtualController> controllers = findAvailableControllers(getDevices(vmCO.getCurrentDevices(), reconfigSpec),
               controllerType, !findBaseDiskSlot, mUsedUnitNumberMap);

      if (controllers != null && !controllers.isEmpty()) {
         List<DiskControllerInfo> diskInfos = new ArrayList<DiskControllerInfo>();
         for (VirtualController controller : controllers) {
            // Options are looked up for every candidate before searching, so one controller
            // without a matching option throws even when an earlier one has room.
            diskInfos.add(getDiskInfo(vmCO.getVmConfigOption(), controller));
         }
         // Then find available unit number in the available controllers
         for (int i = 0; i < diskInfos.size(); i++) {
            DiskControllerInfo dci = diskInfos.get(i);
            if (dci.getBusNumber() >= minBusNumber) {
               // On the first controller, start from its lowest used unit number;
               // otherwise start from unit number 0.
               int start = (!findBaseDiskSlot && i == 0) ? -1 : 0;
               unitNumber = getNextUnusedUnitNumber(dci.getControllerKey(), start, dci.getMaxUnitNumber(),
                        mUsedUnitNumberMap);

               if (unitNumber >= 0) {
                  controllerKey = dci.getControllerKey();
                  result = new AvailableSlot();
                  result.controllerKey = dci.getControllerKey();
                  result.unitNumber = unitNumber;
                  break;
               }
            }
         }
      }

      return result;
   }

   /**
    * Check whether the specified controller type is SCSI type.
    *
    * @param controllerType The controller type.
    * @return True if the specified controller type is SCSI, false otherwise.
    */
   private static boolean isScsiController(final Class<?> controllerType) {
      return VirtualSCSIController.class.isAssignableFrom(controllerType);
   }

   /**
    * Find the next available SCSI bus number.
    *
    * @param devices The VM devices.
    * @param minBusNumber The minimum bus number to search for.
    * @return -1 If there are no available SCSI bus numbers or the next available bus number
    *         otherwise.
    */
   private static int getNextUnusedSCSIBusNumber(VirtualDevice[] devices, int minBusNumber) {
      List<Integer> busNumbers = new ArrayList<Integer>();
      for (VirtualDevice device : devices) {
         if (device instanceof VirtualSCSIController) {
            VirtualSCSIController controller = (VirtualSCSIController) device;
            // Duplicate bus numbers fail the assertion here, so the search below can treat the
            // list as a set.
            Assert.that(!busNumbers.contains(controller.getBusNumber()),
                     "More than one SCSI controller with the same bus number (%s) found.",
                     new Object[] { controller.getBusNumber() });
            busNumbers.add(controller.getBusNumber());
         }
      }
      Collections.sort(busNumbers);

      int result = -1;
      if (!busNumbers.isEmpty()) {
         // Find the first bus number between minBusNumber and MAX_SCSI_CONTROLLERS_NUMBER that
         // doesn't exist.
         int startBusNumber = Math.max(minBusNumber, busNumbers.get(0));
         for (int i = startBusNumber; i < MAX_SCSI_CONTROLLERS_NUMBER; i++) {
            if (!busNumbers.contains(i)) {
               result = i;
               break;
            }
         }
      } else {
         // With no SCSI controller at all, minBusNumber is returned as is, or 0 when negative,
         // without checking MAX_SCSI_CONTROLLERS_NUMBER.
         result = (minBusNumber < 0) ? 0 : minBusNumber;
      }

      return result;
   }

   /**
    * Find the next free disk slot of a controller, starting with either the specified first slot or
    * the lowest used unit number.
    *
    * @param controllerKey The controller key.
    * @param unitNumber The first unit number to check. If negative, this method will start from
    *                   the lowest used unit number of the controller.
    * @param maxUnitNumber The highest valid unit number.
    * @param mUsedUnitNumberMap The mapping from controller key to list of used unit numbers.
    * @return The next available unit number, or -1 if there are no available unit numbers.
    */
   private static int getNextUnusedUnitNumber(
		   int controllerKey, 
		   int unitNumber, 
		   int maxUnitNumber, 
		   Map<Integer, List<Integer>> mUsedUnitNumberMap) {
      List<Integer> usedUnitNumbers = mUsedUnitNumberMap.get(controllerKey);
      // Every controller key passed here must have an entry, even an empty list; getUnitNumberMap
      // and addSCSIController provide one.
      Assert.notNull(usedUnitNumbers, "Controller " + controllerKey + " not found.");

      if (unitNumber < 0) {
         // A negative start begins at the lowest used number, so free numbers below it are not
         // reused: used [2, 3] gives 4, while start 0 gives 0.
         unitNumber = ((usedUnitNumbers.size() > 0) ? usedUnitNumbers.get(0) : 0);
      }

      int index = 0;
      for (int usedUnitNumber : usedUnitNumbers) {
         // Example: used [0, 1, 3] with start 0 gives 0 -> 1 -> 2, stops at 3, and inserts 2 at
         // index 2, leaving [0, 1, 2, 3].
         if (usedUnitNumber > unitNumber) {
            // The list is sorted, so break if we exceeded unit number.
            break;
         }

         if (usedUnitNumber == unitNumber) {
            unitNumber += 1;
         }
         index++;
      }

      if (unitNumber <= maxUnitNumber) {
         // Inserting at index keeps the list sorted, which the early break relies on in later
         // calls, and reserves the number so the next disk skips it.
         usedUnitNumbers.add(index, unitNumber);
      } else {
         // When the candidate is past maxUnitNumber, -1 is returned and the list is left
         // unchanged.
         unitNumber = -1;
      }

      return unitNumber;
   }

   /**
    * Add a SCSI controller to a VM.
    *
    * @param vmCO The VM to add the controller to.
    * @param controllerType The type of the controller to add.
    * @return The key of the new controller.
    * @throws CPVirtualDiskException If an error occurs while adding the controller.
    */
   private static int addSCSIController(
		   CPVirtualMachine vmCO, 
		   Class<?> controllerType,
           int busNumber, 
           VirtualMachineConfigSpec reconfigSpec, 
           Map<Integer, List<Integer>> mUsedUnitNumberMap) throws CPVirtualDiskException {

      Assert.that(isScsiController(controllerType), "Specified type is not SCSI controller type.",
               new Object[0]);

      VirtualSCSIController controller;
      try {
         // Needs an accessible no-argument constructor; any reflective failure is reported as
         // DiskControllerNotFound.
         controller = (VirtualSCSIController) controllerType.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
         throw new CPVirtualDiskException("Could not create controller of type " + controllerType.getName()
                  + " in VM: " + vmCO.getMoid(), CPVirtualDiskException.Reason.DiskControllerNotFound);
      }
      controller.setBusNumber(busNumber);
      // A negative bus number means no free bus was found; nothing is added to the spec.
      if (busNumber < 0) {
         throw new CPVirtualDiskException("Could not find available SCSI bus numbers in VM: " + vmCO.getMoid(),
                  CPVirtualDiskException.Reason.DiskControllerNotFound);
      }
      controller.setKey(getNextDeviceKey(vmCO));
      Description descr = new Description();
      descr.setLabel("SCSI controller " + controller.getBusNumber());
      // The same summary text is given to every SCSI controller this class adds.
      descr.setSummary(SCSI_CONTROLLER_SUMMARY);
      controller.setDeviceInfo(descr);

      VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
      spec.setDevice(controller);
      spec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
      List<VirtualDeviceConfigSpec> deviceChange = new ArrayList<VirtualDeviceConfigSpec>();
      deviceChange.add(spec);
      addDeviceChanges(deviceChange, reconfigSpec);
      // The new controller starts with no used unit numbers.
      mUsedUnitNumberMap.put(controller.getKey(), new ArrayList<Integer>());
      return controller.getKey();
   }

   /**
    * Get a mapping between a controller key and the list of currently used unit numbers of devices
    * attached to the controller.
    *
    * @param devices List of devices of the VM.
    * @return The map described above.
    */
   private static Map<Integer, List<Integer>> getUnitNumberMap(VirtualDevice[] devices) {
      Map<Integer, List<Integer>> usedUnitNumbersMap = new HashMap<Integer, List<Integer>>();
      for (final VirtualDevice vDev : devices) {
         List<Integer> usedUnitNumbers = null;
         if (vDev instanceof VirtualController) {
            // Every controller gets an entry, even with nothing attached, so lookups by its key
            // always succeed.
            if (!usedUnitNumbersMap.containsKey(vDev.getKey())) {
               usedUnitNumbersMap.put(vDev.getKey(), new ArrayList<Integer>());
            }
            usedUnitNumbers = usedUnitNumbersMap.get(vDev.getKey());
         }

         if (vDev.getControllerKey() != null) {
            if (!usedUnitNumbersMap.containsKey(vDev.getControllerKey())) {
               usedUnitNumbersMap.put(vDev.getControllerKey(), new ArrayList<Integer>());
            }
            // A controller that is itself attached to another controller has its unit number filed
            // under its parent's key, not its own.
            usedUnitNumbers = usedUnitNumbersMap.get(vDev.getControllerKey());
         }

         if (usedUnitNumbers != null && vDev.getUnitNumber() != null) {
            usedUnitNumbers.add(vDev.getUnitNumber());
         }
      }

      for (int controllerKey : usedUnitNumbersMap.keySet()) {
         // Sorted ascending; getNextUnusedUnitNumber depends on this order.
         Collections.sort(usedUnitNumbersMap.get(controllerKey));
      }
      return usedUnitNumbersMap;
   }

   /**
    * Find usable storage controllers located on the VM.
    *
    * @param devices The VM's list of virtual devices.
    * @param controllerType The expected type of controller.
    * @param firstNonEmptyController Whether to look for the first non empty controller (the first
    *           controller with slots that are taken). If false, no controller is returned.
    * @param mUsedUnitNumberMap The mapping from controller key to list of used unit numbers.
    * @return The controllers sorted by bus number, starting with the first one found.
    */
   private static List<VirtualController> findAvailableControllers(
           final VirtualDevice[] devices,
           final Class<?> controllerType,
           final boolean firstNonEmptyController,
           final Map<Integer, List<Integer>> mUsedUnitNumberMap) {
      Assert.that(VcUtil.isSupportedControllerType(controllerType),
               "The specified type is not a valid controller type.", new Object[0]);

      List<VirtualController> result = new ArrayList<VirtualController>();
      List<VirtualController> controllers = getControllers(devices, controllerType);

      if (controllers != null && !controllers.isEmpty()) {
         // Sort all controllers by bus number
         Collections.sort(controllers, new Comparator<VirtualController>() {
            @Override
            public int compare(VirtualController x, VirtualController y) {
               Integer xb = x.getBusNumber();
               Integer yb = y.getBusNumber();

               return xb.compareTo(yb);
            }
         });

         int firstControllerIndex = -1;
         if (firstNonEmptyController) {
            // Get the first non empty slot disk controller.
            int index = 0;
            for (VirtualController vCont : controllers) {
               int key = vCont.getKey();
               if (mUsedUnitNumberMap.containsKey(key)) {
                  // Controllers added in the current spec have negative keys and qualify even with
                  // no devices attached.
                  if (key < 0) {
                     // A negative key marks a newly added controller.
                     firstControllerIndex = index;
                     break;
                  } else {
                     // Check if the controller has a device attached to it.
                     List<Integer> val = mUsedUnitNumberMap.get(key);
                     // An existing controller with nothing attached never qualifies, so a new
                     // controller may be added while such a controller is empty.
                     if (val != null && !val.isEmpty()) {
                        firstControllerIndex = index;
                        break;
                     }
                  }
               }
               index++;
            }
         }
         // If no matching controller was found, an empty list is returned.
         if (firstControllerIndex != -1) {
            // subList is a view of the sorted local list, starting at the first qualifying
            // controller and running to the highest bus number.
            result = controllers.subList(firstControllerIndex, controllers.size());
         }
      }

      return result;
   }

   /**
    * Get the key, bus number and maximum unit number of a disk controller.
    */
   private static DiskControllerInfo getDiskInfo(VirtualMachineConfigOption configOption,
            VirtualDevice controller) throws CPVirtualDiskException {
      Assert.that(controller instanceof VirtualController, "The device is not a controller.",
               new Object[0]);
      VirtualController diskController = (VirtualController) controller;
      VirtualControllerOption contOpt = getMatchingControllerOption(configOption, diskController);
      if (contOpt == null) {
         throw new CPVirtualDiskException(
                  "Could not locate options for controller with key: "
                           + controller.getControllerKey(),
                  CPVirtualDiskException.Reason.DiskControllerNotFound);
      }

      // The maximum supported unit number.
      return new DiskControllerInfo(diskController.getKey(), diskController.getBusNumber(),
               contOpt.getDevices().getMax() - 1);
   }

   /**
    * Return the default disk controller type supported by a given guest OS.
    *
    * @param devices The VM devices.
    * @param osType The guest OS type.
    * @return The default controller type for the OS.
    */
   private static Class<?> getDefaultDiskControllerType(VirtualDevice[] devices,
            GuestInfo.GuestOsType osType) {

      Class<?> result = null;

      // The default controller type is the type of the first SCSI Controller.
      List<VirtualController> scsiControllers = getControllers(devices,
               VirtualSCSIController.class);

      if (scsiControllers != null && scsiControllers.size() > 0) {
         // The first SCSI controller in device order, not bus order, decides the type, whatever
         // the guest OS.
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
               // Any OS other than WindowsXP, including Other for a null osType, gets LsiLogic.
               result = VirtualLsiLogicController.class;
         }
      }

      return result;
   }

   /**
    * Decrements before returning, so the first key after a reset to 0 is -1.
    */
   private static int getNextDeviceKey(CPVirtualMachine vmCO) {
      vmCO.newlyAddedDeviceKey -= 1;
      return vmCO.newlyAddedDeviceKey;
   }

   private static List<VirtualController> getControllers(
           final VirtualDevice[] devices,
           final Class<?> controllerType) {
      Assert.that(VcUtil.isSupportedControllerType(controllerType),
               "The specified type is not a valid controller type.", new Object[0]);
      // Controllers keep the device order of the input array.
      List<VirtualController> controllers = new ArrayList<VirtualController>();
      // Find all controllers of the specified type (controllerType).
      for (VirtualDevice device : devices) {
         if (isCompatibleDevice(device, controllerType)) {
            controllers.add((VirtualController) device);
         }
      }
      return controllers;
   }

   /**
    * Find the option that matches the VM device and return it.
    *
    * @param configOption The configuration options for a virtual machine.
    * @param controller The VM's controller.
    * @return The matching controller option or null if one could not be found.
    */
   private static VirtualControllerOption getMatchingControllerOption(
            VirtualMachineConfigOption configOption, final VirtualController controller) {
      Assert.notNull(configOption, "VirtualMachineConfigOption is not set");
      Assert.notNull(configOption.getHardwareOptions(), "Hardware option is null");
      List<VirtualDeviceOption> devOptions = configOption.getHardwareOptions()
               .getVirtualDeviceOption();
      if (devOptions != null) {
         for (VirtualDeviceOption vDevOpt : devOptions) {
            if (vDevOpt != null && vDevOpt instanceof VirtualControllerOption) {
               VirtualControllerOption vContOpt = (VirtualControllerOption) vDevOpt;
               String type1 = vContOpt.getType();
               // Options are matched by the controller's simple class name against the option type
               // string; the first match wins.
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
    * Check if the specified device is compatible with a specific class type.
    *
    * @param device The device to check.
    * @param deviceType the type to be checked.
    * @return True if the class type of the device argument is the same or a subtype of the
    *         deviceType argument, false otherwise.
    */
   private static <T> boolean isCompatibleDevice(VirtualDevice device, Class<T> deviceType) {
      // Subtypes match too, so VirtualSCSIController.class selects every SCSI controller type.
      return deviceType.isAssignableFrom(device.getClass());
   }

   /**
    * Get the virtual disks of the VM.
    *
    * @param devices The VM devices.
    * @return The virtual disks sorted by controller key and unit number. If there are none, an
    *         empty array is returned.
    */
   public static com.vmware.vim25hic.VirtualDisk[] getVcDisks(VirtualDevice[] devices) {

      List<com.vmware.vim25hic.VirtualDisk> virtualDisks = new ArrayList<com.vmware.vim25hic.VirtualDisk>();

      for (final VirtualDevice device : devices) {

         if (device instanceof com.vmware.vim25hic.VirtualDisk) {
            virtualDisks.add((com.vmware.vim25hic.VirtualDisk) device);
         }
      }

      return sortVirtualDisks(virtualDisks);
   }

   /**
    * Sort disks by controller key, then by unit number.
    *
    * @param disks The disks to sort.
    * @return The sorted disks.
    */
   private static com.vmware.vim25hic.VirtualDisk[] sortVirtualDisks(List<com.vmware.vim25hic.VirtualDisk> disks) {
      // Sorting a copy leaves the caller's list in its order.
      List<com.vmware.vim25hic.VirtualDisk> result = new ArrayList<com.vmware.vim25hic.VirtualDisk>(disks);

      // Sort by controller key, then by unit number
      Collections.sort(result, new Comparator<com.vmware.vim25hic.VirtualDisk>() {
         @Override
         public int compare(com.vmware.vim25hic.VirtualDisk x, com.vmware.vim25hic.VirtualDisk y) {
            int comparisonResult;
            // Disks on the same controller are ordered by unit number, all others by controller
            // key.
            if (Objects.equals(x.getControllerKey(), y.getControllerKey())) {
               comparisonResult = x.getUnitNumber().compareTo(y.getUnitNumber());
            } else {
               comparisonResult = x.getControllerKey().compareTo(y.getControllerKey());
            }
            return comparisonResult;
         }
      });

      return result.toArray(new com.vmware.vim25hic.VirtualDisk[result.size()]);
   }

   /**
    * Get the virtual disks of the VM.
    *
    * @param devices The VM devices.
    * @return The virtual disks. If there are none, an empty set is returned.
    * @throws CPVirtualDiskException
    */
   public static TreeSet<VirtualDisk> getVirtualDisks(VirtualDevice[] devices)
            throws CPVirtualDiskException {

      // Ordering and duplicate handling follow VirtualDisk's own ordering; the first disk without
      // a controller aborts the whole call.
      TreeSet<VirtualDisk> vcDisks = new TreeSet<VirtualDisk>();

      for (final VirtualDevice device : devices) {

         VirtualDisk vcDisk = null;
         com.vmware.vim25hic.VirtualDisk vDisk = (device instanceof com.vmware.vim25hic.VirtualDisk) ? (com.vmware.vim25hic.VirtualDisk) device
                  : null;
         if (vDisk != null) {
            VirtualController diskController = getController(vDisk.getControllerKey(), devices);
            if (diskController == null) {

               VirtualDeviceFileBackingInfo backingInfo = (vDisk.getBacking() instanceof VirtualDeviceFileBackingInfo) ? (VirtualDeviceFileBackingInfo) vDisk
                        .getBacking() : null;
               String extMsg = null;
               if (backingInfo != null && backingInfo.getFileName() != null) {
                  extMsg = String.format("The disk path is %s.", backingInfo.getFileName());
               } else {
                  extMsg = String.format("The backing type is %s.", vDisk.getBacking().getClass());
               }
               String msg = String.format("Could not locate controller with key: %s. %s",
                        vDisk.getControllerKey(), extMsg);
               // The warning is logged before throwing, with the disk path when the backing is
               // file-based, or else the backing class.
               log.warn(msg);
               throw new CPVirtualDiskException(msg, CPVirtualDiskException.Reason.DiskControllerNotFound);
            }

            vcDisk = new VirtualDisk(vDisk, diskController);
            vcDisks.add(vcDisk);
         }
      }

      return vcDisks;
   }

   /**
    * Get a controller by key.
    *
    * @param key The controller key.
    * @param devices The devices list.
    * @return The controller that matches the key or null if such controller does not exist.
    */
   private static VirtualController getController(final Integer key, VirtualDevice[] devices) {
      VirtualDevice ret = Util.findMatching(devices, key,
               new Util.Finder<VirtualDevice, Integer>() {
                  @Override
                  public boolean find(VirtualDevice t, Integer s) {
                     if (t instanceof VirtualController) {
                        VirtualController vCont = (VirtualController) t;
                        // The absolute value of the controller key is compared, so a controller
                        // with key -3 is also found for key 3.
                        return (Math.abs(vCont.getKey()) == key) ? true : false;
                     }
                     return false;
                  }
               });
      return (VirtualController) ret;
   }

   public static VirtualDiskFlatVer2BackingInfo getSystemBaseDiskBacking(CPVirtualMachine vmCO)
            throws CPException {
      VirtualDisk osDisk = vmCO.getSystemDisk();
      Assert.notNull(osDisk, "Failed to retrieve base disk for vm: " + vmCO.getMoid());

      VirtualDeviceFileBackingInfo backingInfo = osDisk.getBackingInfo();
      // The system disk's backing must be a flat ver2 backing, or the cast throws.
      VirtualDiskFlatVer2BackingInfo diskBacking = (VirtualDiskFlatVer2BackingInfo) backingInfo;
      VirtualDiskFlatVer2BackingInfo rootDisk = diskBacking;
      VirtualDiskFlatVer2BackingInfo parentDisk = diskBacking.getParent();
      // Walks the parent chain to its root; a disk with no parent returns its own backing.
      while (parentDisk != null) {
         rootDisk = parentDisk;
         parentDisk = parentDisk.getParent();
      }
      return rootDisk;
   }
}
