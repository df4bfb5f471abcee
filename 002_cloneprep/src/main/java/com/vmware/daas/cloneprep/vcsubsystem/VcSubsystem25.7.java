package com.vmware.daas.cloneprep.vcsubsystem;
import com.vmware.daas.cloneprep.common.CPInvalidParameterException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.Description;
import com.vmware.vim25hic.HostServiceTicket;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.ObjectSpec;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.PropertyFilterSpec;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.SelectionSpec;
import com.vmware.vim25hic.TraversalSpec;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25hic.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25hic.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25hic.VirtualMachineConfigInfo;
import com.vmware.vim25hic.VirtualMachineConfigSpec;
import com.vmware.vim25hic.VirtualMachineFileLayout;
import com.vmware.vim25hic.VirtualMachineFileLayoutDiskLayout;
import com.vmware.vim25hic.VirtualSCSIController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

public class VcSubsystem25 implements IVcSubsystem {
   private static final Logger log = Logger.getLogger(VcSubsystem25.class);
   private VimClientConfig vimConfig;

   public interface IVcMethodCall<T> {
      T invoke() throws Exception;
   }

   private static class AddDisksMethod implements IVcMethodCall<ManagedObjectReference> {
      private final ManagedObjectReference vmMoRef;
      private final VirtualDisk[] vDisks;
      private final VcSubsystem25 vcSubsystem;

      public AddDisksMethod(VcSubsystem25 vcSubsystem, ManagedObjectReference vmMoRef, VirtualDisk[] disks) {
         Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
         Assert.notNull(vmMoRef, "Vm moid cannot be null.");
         Assert.that(disks != null && disks.length > 0, "Invalid disks array passed.");

         this.vcSubsystem = vcSubsystem;
         this.vmMoRef = vmMoRef;
         this.vDisks = disks;
      }

      public ManagedObjectReference invoke() throws Exception {
         VirtualMachineConfigInfo config =
            this.vcSubsystem.<VirtualMachineConfigInfo>getSingleProperty(this.vmMoRef, "config", VirtualMachineConfigInfo.class);
         List<VirtualDevice> devices = config.getHardware().getDevice();
         Assert.that((devices != null && devices.size() > 0), "Unable to get list of devices for vm " + this.vmMoRef.getValue());

         int controllerKey = getFirstDiskControllerKey(devices);
         if (controllerKey == -1) {
            controllerKey = getControllerKey(VirtualSCSIController.class, devices);
         }
         Assert.that(controllerKey >= 0, "Could not locate a controller to add disk");

         List<VirtualDeviceConfigSpec> spec = new ArrayList<>();
         int unitNumber = -1;
         for (int idx = 0; idx < this.vDisks.length; idx++) {
            VirtualDisk disk = this.vDisks[idx];
            VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
            backing.setDiskMode("persistent");
            if (disk.getIsSparseSpecified() && disk.getIsSparse()) {
               backing.setThinProvisioned(Boolean.valueOf(true));
            }
            backing.setFileName(disk.getFullDiskPath());

            com.vmware.vim25hic.VirtualDisk dev = new com.vmware.vim25hic.VirtualDisk();
            dev.setBacking(backing);
            // New devices get negative temporary keys so they do not clash with existing device keys
            dev.setKey(-(idx + 1));
            dev.setControllerKey(controllerKey);
            disk.setControllerKey(controllerKey);

            unitNumber = getFirstAvailableUnitNumber(devices, controllerKey, unitNumber);
            disk.setUnitNumber(unitNumber);
            dev.setUnitNumber(unitNumber);

            // Existing disks are attached without a capacity
            dev.setCapacityInKB(disk.getAlreadyExists() ? 0 : (disk.getDiskSize() * 1024L));
            dev.setDeviceInfo(new Description());
            dev.getDeviceInfo().setLabel(disk.getDiskLabel());
            dev.getDeviceInfo().setSummary(disk.getDiskSummary());

            VirtualDeviceConfigSpec vdCfgSpec = new VirtualDeviceConfigSpec();
            vdCfgSpec.setDevice(dev);
            vdCfgSpec.setFileOperation(VirtualDeviceConfigSpecFileOperation.CREATE);
            vdCfgSpec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
            spec.add(vdCfgSpec);
         }

         VirtualMachineConfigSpec vmSpec = new VirtualMachineConfigSpec();
         vmSpec.getDeviceChange().addAll(spec);

         return this.vcSubsystem.getService().reconfigVMTask(this.vmMoRef, vmSpec);
      }

