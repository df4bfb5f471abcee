/*
 * Keeps in-memory progress for top-level requests and their clones, keyed by request id in a
 * concurrent map owned by a lazily created singleton. A caller registers a request with its task,
 * then registers each clone, then sends share and state updates; clone updates also advance the
 * parent request. An optional listener gets a pooled runnable that waits on the request's Progress
 * monitor, which the update methods notify. That runnable pushes a RequestProgress snapshot
 * whenever the percentage advances by the listener's interval, and once more on completion. A
 * background thread sweeps the map once a minute and removes completed entries whose idle deadline
 * has passed.
 */
package com.vmware.daas.cloneprep.common.progress;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPInvalidProgressListenerException;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.service.CloneProgress;
import com.vmware.daas.cloneprep.service.CloneProgress.CloneProgressState;
import com.vmware.daas.cloneprep.service.Fault;
import com.vmware.daas.cloneprep.service.RequestProgress;
import com.vmware.daas.cloneprep.service.RequestProgressListener;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * A thread-safe singleton class for handling progress registration, update
 * and report.
 */
public class ProgressReportHandler {

   private static final Logger logger = Logger.getLogger(ProgressReportHandler.class);

   /**
    * Volatile so that the double-checked locking in getInstance publishes a fully constructed
    * instance to threads that skip the lock.
    */
   private static volatile ProgressReportHandler singleton;

    /*
      The progressMap's key is the requestId.

      Expired Progess objects will not be removed right when they expire.
      Instead, periodically, the progressCleanupThread is woken up to find
      the expired progress objects and remove them.
    */
   private final Map<String, Progress> progressMap =
         new ConcurrentHashMap<String, Progress>();

   /**
    * The private constructor starts this thread, so creating the singleton starts the sweep;
    * teardown stops it.
    */
   private final ProgressCleanup progressCleanupThread = new ProgressCleanup();

   /**
    * Runs one ProgressListenerExecutor per registered listener; with two threads, a third
    * listener's loop waits in the queue until an earlier loop returns.
    */
   private final ExecutorService progressListenerExecutor = Executors.newFixedThreadPool(2);

   /**
    * Bounds each listener wait, so a listener loop re-reads progress at least this often even when
    * no update notifies it.
    */
   private static final long PROGRESS_WAIT_TIMEOUT_MS = 10 * 60 * 1000;  // 10 minutes

   /*
   The CloneStatus enum can maintain the current state of a clone,
   and the possible states to which it can transition. each state
   object keeps an array of the states to which it can transition.
    */
   public enum CloneStatus {
      /**
       * QUEUED may move to any state including itself, RUNNING to anything but QUEUED, and the
       * three terminal states only to themselves, so for example SUCCEEDED to FAILED is rejected.
       */
      QUEUED(CloneProgressState.QUEUED, new CloneProgressState[] {CloneProgressState.QUEUED, CloneProgressState.RUNNING,
            CloneProgressState.SUCCEEDED, CloneProgressState.FAILED, CloneProgressState.CANCELLED}),
      RUNNING(CloneProgressState.RUNNING, new CloneProgressState[] {CloneProgressState.RUNNING,
            CloneProgressState.SUCCEEDED, CloneProgressState.FAILED, CloneProgressState.CANCELLED}),
      SUCCEEDED(CloneProgressState.SUCCEEDED, new CloneProgressState[] {CloneProgressState.SUCCEEDED}),
      FAILED(CloneProgressState.FAILED, new CloneProgressState[] {CloneProgressState.FAILED}),
      CANCELLED(CloneProgressState.CANCELLED, new CloneProgressState[] {CloneProgressState.CANCELLED});

      private CloneProgressState curState;
      private CloneProgressState[] validNexts;

      CloneStatus(CloneProgressState current,
                  CloneProgressState[] validNexts) {
         this.validNexts = validNexts;
         this.curState = current;
      }

      private CloneProgressState[] getValidNext() {
         return validNexts;
      }

      private CloneProgressState getCurrentState() {
         return curState;
      }

      /**
       * Looks for the target's CloneProgressState in this constant's list; for example
       * RUNNING.isValidNextState(QUEUED) is false because QUEUED is not in RUNNING's list, and a
       * null argument fails with NullPointerException.
       */
      public boolean isValidNextState(CloneStatus newStatus) throws CPException {

         CloneProgressState[] validNextStates = getValidNext();
         CloneProgressState newState = newStatus.getCurrentState();

         for (CloneProgressState state : validNextStates) {
            if (state == newState) {
               return true;
            }
         }
         return false;
      }
   }

