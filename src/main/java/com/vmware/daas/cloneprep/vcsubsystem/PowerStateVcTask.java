/*
 * Waits for one virtual machine to report the powered-off state and fires its callback when that
 * change arrives; it also orders itself by deadline through the Delayed interface. The deadline is
 * the inherited startTime plus the timeout given at construction, and isTimedOut, getDelay and
 * compareTo all derive from it. handleTaskChanges scans each batch of property changes for
 * runtime.powerState set to POWERED_OFF.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.PropertyChange;
import com.vmware.vim25hic.PropertyChangeOp;
import com.vmware.vim25hic.VirtualMachinePowerState;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * Task for tracking a VM's power state change to powered off
 *
 */
public class PowerStateVcTask extends VcTask implements Delayed {
   private static final Logger log = Logger.getLogger(PowerStateVcTask.class);
   private final long timeoutInMS;
   /**
    * Kept as the VM id so that compareTo can break deadline ties.
    */
   private final String vmMoId;

   /**
    * The callback parameter specifies the functor to be called when the
    * VM is powered off.
    *
    * @param viClient  VC subsystem client
    * @param vmMoRef   VM ManagedObjRef
    * @param vcTaskCb  Task Callback function
    * @param timeoutInSec    PowerState query timeout in seconds
    */
   public PowerStateVcTask(final VcSubsystem25 viClient,
                           final ManagedObjectReference vmMoRef,
                           final VcTaskCompletionCallback vcTaskCb,
                           final long timeoutInSec) {
      super(viClient, vmMoRef, vcTaskCb);
      Assert.notNull(vmMoRef, "The MoRef of the VM should be specified.");
      Assert.that(MoType.VIRTUAL_MACHINE.toString().equals(vmMoRef.getType()),
              "The MoRef should of type VM.");
      // Unlike LroVcTask, this task requires a callback.
      Assert.notNull(vcTaskCb, "Callback not defined");

      vmMoId = vmMoRef.getValue();
      // Converted once to milliseconds to match System.currentTimeMillis; for example, 300 seconds
      // becomes 300000 ms.
      this.timeoutInMS = timeoutInSec * 1000;

      log.debug("Monitoring power state for {}", vmMoId);
   }

   /**
    * Get the task end time.
    */
   public long getEndTime() {
      // For a start time of T ms and a 300-second timeout, this is T + 300000.
      return startTime + timeoutInMS;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isTimedOut() {
      // The comparison is inclusive, so the task counts as timed out from the exact end time
      // onward.
      return (getEndTime() <= System.currentTimeMillis());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public long getDelay(final TimeUnit unit) {
      // Negative once the deadline has passed. Converting to a coarser unit truncates, so 1500 ms
      // remaining reads as 1 second.
      return unit.convert(getEndTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int compareTo(final Delayed task) {
      // Only another PowerStateVcTask can be compared; any other Delayed implementation fails this
      // cast.
      final PowerStateVcTask psvcTask = (PowerStateVcTask) task;
      int ret = Long.compare(getEndTime(), psvcTask.getEndTime());
      if (ret == 0) {
         // Equal deadlines fall back to comparing VM ids, so tasks for different VMs with the same
         // deadline do not compare as equal.
         ret = vmMoId.compareTo(psvcTask.getMoRef().getValue());
      }
      return ret;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean handleTaskChanges(final PropertyChange[] changes) {
      VcTaskStatus taskStatus = VcTaskStatus.Success;
      Object result = null;
      boolean isPoweredOff = false;

      for (final PropertyChange change : changes) {
         if (change != null) {
            log.debug("handleTaskChanges({}, {}, {})",
                      change.getOp(), change.getName(), change.getVal());
         }
         // Only the first ASSIGN of POWERED_OFF to runtime.powerState counts; any other power
         // state is ignored and the task keeps waiting.
         if ((change != null) && (change.getOp() == PropertyChangeOp.ASSIGN) &&
             change.getName().equals("runtime.powerState") &&
             change.getVal().equals(VirtualMachinePowerState.POWERED_OFF)
            ) {
            isPoweredOff = true;
            result = change.getVal();
            break;
         }
      }

      // The status is always Success here, with the power state value as the result.
      if ((vcTaskCb != null) && isPoweredOff) {
         log.info("Power state for " + getMoRef().getValue() + " changed to " + result);
         final VcTaskCallbackResult vcTaskCbResult =
                 new VcTaskCallbackResult(vcTaskCb, taskStatus, result);
         VcTaskCallbackManager.getInstance().performCallback(vcTaskCbResult);
      }

      // True only once the VM is seen powered off; false means keep waiting.
      return isPoweredOff;
   }
}
