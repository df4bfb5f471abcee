package com.vmware.daas.cloneprep.vcsubsystem;
import com.vmware.daas.cloneprep.common.CPInvalidParameterException;
import com.vmware.daas.cloneprep.common.CPInvalidParentVmException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.profiling.VcProfileEntry;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.workflowengine.RequestId;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.ArrayOfVirtualDevice;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualMachineConfigInfo;
import com.vmware.vim25hic.VirtualMachineConfigOption;
import com.vmware.vim25hic.VirtualMachinePowerState;
import com.vmware.vim25hic.VirtualPCIPassthrough;
import com.vmware.vim25hic.VirtualPCIPassthroughVmiopBackingInfo;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.apache.commons.lang3.StringUtils;

/**
 * Vc subsystem implementation.
 */
public class VcSubsystem25 implements IVcSubsystem {

   private static final String ENVIRONMENT_BROWSER = "environmentBrowser";
   private static final Logger log = Logger.getLogger(VcSubsystem25.class);

   private VimClientConfig vimConfig;

   public interface IVcMethodCall<T> {
      public T invoke() throws Exception;
   }

   @Override
   public void addDisks(String vmMoId, VirtualDisk[] disks, VcTaskCompletionCallback vcTaskCb) {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Vm moid cannot be null.");
      Assert.notNullOrEmpty(disks, "Invalid virtual disks specified.");

      if (log.isDebugEnabled()) {
         for (VirtualDisk disk : disks) {
            log.debug("Adding disk " + disk.getFullDiskPath() + " to vm " + vmMoId);
         }
      }

      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

      AddDisksMethod addDisksMethod = new AddDisksMethod(this, vmMor, disks);
      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod = new VcExceptionHandler<ManagedObjectReference>(this, addDisksMethod,
            new VcOperationContext(VcOperationContext.VcOperation.AddDisk, vmMor));
      AsynchronousVcMethod asyncMethod = new AsynchronousVcMethod(this, exceptionHandlerMethod, false, vcTaskCb);
      asyncMethod.invoke();
   }


   @Override
   public String getVmMoId(String instanceUuid)
         throws CPVcSubsystemException, CPVcException, CPInvalidParameterException {
      if (StringUtils.isEmpty(instanceUuid)) {
         throw new CPInvalidParameterException("bios uuid is null!",
               "biosUuid",
               CPInvalidParameterException.Reason.NullOrEmpty);
      }
      ManagedObjectReference ret = callVcMethod(
            new IVcMethodCall<ManagedObjectReference>() {
               @Override
               public ManagedObjectReference invoke() throws Exception {
                  return getService().findByUuid(getSearchIndex(), null, instanceUuid, true, true);
               }
            },
            new VcOperationContext(VcOperationContext.VcOperation.FindVmMoId));

      if (ret == null) {
         if (log.isDebugEnabled()) {
            log.debug("VM with instanceUuid = " + instanceUuid + " is not found on VC.");
         }
         return null;
      }

      return ret.getValue();
   }

   @Override
   public String getVmBiosUuid(String vmMoId, boolean retryIfEmpty)
         throws CPVcSubsystemException, CPVcException, CPVcUnexpectedResultException {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Vm MoId is null!");

      final ManagedObjectReference vmRef = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      final int MAX_RETRIES = 20;
      int retryCount = MAX_RETRIES;
      VirtualMachineConfigInfo vmConfig;
      boolean retry;

      do {
         vmConfig = getSingleProperty(vmRef, "config", VirtualMachineConfigInfo.class);
         retry = retryIfEmpty &&
                 StringUtils.isEmpty(vmConfig.getUuid()) &&
                 retryCount > 0;

         --retryCount;

         if (retry) {
            try {
               TimeUnit.SECONDS.sleep(5);
            } catch (final InterruptedException e) {
               log.debug("Interrupted while sleeping. Continuing");
               Thread.currentThread().interrupt();
            }
         }
      } while (retry);

      if (retryIfEmpty && StringUtils.isEmpty(vmConfig.getUuid())) {
         log.info("BIOS uuid could not be retried for VM: " + vmMoId +
                 " after " + MAX_RETRIES + " of retries");
         throw new CPVcUnexpectedResultException("Empty uuid returned.",
                                                 vimConfig.getServiceUrl(),
                                                 vimConfig.getUsername());
      }
      return vmConfig.getUuid();
   }