   /*
   This VmProgress class is just for housekeeping to maintain the
   progress of each clone task. This is NOT the DataObject as thus
   not persisted in database.
    */
   private static class VmProgress {
      private String uuid;
      private CloneStatus status;
      /**
       * Fixed at registration; update rejects any delta that would push sharesDone above it.
       */
      private int totalShares;
      private int sharesDone = 0;
      /**
       * Copied from the parent Progress version after each update rather than counted separately.
       */
      private int version = 0;

      /*
      Fault information of the clone, taken from the exception passed with
      its update.
       */
      private String faultMessage;
      private String faultStackTrace;
      private Fault.FaultType faultType;

      /**
       * Every clone starts QUEUED with no shares done and no fault.
       */
      private VmProgress(String CloneUUID, int cloneTotalShares) {
         uuid = CloneUUID;
         status = CloneStatus.QUEUED;
         totalShares = cloneTotalShares;
         sharesDone = 0;
         faultMessage = null;
         faultStackTrace = null;
         faultType = null;
      }

      /**
       * Validates the delta, the transition and the fault, then advances the parent before this
       * clone, so a throw at any of those steps leaves this clone's fields unchanged.
       */
      private void update(int newSharesDone, CloneStatus status, CPException cpEx,
                          Progress progress) throws CPException {
         Assert.that(
               newSharesDone >= 0,
               "Invalid shares done udpate with negative value: " + newSharesDone);

         // Example: totalShares 10, sharesDone 7 and a delta of 4 throws because 11 > 10, while a
         // delta of 3 passes and reaches exactly 10.
         if (newSharesDone + sharesDone > totalShares) {
            throw new CPException(
                  "Invalid share done update. New share done: " +
                        newSharesDone + " + shares done so far: " + sharesDone
                        + " > total shares: " + totalShares);
         }

         Assert.notNull(status, "Clone Progress status is null");
         // A SUCCEEDED or CANCELLED clone reaches this check, and any move away from its state
         // throws; FAILED clones are filtered out earlier by updateCloneProgress.
         if (!this.status.isValidNextState(status)) {
            throw new CPException(
                  "Invalid Status transitioning for Clone UUID: " + uuid +
                        " status " +
                        " From : " + this.status + " to " + status);
         }

         // A FAILED update must carry its exception, because the fault fields below are filled
         // only from a non-null one.
         if (status == CloneStatus.FAILED) {
            Assert.notNull(
                  cpEx, "Clone status is FAILED but excpetion is null");
         }

         // The parent may clamp its own total, raises the version copied below, and notifies
         // waiting listeners.
         progress.update(newSharesDone);

         // Status, shares, version and fault are written together under this clone's monitor; a
         // non-null exception overwrites any earlier fault, while a null one keeps it.
         synchronized (this) {
            this.status = status;
            this.sharesDone += newSharesDone;
            this.version = progress.getVersion();
            if (cpEx != null) {
               this.faultMessage = cpEx.getMessage();
               this.faultStackTrace = ExceptionUtils.getStackTrace(cpEx);
               this.faultType = cpEx.getFaultType();
            }
         }
      }

      private int getPercentage() {
         return calculatePercentage(sharesDone, totalShares);
      }

      /**
       * The fault is attached only when a fault type was recorded, so an exception whose
       * getFaultType returned null leaves fault unset even though its message was stored.
       */
      private CloneProgress toCloneProgress() {
         CloneProgress cp = new CloneProgress();
         cp.cloneUUID = uuid;
         cp.status = status.curState;
         cp.percentage = getPercentage();
         cp.lastUpdatedVersion = version;
         if (faultType != null) {
            cp.fault = new Fault();
            cp.fault.message = faultMessage;
            cp.fault.stackTrace = faultStackTrace;
            cp.fault.type = faultType;
         }
         return cp;
      }
   }

