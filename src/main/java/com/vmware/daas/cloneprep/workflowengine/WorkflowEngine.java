package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.vdi.logger.Logger;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Singleton task scheduler. A throttleable task waits in waitingQueue for a concurrency slot, then
 * moves to readyQueue, then to busyList while its action runs, then to postActionQueue. From there
 * it goes back to readyQueue or finishes. Each worker takes one Event at a time and handles at
 * most one entry of the matching queue.
 */
public class WorkflowEngine implements Runnable {
   /**
    * In milliseconds: 60000 to wait for each thread to start, 180000 to join each thread at
    * shutdown, and a 10 ms poll interval, giving 6000 polls.
    */
   private final static int THREAD_STARTUP_WAIT = 60 * 1000;
   private final static int THREAD_SHUTDOWN_WAIT = 3 * THREAD_STARTUP_WAIT;
   private final static int SINGLE_SLEEP_WAIT = 10;
   private static final Logger log = Logger.getLogger(WorkflowEngine.class);

   private static volatile WorkflowEngine wfeInstance = null;
   private static final Object workflowEngineLock = new Object();

   // Task distribution and management.
   private int maxConcurrentTasks;
   /**
    * -1 disables the VC limit, and with it the cluster limits.
    */
   private final int maxVcTasks;
   private final int workerThreadCount;
   // Busy counts per service endpoint
   private Map<ServiceEndPoint, Integer> busyCounts;
   // Throttling map
   private Map<ServiceEndPoint, TreeSet<Task>> throttlingMap;
   // Task counts
   private volatile int concurrentTaskCount;
   /**
    * Counts tasks queued and not yet finished, not counting tasks blocked on a lock. It is changed
    * under workflowEngineLock, and shutdown events are posted once it reaches 0.
    */
   private volatile int totalTaskCount;

   // Queue of tasks waiting for the maximum concurrent task limit. This list
   // is ordered by task priority.
   private TreeSet<Task> waitingQueue;

   // Queue where the incoming tasks ready for execution are put into. This
   // list is ordered by task priority.
   private TreeSet<Task> readyQueue;

   // Queue where notifications of completed actions are put into. This list
   // is ordered by task priority.
   private TreeSet<Task> postActionQueue;

   // List used for actions that is currently being executed by a ServiceEndPoint.
   // Actions are put into this list before they are executed and removed
   // once they are reported ready or retried.
   private Map<Task, ServiceEndPoint> busyList;

   // Set once shutdown has been requested
   private volatile boolean shutdownCalled;
    
   // List of task execution threads
   private Thread[] workflowEngineThreads;

   // Used for workflow engine to monitor for process queues
   BlockingQueue<Event> eventQueue = new LinkedBlockingQueue<Event>();

   // Events that cause the workflow engine thread to wake up and process various queues
   private enum Event {
     WaitingQueueChangedEvent,
     ReadyQueueChangedEvent,
     PostActionQueueChangedEvent,
     ShutdownThreadEvent,
   }

   // Used for ordering tasks.
   private static AtomicLong sequenceNumber = new AtomicLong();
   private TaskPriorityComparator taskComparator = new TaskPriorityComparator(); 

   private AtomicInteger activeThreads;
   
   private WorkflowEngine() {
      // -1 disables the concurrent task limit.
      maxConcurrentTasks = (Integer)
            ConfigManager.getProperty(NamedConfigKey.WFE_MAX_TASKS);
      maxVcTasks = (Integer)
            ConfigManager.getProperty(NamedConfigKey.WFE_MAX_VC_TASKS);
      workerThreadCount = (Integer)
            ConfigManager.getProperty(NamedConfigKey.WFE_WORK_THREAD_COUNT);
      log.info(String.format("WFE max tasks: %d, max VC tasks: %d, " +
            "work threads: %d.", maxConcurrentTasks, maxVcTasks,
            workerThreadCount));

      // Initialize task queues
      waitingQueue = new TreeSet<Task>(taskComparator);
      readyQueue = new TreeSet<Task>(taskComparator);
      postActionQueue = new TreeSet<Task>(taskComparator);

      // busyCounts and throttlingMap are only touched while holding the readyQueue monitor;
      // busyList and each queue are guarded by their own monitor.
      busyList = new HashMap<Task, ServiceEndPoint>();
      busyCounts = new HashMap<ServiceEndPoint, Integer>();
      throttlingMap = new HashMap<ServiceEndPoint, TreeSet<Task>>();
      
      activeThreads = new AtomicInteger(workerThreadCount);
     
      shutdownCalled = false;
   }

   public static void init() throws CPException {
      log.info("Initialize workflow engine.");
      synchronized (workflowEngineLock) {
         if (wfeInstance == null) {
            try {
               wfeInstance = new WorkflowEngine();
            } catch (Exception e) {
               log.warn("Could not create WorkflowEngine.", e);
               throw e;
            }
      
            try {
               // Start the WFE
               wfeInstance.startWorkflowEngine();
            } catch (CPException e) {
               // The new WorkflowEngine failed for whatever reason.  We'll allow a subsequent
               // call to init to attempt this again.
               wfeInstance = null;
               log.warn("Could not start WorkflowEngine.", e);
               throw e;
            }
         } else {
            // A second init while an instance exists fails.
            Assert.fail("Call Init() more than once.");
         }
      }
   }

