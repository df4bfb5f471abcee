package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.action.VcAction;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.cache.CacheManager;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.FileQueryFlags;
import com.vmware.vim25hic.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.VirtualMachineConfigSpec;
import com.vmware.vim25hic.VirtualMachineMovePriority;
import com.vmware.vim25hic.VirtualMachinePowerState;
import com.vmware.vim25hic.VirtualMachineRelocateSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.apache.commons.lang3.StringUtils;

public class VcSubsystem25 implements IVcSubsystem {

   private static final Logger log = Logger.getLogger(VcSubsystem25.class);
   private VimClientConfig vimConfig;
   private final CacheManager cm;

   public interface IVcMethodCall<T> {
      T invoke() throws Exception;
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

      @Override
      public ManagedObjectReference invoke() throws Exception {
         ManagedObjectReference taskMoRef = vcSubsystem.getService().destroyTask(mor);
         return taskMoRef;
      }
   }

   @Override
   public Map<String,CPVirtualMachine.VmRuntimeProperties> getVmsRuntimeProperitesMap(Set<String> moids)
         throws CPVcSubsystemException, CPVcException {
      Map<String,CPVirtualMachine.VmRuntimeProperties> vmRuntimeProperitesMap =
            new HashMap<String,CPVirtualMachine.VmRuntimeProperties>();
      if (moids == null || moids.isEmpty()) {
         return vmRuntimeProperitesMap;
      }
      if (log.isDebugEnabled()) {
         log.debug("Getting runtime.powerState, runtime.host and " +
                   (this.getVcVersion().isGen3() ? "runtime.instantCloneFrozen" : "runtime.quiescedForkParent") +
                   " for moids= " + Arrays.toString(moids.toArray()));
      }

      String[] properties = null;
      if (this.getVcVersion().isGen3()) {
         properties = new String[] {"runtime.powerState", "runtime.instantCloneFrozen", "runtime.host"};
      } else  {
         properties = new String[] {"runtime.powerState", "runtime.quiescedForkParent", "runtime.host"};
      }
      ObjectContent[] objs = getObjectProperties(moids, MoType.VIRTUAL_MACHINE, properties, true);
      for (ObjectContent obj : objs) {
         List<DynamicProperty> props = obj.getPropSet();
         if (!props.isEmpty()) {
            VirtualMachinePowerState vmPowerState = null;
            Boolean isQuiesced = false;
            CPVirtualMachine.VmRuntimeProperties vmRuntimeProperties = new CPVirtualMachine.VmRuntimeProperties();
            for (DynamicProperty prop : props) {
               if (prop.getName().equals("runtime.powerState")) {
                  vmPowerState = (VirtualMachinePowerState) prop.getVal();
               } else if (prop.getName().equals("runtime.host")) {
                  ManagedObjectReference hostMor = (ManagedObjectReference) prop.getVal();
                  if (hostMor != null) {
                     vmRuntimeProperties.setRuntimeHost(hostMor.getValue());
                  }
               } else {
                  isQuiesced = (Boolean) prop.getVal();
               }
            }
            ManagedObjectReference vmMor = obj.getObj();
            vmRuntimeProperties.setUnQuiesced(!isQuiesced);
            vmRuntimeProperties.setPoweredOff(vmPowerState == VirtualMachinePowerState.POWERED_OFF);
            vmRuntimeProperitesMap.put(vmMor.getValue(), vmRuntimeProperties);
         }
      }
      return vmRuntimeProperitesMap;
   }

   @Override
   public void destroyEntity(String moId, VcTaskCompletionCallback vcTaskCb) {
      Assert.that(StringUtils.isNotEmpty(moId), "The MoId should not be null.");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");
      if (log.isDebugEnabled()) {
         log.debug("Destroying entity " + moId);
      }
      ManagedObjectReference mor = MoType.MANAGED_ENTITY.getMoRef(moId);
      DestroyEntityMethod DestroyEntityMethod1 = new DestroyEntityMethod(this, mor);
      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
            new VcExceptionHandler<ManagedObjectReference>(this, DestroyEntityMethod1,
                  new VcOperationContext(VcOperationContext.VcOperation.DestroyEntity, mor));
      AsynchronousVcMethod asyncMethod = new AsynchronousVcMethod(this, exceptionHandlerMethod, false, vcTaskCb);
      asyncMethod.invoke();
   }