   /*
   The Progress class is a housekeeping class for maintaining the top-leve
   requests' and their clones' progresses. This class is NOT the DataObject
   as thus not persisted in database.
    */
   public static final class Progress {
      /*
This is for progress expiration.  Once a completed progress is expired, the
data clean up thread can dispose/remove it.  Every update or access extends
the expiration.
 */
      private static TimeSpan progress_idle_expiration = (TimeSpan)ConfigManager.getProperty(
            NamedConfigKey.CP_PROGRESS_IDLE_EXPIRATION);

      /**
       * Guards only expiration; the other mutable fields are written under the Progress monitor
       * itself, which listener threads also wait on.
       */
      private final Object lock = new Object();
      /**
       * Absolute time in milliseconds; it only matters once the task is complete, because
       * hasExpired ignores it before then.
       */
      private Long expiration = System.currentTimeMillis() +
            progress_idle_expiration.getMilliSeconds();

      private final String requestId;
      private final Task task;
      /**
       * Read from the task at construction and refreshed only by updates made on a thread that
       * does not own the task lock.
       */
      private TaskStateDo.CompletionResult state;
      private int sharesDone;
      /**
       * Starts at 1 and rises on each notifying update; clones copy it as their
       * lastUpdatedVersion.
       */
      private int version;

      /*
Fault information of the top-level task, copied from the task when its
state is refreshed.
       */
      private String faultMessage;
      private String faultStackTrace;
      private Fault.FaultType faultType;

      private RequestProgressListener listener;

      /**
       * Keyed by clone UUID; the concurrent map lets the count and snapshot loops iterate while
       * clones register.
       */
      private final Map<String, VmProgress> cloneMap =
            new ConcurrentHashMap<String, VmProgress>();

      /**
       * Reads the task's completion result immediately, so a task that has already finished at
       * registration yields a Progress that is already completed.
       */
      private Progress(String requestId, Task task) throws CPException {
         Assert.that(
               StringUtils.isNotEmpty(requestId),
               "Request Id is invalid: " + requestId);
         Assert.notNull(task, "Task is null");

         this.requestId = requestId;
         this.task = task;
         this.state = task.checkTaskState().getResult();
         this.sharesDone = 0;
         this.version = 1;

         this.faultMessage = null;
         this.faultStackTrace = null;
         this.faultType = null;
      }

      public int getVersion() {
         return version;
      }

      public TaskStateDo.CompletionResult getState() {
         return state;
      }

      /**
       * Any result other than Incomplete, including a null state, counts as completed.
       */
      public boolean isCompleted() {
         return getState() != TaskStateDo.CompletionResult.Incomplete;
      }

      /**
       * Scans all clones on each call; QUEUED, RUNNING and CANCELLED clones count in neither this
       * nor getFailureCount.
       */
      public int getSuccessCount() {
         int count = 0;
         for (VmProgress cloneProgress : cloneMap.values()) {
            if (cloneProgress.status == CloneStatus.SUCCEEDED) {
               count++;
            }
         }
         return count;
      }

      public int getFailureCount() {
         int count = 0;
         for (VmProgress cloneProgress : cloneMap.values()) {
            if (cloneProgress.status == CloneStatus.FAILED) {
               count++;
            }
         }
         return count;
      }

      /**
       * Request type and profile times are read outside the lock, and a null profile entry gives
       * -1 for both times. The rest is read under the Progress monitor, so the overall update
       * methods cannot change state, percentage or version halfway through the snapshot.
       */
      public RequestProgress toRequestProgress() {
         RequestProgress rp = new RequestProgress();

         rp.requestType = task.getRequest().getRequestType();
         rp.requestId = getRequestId();
         ProfileEntry profileEntry = task.getRequest().getProfileEntry();
         rp.startTime = profileEntry == null ? -1 : profileEntry.getStartTime();
         rp.endTime = profileEntry == null ? -1 : profileEntry.getEndTime();

         //These are updatable by other threads, hence need to be synced.
         synchronized (this)
         {
            rp.state = toRequestProgressState(getState());
            rp.overallPercentage = getPercentage();
            rp.version = getVersion();
            rp.successCount = getSuccessCount();
            rp.failureCount = getFailureCount();

            if (getFaultType() != null) {
               rp.fault = new Fault();
               rp.fault.message = getFaultMessage();
               rp.fault.stackTrace = getFaultStackTrace();
               rp.fault.type = getFaultType();
            }

            // Null when no clone is registered, not an empty array.
            rp.cloneProgress = toCloneProgress();
         }

         return rp;
      }

