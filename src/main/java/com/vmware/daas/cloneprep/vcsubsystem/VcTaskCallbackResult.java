package com.vmware.daas.cloneprep.vcsubsystem;

/**
 * Pairs a callback with the status and result to pass to it; VcTaskCallbackManager reads
 * taskStatus and result through package-private fields.
 */
public class VcTaskCallbackResult {

   private VcTaskCompletionCallback vcTaskCb;
   VcTaskStatus taskStatus;

   public VcTaskCallbackResult(VcTaskCompletionCallback vcTaskCb, VcTaskStatus taskStatus,
         Object result) {
      this.vcTaskCb = vcTaskCb;
      this.taskStatus = taskStatus;
      this.result = result;
   }

   Object result = null;

   public VcTaskCompletionCallback getVcTaskCb() {
      return vcTaskCb;
   }

   public VcTaskStatus getTaskStatus() {
      return taskStatus;
   }

   public Object getResult() {
      return result;
   }

}
