/*
 * Base for task-completion callbacks that wrap another VcTaskCompletionCallback, which is kept in
 * vcTaskCb.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

abstract class AbstractVcTaskCompletionCallback implements VcTaskCompletionCallback {

   VcTaskCompletionCallback vcTaskCb;

   AbstractVcTaskCompletionCallback(VcTaskCompletionCallback taskCb) {
      this.vcTaskCb = taskCb;
   }
}