      /**
       * A null result maps to null, and the trailing return covers any enum value the switch does
       * not list.
       */
      private RequestProgress.RequestProgressState toRequestProgressState(TaskStateDo.CompletionResult taskState)
      {
         if (taskState == null)
         {
            return null;
         }

         switch (taskState)
         {
            case Incomplete:
               return RequestProgress.RequestProgressState.RUNNING;
            case Success:
               return RequestProgress.RequestProgressState.SUCCEEDED;
            case Canceled:
               return RequestProgress.RequestProgressState.CANCELLED;
            case Failed:
               return RequestProgress.RequestProgressState.FAILED;
         }

         return null;
      }

      /**
       * Returns null rather than an empty array when there are no clones; the element order
       * follows the map's iteration order, not registration order.
       */
      public CloneProgress[] toCloneProgress() {
         if (cloneMap.isEmpty()) {
            return null;
         }

         List<CloneProgress> cpl = new ArrayList<CloneProgress>();
         for (VmProgress vp : cloneMap.values()) {
            cpl.add(vp.toCloneProgress());
         }
         return cpl.toArray(new CloneProgress[cpl.size()]);
      }

      /**
       * Moves the deadline a full idle period past now; update, updateState and getProgress all
       * call it, so each listener pass also keeps the entry alive.
       */
      private void extendExpiration() {
         synchronized (lock)
         {
            expiration = System.currentTimeMillis() +
                  progress_idle_expiration.getMilliSeconds();
         }
      }

      /**
       * Incomplete progress never expires, however long it sits idle.
       */
      private boolean hasExpired() {
         if (isCompleted()) {
            return System.currentTimeMillis() > expiration;
         }

         return false;
      }

      /**
       * Extends the expiration before the argument check, so even a rejected delta refreshes the
       * deadline.
       */
      private void update(int newSharesDone) throws CPException {
         extendExpiration();

         Assert.that(
               newSharesDone >= 0,
               "Invalid shares done udpate with negative value: " + newSharesDone);

         synchronized (this) {
            // When the delta would pass the task total, shares are clamped to the total and the
            // method returns without refreshing state, raising the version or notifying waiters;
            // for example, total 100, done 95 and a delta of 10 leaves 100.
            if (newSharesDone + sharesDone > task.getTotalShares()) {
               logger.debug("Some other thread has already advanced the progress.");
               sharesDone = task.getTotalShares();
               return;
            }

            sharesDone += newSharesDone;   //add this to the current share done.

            // If we are not the lock owner of the task, refresh the
            // state and fault information from the task.
            if (!task.isLockOwner()) {
               state = task.checkTaskState().getResult();

               // A null fault leaves any earlier fault fields in place.
               CPException fault = task.getFault();

               if (fault != null) {
                  this.faultMessage = fault.getMessage();
                  this.faultStackTrace = ExceptionUtils.getStackTrace(fault);
                  this.faultType = fault.getFaultType();
               }
            }

            version++;  //task state transition version

            // Wakes ProgressListenerExecutor threads blocked in progress.wait so they re-check the
            // percentage.
            this.notifyAll();
         }
      }

      /**
       * When this thread owns the task lock, it only extends the expiration; otherwise it
       * refreshes state and fault as update does, bumps the version and notifies, all without
       * touching shares.
       */
      private void updateState() throws CPException {
         extendExpiration();

         if (!task.isLockOwner()) {
            synchronized (this) {
               state = task.checkTaskState().getResult();

               CPException fault = task.getFault();

               if (fault != null) {
                  this.faultMessage = fault.getMessage();
                  this.faultStackTrace = ExceptionUtils.getStackTrace(fault);
                  this.faultType = fault.getFaultType();
               }

               version++;  //task state transition version

               this.notifyAll();
            }
         }
      }

      /**
       * Rejects a UUID that is already present; the handler's registerCloneProgress checks the
       * same condition before calling here.
       */
      private void registerCloneProgress(VmProgress vmp) throws CPException {
         Assert.notNull(vmp, "VmProgress is null");
         if (cloneMap.get(vmp.uuid) != null) {
            throw new CPException(
                  "VmProgress :" + vmp.uuid + " is already registered");
         }
         cloneMap.put(vmp.uuid, vmp);
      }

      private VmProgress getCloneProgress(String uuid) {
         return cloneMap.get(uuid);
      }

