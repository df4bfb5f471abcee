/*
 * Keeps a process-wide registry of requests keyed by random UUID and of profile entries keyed by
 * request id, starts each request's master task on the workflow engine, and builds a JSON
 * profiling report. A background thread created with the singleton wakes every minute. It drops
 * requests and their profile lists an hour after completion, and it drops ended "system" entries
 * an hour after they end. Callers create a request, then call runRequest. The completion handler
 * registered there calls done, which starts the expiry clock.
 */
package com.vmware.daas.cloneprep.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.service.RequestProgressListener;
import com.vmware.daas.cloneprep.service.RequestType;
import com.vmware.daas.cloneprep.workflowengine.ProgressRegisterableTask;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.daas.cloneprep.workflowengine.WorkflowEngine;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class RequestManager {
   /**
    * Registered by runRequest on each master task. On completion it finds the request through the
    * task's request id, ends its profile when profiling is on, and marks it done.
    */
   public class RequestCompletionEventHandler extends Task.TaskCompletionEventHandler {
      public RequestCompletionEventHandler(final Task masterTask) {
         super(masterTask);
      }

      @Override
      public void invoke() throws CPException {
         final Task masterTask = (Task) callbackParam;
         final String requestId = masterTask.getRequestId();
         final Request request = requestMap.get(requestId);

         if (ProfileEntry.isEnabled()) {
            final ProfileEntry rpe = request.getProfileEntry();
            if (rpe != null) {
               rpe.end();
            }
         }
         request.done();
      }
   }

   /**
    * Loops until teardown sets cancelled and interrupts it. Each pass sleeps first, so nothing is
    * removed during the first minute.
    */
   private class RequestCleanup extends Thread {
      private static final long SLEEP_INTERVAL = 60000;// 60s
      private volatile boolean cancelled = false;


      @Override
      public void run() {
         while (!cancelled) {
            try {
               Thread.sleep(SLEEP_INTERVAL);
               if (logger.isDebugEnabled()) {
                  logger.debug("Prepare to clean up expired request");
               }
               // Removing entries while iterating a ConcurrentHashMap's values does not throw.
               // Removing by id from both maps makes the profile list leave together with its
               // request.
               for (final Request request : requestMap.values()) {
                  if (isRequestExipred(request)) {
                     if (logger.isDebugEnabled()) {
                        logger.debug("Request " + request.getRequestName() + " with ID = "
                              + request.getRequestId() + " has expired.  Removing it");
                     }
                     synchronized (requestMap) {
                        requestMap.remove(request.getRequestId());
                     }
                     synchronized (requestToPeMap) {
                        requestToPeMap.remove(request.getRequestId());
                     }
                  }
               }
               List<ProfileEntry> sysPeList = null;
               synchronized (requestToPeMap) {
                  sysPeList = requestToPeMap.get("system");
               }
               if (sysPeList != null) {
                  synchronized (sysPeList) {
                     final Iterator<ProfileEntry> it = sysPeList.iterator();
                     while (it.hasNext()) {
                        final ProfileEntry pe = it.next();
                        // Only ended entries go. One that ended at 1,000,000 ms is removed on the
                        // first pass after 4,600,000 ms. An ended entry whose end time reads -1 is
                        // removed at once.
                        if (pe.hasEnded()
                              && (pe.getEndTime() + 3600000 < System.currentTimeMillis() || pe
                              .getEndTime() == -1)) {
                           it.remove();
                        }
                     }
                  }
               }
            } catch (final InterruptedException e) {
               logger.warn("ProgressCleanup thread interrupted");
               // Preserve the interrupted status
               Thread.currentThread().interrupt();
            }
         }
         logger.info("ProgressCleanup thread exiting");
      }
   }

   private static final Logger logger = Logger.getLogger(RequestManager.class);
   /**
    * volatile so the double-checked locking in getInstance publishes a fully built manager.
    */
   private static volatile RequestManager singleton;
   /**
    * The lists stored here are LinkedLists, so adding and iterating lock the list itself.
    */
   private final Map<String, List<ProfileEntry>> requestToPeMap = new ConcurrentHashMap<>();
   private final Map<String, Request> requestMap = new ConcurrentHashMap<>();
   private final RequestCleanup requestCleanupThread = new RequestCleanup();
   private static final GsonBuilder jsonBuilder = new GsonBuilder();

   // 1 hour
   private static final long REQUEST_TTL = 3600000;
   private static final long SYSTEM_PROFILE_TTL = 3600000;

   private RequestManager() {
      requestCleanupThread.start();
   }

   /**
    * Clearing singleton means a later getInstance builds a fresh manager with its own cleanup
    * thread.
    */
   public static synchronized void teardown() {
      if (singleton != null) {
         singleton.requestCleanupThread.cancelled = true;
         singleton.requestCleanupThread.interrupt();
         singleton = null;
      }
   }

   public static RequestManager getInstance() {
      if (singleton == null) {
         synchronized (RequestManager.class) {
            if (singleton == null) {
               singleton = new RequestManager();
            }
         }
      }
      return singleton;
   }

   public Request createNewRequest(final String requestName, final RequestType requestType) {
      return createRequest(requestName, requestType);
   }

   public Request createNewInternalRequest(final String requestName) {
      return createRequest(requestName, RequestType.INTERNAL);
   }

   private Request createRequest(final String requestName, final RequestType requestType) {
      final String requestId = UUID.randomUUID().toString();
      final Request request = (requestType == RequestType.INTERNAL) ? new Request.InternalRequest(requestId,
            requestName) : new Request(requestId, requestName, requestType);
      synchronized (requestMap) {
         // Stored before returning, so cancelRequest and the completion handler can find the
         // request by id.
         requestMap.put(requestId, request);
      }
      return request;
   }

   /**
    * Throws CPException for an unknown or expired id. Fails the assertion if runRequest has not
    * yet assigned a task. done runs right after the cancel request, without waiting for the task
    * to stop.
    */
   public void cancelRequest(final String requestId) throws CPException {
      Assert.notNull(requestId, "Request Id cannot be null");

      final Request request = requestMap.get(requestId);

      if (request == null) {
         throw new CPException("Request is not found: " + requestId);
      }

      final Task masterTask = request.getMasterTask();

      Assert.notNull(masterTask, "Unable to find master task associated with request: " + requestId);

      masterTask.requestCancel();

      request.done();
   }

   /**
    * Does nothing when profiling is off. The unlocked get is the fast path. The second get under
    * the lock keeps two callers for a new id from each putting a list, which would lose one
    * caller's entry.
    */
   public void addProfileEntry(final String requestId, final ProfileEntry pe) {
      if (!ProfileEntry.isEnabled()) {
         return;
      }
      List<ProfileEntry> peList = requestToPeMap.get(requestId);
      if (peList == null) {
         synchronized (requestToPeMap) {
            // check again under lock protection.
            peList = requestToPeMap.get(requestId);
            if (peList == null) {
               peList = new LinkedList<>();
               requestToPeMap.put(requestId, peList);
            }
         }
      }
      synchronized (peList) {
         peList.add(pe);
      }
   }

   /**
    * The task is bound to the request, and its completion handler and progress listener are
    * attached, all before the engine starts it. The listener is attached only for
    * ProgressRegisterableTask tasks.
    */
   public void runRequest(final Request request, final Task masterTask,
         final RequestProgressListener rpListener) throws CPException {
      Assert.notNull(request, "request is null");
      Assert.notNull(masterTask, "Task cannot be null");

      request.assignTask(masterTask);

      // Register listeners to listen on Task completion
      masterTask.registerCompletionCallback(new RequestCompletionEventHandler(masterTask));

      // hookup progress report callback
      if (masterTask instanceof ProgressRegisterableTask) {
         final ProgressRegisterableTask task = (ProgressRegisterableTask) masterTask;
         task.registerProgressReport(rpListener);
      }

      WorkflowEngine.getInstance().startNewTask(masterTask);
   }

   /**
    * A request that has not called done never expires. One done at 1,000,000 ms expires once the
    * clock passes 4,600,000 ms.
    */
   private static final boolean isRequestExipred(final Request request) {
      Assert.notNull(request, "Request is null");

      if (!request.isCompleted()) {
         return false;
      } else {
         return request.getCompletionTime() + REQUEST_TTL < System.currentTimeMillis();
      }

   }

   /**
    * Requires the profiling config flag. Any casing of system reports system entries and can
    * return null when there are none. Any other id must name a known, completed request with
    * stored entries, or an assertion fails.
    */
   public String getJsonPorfilingReport(String requestId) {

      Assert.notNull(requestId, "RequestId cannot be null");
      final boolean profilingEnabled = (Boolean) ConfigManager
            .getProperty(NamedConfigKey.CP_ENABLE_PROFILING);
      Assert.that(profilingEnabled, "Profiling is not enabled.");

      if (StringUtils.equalsIgnoreCase(requestId, "system")) {
         // Replacing the id with the literal makes the reference comparison below match for every
         // casing of system.
         requestId = "system";
      } else {
         final Request request = requestMap.get(requestId);
         Assert.notNull(
               request,
               "Request cannot be found, the request might already expired or the request Id: "
                     + requestId + " is invalid.");

         Assert.that(request.isCompleted(), "Profile report for request: " + requestId
               + " cannot be generated as the request is not yet completed.");
      }
      ProfileEntry[] peArray = null;
      synchronized (requestToPeMap) {
         final List<ProfileEntry> peList = requestToPeMap.get(requestId);
         if (peList != null) {
            // Copying to an array under the map lock lets the filtering and JSON conversion run
            // without holding it.
            peArray = peList.toArray(new ProfileEntry[peList.size()]);
         }
      }

      if (requestId != "system") {
         Assert.notNullOrEmpty(peArray,
               "Profile Entries cannot be found, the entries might have already expired for request Id: "
                     + requestId);
      }

      if (peArray == null) {
         return null;
      }

      final List<ProfileEntry.JsonProfileEntry> plist = new ArrayList<>();

      for (final ProfileEntry pe : peArray) {
         // Only ended entries are reported, so the result can be an empty JSON array.
         if (pe.hasEnded()) {
            plist.add(pe.toJsonEntry());
         }
      }

      final Gson json = jsonBuilder.create();

      return json.toJson(plist);
   }

}