   /**
    * Returns the instance of the workflow engine.
    */
   public static WorkflowEngine getInstance() throws CPException {
      if (wfeInstance == null) {
         throw new CPException("WorkflowEngine has to be initialized first.");
      }
      return wfeInstance;
   }

   public void shutdown() {
      log.info("Shut down workflow engine.");
      synchronized (workflowEngineLock) {
         if (shutdownCalled) {
            log.warn("Workflow engine shutdown call ignored - called before.");
            return;
         } else {
            shutdownCalled = true;
         }
      }
      wfeInstance.doStop();
      // From here getInstance throws until init creates a new instance.
      wfeInstance = null;
   }

   /**
    * <p> Starts a new task after setting its priority.
    * </p>
    * @param task
    * @throws CPException
    */
   public void startNewTask(Task task) throws CPException {
      // hasNextAction returns the endpoint of the next action; null means the task has no action
      // left.
      if ((task == null) || (task.hasNextAction() == null)) {
         throw new CPException("Null task or empty task with no actions.");
      }
      
      // set priority
      task.setPriority();
      if(log.isDebugEnabled()) {
         log.debug("Priority for task "+ task.getTaskId() + " set to " + task.getPriority());
      }
      
      startMultipleNewTasks(new Task[] {task});
   }
   
   /**
    * Starts multiple new tasks.
    * @param tasks
    * @throws CPException 
    */
   public void startMultipleNewTasks(Task [] tasks) throws CPException {
      if(tasks == null || tasks.length <= 0) {
         throw new CPException("Empty task array being passed.");
      }
      
      List<Task> throttleableTasks = new LinkedList<Task>();
      List<Task> readyTasks = new LinkedList<Task>();
      // Prepare tasks to put in the queues.
      for(Task task : tasks) {
         // One bad entry throws before any task of the array is queued.
         if ((task == null) || (task.hasNextAction() == null)) {
            throw new CPException("Empty task being passed.");
         }
      if(task.isThrottleable()) {
            // collect throttleable task
            throttleableTasks.add(task);
      } else {
            // collect non-throttleable task for the readyQueue
            readyTasks.add(task);
         }
      }
      
      synchronized (workflowEngineLock) {
         if (shutdownCalled) {
            // During shutdown only worker threads may add tasks, such as tasks resumed by
            // releaseLock. Any other caller gets CPInternalErrorException.
            boolean isWorkerThread = false;
            for (int i = 0; i < workerThreadCount; i++) {
               if (Thread.currentThread().equals(workflowEngineThreads[i])) {
                  isWorkerThread = true;
                  break;
               }
            }
            if (!isWorkerThread) {
               throw new CPInternalErrorException("Receive new request during WFE is shutting down.");
            }
         }
      }

      // Non-throttleable tasks are handled first; queueNewTask sends the throttleable ones to
      // waitingQueue instead of readyQueue.
      readyTasks.addAll(throttleableTasks);
      int newTasksAdded = 0;
      // add the non-throttleable tasks to the readyQueue and the throttleable
      // tasks to the waitingQueue.
      synchronized (readyQueue) {
         for(Task task : readyTasks) {
            task.checkAndAddAdditionalLockCombinations();
            if (task.isLockingRequired()) {
               switch (LockManager.acquireLock(task)) {
                  case SUCCESS:
                     if (log.isDebugEnabled()) {
                        log.debug("Start new " + task.getLogString());
                     }
                     queueNewTask(task);
                     newTasksAdded++;
                     break;
                  // A task failing on lock contention is still queued with its fault, so it
                  // finishes through the normal post-action path and is counted.
                  case FAIL_TASK:
                     // Failed due to contention
                     task.setFault(new CPException(
                        "Failing as blocked while trying to get the lock"));
                     task.updateStateProgress();
                     queueNewTask(task);
                     newTasksAdded++;
                     break;
                  // Blocked tasks are not counted here; they are counted when releaseLock passes
                  // them to startMultipleNewTasks again.
                  default:
                     // Blocked tasks are resumed when the lock is released
                     break;
               }
            } else {
               if (log.isDebugEnabled()) {
                  log.debug("Start new " + task.getLogString());
               }
            queueNewTask(task);
            newTasksAdded++;
         }
      }
         synchronized (workflowEngineLock) {
            totalTaskCount += newTasksAdded;
            if(log.isTraceEnabled()) {
               log.trace("The total number of tasks is increased to "
                   + totalTaskCount);
            }
         }
         if (newTasksAdded > 0) {
      // One event per new task. Each trigger posts nothing if its queue is empty, so the events
      // follow whichever queue the tasks went to.
      triggerReadyQueueProcess(newTasksAdded);
      triggerWaitingQueueProcess(newTasksAdded);
   }
      }
   }

