package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.InsufficientGraphicsResourcesFault;
import com.vmware.vim25hic.MethodFault;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Action that powers on a VM.
 */
public class PowerOnVmAction extends VcAction {

   /**
    * Class used as input parameter to execute the {@link PowerOnVmAction}.
    */
   public static class ExecuteParam implements ActionInParam {

      private String vmMoId;
      private boolean isVgpu;
      private String hostMoId;
      private List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks;
      private InternalVmViewGenerator.LinkFilter filter;
      private boolean isLocalDS;

      public ExecuteParam(String vmMoId, boolean isVgpu) {
         this.vmMoId = vmMoId;
         this.isVgpu = isVgpu;
      }

      public ExecuteParam(String vmMoId) {
         this(vmMoId, false);
      }

      /**
       * This delegates with a null host, so the caller leaves host choice to VC unless the vGPU
       * path picks one.
       */
      public ExecuteParam(String vmMoid, boolean useVgpu,
                          List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks,
                          InternalVmViewGenerator.LinkFilter filter, boolean isLocalDS) {
         this(vmMoid, useVgpu, fullLinks, filter, isLocalDS, null);
      }

      public ExecuteParam(String vmMoid, boolean useVgpu,
                          List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks,
                          InternalVmViewGenerator.LinkFilter filter, boolean isLocalDS,
                          String hostMoId) {
         this(vmMoid, useVgpu);
         this.fullLinks = fullLinks;
         this.filter = filter;
         this.isLocalDS = isLocalDS;
         this.hostMoId = hostMoId;
      }

      /**
       * isVgpu stays false here and no filter is set, so this form never enters the vGPU path.
       */
      public ExecuteParam(String vmMoId, String hostMoId) {
         this.vmMoId = vmMoId;
         this.hostMoId = hostMoId;
      }

      public String getVmMoId() {
         return vmMoId;
      }

      public boolean isVgpu() {
         return isVgpu;
      }

      public String getHostMoId() {
         return hostMoId;
      }

      public List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> getFullLinks() {
         return fullLinks;
      }

      public InternalVmViewGenerator.LinkFilter getFilter() {
         return filter;
      }
   }

   private static final Logger logger = Logger.getLogger(PowerOnVmAction.class);

   private String vmMoId;
   private String cloneName;
   private String hostMoId;
   private String profileId;

   /**
    * This commits vGPU slots on the chosen host: true after a successful power-on, false on any
    * other status. On success the VM's host is also updated in the inventory first.
    */
   public class VgpuPowerOnVmCallback extends VcCompletionCallback {

      private VgpuPowerOnVmCallback(VcAction action) {
         super(action);
      }

      @Override
      public void invoke(VcTaskStatus status, Object result) {
         try {
            if (isFastRefresh) {
               // Fast refresh: no vGPU slot commit and no host update.
               return;
            }
            if (status == VcTaskStatus.Success) {
               // Ensure the host for the vm is correctly updated in the daas inventory.
               CPVirtualMachine vm = mVcSubsystem.getVirtualMachineByMoid(vmMoId);
               // If the VM is missing from the cache on success, neither the host update nor the
               // slot commit happens.
               if (vm != null) {
                  vm.updateHost(hostMoId);
                  mVcSubsystem.commitVGpuSlotsForPowerOn(hostMoId, vmMoId, cloneName,
                        profileId, true);
               }
            } else {
               mVcSubsystem.commitVGpuSlotsForPowerOn(hostMoId, vmMoId, cloneName, profileId,
                     false);
            }
         } catch (Exception e) {
            logger.warn("Exception encountered during callback handling", e);
         } finally {
            // This always runs, even when a fast refresh returned early or the slot commit threw,
            // so the action still completes.
            super.invoke(status, result);
         }
      }
   }

   /**
    * Hosts already picked by this instance, kept in insertion order. The set is passed to GPU host
    * selection and capped at three entries.
    */
   Set<String> hostsTried = new LinkedHashSet<>();
   private final String mVmName;
   private final boolean checkPowerState;
   private final boolean isFastRefresh;
   /**
    * Constructor
    *
    * @param parentTask
    *           task running the action.
    * @param vcSubsystem
    *           the vCenter subsystem.
    * @param vmName
    *           the vm name for reporting task performance. Can be empty if perf report not needed.
    */
   public PowerOnVmAction(Task parentTask, IVcSubsystem vcSubsystem, String vmName) {
      this(parentTask, vcSubsystem, vmName, true, null);
   }

   /**
    * Constructor
    *
    * @param parentTask
    *           task running the action.
    * @param vcSubsystem
    *           the vCenter subsystem.
    * @param vmName
    *           the vm name for reporting task performance. Can be empty if perf report not needed.
    * @param checkPowerState
    *           flag indicating whether to check power state.
    */
   public PowerOnVmAction(Task parentTask, IVcSubsystem vcSubsystem, String vmName, boolean checkPowerState, String rpMoid) {
      this(parentTask, vcSubsystem, vmName, checkPowerState, rpMoid, false);
   }

