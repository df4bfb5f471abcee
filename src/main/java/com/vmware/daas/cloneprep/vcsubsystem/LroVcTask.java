/*
 * Watches one vCenter Task object for a long-running operation and turns its property updates into
 * a single callback. handleTaskChanges receives a batch of PropertyChange entries and gathers the
 * task's state, error and result. It derives a VcTaskStatus and a result object from them and
 * hands both, with vcTaskCb, to the VcTaskCallbackManager singleton. When a result is expected, a
 * managed object reference is reduced to its id string, and a CBRC digest configuration array is
 * reduced to one warning exception. The stored VcOperation is only exposed through getOperation
 * and the debug log.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPCbrcWarningException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.VcOperationContext.VcOperation;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.ArrayOfCbrcDigestConfigureResult;
import com.vmware.vim25hic.CbrcDigestConfigureResult;
import com.vmware.vim25hic.LocalizedMethodFault;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.PropertyChange;
import com.vmware.vim25hic.PropertyChangeOp;
import com.vmware.vim25hic.TaskInfoState;

import java.util.List;

/**
 * This class represents a long running vCenter task which requires some interaction with the
 * vCenter task's result
 *
 */
public class LroVcTask extends VcTask {
   private static final Logger log = Logger.getLogger(LroVcTask.class);
   /**
    * When true, a successful task's result is converted as handleTaskChanges describes. When
    * false, the raw result is passed on, and a fault that is not a LocalizedMethodFault goes
    * straight to the failing assertion.
    */
   private final boolean isResultExpected;
   private final VcOperation operation;

   public LroVcTask(final VcSubsystem25 viClient,
                    final ManagedObjectReference taskMoRef,
                    final VcTaskCompletionCallback vcTaskCb,
                    final boolean isResultExpected,
                    final VcOperation operation)
   throws CPVcSubsystemException, CPVcException {
      // Java requires the super call to come first, so the null and type checks below run only
      // after the base class has received the reference.
      super(viClient, taskMoRef, vcTaskCb);

      Assert.notNull(taskMoRef, "taskMoRef is null");
      // Only a reference whose type string is Task, matching MoType.TASK, is accepted.
      Assert.that(MoType.TASK.toString().equals(taskMoRef.getType()),
                  "TaskMoRef should be of type Task");

      this.isResultExpected = isResultExpected;
      this.operation = operation;

      if (log.isDebugEnabled()) {
         log.debug("Got a request to monitor task: " +
                   taskMoRef.getType() + ":" + taskMoRef.getValue() +
                   " for operation " + operation);
      }
   }