   /**
    * Notifies that the current action of the task is ready for completion
    * processing.
    * @param task
    * @throws CPException
    */
   public void notifyTaskReady(Task task)
         throws CPException {
      ServiceEndPoint srvEndPoint = null;
      synchronized (busyList) {
         if (!busyList.containsKey(task)) {
            throw new CPInternalErrorException(
                  "Task can't be found in busy list. Id: " + 
                  task.getTaskId());
         }
         srvEndPoint = busyList.get(task);
         busyList.remove(task);
      }

      // Freeing the endpoint slot before queueing for post-action processing lets a throttled task
      // for that endpoint move back to readyQueue.
      decreaseBusyTaskCounter(srvEndPoint);

      // Add the command to the postActionQueue and do the post action cleanup.
      synchronized (postActionQueue) {
         postActionQueue.add(task);
         triggerPostActionQueueProcess(1);
      }
   }

   /**
    * The task must be in busyList. It gives back its endpoint slot and is requeued with the same
    * next action, skipping post-action processing.
    */
   public void retryCurrentAction(Task task) throws CPException {
      ServiceEndPoint srvEndPoint = null;
      synchronized (busyList) {
         if (!busyList.containsKey(task)) {
            throw new CPInternalErrorException(
                  "Task can't be found in busy list. Id: " + task.getTaskId());
         }
         srvEndPoint = busyList.get(task);
         busyList.remove(task);
      }
      decreaseBusyTaskCounter(srvEndPoint);

      log.debug("Retry current action for task:" + task.getTaskId());
      // put the task back into the ready queue for re-processing
      putToReadyQueue(task);
   }

   /**
    * Set maximum concurrent task number.
    * @param maxConcurTaskNo
    */
   public void setMaxConcurrentTasks(int maxConcurTaskNo) {
      // Read under workflowEngineLock by doConcurrentTaskThrottling; -1 disables the limit.
      maxConcurrentTasks = maxConcurTaskNo;
   }

   /**
    * Starts the workflow engine. Create the configured number of worker threads
    * and wait for them to become alive. If any thread fails to start, the
    * already started threads are stopped.
    * @throws CPException
    */
   private void startWorkflowEngine() throws CPException {
      // Start the worker threads.
      workflowEngineThreads = new Thread[workerThreadCount];
      try {
         for (int i = 0; i < workerThreadCount; i++) {
            workflowEngineThreads[i] = new Thread(this);
            // Names run WFE-01 to WFE-09, then WFE-10 and up without padding.
            workflowEngineThreads[i].setName("WFE-" + (i < 9 ? "0" : "") + (i + 1));
         }
      } catch (Exception e) {
         for (int i = 0; i < workerThreadCount; i++) {
            workflowEngineThreads[i] = null;
         }
         throw e;
      }

      try {
         for (int i = 0; i < workerThreadCount; i++) {
            workflowEngineThreads[i].start();
         }

         for (int i = 0; i < workerThreadCount; i++) {
            // Up to 6000 polls of 10 ms, about 60 s per thread.
            int count = THREAD_STARTUP_WAIT / SINGLE_SLEEP_WAIT;
            while (!workflowEngineThreads[i].isAlive() && count > 0) {
               Thread.sleep(SINGLE_SLEEP_WAIT);
               count--;
            }
            if (count == 0) {
               throw new CPInternalErrorException("Start WFE thread failed.");
            }
         }
      } catch (Exception e) {
         log.error("Failed to start some WFE threads. ", e);
         log.info("Stopping already started WFE threads. ");
         // Stop the already started threads.
         doStop();
         throw new CPInternalErrorException("Start WFE thread failed.");
      }
   }

   @Override
   public void run() {
      Event event;
      boolean running = true;
      
      while (running) {
         try {
            if (log.isDebugEnabled()) {
              // activeThreads drops before blocking and rises after an event arrives, so it
              // reflects busy workers; it only changes while debug logging is on.
              log.debug("WFE active thread count: " + activeThreads.decrementAndGet());
         }
            event = eventQueue.take();
            if (log.isDebugEnabled()) {
              log.debug("WFE active thread count: " + activeThreads.incrementAndGet());
         }

              switch (event) {
                 case WaitingQueueChangedEvent:
               processWaitingQueue();
                    break;
                 case ReadyQueueChangedEvent:
               processReadyQueue();
                    break;
                 case PostActionQueueChangedEvent:
               processPostActionQueue();
                    break;
                 case ShutdownThreadEvent:
                    log.info("Stop WFE thread: " + Thread.currentThread().getName());
                    running = false;
                    break;   
              }
        } catch (InterruptedException e) {
              // An interrupt always ends this worker; the interrupt flag is restored before
              // leaving.
              if (shutdownCalled) {
                 log.warn("WFE thread interrupted during shutdown: " + Thread.currentThread().getName());
                 Thread.currentThread().interrupt();
            } else {
              log.error(Thread.currentThread().getName() + " was unexpectedly interrupted. Will exit.");
                 Thread.currentThread().interrupt();
            }
         break;
        } catch (Exception e) {
              // Ordinary exceptions are logged and the loop continues; any other Throwable ends
              // the thread.
              log.warn(Thread.currentThread().getName() + " had an unexpected exception in WFE main loop. ", e);
              log.warn(Thread.currentThread().getName() + " will continue execution.");
         } catch (Throwable t) {
              log.fatal(Thread.currentThread().getName() + " had an fatal error in WFE main loop. ", t);
              log.fatal(Thread.currentThread().getName() + " will exit.");
         break;
        }
      }
      log.fatal("WFE loop for " + Thread.currentThread().getName() + " thread ended.");
   }