      public String getRequestId() {
         return requestId;
      }

      /**
       * Read from the task on each call, so getPercentage always divides by the task's current
       * total.
       */
      public Integer getTotalShares() {
         return task.getTotalShares();
      }

      public Integer getSharesDone() {
         return sharesDone;
      }

      /**
       * Forwards to the task without changing any field of this Progress.
       */
      public void requestIncrementalProgress()
            throws CPException
      {
         task.requestIncrementalProgress();
      }

      public RequestProgressListener getListener() {
         return listener;
      }

      /**
       * Integer percentage rounded down; for example, 33 of 200 shares gives 3300 / 200 = 16.
       */
      public int getPercentage() {
         return calculatePercentage(sharesDone, task.getTotalShares());
      }

      public String getFaultMessage() {
         return faultMessage;
      }

      public String getFaultStackTrace() {
         return faultStackTrace;
      }

      public Fault.FaultType getFaultType() {
         return faultType;
      }
   }

   /**
    * Private so that getInstance is the only way to create the handler, and creating it starts the
    * cleanup thread.
    */
   private ProgressReportHandler() {
      progressCleanupThread.start();
   }

   /**
    * The unlocked read serves the common case, and the second check under the class lock stops two
    * racing callers from building two handlers and starting two cleanup threads.
    */
   public static ProgressReportHandler getInstance() {
      if (singleton == null) {
         synchronized (ProgressReportHandler.class) {
            if (singleton == null) {
               singleton = new ProgressReportHandler();
            }
         }
      }
      return singleton;
   }

   /**
    * Being static synchronized, this locks the same class monitor as the inner block of
    * getInstance. The interrupt cuts the cleanup thread's sleep short so it sees the flag without
    * waiting up to a minute, and clearing the singleton makes the next getInstance build a handler
    * with an empty map.
    */
   public static synchronized void teardown() {
      if (singleton != null) {
         singleton.progressCleanupThread.cancelled = true;
         singleton.progressCleanupThread.interrupt();
         singleton = null;
      }
   }

   /**
    * Integer division truncates, and a zero total yields 0 instead of dividing by zero; 100 * done
    * is computed in int, so a done above Integer.MAX_VALUE / 100 wraps around.
    */
   private static int calculatePercentage(int done, int total) {
      if (total == 0) {
         return 0;
      }
      return (100 * done) / total;
   }

   /**
    * A null listener passes unchecked; otherwise it must start with a last notified percentage of
    * 0 and an interval from 1 to 100.
    */
   private void checkListener(RequestProgressListener rpl)
         throws CPInvalidProgressListenerException
   {

      if (rpl != null) {
         if (rpl.getLastNotificationPercentage() != 0) {
            throw new CPInvalidProgressListenerException(
                  "Progress listener has an invalid (non 0) initial lastNotificationPct: " +
                        rpl.getLastNotificationPercentage());
         }

         // For example, intervals of 0 and 101 are rejected, while 1 and 100 pass.
         if (rpl.getNotificationPctInterval() <= 0 || rpl.getNotificationPctInterval() > 100) {
            throw new CPInvalidProgressListenerException(
                  "Invalid Progress Listener, notificationPctInterval is : " +
                        rpl.getNotificationPctInterval());
         }
      }
   }

   /**
    * The Progress is registered before the listener is checked, so a rejected listener still
    * leaves the request registered, and a retry with the same id fails as a duplicate.
    */
   public void register(String requestId, Task topLevelTask, RequestProgressListener rpl)
         throws CPException {
      Assert.that(!StringUtils.isEmpty(requestId), "Invalid requestId: " + requestId);
      Assert.notNull(topLevelTask, "Task is null");

      Progress progress = new Progress(requestId, topLevelTask);
      registerProgress(progress);


      if (rpl != null) {
         checkListener(rpl);
         // The loop looks up progress by id on each pass, so it logs an error and returns once the
         // entry has been removed.
         progressListenerExecutor.execute(
               new ProgressListenerExecutor(requestId, rpl));
      }
   }