      private static int getFirstDiskControllerKey(List<VirtualDevice> devices) {
         int key = -1;
         for (VirtualDevice dev : devices) {
            if (dev instanceof com.vmware.vim25hic.VirtualDisk) {
               key = dev.getControllerKey(); break;
            }
         }
         return key;
      }

      private static <T> int getControllerKey(Class<T> controllerType, List<VirtualDevice> devices) {
         int key = -1;
         for (VirtualDevice dev : devices) {
            if (controllerType.isAssignableFrom(dev.getClass())) {
               key = dev.getKey(); break;
            }
         }
         return key;
      }

      private static int getFirstAvailableUnitNumber(List<VirtualDevice> devices, int controllerKey, int startingAfter) {
         List<Integer> usedUnitNumbers = new ArrayList<>();
         usedUnitNumbers.add(Integer.valueOf(startingAfter));
         for (VirtualDevice device : devices) {
            // Only unit numbers above startingAfter on the same controller are of interest
            if (device.getControllerKey().intValue() == controllerKey && device.getUnitNumber().intValue() > startingAfter) {
               usedUnitNumbers.add(device.getUnitNumber());
            }
         }

         Collections.sort(usedUnitNumbers);
         for (int i = 1; i < usedUnitNumbers.size(); i++) {
            if (usedUnitNumbers.get(i).intValue() - usedUnitNumbers.get(i - 1).intValue() > 1) {
               return usedUnitNumbers.get(i - 1).intValue() + 1;
            }
         }

         return usedUnitNumbers.get(usedUnitNumbers.size() - 1).intValue() + 1;
      }
   }

   private static class RemoveDiskMethod implements IVcMethodCall<ManagedObjectReference> {
      private final ManagedObjectReference vmMoRef;
      private final Collection<Integer> diskKeys;
      private final VcSubsystem25 vcSubsystem;
      private final boolean destroyDisk;

      public RemoveDiskMethod(VcSubsystem25 vcSubsystem, ManagedObjectReference vmMoRef, Collection<Integer> diskKeys, boolean destroyDisk) {
         Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
         Assert.that(vmMoRef != null, "Vm moid cannot be null.");
         Assert.that(diskKeys != null && !diskKeys.isEmpty(), "Invalid disk key specified.");

         this.vcSubsystem = vcSubsystem;
         this.vmMoRef = vmMoRef;
         this.diskKeys = diskKeys;
         this.destroyDisk = destroyDisk;
      }

      public ManagedObjectReference invoke() throws Exception {
         List<VirtualDeviceConfigSpec> specs = new ArrayList<>();
         VirtualMachineConfigInfo config =
            this.vcSubsystem.<VirtualMachineConfigInfo>getSingleProperty(this.vmMoRef, "config", VirtualMachineConfigInfo.class);
         List<VirtualDevice> devices = config.getHardware().getDevice();
         if (devices != null && !devices.isEmpty()) {
            int idx = 0;
            for (Integer key : this.diskKeys) {
               VirtualDevice dev = null;
               for (VirtualDevice device : devices) {
                  if (device.getKey() == key.intValue()) {
                     dev = device;
                     break;
                  }
               }
               Assert.notNull(dev, "Vm " + this.vmMoRef + " doesn't have device with key " + key);

               VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
               spec.setDevice(dev);
               spec.setFileOperation(VirtualDeviceConfigSpecFileOperation.DESTROY);
               spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
               specs.add(spec);
            }

            VirtualMachineConfigSpec vmSpec = new VirtualMachineConfigSpec();
            vmSpec.getDeviceChange().addAll(specs);

            return this.vcSubsystem.getService().reconfigVMTask(this.vmMoRef, vmSpec);
         } else {
            throw new CPInvalidParameterException("Vm " + this.vmMoRef + " has no disk.", "vmMoRef", CPInvalidParameterException.Reason.NullOrEmpty);
         }
      }
   }