   /**
    * Notify all the worker threads to complete their execution and wait
    * for their completion.
    */
   private void doStop() {
      // Shutdown events are only posted if no task remains. Otherwise processPostActionQueue posts
      // them when the last task finishes.
      triggerShutdownThreadIfNoTask();
      
      // Wait for all the worker threads to finish.
      for (int i = 0; i < workflowEngineThreads.length; i++) {
         try {
            if (workflowEngineThreads[i] != null) {
               if (workflowEngineThreads[i].isAlive()) {
                  // wait at most 3 min.
                  workflowEngineThreads[i].join(THREAD_SHUTDOWN_WAIT);
               }
            }
         } catch (InterruptedException se) {
            log.warn(String.format("Interrupted during waiting thread %s to terminate.",
                  workflowEngineThreads[i].getName()),
                  se);
            Thread.currentThread().interrupt();
         } finally {
            workflowEngineThreads[i] = null;
         }
      }
      // Queues and counters are cleared even if a thread did not end within its join timeout.
      cleanup();
      log.info("Stopped workflow engine.");
   }

   private void putToBusyList(Task task, ServiceEndPoint srvEndPoint) {
      if ((task == null) || (srvEndPoint == null)) {
         throw new CPInternalErrorException("Null task or service endpoint passed.");
      }
      synchronized (busyList) {
         // A task can have at most one action in flight.
         if (busyList.containsKey(task)) {
            log.error(String.format("PutToBusyList: pre-existing task." +
               task.getTaskId()));
            throw new CPInternalErrorException("PutToBusyList: pre-existing task.");
         }
         busyList.put(task, srvEndPoint);
         log.trace(String.format("Add %s to the busy list.", task.getLogString()));
      }
   }

   /**
    * The caller must hold the readyQueue monitor, since readyQueue.add here takes no lock of its
    * own.
    */
   private void queueNewTask(Task task) {
      if (task.isThrottleable()) {
         synchronized (waitingQueue) {
            waitingQueue.add(task);
         }
      } else {
         readyQueue.add(task);
      }
   }

   private void putToReadyQueue(Task task) {
      if ((task == null) || (task.hasNextAction() == null)) {
         log.error("putToReadyQueue: null or empty task.");
         throw new CPInternalErrorException("putToReadyQueue: null or empty task.");
      }

      synchronized (readyQueue) {
         readyQueue.add(task);
         // The event is posted while the lock is held, so a worker cannot take it before the task
         // is in the queue.
         triggerReadyQueueProcess(1);
      }
      log.trace(String.format("Add %s to the ready queue", task.getLogString()));
   }

   /**
    * The waiting queue processing is the process of moving tasks from
    * the waiting queue to the ready queue. Tasks are only moved if we are
    * not at the max number of concurrent tasks being set. 
    */
   private void processWaitingQueue() {
      Task task = null;
      synchronized (waitingQueue) {
         if (waitingQueue.isEmpty()) { 
            return;
         }
         // A true result already increments concurrentTaskCount, which is why it comes after the
         // empty check. processPostActionQueue frees the slot when the throttleable task finishes.
         if (!doConcurrentTaskThrottling()) {
            // We've hit the threshold of concurrent working tasks.
            return;
         }
         // Smallest priority value first.
         task = waitingQueue.pollFirst();
      }
      log.debug(String.format("Remove task %s from the waiting queue.", task.getTaskId()));

      putToReadyQueue(task);
   }

   /**
    * Process the ready queue. Starting from the first task, remove the tasks
    * from the ready queue. For each of the tasks, figure out the service endpoint
    * that it will go through. If the service endpoint is not throttled, add the
    * task to the busy list and execute its next action. Otherwise the task is
    * added to the throttled tasks of that endpoint and the next task is checked.
    */
   private void processReadyQueue() {
      Task task = null;
      ServiceEndPoint srvEndPoint = null;
      synchronized (readyQueue) {
         if (!readyQueue.isEmpty()) {
            Iterator<Task> iter = readyQueue.iterator();
            // Every inspected task leaves readyQueue. The first one whose endpoint accepts it is
            // run; each one before it goes to throttlingMap.
            do {
               Task qtask = iter.next();

               srvEndPoint = qtask.hasNextAction();
               if (srvEndPoint == null) {
                  log.error("ServiceEndPoint is null for " + qtask.getLogString());
                  throw new CPInternalErrorException("ServiceEndPoint must be not null.");
               }
               iter.remove();

               // A true result also reserves the busy slot on the endpoint.
               if (isNotThrottled(srvEndPoint)) {
                  task = qtask;
                  if (log.isDebugEnabled()) {
                     log.debug("Removed " + task.getLogString() + " from the ready queue for processing.");
                  }
                  break;
               } else {
                  if (log.isDebugEnabled()) {
                     log.debug("Removed " + qtask.getLogString() + " from the ready queue for throttling.");
                  }

                  // Add qTask to the throttled task list which is used to track all blocked tasks.
                  throttleTask(srvEndPoint, qtask);

                  if (iter.hasNext()) {
                     // This loop goes on with the next task, so drop one pending ready queue event.
                     eventQueue.remove(Event.ReadyQueueChangedEvent);
                  }
               }
            } while (iter.hasNext());
         }
      }

      if (task != null) {
         // move the command into the busy list and execute it.
         putToBusyList(task, srvEndPoint);
         // set task profile entry state
         task.getProfileEntry().goRun();
         // Runs outside the readyQueue lock; the task returns through notifyTaskReady or
         // retryCurrentAction.
         task.executeNextAction();
      }
   }