   /**
    * The request must already be registered; a negative total is rejected, while zero is allowed
    * and keeps the clone's percentage at 0.
    */
   public void registerCloneProgress(
         String requestId,
         String cloneUUID,
         int cloneTotalShares) throws CPException {

      Assert.that(!StringUtils.isEmpty(requestId), "Invalid requestId: " + requestId);
      Assert.that(!StringUtils.isEmpty(cloneUUID), "Invalid cloneUUID: " + cloneUUID);
      Assert.that(
            cloneTotalShares >= 0,
            "Invalid Clone total shares: " + cloneTotalShares +
                  ".  It must not be a negative number");

      Progress progress = progressMap.get(requestId);
      if (progress == null) {
         throw new CPException(
               "Cannot register Clone progress object for request: " + requestId +
                     "and clone: " + cloneUUID +
                     " as the Overall progress object is not found.");
      }

      if (progress.cloneMap.get(cloneUUID) != null) {
         throw new CPException(
               "Cannot register Clone progress object for request: " + requestId +
                     "and clone: " + cloneUUID +
                     " as the Clone Progress object is already present.");
      }

      VmProgress vmp = new VmProgress(cloneUUID, cloneTotalShares);
      progress.registerCloneProgress(vmp);
   }

   /**
    * Fails with CPException when the id is not registered, including after the cleanup thread has
    * removed the entry.
    */
   public void updateOverallProgress(String requestId, int newSharesDone)
         throws CPException {
      Assert.that(!StringUtils.isEmpty(requestId), "Invalid requestId: " + requestId);

      Progress progress = progressMap.get(requestId);
      if (progress == null) {
         throw new CPException(
               "Cannot update request: " + requestId +
                     " as the progress object is not found.");
      }

      progress.update(newSharesDone);
   }

   /**
    * Refreshes the request's state and fault from its task without adding shares.
    */
   public void updateStateProgress(String requestId)
         throws CPException
   {
      Assert.that(!StringUtils.isEmpty(requestId), "Invalid requestId: " + requestId);

      Progress progress = progressMap.get(requestId);
      if (progress == null)
      {
         throw new CPException("Cannot update request: " + requestId +
                                     " as the progress object is not found.");
      }

      progress.updateState();
   }

   /**
    * The clone's delta is also added to the parent inside VmProgress.update, so reporting the same
    * shares through updateOverallProgress counts them twice.
    */
   public void updateCloneProgress(
         String requestId,
         String cloneUUID,
         int newSharesDone,
         CloneStatus status,
         CPException cpEx) throws CPException {

      Assert.that(!StringUtils.isEmpty(requestId), "Invalid requestId: " + requestId);
      Assert.that(!StringUtils.isEmpty(cloneUUID), "Invalid cloneUUID: " + cloneUUID);
      Assert.that(
            newSharesDone >= 0,
            "Invalid shares done: " + newSharesDone +
                  ".  It must not be a negative number");
      Assert.notNull(status, "Status is null");

      Progress progress = progressMap.get(requestId);
      if (progress == null) {
         throw new CPException(
               "Cannot update progress for request: " + requestId +
                     " as the progress object is not found.");
      }

      VmProgress vmp = progress.getCloneProgress(cloneUUID);
      if (vmp == null) {
         throw new CPException(
               "Cannot update progress for request: " + requestId +
                     " and clone UUID: " + cloneUUID +
                     " as the clone progress object is not found.");
      }

      //status of this clone is already in FAILED, ignore further updates
      if (vmp.status != CloneStatus.FAILED) {
         vmp.update(newSharesDone, status, cpEx, progress);
      }
   }

   /**
    * Stays true until the cleanup thread removes the entry.
    */
   public boolean isRegistered(String requestId) {
      return progressMap.containsKey(requestId);
   }

   /**
    * Rejects a second Progress for a request id that is already present.
    */
   private void registerProgress(Progress progress) throws CPException {
      Progress existingProgress = progressMap.get(progress.getRequestId());
      if (existingProgress != null) {
         throw new CPException(
               "Progress is already registered for request: " +
                     progress.getRequestId());
      }

      progressMap.put(progress.getRequestId(), progress);
   }

   /**
    * Copies the current values into a new list that callers can iterate while entries are added or
    * removed; the Progress objects in it are the live ones.
    */
   public List<Progress> getAllProgress() {
      List<Progress> ret = new ArrayList<Progress>();
      ret.addAll(progressMap.values());
      return ret;
   }