   private static class GetVmFileLayoutMethod implements IVcMethodCall<VcType.VmFileLayout> {
      private final VcSubsystem25 vcSubsystem;
      private final ManagedObjectReference vmMoRef;

      public GetVmFileLayoutMethod(VcSubsystem25 vcSubsystem, ManagedObjectReference vmMoRef) {
         Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
         Assert.that(vmMoRef != null, "Vm moid cannot be null.");
         this.vcSubsystem = vcSubsystem;
         this.vmMoRef = vmMoRef;
      }

      public VcType.VmFileLayout invoke() throws CPVcSubsystemException, CPVcException {
         List<VcType.DiskLayout> disks = new ArrayList<>();
         String[] configFiles = new String[0];
         VcType.VmFileLayout ret = new VcType.VmFileLayout(configFiles, disks.toArray(new VcType.DiskLayout[0]));
         VirtualMachineFileLayout layout = this.vcSubsystem.<VirtualMachineFileLayout>getSingleProperty(this.vmMoRef, "layout", VirtualMachineFileLayout.class);
         if (layout != null) {
            if (layout.getDisk() != null && layout.getDisk().size() > 0) {
               for (VirtualMachineFileLayoutDiskLayout disk : layout.getDisk()) {
                  disks.add(new VcType.DiskLayout(disk.getKey(), disk.getDiskFile().<String>toArray(new String[0])));
               }
            }

            if (layout.getConfigFile() != null && layout.getConfigFile().size() > 0) {
               configFiles = layout.getConfigFile().<String>toArray(new String[0]);
            }
            ret = new VcType.VmFileLayout(configFiles, disks.toArray(new VcType.DiskLayout[0]));
         }

         return ret;
      }
   }

   private static class GetNfcTicketByDiskKeyMethod implements IVcMethodCall<VcType.HostServiceTicket> {
      private final ManagedObjectReference vmMoRef;
      private final int diskKey;
      private final VcSubsystem25 vcSubsystem;

      public GetNfcTicketByDiskKeyMethod(VcSubsystem25 vcSubsystem, ManagedObjectReference vmMoRef, int diskKey) {
         Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
         Assert.that(vmMoRef != null, "Vm moid cannot be null.");
         Assert.that(diskKey >= 0, "Disk key should be a positive value.");

         this.vcSubsystem = vcSubsystem;
         this.vmMoRef = vmMoRef;
         this.diskKey = diskKey;
      }

      public VcType.HostServiceTicket invoke() throws Exception {
         HostServiceTicket ticket = this.vcSubsystem.getService().nfcRandomAccessOpenDisk(this.vcSubsystem.getNfcService(), this.vmMoRef, this.diskKey, null);
         if (ticket == null) {
            return null;
         }
         return new VcType.HostServiceTicket(ticket.getService(), ticket.getHost(), ticket.getPort(), ticket.getSessionId(),
               this.vcSubsystem.vimConfig.getValidateCertificate() ? ticket.getSslThumbprint() : null);
      }
   }

   private static class ReconfigVmMethod implements IVcMethodCall<ManagedObjectReference> {
      private final VcSubsystem25 vcSubsystem;
      private final ManagedObjectReference vmMor;
      private final VirtualMachineConfigSpec configSpec;

      public ReconfigVmMethod(VcSubsystem25 vcSubsystem, ManagedObjectReference vmMor, VirtualMachineConfigSpec configSpec) {
         Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
         Assert.that(vmMor != null, "Mor of vm to reconfigVM cannot be null.");
         Assert.that(configSpec != null, "Invalid config spec for reconfigVM");

         this.vcSubsystem = vcSubsystem;
         this.configSpec = configSpec;
         this.vmMor = vmMor;
      }

      public ManagedObjectReference invoke() throws Exception {
         return this.vcSubsystem.getService().reconfigVMTask(this.vmMor, this.configSpec);
      }
   }

