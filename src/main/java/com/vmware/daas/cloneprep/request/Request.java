/*
 * Holds one request's id, name and type with a request-level profile entry, and tracks the single
 * master task that runs it and the moment it finished. A request starts with no task.
 * RequestManager assigns one, and done marks it complete and sets the time that expiry is measured
 * from.
 */
package com.vmware.daas.cloneprep.request;

import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.profiling.Profileable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.service.RequestType;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

public class Request implements Profileable {
   public static class InternalRequest extends Request {
      /**
       * Fixes the type to INTERNAL. The constructor is package-private, so instances are created
       * from within this package.
       */
      InternalRequest(final String requestId, final String requestName) {
         super(requestId, requestName, RequestType.INTERNAL);
      }
   }

   private boolean completed = false;
   /**
    * Stays -1 until done runs, and getCompletionTime returns it as is, so an unfinished request
    * reports -1.
    */
   private long completeTimestamp = -1;
   private static final Logger logger = Logger.getLogger(Request.class);
   private final ProfileEntry profile;
   private final String requestId;
   private final String requestName;
   private final RequestType requestType;

   private Task masterTask;

   Request(final String requestId, final String requestName, final RequestType requestType) {
      this.requestId = requestId;
      this.requestName = requestName;
      this.requestType = requestType;
      this.profile = new ProfileEntry(ProfileEntry.ProfileLevel.REQUEST,
            ProfileEntry.ProfileBehavior.RUN_ON_CREATE);
      // Tagging the profile with id and name lets its report be matched to this request.
      this.profile.addProfileDetail(ProfileEntry.ProfileField.REQUEST_ID, requestId);
      this.profile.addProfileDetail(ProfileEntry.ProfileField.REQUEST_NAME, requestName);
      if (logger.isDebugEnabled()) {
         logger.debug("Profile Entry created for request: " + this.requestName + " " + this.requestId);
      }
   }

   void assignTask(final Task masterTask) {
      Assert.notNull(masterTask, "Master Task is null");
      // A request accepts one master task. A second call fails this assertion before the task id
      // is added to the profile.
      Assert.that(this.masterTask == null, "Master Task is already assigned");
      this.masterTask = masterTask;
      this.profile.addProfileDetail(ProfileEntry.ProfileField.TASK_ID, masterTask.getTaskId());
   }

   Task getMasterTask() {
      return masterTask;
   }

   public String getRequestId() {
      return requestId;
   }

   public String getRequestName() {
      return requestName;
   }

   public RequestType getRequestType() {
      return requestType;
   }

   TaskStateDo.CompletionResult getMasterTaskState() {
      // Fails the assertion if called before assignTask.
      Assert.notNull(masterTask, "Master Task is null");
      return masterTask.getTaskState().getResult();
   }

   @Override
   public ProfileEntry getProfileEntry() {
      return this.profile;
   }

   public void done() {
      completed = true;
      profile.end();
      if (ProfileEntry.isEnabled() && logger.isDebugEnabled()) {
         logger.debug(profile.getProfile());
      }
      // Taken after the profile has ended and been logged. RequestManager's cleanup thread drops
      // the request one hour after this value.
      completeTimestamp = System.currentTimeMillis();
   }

   public boolean isCompleted() {
      return completed;
   }

   public long getCompletionTime() {
      return completeTimestamp;
   }

}