   /**
    * Constructor
    *
    * @param parentTask
    *           task running the action.
    * @param vcSubsystem
    *           the vCenter subsystem.
    * @param vmName
    *           the vm name for reporting task performance. Can be empty if perf report not needed.
    * @param checkPowerState
    *           flag indicating whether to check power state.
    * @param rpMoid
    *           pool moid
    * @param isFastRefresh
    *           is vgpu fast refresh
    */
   public PowerOnVmAction(Task parentTask, IVcSubsystem vcSubsystem, String vmName, boolean checkPowerState, String rpMoid,
                          boolean isFastRefresh) {
      super(parentTask, vcSubsystem, rpMoid);
      mVmName = vmName;
      if (logger.isDebugEnabled()) {
         logger.debug("Creating a new PowerOnVmAction for Task " + parentTask);
      }

      mSharesNum = 12;

      this.checkPowerState = checkPowerState;
      this.isFastRefresh = isFastRefresh;
   }

   /**
    * Executes the action.
    *
    * @param actionParams
    *           the parameter to power on the Vm.
    *
    * @throws CPException
    *            exception
    */
   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
            "actionParams is of the wrong type: " + actionParams.getClass().getName());
      ExecuteParam param = (ExecuteParam) actionParams;
      Assert.that(StringUtils.isNotEmpty(param.getVmMoId()), "Set VM Id before calling this method.");
      vmMoId = param.getVmMoId();
      hostMoId = param.getHostMoId();

      // On the first fast refresh attempt no vGPU host is selected
      if (param.isVgpu() && !(isFastRefresh && hostsTried.isEmpty())) {
         // A vGPU parameter must carry a filter, since it is read directly here. The vGPU callback
         // replaces the current one, so the success and failure paths commit slots.
         profileId = param.filter.vGpuProfileId;
         this.vcCallback = new PowerOnVmAction.VgpuPowerOnVmCallback(this);
         CPVirtualMachine vm = mVcSubsystem.getVirtualMachineByMoid(vmMoId);
         Assert.notNull(vm, "VM not found: " + vmMoId);

         // On a local datastore no host is selected and hostsTried is left unchanged.
         if (param.isLocalDS) {
            // Local datastore: keep the VM's current host and use its name as clone name
            hostMoId = vm.getHost();
            cloneName = vm.getName();
         } else {
            hostMoId = mVcSubsystem.getBestGPUHostForPowerOn(param.getFullLinks(),
                  vm, param.getFilter(), hostsTried);

            // The failure goes through the vGPU callback. Its result is a plain CPException, not a
            // CPVcSubsystemException, so handleVcResult never retries it.
            if (hostMoId == null) {
               // Cannot power on if gpu host not found!
               this.vcCallback.invoke(VcTaskStatus.Error, new CPException(
                     "The amount of graphics resource available in the parent resource pool"
                           + " is insufficient for the power on operation " + vm.getName()));
               return;
            } else {
               if (logger.isDebugEnabled()) {
                  logger.debug("Host: " + hostMoId + " selected for powering on vGPU enabled vm "
                        + vm.getName());
               }
               addToHostTried(hostMoId);
            }
         }
      }

      // Cancellation is checked only after host selection, so a canceled action may already have
      // recorded a tried host.
      Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");
      if (logger.isDebugEnabled()) {
         logger.debug("Going to execute action " + this);
      }

      // An already powered-on VM is reported as success without calling VC. With the vGPU
      // callback, that also updates the host and commits the slots.
      if (checkPowerState) {
         boolean isPoweredOff = mVcSubsystem.isVmPoweredOff(vmMoId);
         if (isPoweredOff) {
            mVcSubsystem.powerOn(vmMoId, hostMoId, this.vcCallback);
         } else {
            logger.info("VM: " + param.getVmMoId() + " is not powered off.  No op.");
            this.vcCallback.invoke(VcTaskStatus.Success, null);
         }
      } else {
         mVcSubsystem.powerOn(vmMoId, hostMoId, this.vcCallback);
      }
   }

   // Keeps at most three tried hosts, dropping the oldest one first
   private void addToHostTried(String hostMoId) {
      // For example, if A, B and C were tried, adding D drops A and leaves B, C, D. Re-adding a
      // host already in the set keeps its old position, but the oldest entry is still dropped at
      // size three.
      if (hostsTried.size() >= 3) {
         String oldestHost = hostsTried.iterator().next();
         hostsTried.remove(oldestHost);
      }
      hostsTried.add(hostMoId);
   }

   @Override
   protected void handleVcResult(VcTaskStatus status, Object result,
         RetryOperation retryOperation) {
      if (StringUtils.isNotEmpty(mVmName) && logger.isDebugEnabled()) {
         logger.debug("Perf:SviPowerOnAction.Done; vmName=" + mVmName);
      }
      // Only an insufficient-graphics fault is retried, and it uses a fixed delay. Success,
      // timeouts and all other errors are never retried.
      if (status == VcTaskStatus.Error) {
         retryOperation.retry = false;
         if (result instanceof CPVcSubsystemException) {
            MethodFault fault = ((CPVcSubsystemException) result).getVcFault();

            if ((Object) fault instanceof InsufficientGraphicsResourcesFault) {
               retryOperation.retry = true;
               retryOperation.fixedDelay = true;
            }
         }
      }
   }
}