   /**
    * Process the post action queue.
    */
   private void processPostActionQueue() {
      Task task = null;
      synchronized (postActionQueue) {
         if (!postActionQueue.isEmpty()) {
            task = postActionQueue.pollFirst();
         }
      }
      try {
         if (task != null) {
            final Action currentAction = task.getNextActionLink().getAction();
            if (log.isTraceEnabled()) {
               log.trace("Removed " + task.getLogString() +
                           " from the post action queue for processing " + 
                           currentAction.getClass().getSimpleName());
            }
   
            // If the task completion is not inherited by it's parent task
            // then invoke the complete interface with null' outdata param.
            if (!task.isInheritingResults()) {
               // Inheriting tasks get their results through inheritResults in releaseLock instead.
               task.completePrevAction(null);
            }
   
            if (task.hasNextAction() == null) {
               if (log.isTraceEnabled()) {
                  log.trace("Completed executing " + currentAction.getLogString());
               }
      
               log.info("Finished " + task.getLogString() + ". Task state: " + task.getResult());
      
               // set task profile entry state
               task.getProfileEntry().end();
      
               synchronized (workflowEngineLock) {
                  // Going below zero means a task was finished twice or never counted, and is
                  // reported as an internal error.
                  totalTaskCount--;
                  if(log.isTraceEnabled()) {
                     log.trace("The total number of tasks is decreased to "
                           + totalTaskCount);
                  }
                  if (totalTaskCount < 0) {
                     throw new CPInternalErrorException("WFE: total task count becomes negative.");
                  }
               }

               // all tasks to release the lock (including sub-tasks)
               releaseLock(task);

               // Only throttleable tasks decrement the counter
               if (task.isThrottleable()) {
                  // Balances the increment made by doConcurrentTaskThrottling when the task left
                  // waitingQueue.
                  decreaseConcurrentTaskCounter();
               }

               if (shutdownCalled) {
                  // During shutdown, the last finishing task posts the worker shutdown events.
                  triggerShutdownThreadIfNoTask();
               }
            } else { 

               if (log.isTraceEnabled()) {
                  log.trace("Completed executing " + currentAction.getLogString());
               }

               // set task profile entry state
               task.getProfileEntry().goWait();

               // processing of next action in sequence
               putToReadyQueue(task);
            }
         }
      } catch (Exception ex) {
         String taskLog = task != null ? task.getLogString() : "Task is null";
         log.error("Non-recoverable failure while processing " + taskLog + ": " + ex.getMessage());
         // Print full exception at debug level
         if (log.isDebugEnabled()) {
            log.debug("Unexpected failure for " + taskLog, ex);
         }
         // The attempt to release the lock is an attempt to unblock blocked tasks
         log.warn("Attempting to release any locks owned by " + taskLog);
         try {
            // Lock release failures are logged and swallowed so the worker keeps running.
            releaseLock(task);
         } catch (Exception e) {
            log.fatal("Error while trying to release lock for " + taskLog + 
               ": " + e.getMessage() + ". Giving up!!");
         }
         // Allow the process to continue and try to handle the queue again
      }
   }

   /**
    * Releases the lock for the given task.
    * @param task
    */
   private void releaseLock(Task task) {
      // A task holds a lock only if it requires locking, does not inherit results and did not fail
      // on contention; only such a task releases one.
      if (task.isLockingRequired() && !task.isInheritingResults() && !task.isFailedDueToLocking()) {
         LockManager.UnblockedTasks unblockedTasks = LockManager.releaseLock(task);
         task.updateStateProgress();
         List<Task> tasksToResume = unblockedTasks.getResumeTasks();
         List<Task> tasksToInheritResult = unblockedTasks.getInheritResultTasks();
         if (!tasksToResume.isEmpty()) {
            try {
            // Resumed tasks go back through startMultipleNewTasks. This counts them and is allowed
            // on a worker thread during shutdown.
            startMultipleNewTasks(tasksToResume.toArray(new Task[tasksToResume.size()]));
            } catch (CPException e) {
               log.error("Error resuming unblocked tasks " +
                  Arrays.toString(tasksToResume.toArray()));
         }
      }
         if (!tasksToInheritResult.isEmpty()) {
            for (Task taskInheritingResult : tasksToInheritResult) {
               taskInheritingResult.inheritResults(task);
            }
         }
      }
   }