   @Override
   protected boolean handleTaskChanges(final PropertyChange[] changes)
   throws CPVcSubsystemException, CPVcException {
      boolean taskUpdated = false;
      // Starts as Success; only an ERROR state or a fault below changes it, and it is reported
      // only when taskUpdated ends true.
      VcTaskStatus taskStatus = VcTaskStatus.Success;
      TaskInfoState taskInfoState = null;
      Object fault = null;
      Object result = null;

      // One batch may carry state, error and result together, so every entry is read before any
      // decision; null entries and non-ASSIGN operations are skipped.
      for (final PropertyChange change : changes) {
         if ((change != null) && (change.getOp() == PropertyChangeOp.ASSIGN)) {
            switch (change.getName()) {
            case "info.state":
               taskInfoState = (TaskInfoState) change.getVal();
               // Returning here ignores the rest of the batch, including any error or result
               // already read, and fires no callback for this batch.
               if ((taskInfoState == TaskInfoState.RUNNING) ||
                   (taskInfoState == TaskInfoState.QUEUED)) {
                  // Task has not yet completed updating
                  return false;
               }
               break;
            case "info.error":
               fault = change.getVal();
               break;
            case "info.result":
               result = change.getVal();
               break;
            default:
               break;
            }
         }
      }

      // At this point, we have collected all the data
      if (taskInfoState != null) {
         taskUpdated = true;
         // A state other than SUCCESS or ERROR that reaches here leaves taskUpdated false, though
         // a fault below can still set it true.
         if (taskInfoState.equals(TaskInfoState.SUCCESS)) {
            taskStatus = VcTaskStatus.Success;
         } else if (taskInfoState.equals(TaskInfoState.ERROR)) {
            taskStatus = VcTaskStatus.Error;
         } else {
            taskUpdated = false;
         }

         // For example, a result reference of type VirtualMachine with value vm-42 is reported as
         // the string vm-42; any other result type is passed through unchanged, and an ERROR state
         // skips this conversion.
         if ((taskStatus == VcTaskStatus.Success) && isResultExpected) {

            ManagedObjectReference resultMor = (result instanceof ManagedObjectReference)
                    ? (ManagedObjectReference) result
                    : null;

            if (resultMor != null) {
               result = resultMor.getValue();
            } else if (result instanceof ArrayOfCbrcDigestConfigureResult) {
               result = processCbrcDigestConfigureResult(
                   ((ArrayOfCbrcDigestConfigureResult) result).getCbrcDigestConfigureResult());
            }
         }
      }

      // A fault is handled whether or not a state arrived; it forces the Error status and
      // overwrites any result computed above.
      if (fault != null) {
         taskUpdated = true;
         taskStatus = VcTaskStatus.Error;
         if (fault instanceof LocalizedMethodFault) {
            // A vCenter method fault is wrapped in a subsystem exception tagged with the
            // CheckForUpdates operation, and that exception becomes the callback result.
            result = new CPVcSubsystemException((LocalizedMethodFault) fault,
                                                new VcOperationContext(VcOperation.CheckForUpdates));
         } else if (isResultExpected) {
            // A CBRC digest array that arrives with a non-method fault is reduced to its
            // lowest-key disk warning. This is null if no entry carries both a fault and a spec.
            if (result instanceof ArrayOfCbrcDigestConfigureResult) {
               result = processCbrcDigestConfigureResult(
                   ((ArrayOfCbrcDigestConfigureResult) result).getCbrcDigestConfigureResult());
            } else {
               Assert.that(false, "Unknown VcFault!");
            }
         } else {
            Assert.that(false, "Unknown VcFault!");
         }
         log.warn("Got VcFault: " + result + " for task: " + getMoRef().getValue());
      }

      // The callback is dispatched only for a batch with a SUCCESS or ERROR state or a fault, so a
      // task is reported once its final state or error arrives.
      if (vcTaskCb != null && taskUpdated) {

         final VcTaskCallbackResult vcTaskCbResult =
                 new VcTaskCallbackResult(vcTaskCb, taskStatus, result);
         VcTaskCallbackManager.getInstance().performCallback(vcTaskCbResult);
      }

      // True means this batch carried a SUCCESS or ERROR state or a fault.
      return taskUpdated;
   }

   public VcOperation getOperation() {
      return operation;
   }

   /**
    * This function processes the results of a cbrcAsyncConfigureDigests call
    * and creates a Clone Prep CbrcWarning exception from the lowest num
    * indexed disk that has a fault
    *
    * @param cbrcDigestConfigResults List of CbrcDigestConfigResult objects
    * @return CPCbrcWarningException of the lowest num indexed faulted disk
    * if it exists, else NULL return.
    */
   private CPCbrcWarningException processCbrcDigestConfigureResult(
           List<CbrcDigestConfigureResult> cbrcDigestConfigResults) {

      // If nothing returned, assume no errors
      if (cbrcDigestConfigResults.size() == 0) {
         return null;
      }

      // Starting at Integer.MAX_VALUE lets the first faulted entry always win. With faulted device
      // keys 2002 and 2001 and a clean 2000, the loop keeps 2001.
      int curMinDiskKey = Integer.MAX_VALUE;
      CbrcDigestConfigureResult cbrcResultToConvert = null;
      // Loop through all cbrcResults looking for a fault
      for (CbrcDigestConfigureResult cbrcResult : cbrcDigestConfigResults) {
         // A faulted entry without a spec is skipped, because its device key and VM are needed to
         // build the warning.
         if ((cbrcResult.getFault() != null) && (cbrcResult.getSpec() != null)) {
            // If fault found, then check if VmdkKey is lowest so far
            if (cbrcResult.getSpec().getDeviceKey() < curMinDiskKey) {
               // Strict less-than keeps the first of several faulted entries that share the same
               // device key.
               cbrcResultToConvert = cbrcResult;
               curMinDiskKey = cbrcResult.getSpec().getDeviceKey();
            }
         }
      }

      // No fault found, going to assume no error
      if (cbrcResultToConvert == null) {
         return null;
      }

      // Build a operation context for the exception
      VcOperationContext ctx = new VcOperationContext(VcOperation.ConfigureDigest,
              MoType.VIRTUAL_MACHINE.getMoRef(cbrcResultToConvert.getSpec().getVm().getValue()));
      // Convert the CbrcDigestConfigureResult to a CPCbrcWarningException
      return new CPCbrcWarningException(cbrcResultToConvert.getFault(),
              cbrcResultToConvert.getSpec().getDeviceKey(), ctx);
   }
}