   @Override
   public VirtualMachine getVirtualMachine(String vmMoId) throws CPVcSubsystemException,
         CPVcException, CPInvalidParentVmException, CPVcUnexpectedResultException {
      Assert.notNullOrEmpty(vmMoId, "Vm moid cannot be null or empty.");

      if (log.isDebugEnabled()) {
         log.debug("Getting virtual machine object for vm " + vmMoId);
      }

      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

      ObjectContent[] objs =
            getObjectProperties(vmMor,
                  VirtualMachine.getPropertySet().getPathSet().toArray(new String[0]));

      if (objs == null || objs.length != 1) {
         throw new CPVcUnexpectedResultException(
               String.format("Error reading VM %s properties.", vmMoId),
               vimConfig.getServiceUrl(),
               vimConfig.getUsername());
      }

      ObjectContent vmContent = objs[0];
      if (!vmMoId.equals(vmContent.getObj().getValue())) {
         throw new CPVcUnexpectedResultException(
               String.format("Properties retrieved for different VM: %s than requested: %s", vmContent.getObj().getValue(), vmMoId),
               vimConfig.getServiceUrl(),
               vimConfig.getUsername());
      }

      final VirtualMachine ret = new VirtualMachine(vmContent, vmMoId,
            vimConfig.getServiceUrl(),
            vimConfig.getUsername());

      // update config options status
      if (StringUtils.isEmpty(ret.getEnvBrowser())
            || StringUtils.isEmpty(ret.getResourcePool())) {
         StringBuilder reasonMessage = new StringBuilder();
         if (StringUtils.isEmpty(ret.getEnvBrowser())) {
            reasonMessage.append("No MoId received for " + ENVIRONMENT_BROWSER + ".\n");
         }
         if (StringUtils.isEmpty(ret.getResourcePool())) {
            reasonMessage.append("No MoId received for resourcePool.\n");
         }
         if (ret.getConfig().isTemplate()) {
            reasonMessage.append("Possible reason: VM is a template.\n");
            throw new CPInvalidParentVmException(reasonMessage.toString(), CPInvalidParentVmException.Reason.VmIsTemplate);
         }
         throw new CPVcUnexpectedResultException(reasonMessage.toString(),
               vimConfig.getServiceUrl(),
               vimConfig.getUsername());
      } else {
         final ManagedObjectReference envBrowser = MoType.ENVIRONMENT_BROWSER.getMoRef(ret.getEnvBrowser());
         ret.setVmConfigOptions(
               callVcMethod(
                     new IVcMethodCall<VmConfigOptions>() {
                        @Override
                        public VmConfigOptions invoke() throws Exception {
                           VirtualMachineConfigOption vmCfgOption =
                                 getService().queryConfigOption(envBrowser, null, null);
                           return new VmConfigOptions(ret.getVersion(), ret.getResourcePool(), vmCfgOption);
                        }
                     },
                     new VcOperationContext(VcOperationContext.VcOperation.GetConfigOptions, envBrowser)));
      }
      return ret;
   }

   public ObjectContent getObjectContent(ManagedObjectReference moRef,
         String[] pathSet)
               throws CPVcSubsystemException, CPVcException
   {
      Assert.notNull(moRef, "Mor cannot be null.");

      if (log.isDebugEnabled()) {
         log.debug("Getting " + moRef.getType() + " object for moid=" + moRef.getValue());
      }
      ObjectContent[] objs = getObjectProperties(moRef, pathSet);
      if (objs == null || objs.length != 1) {
         throw new CPVcUnexpectedResultException(String
               .format("Error reading %s %s properties.", moRef.getType(),
                     moRef.getValue()),
               vimConfig.getServiceUrl(),
               vimConfig.getUsername());
      }
      return objs[0];
   }

   @Override
   public ObjectContent[] getObjectContents(Set<String> moids,
         MoType type,
         String[] pathSet)
               throws CPVcSubsystemException, CPVcException
   {
      Assert.notNullOrEmpty(moids, "Mors cannot be null.");

      if (log.isDebugEnabled()) {
         log.debug("Getting " + type.toString() + " object for moids=" + Arrays.toString(moids.toArray()));
      }

      ObjectContent[] objs =
         getObjectProperties(moids, type, pathSet, true);

      return objs;
   }