   /**
    * Do the concurrent tasking throttling. If the maximum is set to -1, then throttling is disabled.
    * @return
    */
   private boolean doConcurrentTaskThrottling() {
      boolean result = true;
      synchronized (workflowEngineLock) {
         // Example: with a limit of 10 and 10 running this returns false; with 9 running the count
         // becomes 10 and it returns true.
         if ((maxConcurrentTasks != -1) && (concurrentTaskCount >= maxConcurrentTasks)) {
            if (log.isDebugEnabled()) {
               log.debug("The number of concurrent tasks has reached the threshold which is " + maxConcurrentTasks);
            }
            result = false;
         } else {
            concurrentTaskCount += 1;
            if (log.isDebugEnabled()) {
               log.debug("The number of concurrent tasks is increased to " + concurrentTaskCount +
                         "the threshold is " + maxConcurrentTasks);
            }
         }
      }
      return result;
   }

   /**
    * Decrease counter when a task is completed.
    */
   private void decreaseConcurrentTaskCounter() {
      synchronized (workflowEngineLock) {
         concurrentTaskCount -= 1;
         if (log.isDebugEnabled()) {
            log.debug("The total number of concurrent tasks is decreased to "
                + concurrentTaskCount);
         }
         Assert.that(concurrentTaskCount >= 0,
            "Internal error: "+concurrentTaskCount+" should never be negative.");
      }
   }

   /**
    * Decrease busyCounts for the corresponding VcServiceEndPoint or normal one.
    * @param srvEndPoint
    * @throws CPException 
    */
   private void decreaseBusyTaskCounter(ServiceEndPoint srvEndPoint) throws CPException {
      if (srvEndPoint == null) {
         throw new CPInternalErrorException("Internal error: ServiceEndPoint is null.");
      }
      synchronized (readyQueue) {
         if (!busyCounts.containsKey(srvEndPoint)) {
            throw new CPInternalErrorException(
                  "Internal error: busyCount catch does not have ServiceEndPoint: "
                  + srvEndPoint.getUrl());
         }
         int count = busyCounts.get(srvEndPoint);
         ServiceEndPoint effectiveEndPointForThrottling = srvEndPoint;
         --count;
         if (count < 0) {
            throw new CPInternalErrorException(
                  "Internal error: negative busy count for ServiceEndPoint: "
                  + srvEndPoint.getUrl());
         }
         busyCounts.put(srvEndPoint, count);

         if (srvEndPoint instanceof VcServiceEndPoint) {
            ServiceEndPoint baseServiceEndpoint =
                  ((VcServiceEndPoint) srvEndPoint).getBaseEndPoint();
            effectiveEndPointForThrottling = baseServiceEndpoint;
            // Cluster endpoints also hold a slot on their base VC endpoint, taken in
            // isNotThrottled.
            int baseCount = busyCounts.get(baseServiceEndpoint);
            baseCount -= 1;

            if (baseCount >= 0) {
               // Never store a negative base count
               busyCounts.put(baseServiceEndpoint, baseCount);
            }
         }
         // Throttled cluster tasks are filed under the base endpoint, so the freed slot is offered
         // there.
         unthrottleTask(effectiveEndPointForThrottling);

         if (log.isDebugEnabled()) {
            log.debug(String.format("The number of busy tasks for %s with URL %s is decreased to %d.",
                  srvEndPoint.getType(), srvEndPoint.getUrl(), count));
         }
      }
   }

   private void throttleTask(ServiceEndPoint srvEndPoint, Task task) {
      synchronized (readyQueue) {
         ServiceEndPoint throttledEndPoint = srvEndPoint;

         // VC cluster endpoints are throttled under their base endpoint
         if (srvEndPoint instanceof VcServiceEndPoint) {
            // Filing under the base lets a task finishing on any cluster of the same VC release
            // them.
            throttledEndPoint = ((VcServiceEndPoint) srvEndPoint).getBaseEndPoint();
         }

         TreeSet<Task> throttledTasks = throttlingMap.get(throttledEndPoint);
         if (throttledTasks == null) {
            throttledTasks = new TreeSet<Task>(taskComparator);
            throttlingMap.put(throttledEndPoint, throttledTasks);
         }

         throttledTasks.add(task);

         if (log.isDebugEnabled()) {
            log.debug(String.format("The number of throttled tasks for %s with URL %s has increased to %d.",
                  throttledEndPoint.getType(), throttledEndPoint.getUrl(), throttledTasks.size()));
         }
      }
   }

