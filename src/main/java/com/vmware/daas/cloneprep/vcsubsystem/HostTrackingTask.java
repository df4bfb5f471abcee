/*
 * A VcTask bound to one host: when the task's info.state reaches SUCCESS or ERROR, it reports the
 * result for that host through the subsystem's maintenance-mode status update.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.PropertyChange;
import com.vmware.vim25hic.PropertyChangeOp;
import com.vmware.vim25hic.TaskInfoState;

public class HostTrackingTask extends VcTask {

   private String hostMoid;
   
   protected HostTrackingTask(
         final VcSubsystem25 viClient, final ManagedObjectReference taskRef,
         final VcTaskCompletionCallback vcTaskCb, final String hostMoid) {
      super(viClient, taskRef, vcTaskCb);
      
      Assert.notNull(hostMoid, "hostMoid can not be null");
      this.hostMoid = hostMoid;
   }
   
   @Override
   protected boolean handleTaskChanges(PropertyChange[] changes) throws CPVcSubsystemException, CPVcException {
      TaskInfoState taskInfoState = null;;
      boolean taskUpdated = false;
      boolean updateInMaintenance = false;
      
      for(PropertyChange change : changes) {
         if(change != null && change.getOp() == PropertyChangeOp.ASSIGN) {
            if(change.getName().equals("info.state")) {
               taskInfoState = (TaskInfoState)change.getVal();
               if(taskInfoState.equals(TaskInfoState.SUCCESS) || taskInfoState.equals(TaskInfoState.ERROR)) {
                  if (taskInfoState.equals(TaskInfoState.SUCCESS)) {
                     updateInMaintenance = true;
                  }
                  // The second argument is always false, and the third is true only on SUCCESS, so
                  // ERROR passes false twice.
                  this.vcSubsystem.updateEnteringMaintenaceModeStatus(hostMoid, false, updateInMaintenance);
                  taskUpdated = true;
               }
               break;
            }
         }
      }
      
      return taskUpdated;
   }
}