   private static class CreateLinkedCloneMethod implements IVcMethodCall<ManagedObjectReference> {
      private final VcSubsystem25 vcSubsystem;
      private final String vmName;
      private final ManagedObjectReference ssMoRef;
      private final String dsPath;

      public CreateLinkedCloneMethod(VcSubsystem25 vcSubsystem, String vmName, ManagedObjectReference ssMoRef, String dsPath) {
         Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
         Assert.that(StringUtils.isNotEmpty(vmName), "The vmName argument should not be null.");
         Assert.that(ssMoRef != null, "The MoId of the snapshot should not be null.");
         Assert.that(StringUtils.isNotEmpty(dsPath), "The datastore path for the linked clone should be specified.");

         this.vcSubsystem = vcSubsystem;
         this.vmName = vmName;
         this.ssMoRef = ssMoRef;
         this.dsPath = dsPath;
      }

      public ManagedObjectReference invoke() throws Exception {
         return this.vcSubsystem.getService().createLinkedCloneTask(this.ssMoRef, this.vmName, this.dsPath, false);
      }
   }

   private static class RegisterVmMethod implements IVcMethodCall<ManagedObjectReference> {
      private final VcSubsystem25 vcSubsystem;
      private final ManagedObjectReference folderMor;
      private final String vmName;
      private final ManagedObjectReference resourcePoolMor;
      private final String dsPath;
      private final ManagedObjectReference hostMor;

      public RegisterVmMethod(VcSubsystem25 vcSubsystem, ManagedObjectReference folderMor, String vmName, String dsPath, ManagedObjectReference resourcePoolMor, ManagedObjectReference hostMoRef) {
         Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
         Assert.that(folderMor != null, "The folder where to register the VM should be specified.");
         Assert.that(StringUtils.isNotEmpty(vmName), "The vmName argument should not be null.");
         Assert.that(StringUtils.isNotEmpty(dsPath), "The datastore path for the linked clone should be specified.");
         Assert.that(resourcePoolMor != null, "The resourcePoolMoId argument should not be null.");

         this.vcSubsystem = vcSubsystem;
         this.vmName = vmName;
         this.folderMor = folderMor;
         this.resourcePoolMor = resourcePoolMor;
         this.dsPath = dsPath;
         this.hostMor = hostMoRef;
      }

      public ManagedObjectReference invoke() throws Exception {
         return this.vcSubsystem.getService().registerVMTask(this.folderMor, this.dsPath, this.vmName, false, this.resourcePoolMor, this.hostMor);
      }
   }

   private static class DestroyEntityMethod implements IVcMethodCall<ManagedObjectReference> {
      private final VcSubsystem25 vcSubsystem;
      private final ManagedObjectReference mor;

      public DestroyEntityMethod(VcSubsystem25 vcSubsystem, ManagedObjectReference mor) {
         Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
         Assert.that(mor != null, "Entity moref cannot be null.");

         this.vcSubsystem = vcSubsystem;
         this.mor = mor;
      }

      public ManagedObjectReference invoke() throws Exception {
         return this.vcSubsystem.getService().destroyTask(this.mor);
      }
   }

   private static class SetMachineDotIdMethod implements IVcMethodCall<ManagedObjectReference> {
      private final VcSubsystem25 vcSubsystem;
      private final ManagedObjectReference vmMor;
      private final String value;

      public SetMachineDotIdMethod(VcSubsystem25 vcSubsystem, String value, ManagedObjectReference vmMor) {
         Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
         Assert.that(vmMor != null, "The MoId of the VM should not be null.");
         Assert.that(StringUtils.isNotEmpty(value), "The machine.id value should not be null.");

         this.vcSubsystem = vcSubsystem;
         this.vmMor = vmMor;
         this.value = value;
      }

      public ManagedObjectReference invoke() throws Exception {
         OptionValue machineDoIdOption = new OptionValue();
         machineDoIdOption.setValue(this.value);
         machineDoIdOption.setKey("machine.id");
         VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
         spec.getExtraConfig().add(machineDoIdOption);

         return this.vcSubsystem.getService().reconfigVMTask(this.vmMor, spec);
      }
   }