   private void unthrottleTask(ServiceEndPoint effectiveEndPointForThrottling) throws CPException {
      synchronized (readyQueue) {
         if (throttlingMap.containsKey(effectiveEndPointForThrottling)) {
            // If there is/are blocked task(s) for the same endpoint, move one
            // task out from the list to the readyQueue, so we can trigger the
            // ready queue processing eventually.
            TreeSet<Task> throttledTasks = throttlingMap.get(effectiveEndPointForThrottling);
            // At most one task is moved back per freed slot.
            if (!throttledTasks.isEmpty()) {
               // Track capacity of endpoints/clusters for single unthrottle
               Set<ServiceEndPoint> throttledEndPoints = new HashSet<ServiceEndPoint>();
               // Find next task to unthrottle
               Iterator<Task> itr = throttledTasks.iterator();
               while (itr.hasNext()) {
                  Task tTask = itr.next();
                  ServiceEndPoint tEndPoint = tTask.hasNextAction();
                  // Endpoints already found at their limit are skipped for the rest of this scan.
                  if (throttledEndPoints.contains(tEndPoint)) {
                     // Don't need to recalculate unthottle reason for endpoint
                     continue;
                  }

                  // Every throttled task passed through isNotThrottled, which created its
                  // busyCounts entry.
                  int currentConc = busyCounts.get(tEndPoint);
                  // Non-cluster endpoints use the VC limit and cluster endpoints their cluster
                  // concurrency; -1 means unlimited.
                  int effectiveConcLimit = (maxVcTasks != -1) ? maxVcTasks : -1;
                  if (tEndPoint instanceof VcServiceEndPoint) {
                     effectiveConcLimit = ((VcServiceEndPoint)tEndPoint).getClusterConcurrency();
                  }
                  
                  // If throttle has lifted, move on to unthrottling
                  if (effectiveConcLimit == -1 || currentConc < effectiveConcLimit) {
                     // Unthrottle task and start its execution
                     if (log.isDebugEnabled()) {
                        log.debug("Un-throttling " + tTask.getLogString());
                     }
                     putToReadyQueue(tTask);
                     itr.remove();
                     if (log.isDebugEnabled()) {
                        log.debug(String.format("The number of throttled tasks for %s with URL %s has decreased to %d.",
                              tEndPoint.getType(), tEndPoint.getUrl(), throttledTasks.size()));
                     }
                     break;
                  } else {
                     // Throttle in place, no need to keep checking
                     throttledEndPoints.add(tEndPoint);
                  }
               }
            } else {
               // Empty sets are dropped from the map.
               throttlingMap.remove(effectiveEndPointForThrottling);
            }
         }
      }
   }

   /**
    * Returns true and stores the incremented busy count, plus the base count for cluster
    * endpoints, if the endpoint may take one more task. On refusal nothing is stored.
    */
   private boolean isNotThrottled(ServiceEndPoint srvEndPoint) {
      boolean result = false;
      synchronized (readyQueue) {
         int count = 0;
         if (!busyCounts.containsKey(srvEndPoint)) {
            busyCounts.put(srvEndPoint, 0);
         } else {
            count = busyCounts.get(srvEndPoint);
         }
         // count to be used for clusters, count increased to accommodate those
         int baseCount = 0;
         int clusterConcurrency = 0;
         ServiceEndPoint baseServiceEndpoint = null;
         boolean isVcServiceEndPoint = false;
         if (srvEndPoint instanceof VcServiceEndPoint) {
            baseServiceEndpoint = ((VcServiceEndPoint) srvEndPoint).getBaseEndPoint();
            clusterConcurrency = ((VcServiceEndPoint) srvEndPoint).getClusterConcurrency();
            if (busyCounts.containsKey(baseServiceEndpoint)) {
               baseCount = busyCounts.get(baseServiceEndpoint);
            } else {
               busyCounts.put(baseServiceEndpoint, 0);
            }
            isVcServiceEndPoint = true;
            ++baseCount;
         }
         ++count;

         switch (srvEndPoint.getType()) {
         // With maxVcTasks -1 the cluster limit is not checked either.
         case VirtualCenter:
            /*
             * Check 2 use cases: 1) Cluster from use case: - Each Cluster gets a
             * concurrency limit based on the number of hosts - The cluster must
             * also consider the VCs limit, as the current concurrency limit could
             * exceed that - If the VC limit is reached, no mo tasks should start -
             * on clusters or otherwise 2) VC root: - A finite number of tasks can
             * be run on the VC as a whole - Tasks without locks can also start on a
             * VC Endpoint
             */
            if ((maxVcTasks != -1) && 
                ((!isVcServiceEndPoint && (count > maxVcTasks)) ||
                (isVcServiceEndPoint && (baseCount > maxVcTasks || count > clusterConcurrency)))) {
               if (log.isDebugEnabled()) {
                  log.debug("The number of busy tasks for VC with URL "
                        + srvEndPoint.getUrl()
                        + "  has reached the threshold which is "
                        + (isVcServiceEndPoint ? clusterConcurrency + ". Overall busy task for this VC is " + (baseCount-1) + ". Max is " + maxVcTasks   : maxVcTasks));
               }
            } else {
               // Example: with maxVcTasks 20 and clusterConcurrency 10, an 11th task on the
               // cluster is refused, as is any task once 20 are busy on the VC.
               busyCounts.put(srvEndPoint, count);
               if (isVcServiceEndPoint) {
                  busyCounts.put(baseServiceEndpoint, baseCount);
               }
               result = true;
               if (log.isDebugEnabled()) {
                  log.debug("The number of busy tasks for VC with URL "
                        + srvEndPoint.getUrl() + " is increased to " + count 
                        + " and the threshold is " 
                        + (isVcServiceEndPoint ? clusterConcurrency + ". Overall busy task for this VC is " + baseCount + ". Max is " + maxVcTasks   : maxVcTasks));
               }
            }
            break;

         // AD and Other are counted but never refused; the count keeps decreaseBusyTaskCounter
         // balanced.
         case AD:
         case Other:
            busyCounts.put(srvEndPoint, count);
            result = true;
            log.debug(String.format("The number of busy tasks for %s with URL %s is increased to %d.",
                  srvEndPoint.getType(), srvEndPoint.getUrl(), count));
            break;
         // Any other type returns false, so its tasks go to throttlingMap.
         default:
            break;
         }
      }
      return result;
   }
   