   public String getVirtualMachineVgpuProfile(final String vmMoid)
         throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoid), "VM moid cannot be null.");

      final ManagedObjectReference vm = MoType.VIRTUAL_MACHINE.getMoRef(vmMoid);
      final ArrayOfVirtualDevice devices =
            getSingleProperty(vm, "config.hardware.device", ArrayOfVirtualDevice.class);
      if (devices == null) {
         return null; // no config.hardware.device property
      }
      final VirtualDevice[] vDevices = devices.getVirtualDevice().toArray(new VirtualDevice[]{});
      if (vDevices == null || vDevices.length == 0) {
         return null; // no devices present
      }

      for (VirtualDevice vd : vDevices) {
         if (vd instanceof VirtualPCIPassthrough) {
            VirtualPCIPassthrough ptDevice = (VirtualPCIPassthrough) vd;
            // only vGPU passthrough devices carry a profile
            if (ptDevice.getBacking() instanceof VirtualPCIPassthroughVmiopBackingInfo) {
               VirtualPCIPassthroughVmiopBackingInfo backing =
                     (VirtualPCIPassthroughVmiopBackingInfo) ptDevice.getBacking();
               return backing.getVgpu();// found vGPU; return the profile
            }
         }
      }
      return null;
   }

   public VirtualMachineConfigOption getVirtualMachineConfigOption(final String envBrowserMoid)
         throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(envBrowserMoid), "Environment browser moid cannot be null.");

      final ManagedObjectReference envBrowser = MoType.ENVIRONMENT_BROWSER.getMoRef(envBrowserMoid);
      return callVcMethod(
            new IVcMethodCall<VirtualMachineConfigOption>() {
               @Override
               public VirtualMachineConfigOption invoke() throws Exception {
                  return getService().queryConfigOption(envBrowser, null, null);
               }
            },
            new VcOperationContext(VcOperationContext.VcOperation.GetConfigOptions, envBrowser));
   }

   @Override
   public void removeDisks(String vmMoId,
                           Collection<Integer> diskKeys,
                           boolean destroyDisk,
                           VcTaskCompletionCallback vcTaskCb) {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "The MoId of the VM should be null.");
      Assert.notNullOrEmpty(diskKeys, "Invalid disk key specified.");

      if (log.isDebugEnabled()) {
         for (Integer diskKey : diskKeys) {
            log.debug("Removing disk with key " + diskKey + " from vm " + vmMoId
                  + " with destroy flag " + destroyDisk);
         }
      }

      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      RemoveDiskMethod removeDiskMethod =
            new RemoveDiskMethod(this, vmMor, diskKeys, destroyDisk);
      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod = new VcExceptionHandler<ManagedObjectReference>(this,
            removeDiskMethod, new VcOperationContext(VcOperationContext.VcOperation.RemoveDisk, vmMor));
      AsynchronousVcMethod asyncMethod = new AsynchronousVcMethod(this, exceptionHandlerMethod, false,
            vcTaskCb);
      asyncMethod.invoke();
   }

   @Deprecated
   @Override
   public VcType.HostServiceTicket getNfcTicketByDiskKey(String vmMoId, int diskKey)
         throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Invalid MoId passed.");
      Assert.that(diskKey >= 0, "Invalid disk key specified.");

      if (log.isDebugEnabled()) {
         log.debug("Getting NFC ticket for disk " + diskKey + " in vm " + vmMoId);
      }

      ManagedObjectReference vmMoRef = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      VcExceptionHandler<VcType.HostServiceTicket> method =
            new VcExceptionHandler<VcType.HostServiceTicket>(this,
                  new GetNfcTicketByDiskKeyMethod(this, vmMoRef, diskKey),
                  new VcOperationContext(VcOperationContext.VcOperation.GetNfcTicket, vmMoRef));

      VcType.HostServiceTicket ret = method.invoke();
      if (ret == null) {
         throw new CPVcUnexpectedResultException(String.format(
               "Unable to get NFC ticket for vm %s and diskKey %s.", vmMoId, diskKey),
               vimConfig.getServiceUrl(),
               vimConfig.getUsername());
      }

      if (log.isDebugEnabled()) {
         log.debug("Recevied the NFC ticket for disk " + diskKey + " in vm " + vmMoId);
      }

      return ret;
   }

   @Override
   public void powerOn(String vmMoId, String hostMoId, VcTaskCompletionCallback vcTaskCb) {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "The MoId of the VM should not be null");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Powering on vm " + vmMoId);
      }

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      final ManagedObjectReference hostMor = StringUtils.isNotEmpty(hostMoId)
            ? MoType.HOST.getMoRef(hostMoId)
            : null;
      callVcMethodAsync(
            new IVcMethodCall<ManagedObjectReference>() {
               @Override
               public ManagedObjectReference invoke() throws Exception {
                  return getService().powerOnVMTask(vmMor, hostMor);
               }
            }, vcTaskCb, false, new VcOperationContext(VcOperationContext.VcOperation.PowerOn, vmMor));
   }

   @Override
   public void powerOff(String vmMoId, VcTaskCompletionCallback vcTaskCb) {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "The MoId of the VM should not be null");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Powering off vm " + vmMoId);
      }

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      callVcMethodAsync(
            new IVcMethodCall<ManagedObjectReference>() {
               @Override
               public ManagedObjectReference invoke() throws Exception {
                  return getService().powerOffVMTask(vmMor);
               }
            }, vcTaskCb, false, new VcOperationContext(VcOperationContext.VcOperation.PowerOff, vmMor));
   }

   @Override
   public void waitForPowerOff(String vmMoId, VcTaskCompletionCallback vcTaskCb, long timeout) {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "The MoId of the VM should not be null.");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

      log.debug("Tracking power off state for vm {}", vmMoId);

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      callVcMethodAsync(
            new IVcMethodCall<ManagedObjectReference>() {
               @Override
               public ManagedObjectReference invoke() throws Exception {
                  return null;
               }
            }, vcTaskCb, false,
            new VcOperationContext(VcOperationContext.VcOperation.WaitForPowerOffVm, vmMor), timeout);
   }

   @Override
   public void shutdownGuest(String vmMoId)
         throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Invalid VM MoId passed.");

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      callVcMethod(
            new IVcMethodCall<Object>() {
               @Override
               public Object invoke() throws Exception {
                  getService().shutdownGuest(vmMor);
                  return null;   // no return value, just check for exceptions
               }
            },
            new VcOperationContext(VcOperationContext.VcOperation.ShutdownGuest, vmMor));
   }

   public <T> T callVcMethod(IVcMethodCall<T> vcMethod, VcOperationContext vcOperationContext)
         throws CPVcSubsystemException, CPVcException {
      Assert.that(vcMethod != null, "Invalid delegate passed.");
      VcExceptionHandler<T> exceptionHandlerMethod =
            new VcExceptionHandler<T>(this, vcMethod, vcOperationContext);

      ProfileEntry pe = null;
      if (VcSubsystemFactory.getProfilingInfo().isEnable()) {
         pe = new VcProfileEntry(getServiceUrl(), null);
         final String requestId = RequestId.get();

         // a missing request ID is reported as "system"
         pe.addProfileDetail(ProfileEntry.ProfileField.REQUEST_ID, requestId == null ? "system" : requestId);

         if (vcOperationContext != null) {
            pe.addProfileDetail(ProfileEntry.ProfileField.API_NAME,
                  vcOperationContext.getOperation().getVcMethodName());
            pe.addProfileDetail(ProfileEntry.ProfileField.API_VARIANT,
                  vcOperationContext.getOperation().name());
         }
         pe.goRun();
      }

      T t = exceptionHandlerMethod.invoke();
      if (VcSubsystemFactory.getProfilingInfo().isEnable() &&
            pe != null) {
         pe.end();
         if (log.isDebugEnabled())
         {
            log.debug(pe.getProfile());
         }
      }
      return t;
   }

   public ManagedObjectReference callVcMethodAsync(IVcMethodCall<ManagedObjectReference> vcMethod,
         VcTaskCompletionCallback vcTaskCb, boolean isResultsExpected, VcOperationContext vcOperationContext) {
      return callVcMethodAsync(vcMethod, vcTaskCb, isResultsExpected, vcOperationContext, -1);
   }

   public ManagedObjectReference callVcMethodAsync(IVcMethodCall<ManagedObjectReference> vcMethod,
         VcTaskCompletionCallback vcTaskCb, boolean isResultsExpected, VcOperationContext vcOperationContext, long timeout) {
      Assert.that(vcMethod != null, "Invalid delegate passed.");
      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
            new VcExceptionHandler<ManagedObjectReference>(this, vcMethod, vcOperationContext);
      AsynchronousVcMethod asyncMethod =
            new AsynchronousVcMethod(this, exceptionHandlerMethod, isResultsExpected, vcTaskCb, timeout);
      return asyncMethod.invoke();
   }

   @Override
   public boolean isVmPoweredOff(String vmMoId)
         throws CPVcSubsystemException, CPVcException {
      return getPowerState(vmMoId) ==
            com.vmware.vim25hic.VirtualMachinePowerState.POWERED_OFF;
   }

   private VirtualMachinePowerState getPowerState(final String vmMoId)
         throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "The MoId of the VM should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Getting power state for vm " + vmMoId);
      }

      return getSingleProperty(vmMoId, MoType.VIRTUAL_MACHINE, "runtime.powerState",
            VirtualMachinePowerState.class);
   }

}