   @Override
   public void makeDirectory(final String directoryName, final String datacenterMoId)
         throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(directoryName), "Invalid parameter: directoryName");
      Assert.that(StringUtils.isNotEmpty(datacenterMoId), "Invalid parameter: datacenterMoId");
      if (log.isDebugEnabled()) {
         log.debug("Make directory " + directoryName + " at datacenter " + datacenterMoId);
      }
      final ManagedObjectReference datacenter = MoType.DATACENTER.getMoRef(datacenterMoId);
      callVcMethod(new IVcMethodCall<Object>() {
         @Override
         public Object invoke() throws Exception {
            getService().makeDirectory(getFileManager(), directoryName, datacenter,
                  true /* If this flag is false, then an error is returned if
                          the parent directories do not exist. */);
            return null;
         }
      }, new VcOperationContext(VcOperationContext.VcOperation.MakeDirectory, getFileManager()));
   }

   @Deprecated
   @Override
   public void copyFile(String sourceName, String sourceDatacenter,
                        String destinationName, String destinationDatacenter, boolean force,
                        VcTaskCompletionCallback vcTaskCb)
         throws CPVcConnectionException {
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

      // Delays the call back by 2 seconds.
      VcTaskCompletionCallback delayedCb = new AbstractVcTaskCompletionCallback(vcTaskCb) {
         @Override
         public VcAction getAction() {
            return null;
         }
         @Override
         public void invoke(VcTaskStatus status, Object result) {
            try {
               TimeUnit.SECONDS.sleep(2);
            } catch (InterruptedException e) {
               log.debug("Interrupted in delayed call back. Continuing");
               Thread.currentThread().interrupt();
            }
            vcTaskCb.invoke(status, result);
         }

         @Override
         public ProfileEntry getProfileEntry() {
            return vcTaskCb.getProfileEntry();
         }
      };
      invokeCopyTask(sourceName, sourceDatacenter, destinationName, destinationDatacenter, force,
                     VcType.FileType.File, delayedCb);
   }

   @Deprecated
   @Override
   public void copyDisk(String sourceName, String sourceDatacenter,
                        String destinationName, String destinationDatacenter, boolean force,
                        VcTaskCompletionCallback vcTaskCb)
         throws CPVcConnectionException {
      invokeCopyTask(sourceName, sourceDatacenter, destinationName, destinationDatacenter, force,
                     VcType.FileType.VirtualDisk, vcTaskCb);
   }

   @Override
   public void searchDatastore(String hostDatastoreBrowserMoId, String datastorePath, String matchPattern,
                               final VcTaskCompletionCallback vcTaskCb) {
      Assert.that(hostDatastoreBrowserMoId != null, "Null browser moid passed.");
      Assert.that(StringUtils.isNotEmpty(datastorePath), "Empty datastorePath passed.");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

      String searchPattern = matchPattern;
      String logPattern = String.format("pattern %s", matchPattern);
      if (StringUtils.isEmpty(matchPattern)) {
         // No pattern given: use the wildcard, which matches everything.
         searchPattern = "*";
         logPattern = "no pattern";
      }

      final ManagedObjectReference hostDatastoreBrowser = MoType.DATASTORE_BROWSER.getMoRef(hostDatastoreBrowserMoId);
      final String stripedDSPath = StringUtils.stripEnd(datastorePath, "/");
      HostDatastoreBrowserSearchSpec spec = new HostDatastoreBrowserSearchSpec();
      if (log.isDebugEnabled()) {
         log.debug("Retrieving files in datastorePath " + stripedDSPath + " at datastore "
                 + hostDatastoreBrowserMoId + " having " + logPattern);
      }
      FileQueryFlags query = new FileQueryFlags();
      query.setFileType(true);
      query.setFileOwner(false);
      spec.setDetails(query);
      spec.getMatchPattern().add(searchPattern);
      final ManagedObjectReference dummyTask = new ManagedObjectReference();
      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            ManagedObjectReference t = getService().searchDatastoreTask(hostDatastoreBrowser, stripedDSPath, spec);
            dummyTask.setType(t.getType());
            dummyTask.setValue(t.getValue());
            return dummyTask;

         }
      }, new AbstractVcTaskCompletionCallback(vcTaskCb) {
         @Override
         public VcAction getAction() {
            return null;
         }
         @Override
         public void invoke(VcTaskStatus status, Object result) {
            if (status == VcTaskStatus.Success) {
               try {
                  handleSearchDatastoreResult(stripedDSPath, dummyTask, result, vcTaskCb);
               } catch (CPVcSubsystemException | CPVcException ex) {
                  vcTaskCb.invoke(VcTaskStatus.Error, ex);
               }
               return;
            }
            vcTaskCb.invoke(status, result);
         }

         @Override
         public ProfileEntry getProfileEntry() {
            return vcTaskCb.getProfileEntry();
         }
      }, true /* Need result from callback */,
      new VcOperationContext(VcOperationContext.VcOperation.SearchDatastore, hostDatastoreBrowser));

   }

   @Deprecated
   @Override
   public void deleteFile(final String name, final String datacenter, VcTaskCompletionCallback vcTaskCb)
         throws CPVcConnectionException {
      Assert.that(StringUtils.isNotEmpty(name), "Null or empty parameter: name");
      Assert.that(StringUtils.isNotEmpty(datacenter), "Null or empty parameter: datacenter");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");
      if (log.isDebugEnabled()) {
         log.debug("Deleting file " + name + " at datacenter " + datacenter);
      }
      final ManagedObjectReference dataCenterMoRef = MoType.DATACENTER.getMoRef(datacenter);
      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().deleteTask(getFileManager(),
                  dataCenterMoRef, name, VcType.FileType.File.toString());

         }
      },
      vcTaskCb, false, new VcOperationContext(VcOperationContext.VcOperation.DeleteFile, getFileManager()));
   }

   @Deprecated
   @Override
   public void setMachineDotId(String vmMoId, String value, VcTaskCompletionCallback vcTaskCb) {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "The MoId of the VM should not be null.");
      Assert.that(StringUtils.isNotEmpty(value), "The machine.id value should not be null.");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");
      if (log.isDebugEnabled()) {
         log.debug("Setting machine id of vm " + vmMoId + " to " + value);
      }
      ManagedObjectReference vmMoRef = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      SetMachineDotIdMethod setMachineDotIdMethod = new SetMachineDotIdMethod(this, value, vmMoRef);
      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
            new VcExceptionHandler<ManagedObjectReference>(this, setMachineDotIdMethod,
                  new VcOperationContext(VcOperationContext.VcOperation.SetMachineId, vmMoRef));
      AsynchronousVcMethod asyncMethod = new AsynchronousVcMethod(this, exceptionHandlerMethod, false, vcTaskCb);
      asyncMethod.invoke();
   }

   @Override
   public String datastoreMoIdToName(String dsMoId)
         throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(dsMoId), "Datastore moid cannot be null.");
      if (log.isDebugEnabled()) {
         log.debug("Getting datastore path for datastore mo id " + dsMoId);
      }
      String dsName =
            getSingleProperty(dsMoId, MoType.DATASTORE, MoType.DATASTORE.getNameProperty(), String.class);
      boolean hasValue = StringUtils.isNotEmpty(dsName);
      if (!hasValue) {
         throw new CPVcUnexpectedResultException(String.format("No path found for dsmoid %s.", dsMoId),
                                                 vimConfig.getServiceUrl(),
                                                 vimConfig.getUsername());
      }
      return String.format("[%s]", dsName);
   }

   @Override
   public VcType.VmFileLayout getVmFileLayout(String vmMoId)
         throws CPVcUnexpectedResultException, CPVcException, CPVcSubsystemException {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Vm moid cannot be null.");
      if (log.isDebugEnabled()) {
         log.debug("Getting file layout for vm " + vmMoId);
      }
      ManagedObjectReference vmMoRef = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      VcExceptionHandler<VcType.VmFileLayout> method = new VcExceptionHandler<VcType.VmFileLayout>(this, new GetVmFileLayoutMethod(this, vmMoRef),
            new VcOperationContext(VcOperationContext.VcOperation.GetFileLayout, vmMoRef));
      VcType.VmFileLayout ret = method.invoke();
      if (ret == null) {
         throw new CPVcUnexpectedResultException(String.format("Unable to find file layout for vm %s.", vmMoId),
               vimConfig.getServiceUrl(), vimConfig.getUsername());
      }
      return ret;
   }

   @Override
   public Collection<String> getVirtualDiskDescrFiles(String vmMoId) throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Vm moid cannot be null.");
      if (log.isDebugEnabled()) {
         log.debug("Getting disk descriptor files for vm " + vmMoId);
      }
      VcType.VmFileLayout vmLayout = getVmFileLayout(vmMoId);
      List<String> ret = new ArrayList<String>();
      for (VcType.DiskLayout disk : vmLayout.getDisk()) {
         if (disk.getDiskFile().length == 0) {
            throw new CPVcUnexpectedResultException("The main descriptor file for virtual disk should be present.",
                  vimConfig.getServiceUrl(), vimConfig.getUsername());
         }
         ret.add(disk.getDiskFile()[0]);
      }
      if (ret.size() == 0) {
         throw new CPVcUnexpectedResultException("A VM should at least have one virtual disk.",
               vimConfig.getServiceUrl(), vimConfig.getUsername());
      }
      return ret;
   }

   @Override
   public void reconfigVm(final String vmMoid, VirtualMachineConfigSpec reconfigSpec, VcTaskCompletionCallback vcTaskCb) {
      Assert.notNull(vmMoid, "The VM moid should not be null");
      Assert.notNull(vcTaskCb, "The VC task completion callback should not be null.");
      if (log.isDebugEnabled()) {
         log.debug("Configuring the vm " + vmMoid);
      }
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoid);
      ReconfigVmMethod reconfigVm = new ReconfigVmMethod(this, vmMor, reconfigSpec);
      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
            new VcExceptionHandler<ManagedObjectReference>(this, reconfigVm,
                  new VcOperationContext(VcOperationContext.VcOperation.ReconfigVm, vmMor));
      AsynchronousVcMethod asyncMethod = new AsynchronousVcMethod(this, exceptionHandlerMethod, false, vcTaskCb);
      asyncMethod.invoke();
   }

   @Override
   public void reconfigReplicaForIT(String vmMoid,
                                    String newItUuid)
         throws CPVcSubsystemException, CPVcException {
      Assert.notNull(vmMoid, "The VM moid should not be null");
      if (log.isDebugEnabled()) {
         log.debug("Configuring the replica VM " + vmMoid);
      }
      Map<VcConstants.ExtraConfigKey, String> xConfig = new HashMap<VcConstants.ExtraConfigKey, String>();
      xConfig.put(VcConstants.ExtraConfigKey.CP_INTERNAL_TEMPLATE_UUID, newItUuid);
      final List<OptionValue> extraConfigs = VcUtil.constructExtraConfigs(xConfig);
      VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
      reconfigSpec.getExtraConfig().addAll(extraConfigs);
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoid);
      ReconfigVmMethod reconfigVm = new ReconfigVmMethod(this, vmMor, reconfigSpec);
      callVcMethod(reconfigVm, new VcOperationContext(VcOperationContext.VcOperation.ReconfigVm, vmMor));
      cm.updateItUuidForReplicaVm(vmMoid, newItUuid);
   }

   @Override
   public void upgradeVm(VirtualMachine vm, final String version, VcTaskCompletionCallback vcTaskCb) {
      Assert.notNull(vm, "The VM should not be null");
      Assert.notNull(vcTaskCb, "The VC task completion callback should not be null.");
      if (log.isDebugEnabled()) {
         log.debug("Upgrading the vm " + vm.getVmMoId() + " to " + (version == null ? "the latest" : version));
      }
      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vm.getVmMoId());
      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().upgradeVMTask(vmMor, version);
         }
      }, vcTaskCb, false, new VcOperationContext(VcOperationContext.VcOperation.UpgradeVm, vmMor));
   }

   @Override
   public void relocateVm(String vmMoid, String hostMoid, VcTaskCompletionCallback vcTaskCb) {
      Assert.notNull(vmMoid, "The vm moid should not be null");
      Assert.notNull(hostMoid, "The host moid should not be null");
      Assert.notNull(vcTaskCb, "The VC task completion callback should not be null.");
      if (log.isDebugEnabled()) {
         log.debug("Relocating the vm " + vmMoid + " to host " + hostMoid);
      }
      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoid);
      ManagedObjectReference hostMor = MoType.HOST.getMoRef(hostMoid);
      final VirtualMachineRelocateSpec relSpec = new VirtualMachineRelocateSpec();
      relSpec.setHost(hostMor);
      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().relocateVMTask(vmMor, relSpec, VirtualMachineMovePriority.DEFAULT_PRIORITY);
         }
      }, vcTaskCb, false, new VcOperationContext(VcOperationContext.VcOperation.RelocateVm, vmMor));
   }

   @Override
   public <T> T getSingleProperty(String moId, MoType type, String propName, Class<T> clazz)
         throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(moId), "moid cannot be null.");
      Assert.notNull(type, "Object type cannot be null.");
      Assert.that(StringUtils.isNotEmpty(propName), "Property name cannot be null.");
      return getSingleProperty(type.getMoRef(moId), propName, clazz);
   }

   @Override
   public String getMoRefProperty(String moId, MoType type, String propName)
         throws CPVcSubsystemException, CPVcException {
      return getSingleProperty(moId, type, propName, ManagedObjectReference.class).getValue();
   }
}