    /**
    * Put WaitingQueueProcess into the eventQueue that many times equal to count.
    */
   private void triggerWaitingQueueProcess(int count) {
      synchronized (waitingQueue) {
         // Check under lock to avoid queueing events that are processed
         // already while the current thread manipulates the queue
         if (!waitingQueue.isEmpty()) {
            for (int i = 0; i < count; i++) {
               eventQueue.offer(Event.WaitingQueueChangedEvent);
            }
         }
      }
   }
    
   /**
    * Put ReadyQueueProcess into the eventQueue that many times equal to count
    */
   private void triggerReadyQueueProcess(int count) {
      synchronized (readyQueue) {
         // Check under lock to avoid queueing events that are processed
         // already while the current thread manipulates the queue
         if (!readyQueue.isEmpty()) {
            for (int i = 0; i < count; i++) {
               eventQueue.offer(Event.ReadyQueueChangedEvent);
            }
         }
      }
   }
    
   /**
    * Put PostActionQueueProcess into eventQueue that many times equal to count
    */
   private void triggerPostActionQueueProcess(int count) {
      synchronized (postActionQueue) {
         // Check under lock to avoid queueing events that are processed
         // already while the current thread manipulates the queue
         if (!postActionQueue.isEmpty()) {
            for (int i = 0; i < count; i++) {
               eventQueue.offer(Event.PostActionQueueChangedEvent);
            }
         }
      }
   }
   
   /**
    * Once no tasks remain, post a shutdown event for each worker thread.
    */
   private void triggerShutdownThreadIfNoTask() {
      synchronized (workflowEngineLock) {
         if (totalTaskCount == 0) {
            // One event per worker, since each worker exits after taking one.
            for (int i = 0; i < workerThreadCount; i++) {
               eventQueue.offer(Event.ShutdownThreadEvent);
            }
         }
      }
   }

   private void cleanup() {
      synchronized (waitingQueue) {
         waitingQueue.clear();
      }
      synchronized (readyQueue) {
         readyQueue.clear();
      }
      synchronized (busyList) {
         busyList.clear();
      }
      synchronized (postActionQueue) {
         postActionQueue.clear();
      }
      synchronized (workflowEngineLock) {
         totalTaskCount = 0;
         concurrentTaskCount = 0;
      }
   }
   
   /**
    * Get the maximum number of tasks a VC endpoint would take based on its
    * cluster size.
    * @param clusterSize
    * @return
    */
   public static int getConcurrencyForClusterSize(int clusterSize) {
      // Example: 3 hosts give 18, capped to 16 when maxVcTasks is 16. Requires init to have run.
      int clusterConc = clusterSize * 4 + 6;
      return (wfeInstance.maxVcTasks == -1) ? 
             clusterConc : 
             Math.min(clusterConc, wfeInstance.maxVcTasks);
   }
   
   /**
    * Return a long value that increases sequentially for tasks created and waiting to run.
    */
   final long getNextSequenceNumber() {
      // Wraps to 0 at Long.MAX_VALUE, so numbers restart at 1.
      sequenceNumber.compareAndSet(Long.MAX_VALUE, 0L);
      return sequenceNumber.incrementAndGet();
   }
   
   /**
    * Compare the tasks based on their priorities.
    */
   private static class TaskPriorityComparator implements Comparator<Task> {
      @Override
      public int compare(Task o1, Task o2) {
         // Null tasks are ordered after the other one
         if ((o1 == null) || (o2 == null)) {
            return 1;
         }
         
         // Ascending, so a smaller priority value runs first. Ties go after existing entries and
         // keep insertion order. Because no two tasks compare equal, the queues remove entries
         // only through pollFirst or iterators, not remove(task).
         int result = Long.compare(o1.getPriority(), o2.getPriority());
         
         // Equal priorities never return 0, so distinct tasks are not
         // treated as duplicates by the TreeSet queues
         return (result == 0)? 1 : result;
         
      }
   }
}