   /**
    * Each successful lookup extends the expiration, so polling a completed request keeps it from
    * being removed.
    */
   public Progress getProgress(String requestId) throws CPException {
      Progress progress = progressMap.get(requestId);
      if (progress == null) {
         throw new CPException(
               "Cannot get progress for request: " +
                     requestId + " as the progress object is not found.");
      }

      progress.extendExpiration();

      return progress;
   }

   /**
    * This private method is only used by ProgressCleanup when
    * effectively the progress expires.
    *
    * @param requestId id of the request whose progress is removed
    */
   private void removeProgress(String requestId) {
      if (logger.isDebugEnabled())
      {
         logger.debug("Progress: " + requestId + " is being removed.");
      }
      progressMap.remove(requestId);
   }

   /**
    * Loops until it has delivered a snapshot of a completed request, or until the request can no
    * longer be looked up.
    */
   private class ProgressListenerExecutor implements Runnable {
      private final String requestId;
      private final RequestProgressListener listener;
      /**
       * Read once at construction, so a later change on the listener does not affect this loop.
       */
      private final int interval;

      private ProgressListenerExecutor(String requestId, RequestProgressListener rpl) {
         Assert.notNull(requestId, "requestId is null");
         Assert.notNull(rpl, "Listener is null");
         this.requestId = requestId;
         this.listener = rpl;
         this.interval = listener.getNotificationPctInterval();
      }

      @Override
      public void run() {
         Progress progress = null;
         boolean hasNotifiedCompletion = false;

         while (!hasNotifiedCompletion)
         {
            try
            {
               // Looked up again on each pass, which also pushes the entry's expiration forward.
               progress = ProgressReportHandler.getInstance()
                     .getProgress(requestId);
            } catch (Exception e)
            {
               logger.error("Failed to retrieve Progress with request Id: " + requestId, e);
               return;
            }

            // Holding the Progress monitor makes wait legal and orders this check against update
            // and updateState, which notify under the same monitor, so no notify can fall between
            // the check and the wait.
            synchronized (progress)
            {
               int newPct = progress.getPercentage();
               int lastPct = listener.getLastNotificationPercentage();
               boolean completed = progress.isCompleted();

               // Example: with interval 10 and a last value of 20, a percentage of 27 waits and 30
               // notifies; this loop never sets lastNotificationPercentage itself.
               if ((newPct - lastPct < interval) && !completed)
               {
                  try
                  {
                     progress.wait(PROGRESS_WAIT_TIMEOUT_MS);
                  } catch (InterruptedException e)
                  {
                     logger.warn("ProgressListnerExecutor interrupted while waiting for progress");
                     // Restores the interrupt flag and keeps looping rather than exiting.
                     Thread.currentThread().interrupt();
                  }
               } else
               {
                  // Called while holding the Progress monitor, so updates for this request block
                  // until onProgress returns.
                  listener.onProgress(progress.toRequestProgress());

                  if (completed)
                  {
                     hasNotifiedCompletion = true;
                  }
               }
            }
         }

         logger.info("ProgressListenerExecutor for request " + progress.getRequestId() + " exiting");
      }
   }

   /**
    * Sleeps for a minute, then sweeps the map, until teardown sets the flag.
    */
   private class ProgressCleanup extends Thread {
      private static final long SLEEP_INTERVAL = 1000 * 60;  // 1 minute
      /**
       * Volatile so that the loop sees teardown's write, since an interrupt alone does not end the
       * loop.
       */
      private volatile boolean cancelled = false;

      @Override
      public void run() {
         while (!cancelled)
         {
            try
            {
               Thread.sleep(SLEEP_INTERVAL);

               if (logger.isDebugEnabled()) {
                  logger.debug("Prepare to clean up expired progresses");
               }

               // Iterates a live view of the concurrent map, which allows removal during iteration
               // without ConcurrentModificationException.
               for (Progress progress : progressMap.values()) {
                  if (progress.hasExpired()) {
                     if (logger.isDebugEnabled()) {
                        logger.debug("Progress: " +
                              progress.requestId + " has expired.  Removing it");
                     }
                     removeProgress(progress.requestId);
                  }
               }
            } catch (InterruptedException e)
            {
               logger.warn("ProgressCleanup thread interrupted");
               // Re-sets the interrupt flag; only the while condition decides whether the thread
               // exits.
               Thread.currentThread().interrupt();
            }
         }

         logger.info("ProgressCleanup thread exiting");
      }
   }
}