   @Override
   public String toString() {
      return String.format(
         "VC URL: %s, Username: %s", this.vimConfig.getServiceUrl(), this.vimConfig.getUsername()
      );
   }

   public String getDatacenter(ManagedObjectReference mor) throws CPVcSubsystemException, CPVcException {
      Assert.notNull(mor, "Null parameter: mor");
      Assert.that(StringUtils.isNotEmpty(mor.getType()), "Null or empty parameter: mor.type");
      Assert.that(StringUtils.isNotEmpty(mor.getValue()), "Null or empty parameter: mor.value");

      String datacenterMoId = "";
      if (log.isDebugEnabled()) {
         log.debug("Getting datacenter for " + mor.getType() + " with MoId " + mor.getValue());
      }

      MoType desiredMoType = MoType.DATACENTER;

      final String TRAVERSE_PARENT = "traverseParent"; // used to reference the traversal spec with that name

      // The property spec defines which properties we want from what objects
      // We want the name of the datacenter.
      PropertySpec propertySpec = new PropertySpec();
      propertySpec.setAll(Boolean.valueOf(false)); // do not want all
      propertySpec.getPathSet().add(desiredMoType.getNameProperty());
      propertySpec.setType(MoType.DATACENTER.toString());

      // Refers back to the traversal spec below so the walk up the parent chain recurses
      SelectionSpec recurseSpec = new SelectionSpec();
      recurseSpec.setName(TRAVERSE_PARENT); // keep the name so we can reference this

      // Follows the parent property of any managed entity, recursing through recurseSpec
      TraversalSpec managedEntityToParent = new TraversalSpec();
      managedEntityToParent.setType(MoType.MANAGED_ENTITY.toString());
      managedEntityToParent.setPath("parent");
      managedEntityToParent.setSkip(Boolean.valueOf(false));
      managedEntityToParent.getSelectSet().add(recurseSpec);
      managedEntityToParent.setName(TRAVERSE_PARENT);

      // Start from the given object, skipping it, and walk up through its parents
      ObjectSpec objectSpec = new ObjectSpec();
      objectSpec.setObj(mor);
      objectSpec.setSkip(Boolean.valueOf(true));
      objectSpec.getSelectSet().add(managedEntityToParent);

      // Combine the property and object specs into a filter spec
      final PropertyFilterSpec spec = new PropertyFilterSpec();
      spec.getPropSet().add(propertySpec);
      spec.getObjectSet().add(objectSpec);

      ObjectContent[] filteredObjects = callVcMethod(
         new IVcMethodCall<ObjectContent[]>() {
            @Override
            public ObjectContent[] invoke() throws Exception {
               return retrieveProperties(Arrays.asList(spec));
            }
         }, new VcOperationContext(VcOperationContext.VcOperation.RetrieveProperties, mor)
      );

      String errorMsg = String.format("Unable to find datacenter for %s with MoId %s.",
         mor.getType(), mor.getValue());

      if (filteredObjects == null || filteredObjects.length == 0) {
         throw new CPVcUnexpectedResultException(errorMsg, this.vimConfig.getServiceUrl(), this.vimConfig.getUsername());
      }

      // Walk the returned objects and take the first datacenter
      for (ObjectContent filteredObj : filteredObjects) {
         ManagedObjectReference obj = filteredObj.getObj();
         if (StringUtils.equals(obj.getType(), desiredMoType.toString())) {
            datacenterMoId = obj.getValue();
            break;
         }
      }

      if (StringUtils.isEmpty(datacenterMoId)) {
         throw new CPVcUnexpectedResultException(errorMsg, this.vimConfig.getServiceUrl(), this.vimConfig.getUsername());
      }
      return datacenterMoId;
   }

   public String handleSearchDsGetDcMoId(String datastoreMoId, ManagedObjectReference task)
      throws CPVcSubsystemException, CPVcException {
      ManagedObjectReference datacenter = (ManagedObjectReference) getSingleProperty(task, "info.entity", ManagedObjectReference.class);
      return datacenter.getValue();
   }

}
