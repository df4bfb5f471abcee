package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcTaskTimedOutException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.CPNamedThreadFactory;
import com.vmware.daas.cloneprep.common.util.StopWatch;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.internalvm.HostMaintenanceEnabler;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.ArrayOfManagedObjectReference;
import com.vmware.vim25hic.InvalidCollectorVersionFaultMsg;
import com.vmware.vim25hic.InvalidPropertyFaultMsg;
import com.vmware.vim25hic.ManagedObjectNotFound;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.MissingObject;
import com.vmware.vim25hic.MissingProperty;
import com.vmware.vim25hic.ObjectSpec;
import com.vmware.vim25hic.ObjectUpdate;
import com.vmware.vim25hic.ObjectUpdateKind;
import com.vmware.vim25hic.PropertyChange;
import com.vmware.vim25hic.PropertyChangeOp;
import com.vmware.vim25hic.PropertyFilterSpec;
import com.vmware.vim25hic.PropertyFilterUpdate;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.RuntimeFaultFaultMsg;
import com.vmware.vim25hic.TaskInfo;
import com.vmware.vim25hic.TraversalSpec;
import com.vmware.vim25hic.UpdateSet;
import com.vmware.vim25hic.WaitOptions;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.xml.ws.WebServiceException;

import org.apache.commons.lang3.StringUtils;

/**
 * Tracks VC tasks, VM power states and host recent tasks through a
 * PropertyCollector filter on a ListView.<br>
 * Two single thread scheduled executors are started by this class:<br>
 * 1) listModifierService runs <code>ListModifier</code> at a fixed delay and
 * pushes added and removed items to the ListView in VC. The delay keeps the
 * calls to VC from being made too frequently.<br>
 * 2) vmMonitorService runs <code>vmMonitor</code>, which removes VM power
 * state tasks whose timeout has expired.<br>
 * <br>
 * The <code>run</code> method is the main update loop: it removes timed out
 * tasks, recreates the ListView and the property filter when needed, waits for
 * updates and applies them to the tracked tasks.
 */
public class PropertyCollectorUpdateTracker implements Runnable {

   private static final int INTERVAL_TO_CHECK_UPDATE_IN_MS = 100;
   private static final int FIXED_BACKSTOP_DELAY_SEC = 10;

   private static final Logger log = Logger.getLogger(PropertyCollectorUpdateTracker.class);
   private final PropertySpec[] propSpecs = new PropertySpec[3];
   private final VcSubsystem25 vcSubsystem;

   /*
    * Place to store all the tasks that we are monitoring. Access
    * should be protected by taskListLock.
    */
   private final List<VcTask> vimTasks = new ArrayList<VcTask>();

   /*
    * The tasks that we will add to listViewRef in the VC. addedTaskMoids
    * and removedTaskMoids should be protected by taskListLock for consistency
    */
   private final BlockingQueue<ManagedObjectReference> addedTaskMoids = new LinkedBlockingQueue<ManagedObjectReference>();

   private final BlockingQueue<ManagedObjectReference> removedTaskMoids = new LinkedBlockingQueue<ManagedObjectReference>();

   /*
    * We will use this for keeping track of when VMs have timed out.
    */
   private final DelayQueue<PowerStateVcTask> vmTaskList = new DelayQueue<PowerStateVcTask>();

   /*
    * A view of tasks. This view needs to be maintained because multiple threads
    * could be participating in removing tasks from the ListView of the Property
    * Collector. Having a ListView allow us to consolidate that to one
    * PropertyCollector to reduce server load.
    */
   private volatile ManagedObjectReference listViewRef;

   /*
    * Keep track of the current property filter.
    */
   private volatile ManagedObjectReference filter = null;

   /*
    * Protects vimTasks and the fact that we will be monitoring task updates on
    * the listViewRef in the VC. A task cannot be added to or removed from
    * vimTasks without synchronization on this variable.
    */
   private Object taskListLock = new Object();

   private volatile boolean shutdown = false;
   private volatile boolean terminated = false;

   /*
    * This handles updating our ListView in VC when new tasks are added to our
    * companion list vimTasks.
    */
   private final ScheduledExecutorService listModifierService;
   /*
    * This handles timing out the PowerStateVcTask objects.
    */
   private final ScheduledExecutorService vmMonitorService;

   private static final Set<PropertyChangeOp> validChangeOps = new HashSet<PropertyChangeOp>(Arrays.asList(PropertyChangeOp.ADD, PropertyChangeOp.ASSIGN));

   /**
    * Constructor
    *
    * @param viClient
    *           the VcSubsystem used for the VC calls
    */
   public PropertyCollectorUpdateTracker(final VcSubsystem25 viClient) {
      Assert.notNull(viClient, "The VcSubsystem instance should be specified.");

      this.vcSubsystem = viClient;

      /*
       * Setup the properties we are interest in. This speeds up operations on
       * the vCenter since it doesn't have to get a bunch of properties we don't
       * need
       */
      this.propSpecs[0] = new PropertySpec();

      propSpecs[0].setAll(Boolean.FALSE);
      propSpecs[0].getPathSet().addAll(Arrays.asList("info.name",
            "info.state",
            "info.error",
            "info.result"));
      propSpecs[0].setType("Task");

      propSpecs[1] = new PropertySpec();
      propSpecs[1].setAll(Boolean.FALSE);
      propSpecs[1].getPathSet().addAll(Arrays.asList("runtime.powerState"));
      propSpecs[1].setType(MoType.VIRTUAL_MACHINE.toString());

      propSpecs[2] = new PropertySpec();

      propSpecs[2].setAll(Boolean.FALSE);
      propSpecs[2].getPathSet().addAll(Arrays.asList("recentTask"));
      propSpecs[2].setType(MoType.HOST.toString());

      final ThreadFactory threadFactory = new CPNamedThreadFactory("ListModifier-" + vcSubsystem.getServiceUrl());
      this.listModifierService = Executors.newSingleThreadScheduledExecutor(threadFactory);

      this.listModifierService.scheduleWithFixedDelay(new ListModifier(this), 500, 500, TimeUnit.MILLISECONDS);

      final ThreadFactory vmMonitorTf = new CPNamedThreadFactory("vmMonitor-" + vcSubsystem.getServiceUrl());
      this.vmMonitorService = Executors.newSingleThreadScheduledExecutor(vmMonitorTf);

      this.vmMonitorService.schedule(new vmMonitor(this), 500, TimeUnit.MILLISECONDS);

   }

   /*
    * This class pushes the queued additions and removals to the ListView in
    * vCenter. This runs as a separate thread independent of the update loop.
    */
   private static final class ListModifier implements Runnable {
      private final PropertyCollectorUpdateTracker updateTracker;

      private ListModifier(final PropertyCollectorUpdateTracker updateTracker) {
         this.updateTracker = updateTracker;
      }

      @Override
      public void run() {
         try {
            if(updateTracker.shutdown) {
               log.info("Shutdown called. listModifierService returning.");
               return;
            }
            updateTracker.updateListView();
         } catch (Throwable t) {
            log.error("Background job {} encountered error {}", new Object[] {getClass().getSimpleName(), t});
         }
      }
   }

   /*
    * This class removes the VM power state tasks whose timeout has expired.
    */
   private static final class vmMonitor implements Runnable {
      private final PropertyCollectorUpdateTracker updateTracker;

      private vmMonitor(final PropertyCollectorUpdateTracker updateTracker) {
         this.updateTracker = updateTracker;
      }

      @Override
      public void run() {
         try {
            updateTracker.checkVmTimeout();
         } catch (Throwable t) {
            log.error("Background job {} encountered error {}", new Object[] {getClass().getSimpleName(), t});
         }
      }
   }

   public void checkVmTimeout() {
         log.info("vmMonitorService started.");
         for (;;) {
            try {
               final PowerStateVcTask psvcTask = vmTaskList.take();
               log.warn("VM " + psvcTask.getMoRef().getValue() + " timed out.");
               final CPException ex = new CPVcTaskTimedOutException(psvcTask.getMoRef().getValue(),
                     VcSubsystemFactory.getVcTaskTimeout(),
                     vcSubsystem.getServiceUrl(),
                     vcSubsystem.getServiceUsername());
               removeSingleTask(ex, psvcTask);
            } catch (InterruptedException e) {
               if (shutdown) {
                  log.info("Shutdown called. vmMonitorService returning.");
                  return;
               } else {
                  log.error("vmMonitorService interrupted." + e);
                  Thread.currentThread().interrupt();
                  return;
               }
            } catch (Exception e) {
               log.error("vmMonitorService exception.", e);
            }
         }
   }

   /**
    * This method initiates the tracking of the vim tasks via the
    * PropertyCollector
    *
    * @param taskOrVmMoRef
    *           - the moref of the task
    * @param vcTaskCb
    *           - the callback to be notified when the task completes
    * @param operation
    * @param trackingHostTask
    *           - whether the task is a host task to be tracked
    * @param hostMoid
    *           - the moid of the host the task runs on
    * @throws CPVcException
    */
   public void addVimTask(final ManagedObjectReference taskOrVmMoRef,
         final VcTaskCompletionCallback vcTaskCb,
         final boolean isResultExpected,
         final VcOperationContext.VcOperation operation,
         final boolean trackingHostTask,
         final String hostMoid)
               throws CPVcSubsystemException, CPVcException {
         this.addVimTask(taskOrVmMoRef, vcTaskCb, isResultExpected, operation, trackingHostTask, hostMoid, -1);

   }

   public void addVimTask(final ManagedObjectReference taskOrVmMoRef,
         final VcTaskCompletionCallback vcTaskCb,
         final boolean isResultExpected,
         final VcOperationContext.VcOperation operation,
         final boolean trackingHostTask,
         final String hostMoid,
         final long timeout) throws CPVcSubsystemException, CPVcException {
      Assert.notNull(taskOrVmMoRef, "The taskOrVmMoRef parameter should not be null.");
      if (log.isDebugEnabled()) {
         log.debug("Start monitoring moref type " + taskOrVmMoRef.getType() + ", value " + taskOrVmMoRef.getValue());
      }
      VcTask vcTask = null;
      PowerStateVcTask psvcTask = null;

      if (trackingHostTask) {
         vcTask = new HostTrackingTask(vcSubsystem, taskOrVmMoRef, vcTaskCb, hostMoid);
      } else if (MoType.VIRTUAL_MACHINE.toString().equals(taskOrVmMoRef.getType())) {
         psvcTask = new PowerStateVcTask(vcSubsystem, taskOrVmMoRef, vcTaskCb, timeout);
         vcTask = psvcTask;
      } else if (MoType.TASK.toString().equals(taskOrVmMoRef.getType())) {
         vcTask = new LroVcTask(vcSubsystem, taskOrVmMoRef, vcTaskCb, isResultExpected, operation);
      } else {
         Assert.fail("Invalid MO Type: " + taskOrVmMoRef.getType());
      }

      synchronized (taskListLock) {
         vimTasks.add(vcTask);
         addedTaskMoids.add(taskOrVmMoRef);
         if (psvcTask != null) {
            vmTaskList.add(psvcTask);
         }
      }

      if (log.isDebugEnabled()) {
         log.debug("Property collector now monitoring " + vimTasks.size() + " tasks.");
      }

      if (!vcSubsystem.isTaskUpdateThreadAlive()) {
         // The startup task update thread does not exist for some reason.
         // Request to start a new standby thread.
         vcSubsystem.requestStartupTaskUpdateThread();
      }
      synchronized(taskListLock) {
         taskListLock.notifyAll();
      }
  }

   /*
    * This is used to make updates to the Listview originating externally to the
    * PropertyCollectorUpdateTracker. For now it does bookkeeping for bringing
    * hosts in and taking hosts out of maintenance mode so that tasks involved
    * are appropriately tracked. This only modifies the ListView and not the
    * corresponding Task mapping.
    */
   public void addRemoveHosts(final List<ManagedObjectReference> addedMoRefs, final List<ManagedObjectReference> removedMoRefs) {
      addedTaskMoids.addAll(addedMoRefs);
      removedTaskMoids.addAll(removedMoRefs);
   }

   public void shutdown() {
      shutdown = true;
      synchronized(taskListLock) {
         taskListLock.notifyAll();
      }
      this.listModifierService.shutdownNow();
      this.vmMonitorService.shutdownNow();
      try {
         vcSubsystem.getService().cancelWaitForUpdates(vcSubsystem.getPropCol());
      } catch (Exception e) {
         log.error("Failed to cancelWaitForUpdates", e);
      }
      if (log.isDebugEnabled()) {
         log.debug("Finish shutting down PropertyCollectorUpdateTracker");
      }
   }

   public boolean isTerminated() {
      return this.terminated;
   }

   /*
    * This is the main driving loop for tracking updates. Runs until shutdown
    * is called.
    */
   @Override
   public void run() {
      try {
         /*
          * Enter into the main task monitoring loop.
          */
         checkTasks();
      } finally {
         /*
          * This is not graceful shutdown. Just make a note of the fact that we
          * exited so that we could appropriately re-initialize the
          * PropertyCollectorUpdateTracker when a new request comes in if
          * required
          */
         terminated = true;
      }
   }

   /**
    * Helper method to create the filter for the property filter.
    *
    * @return - The specification for the filter
    * @throws CPVcException
    */
   private PropertyFilterSpec createFilterSpec() throws CPVcConnectionException, CPVcSubsystemException, CPVcException
   {
      final List<ManagedObjectReference> moidList = new ArrayList<ManagedObjectReference>();
      final ManagedObjectReference currentListViewRef;

      synchronized (taskListLock) {
         addedTaskMoids.clear();
         removedTaskMoids.clear();

         if (vimTasks.size() != 0) {
            Util.transformObjects(vimTasks.toArray(new VcTask[0]),
                  new Util.Transformable<VcTask, ManagedObjectReference>() {
               @Override
               public ManagedObjectReference transform(VcTask mTask) {
                  return mTask.getMoRef();
               }
            }, moidList);
         }

         /*
          * Also watch all known hosts for changes of their recent tasks.
          */
         final List<ManagedObjectReference> hostMorList = new ArrayList<ManagedObjectReference>();
         final List<CPHost> allHosts = vcSubsystem.getAllHosts();

         Util.transformObjects(allHosts.toArray(new CPHost[allHosts.size()]), new Util.Transformable<CPHost, ManagedObjectReference>() {

            @Override
            public ManagedObjectReference transform(CPHost host) {
               if (host == null) {
                  return null;
               }
               return MoType.HOST.getMoRef(host.getMoid());
            }

         }, hostMorList);
         moidList.addAll(hostMorList);
      }

      currentListViewRef = vcSubsystem.callVcMethod(new VcSubsystem25.IVcMethodCall<ManagedObjectReference>() {

         @Override
         public ManagedObjectReference invoke() throws CPVcConnectionException, RuntimeFaultFaultMsg {
            return vcSubsystem.getService().createListView(vcSubsystem.getViewManager(), moidList);
         }

      }, new VcOperationContext(VcOperationContext.VcOperation.CreateListView, vcSubsystem.getPropCol()));

      /*
       * Now that we got the task view created, use it as the start point of our
       * object selection set
       */
      this.listViewRef = currentListViewRef;

      final ObjectSpec objSpec = new ObjectSpec();
      objSpec.setObj(currentListViewRef);
      objSpec.setSkip(Boolean.FALSE);

      // The following traversal spec will go from the ListView down to all the
      // tasks it is tracking.
      final TraversalSpec traversalSpec = new TraversalSpec();
      traversalSpec.setType(MoType.LIST_VIEW.toString());
      traversalSpec.setPath("view");
      traversalSpec.setSkip(Boolean.FALSE);

      objSpec.getSelectSet().add(traversalSpec);

      final PropertyFilterSpec pfSpec = new PropertyFilterSpec();
      pfSpec.getObjectSet().add(objSpec);
      pfSpec.getPropSet().addAll(Arrays.asList(propSpecs));

      return pfSpec;
   }

   private void updateListView() {
      final ManagedObjectReference currentListViewRef = this.listViewRef;
      if (currentListViewRef != null) {
         final List<ManagedObjectReference> localAddedMors = new ArrayList<ManagedObjectReference>();
         final List<ManagedObjectReference> localRemovedMors = new ArrayList<ManagedObjectReference>();

         ManagedObjectReference addedMor = null;
         try {
            addedMor = addedTaskMoids.poll(5, TimeUnit.MINUTES);
         } catch (InterruptedException e) {
            log.warn("listModifierService interrupted. Will return");
            Thread.currentThread().interrupt();
            return;
         }
         if (addedMor != null) {
            addedTaskMoids.offer(addedMor);
         }
         if (shutdown) {
            log.info("Shutdown called. listModifierService returning.");
            return;
         }
         if (this.listViewRef == null || currentListViewRef != this.listViewRef) {
            log.info("listViewRef has been modified. listModifierService returning.");
            return;
         }
         synchronized (taskListLock) {
            // If we didn't timeout above, then lets get our new tasks. It's
            // possible that we get nothing due to contention.
            //
            if (addedMor != null) {
               addedTaskMoids.drainTo(localAddedMors);
            } else {
               log.debug("Timed out waiting for new tasks to be added. Will check the removed list");
            }

            /*
             * There must be something in the removed list for us to process.
             * Otherwise just loop around to check for new tasks again
             */
            if (removedTaskMoids.size() != 0) {
               removedTaskMoids.drainTo(localRemovedMors);
            }
         }
         final ManagedObjectReference localFilter = filter;

         try {
            if (localAddedMors.size() != 0 || localRemovedMors.size() != 0) {
               if (log.isDebugEnabled()) {
                  log.debug("Call ModifyListView with " + localAddedMors.size() + " added tasks and " + localRemovedMors.size() + " deleted tasks.");
               }

               vcSubsystem.callVcMethod(new VcSubsystem25.IVcMethodCall<ManagedObjectReference[]>()
                     {

                        @Override
                        public ManagedObjectReference[] invoke() throws CPVcConnectionException, RuntimeFaultFaultMsg {
                           return vcSubsystem.getService().modifyListView(currentListViewRef,
                                 localAddedMors,
                                 localRemovedMors).toArray(new ManagedObjectReference[0]);
                        }

                     }, new VcOperationContext(VcOperationContext.VcOperation.ModifyListView, vcSubsystem.getPropCol()));
            }
         } catch(Exception ex) {
            synchronized (taskListLock) {
               addedTaskMoids.addAll(localAddedMors);
               removedTaskMoids.addAll(localRemovedMors);
            }
            handleException(ex, localFilter);
         }
      }
   }

   /**
    * Lookup in the monitored tasklist.
    *
    * @param taskOrVm
    *           ManagedObjectReference
    * @return VcTask - the monitored task corresponding to taskOrVm
    */
   private VcTask entryLookup(final ManagedObjectReference taskOrVm) {
      Assert.notNull(taskOrVm, "taskOrVm parameter should not be null.");

      // Look in the task list to find our task
      synchronized (taskListLock) {
         for (final VcTask task : vimTasks) {
            // Don't use equals here. It doesn't
            // exactly tell us what we need to know. Do a direct comparison of
            // the two MoRef values
            if (StringUtils.equals(task.getMoRef().getValue(), taskOrVm.getValue())) {
               return task;
            }
         }
      }
      return null;
   }

   /**
    * Checks for updates on a given filter
    *
    * @param updateSet
    *           - The set to check for updates
    * @param currentfilter
    *           - The filter
    * @throws CPVcException
    */
   private void checkTaskUpdates(final UpdateSet updateSet, final ManagedObjectReference currentfilter) throws CPVcSubsystemException, CPVcException {
      if (updateSet.getFilterSet() == null) {
         return;
      }
      if (log.isDebugEnabled()) {
         log.debug("Our Filter: type " + currentfilter.getType() + ", value " + currentfilter.getValue());
      }
      logUpdate(updateSet);

      for (final PropertyFilterUpdate update : updateSet.getFilterSet()) {
         // If this isn't true then this update is irrelevant to us.
         //
         if (!StringUtils.equals(update.getFilter().getValue(), currentfilter.getValue())) {
            continue;
         }

         if (null == update.getObjectSet()) {
            continue;
         }

         /*
          * Loop through the objects and check for task updates in the task list
          */
         for (final ObjectUpdate objUpdate : update.getObjectSet()) {
            if (objUpdate.getKind() == ObjectUpdateKind.LEAVE) {
               continue;
            }
            checkHostMaintenanceTask(objUpdate);

            final VcTask vcTask = entryLookup(objUpdate.getObj());
            if (null == vcTask || null == objUpdate.getChangeSet()) {
               if (log.isDebugEnabled()) {
                  log.debug("No task found for object " + objUpdate.getObj().getType() + ":" + objUpdate.getObj().getValue());
               }
               continue;
            }
            StopWatch sw = new StopWatch();
            sw.start();
            if (vcTask.updateState(objUpdate.getChangeSet().toArray(new PropertyChange[0]))) {
               sw.stop();
               log.debug("&&& vcTask.handleTaskChanges() return true and took " + sw.getElapsedMillis() + " milliseconds");
               sw = new StopWatch();
               sw.start();

               synchronized(taskListLock) {
                  vimTasks.remove(vcTask);
                  removedTaskMoids.add(vcTask.getMoRef());
                  if (vcTask instanceof PowerStateVcTask) {
                     vmTaskList.remove((PowerStateVcTask)vcTask);
                  }
               }

               sw.stop();
               log.debug("&&& signifyTaskCompleted() took " + sw.getElapsedMillis() + " milliseconds");

               if (log.isDebugEnabled()) {
                  log.debug("Task " + vcTask.getMoRef().getType() + ":" + vcTask.getMoRef().getValue() + " completed. Removing it from list. " + "The number of tasks to be monitored is reduced to " + vimTasks.size());
               }
            } else {
               sw.stop();
               log.debug("&&& vcTask.handleTaskChanges() return false and took " + sw.getElapsedMillis() + " milliseconds");

               if (log.isDebugEnabled()) {
                  log.debug("Update didn't apply to task " + vcTask.getMoRef().getType() + ":" + vcTask.getMoRef().getValue() + ". Continue monitoring.");
               }
            }
         }
      }
   }

   private void checkHostMaintenanceTask(final ObjectUpdate objUpdate) throws CPVcSubsystemException, CPVcException {
      final ManagedObjectReference updatedObj = objUpdate.getObj();
      if (updatedObj == null) {
         log.warn("ObjectUpdate does not contain any object. Skipping this objectUpdate.");
         return;
      }

      final String objectType = updatedObj.getType();
      if(!MoType.HOST.toString().equals(objectType)) {
            return;
      }

      final String objectMoid = updatedObj.getValue();
      if(StringUtils.isBlank(objectMoid)) {
         if (log.isTraceEnabled()) {
            log.trace("Object Moid is missing. Skipping this objectUpdate.");
         }
         return;
      }

      final ObjectUpdateKind updateKind = objUpdate.getKind();
      if (ObjectUpdateKind.MODIFY != updateKind) {
         return;
      }
      if (log.isDebugEnabled()) {
         log.debug("Detecting an update kind: modify on esx host: " + objectMoid);
      }
      final List<PropertyChange> changeSet = objUpdate.getChangeSet();
      if (changeSet == null || changeSet.size() == 0) {
            if (log.isTraceEnabled()) {
               log.trace("Empty changeset detected. Skipping update for esx host: " + objectMoid);
            }
            return;
      }

      for (final PropertyChange pChange : changeSet) {
         final PropertyChangeOp changeOp = pChange.getOp();

         if(!validChangeOps.contains(changeOp)) {
            continue;
         }

         if(pChange.getVal() == null) {
            continue;
         }
         if (pChange.getVal() instanceof ArrayOfManagedObjectReference) {
            if(log.isTraceEnabled()) {
               log.trace("pChange.getVal() : ArrayOfManagedObjectReference");
            }
            final ArrayOfManagedObjectReference mors = (ArrayOfManagedObjectReference) pChange.getVal();
            final List<ManagedObjectReference> aMors = mors.getManagedObjectReference();
            for (final ManagedObjectReference anMor : aMors) {
               if (log.isTraceEnabled()) {
                  log.trace("mor = {} : Value = {}", new Object[] {anMor.getType(), anMor.getValue()});
               }
               checkAndInitHostMaintenance(anMor, objectMoid);
            }
         } else {
            if(log.isTraceEnabled()) {
               log.trace("pChange.getVal() : Not an ArrayofMors");
            }
            final ManagedObjectReference mor = (ManagedObjectReference) pChange.getVal();
            checkAndInitHostMaintenance(mor, objectMoid);
         }
      }
   }

   private void checkAndInitHostMaintenance(final ManagedObjectReference mor, final String objectMoid) {
         if (mor == null) {
            if (log.isTraceEnabled()) {
               log.trace("Null managedObject is returned by recentTask property! Skipping this add changeOp for esx host: " + objectMoid);
            }
            return;
         }
         if (!MoType.TASK.toString().equals(mor.getType())) {
            if (log.isTraceEnabled()) {
               log.trace("Unexpected managedObject type returned by recentTask property: " + mor.getType() + " Skipping this add changeOp for esx host: " + objectMoid);
            }
            return;
         }
         try {
            final TaskInfo taskInfo = vcSubsystem.getSingleProperty(mor, "info", TaskInfo.class);
            if (VcOperationContext.VcOperation.EnterMaintenanceMode.getVcMethodName().equals(taskInfo.getName()) ||
                  VcOperationContext.VcOperation.EnterStandbyMode.getVcMethodName().equals(taskInfo.getName())) {
               log.info("Esx host: " + objectMoid + " is executing task " + taskInfo.getName() + "Triggering HostMaintenanceEnabler.");
               vcSubsystem.updateEnteringMaintenaceModeStatus(objectMoid, true, false);
               this.addVimTask(mor, null, false, null, true, objectMoid);
               new Thread(new HostMaintenanceEnabler(objectMoid, vcSubsystem)).start();
            }
         } catch (Exception e) {
            log.error("Failed to retrieve task info property for task " +
                  mor.getValue() + " on esx host: " + objectMoid +
                  " If this happens to be an esx enter maintenance task, the parent vms will not get cleaned up automatically.", e);
         }
   }

   private static void logUpdate(final UpdateSet updateSet) {
      if (!log.isDebugEnabled()) {
         return;
      }

      log.debug("Update Set version: " + updateSet.getVersion());
      if (updateSet.getFilterSet() == null) {
         return;
      }

      for (final PropertyFilterUpdate update : updateSet.getFilterSet()) {
         log.debug("Update Filter: type " + update.getFilter().getType() + ", value " + update.getFilter().getValue());

         if (update.getObjectSet() != null) {
            for (final ObjectUpdate objUpdate : update.getObjectSet()) {
               log.debug("Update for object: " + objUpdate.getObj().getType() + ":" + objUpdate.getObj().getValue() + " with update kind " + objUpdate.getKind());
               if (objUpdate.getChangeSet() != null) {
                  for (final PropertyChange change : objUpdate.getChangeSet()) {
                     log.debug("Property " + change.getName() + " change operation: " + change.getOp() + ", value " + change.getVal());
                  }
               }
               if (objUpdate.getMissingSet() != null) {
                  for (final MissingProperty missingProperty : objUpdate.getMissingSet()) {
                     log.debug("Missing property: " + missingProperty.getPath() + " with fault " + missingProperty.getFault());
                  }
               }
            }
         }
         if (update.getMissingSet() != null) {
            for (final MissingObject missingObj : update.getMissingSet()) {
               log.debug("Missing object: " + missingObj.getObj().getType() + ":" + missingObj.getObj().getValue() + " with fault " + missingObj.getFault());
            }
         }
      }
   }

   private void logTaskList() {
      final ManagedObjectReference currentListViewRef = this.listViewRef;
      if (currentListViewRef != null) {
         log.info("ListViewRef: " + currentListViewRef.getValue());
      }
      synchronized (taskListLock) {
         for (final VcTask task : vimTasks) {
            log.info("Task in list: " + task.getMoRef().getValue());
         }
         for (final ManagedObjectReference moid : addedTaskMoids) {
            log.info("Added task: " + moid.getValue());
         }
         for (final ManagedObjectReference moid : removedTaskMoids) {
            log.info("Removed task: " + moid.getValue());
         }
         for (final PowerStateVcTask psvcTask : vmTaskList) {
            log.info("VM in task waiting list: " + psvcTask.getMoRef().getValue());
         }
      }
   }

   /**
    * The main update loop. Removes timed out tasks, recreates the ListView and
    * the property filter when they are missing, waits for updates and applies
    * them to the tracked tasks. Exceptions are passed to handleException and
    * the loop continues until shutdown is called.
    */
   protected void checkTasks()  {
      String version = "";
      ManagedObjectReference currentFilter = null;

      /*
       * Wait for updates to occur on any of the tasks. If we get nothing back
       * we loop around and wait again.
       */
      final WaitOptions waitOps = new WaitOptions();
      waitOps.setMaxWaitSeconds(300);

      /*
       * This is the main task update loop. Run forever. If a call to VC
       * encounters an exception, interpret it and handle it as appropriate
       */
      while (true) {
         try {
            /*
             * If we have been asked to stop terminate this thread
             */
            if (shutdown) {
               log.info("Shutdown is called. Break from the loop.");
               break;
            }

            StopWatch sw = new StopWatch();
            sw.start();
            checkTimedoutTasks();
            sw.stop();
            if (log.isDebugEnabled()) {
               log.debug("&&& checkTasks.checkTimedoutTasks() took " + sw.getElapsedMillis() + " milliseconds");
            }

            if (listViewRef == null) {
               // Version must be reset in order for us to get the current
               // property set.
               //
               version = "";

               final PropertyFilterSpec filterSpec = createFilterSpec();
               currentFilter = filterSpec != null ? createFilter(filterSpec, true) : null;
               this.filter = currentFilter;
            }
            sw = new StopWatch();
            sw.start();

            final UpdateSet updateSet = waitForUpdatesEx(version, waitOps);
            sw.stop();
            if (log.isDebugEnabled()) {
               log.debug("&&& checkTasks.waitForUpdatesEx() took " + sw.getElapsedMillis() + " milliseconds");
            }
            if (updateSet != null) {
               version = updateSet.getVersion();

               sw = new StopWatch();
               sw.start();
               checkTaskUpdates(updateSet, currentFilter);
               sw.stop();
               if (log.isDebugEnabled()) {
                  log.debug("&&& checkTasks.checkTaskUpdates() took " + sw.getElapsedMillis() + " milliseconds");
               }
            } else {
               if (log.isDebugEnabled()) {
                  log.debug("updateSet null. Looping around");
               }
            }
         } catch (Exception e) {
            log.warn("CheckTasks fails: " + e.getMessage());
            /*
             * We encountered a problem doing some operation. Handle it and
             * continue
             */
            handleException(e, currentFilter);
         } finally {
            if (log.isDebugEnabled()) {
               log.debug("checkTasks finishes");
            }
         }
      }

      log.info("The VC task update thread exited.");
      synchronized(taskListLock) {
         if (vimTasks.size() != 0) {
            log.warn(vimTasks.size() + " tasks still pending.");
            for (final VcTask task : vimTasks) {
               log.warn("Pending task when the thread is terminated: " + task.getMoRef().getValue());
            }
         }
      }
   }

   /**
    * Handle the exceptions during VC call.
    *
    * @param ex
    *           - The original exception to handle
    * @param currentFilter
    *           - The property filter in use when the exception occurred
    */
   private synchronized void handleException(final Exception ex, final ManagedObjectReference currentFilter) {
      boolean sessionInvalid = false;
      boolean destroyFilter = false;

      if (this.filter != null && currentFilter != this.filter) {
         if (log.isDebugEnabled()) {
            log.debug("Filter has changed underneath us. Ignoring exception " + ex.getMessage() + " on the old filter " + (currentFilter == null ? "null" : currentFilter.getValue()));
         }
         return;
      }

      if (ex instanceof CPVcSubsystemException) {
         final CPVcSubsystemException vcException = (CPVcSubsystemException) ex;

         if (log.isDebugEnabled()) {
            log.debug("Got SimVcSubsystemException " + vcException.getMessage());
         }

         if (vcException.isInvalidVersionFault()) {
            if (log.isDebugEnabled()) {
               log.debug("Session timed out making in memory property filters invalid.", vcException);
            }
            sessionInvalid = true;
         } else if (isPropertyFilterNotFound(vcException)) {
            if (log.isDebugEnabled()) {
               log.debug("Session timed out making in memory property filters invalid.", vcException);
            }
            sessionInvalid = true;
         } else if (isListViewNotFound(vcException)) {
            logTaskList();
            if (log.isDebugEnabled()) {
               log.debug("Session timed out. Need to create a new ListView.");
            }
            sessionInvalid = true;
         } else if (isTaskNotFound(vcException)){
            handleExpiredTask(vcException);
         } else if (vcException.isInvalidLogin()) {
            sessionInvalid = true;
            log.warn("InvalidLoginFault occured: " + vcException.getVcFaultString());
            if (log.isDebugEnabled()) {
               log.debug("InvalidLoginFault", vcException);
            }
            removeAllTasks(vcException);
         } else if (vcException.isRequestCanceledFault()) {
            sessionInvalid = true;
         } else {
            log.warn("Unexpected VC exception occured: " + vcException.getVcFaultString());
            if (log.isDebugEnabled()) {
               log.debug("Unexpected VC exception occured ", vcException);
            }
            removeAllTasks(vcException);

            destroyFilter = true;
         }
      } else if (ex instanceof CPVcConnectionException) {
         final CPVcConnectionException vcException = (CPVcConnectionException) ex;
         sessionInvalid = true;
         log.warn("PropertyCollectorUpdateTracker: VC Connection lost." + vcException.getMessage());
         if (log.isDebugEnabled()) {
            log.debug("PropertyCollectorUpdateTracker: VC Connection lost.", vcException);
         }
         removeAllTasks(vcException);
      } else if (ex instanceof CPVcException && ex.getCause() instanceof WebServiceException &&
            ex.getCause().getCause() instanceof SocketTimeoutException) {
         // A read timeout keeps the current ListView and filter; the next
         // loop simply retries the call.
         log.warn("PropertyCollectorUpdateTracker: VC Connection timed out. Will retry again " + ex.getMessage());
      } else {
         log.warn("PropertyCollectorUpdateTracker: unknown exception thrown." + ex.getMessage());
         if (log.isDebugEnabled()) {
            log.debug("PropertyCollectorUpdateTracker: unknown exception thrown.", ex);
         }
         CPVcUnexpectedResultException se = new CPVcUnexpectedResultException("Unexpected error occurred while monitoring VC task updates", vcSubsystem.getServiceUrl(), vcSubsystem.getServiceUsername());
         removeAllTasks(se);

         destroyFilter = true;
      }

      if (sessionInvalid || destroyFilter) {
         if (currentFilter != null && !sessionInvalid) {
            destroyPropertyFilter(currentFilter);
            destroyListView();
            try {
               TimeUnit.SECONDS.sleep(FIXED_BACKSTOP_DELAY_SEC);
            } catch (final InterruptedException e) {
               log.debug("Interrupted in delayed callback. Continuing");
               Thread.currentThread().interrupt();
            }
         }
         listViewRef = null;
         filter = null;
      }
   }

   private void handleExpiredTask(CPVcSubsystemException vcException) {
      log.warn("A task we were monitoring went away: " + vcException.getVcFaultString());
      if (log.isDebugEnabled()) {
         log.debug("A task we were monitoring went away ", vcException);
      }
      final String taskMoRef = ((ManagedObjectNotFound) vcException.getVcFault()).getObj().getValue();
      VcTask failedTask;
      synchronized(taskListLock) {
         // See what happened with our tasks
         failedTask = Util.findMatching(vimTasks, taskMoRef, new Util.Finder<VcTask, String>() {
            @Override
            public boolean find(final VcTask t, final String s) {
               return StringUtils.equals(t.getMoRef().getValue(), s);
            }
         });
      }
      if (failedTask != null) {
         // Session wasn't bad and we identified the task, lets remove it.
         //
         removeSingleTask(vcException, failedTask);
      } else {
         // We were missing a Task and can't find the Task. Kill
         // everything.
         //
         if (log.isDebugEnabled()) {
            log.debug("Can't find task we were monitoring.", vcException);
         }
         log.warn("Can't find task we were monitoring.");
         removeAllTasks(vcException);
      }
   }

   /**
    * Check to see if any of the tasks have timed out.
    */
   private void checkTimedoutTasks() {
      final List<VcTask> timedOutTasks = new ArrayList<VcTask>();

      synchronized (taskListLock) {
         for (final VcTask task : vimTasks) {
            if (!task.isTimedOut()) {
               continue;
            }
            timedOutTasks.add(task);
         }
      }

      for (final VcTask task : timedOutTasks) {
         // VM tasks are timed out by vmMonitor
         //
         if(task instanceof PowerStateVcTask) {
            continue;
         }
         final CPException ex = new CPVcTaskTimedOutException(task.getMoRef().getValue(),
               VcSubsystemFactory.getVcTaskTimeout(),
               vcSubsystem.getServiceUrl(),
               vcSubsystem.getServiceUsername());
         log.warn("Task " + task.getMoRef().getValue() + " timed out.");
         removeSingleTask(ex, task);
      }
   }

   /**
    * If the MoNotFound exception was thrown on the Task MOR.
    *
    * @param vcException
    *           - exception to check
    * @return - true if MO not found, false if not
    */
   private static boolean isTaskNotFound(final CPVcSubsystemException vcException) {
      if (vcException.isMoNotFound()) {
         final ManagedObjectNotFound moNotFoundFault = (ManagedObjectNotFound) vcException.getVcFault();
         if (MoType.TASK.toString().equals(moNotFoundFault.getObj().getType())) {
            return true;
         }
      }

      return false;
   }

   /**
    * If the MoNotFound exception was thrown on the filter MOR.
    *
    * @param vcException
    *           - exception to check
    * @return - true if MO not found, false if not
    */
   private static boolean isPropertyFilterNotFound(final CPVcSubsystemException vcException) {
      if (vcException.isMoNotFound()) {
         final ManagedObjectNotFound moNotFoundFault = (ManagedObjectNotFound) vcException.getVcFault();
         if ("PropertyFilter".equals(moNotFoundFault.getObj().getType())) {
            return true;
         }
      }

      return false;
   }

   private static boolean isListViewNotFound(final CPVcSubsystemException vcException) {
      if (vcException.isMoNotFound()) {
         final ManagedObjectNotFound moNotFoundFault = (ManagedObjectNotFound) vcException.getVcFault();
         if ("ListView".equals(moNotFoundFault.getObj().getType())) {
            return true;
         }
      }

      return false;
   }

   /**
    * The catastrophe case. We can't find out what happened. Kill all the tasks.
    *
    * @param e
    *           the exception to pass to every task.
    */
   private void removeAllTasks(final CPException e) {
      synchronized (taskListLock) {
         for (final VcTask task : vimTasks) {
            task.handleVcException(e);
         }

         vimTasks.clear();
         addedTaskMoids.clear();
         removedTaskMoids.clear();
         vmTaskList.clear();

         final ManagedObjectReference currentListViewRef = this.listViewRef;
         if (currentListViewRef != null) {
            try {
               vcSubsystem.callVcMethod(new VcSubsystem25.IVcMethodCall<Object>() {

                  @Override
                  public Object invoke() throws CPVcConnectionException, RuntimeFaultFaultMsg {
                     vcSubsystem.getService().resetListView(currentListViewRef, Collections.<ManagedObjectReference> emptyList());
                     return null;
                  }

               }, new VcOperationContext(VcOperationContext.VcOperation.ResetListView, vcSubsystem.getPropCol()));
            } catch (Exception ex) {
               log.warn("Failed to reset ListView." + ex.getMessage());
               if (log.isDebugEnabled()) {
                  log.debug("Failed to reset ListView.", ex);
               }
            }
         }
      }
   }

   private void removeSingleTask(final CPException e, final VcTask task) {
      synchronized(taskListLock) {
         task.handleVcException(e);
         vimTasks.remove(task);
         addedTaskMoids.remove(task.getMoRef());
         removedTaskMoids.add(task.getMoRef());
         if (task instanceof PowerStateVcTask) {
            vmTaskList.remove((PowerStateVcTask)task);
         }
      }
   }

   /**
    * This returns the changes in state of the objects since the given version.
    * Callers should specify "" as the initial version to get the current
    * state.
    *
    * @param version
    *           - the version of the last update, or ""
    * @param waitOps
    *           - the wait options
    * @return the update set, or null if the wait timed out
    * @throws CPVcException
    */
   private UpdateSet waitForUpdatesEx(final String version, final WaitOptions waitOps) throws CPVcSubsystemException, CPVcException {
      UpdateSet result = null;

      result = vcSubsystem.callVcMethod(new VcSubsystem25.IVcMethodCall<UpdateSet>() {

         @Override
         public UpdateSet invoke() throws CPVcConnectionException, InvalidCollectorVersionFaultMsg, RuntimeFaultFaultMsg {
            if (log.isTraceEnabled()) {
               log.trace("waitForUpdatesEx with version: " + version);
            }
            return vcSubsystem.getService().waitForUpdatesEx(vcSubsystem.getPropCol(), version, waitOps);
         }

      }, new VcOperationContext(VcOperationContext.VcOperation.WaitForUpdateEx, vcSubsystem.getPropCol()));


      return result;
   }

   /**
    * Creates the filter in the property Collector and returns it
    *
    * @param spec
    *           - The specification for the filter
    * @return - The ManagedObjectReference of the filter just created
    * @throws CPVcException
    */
   private ManagedObjectReference createFilter(final PropertyFilterSpec spec, final boolean partialUpdates) throws CPVcSubsystemException, CPVcException {
      Assert.notNull(spec, "The property filter spec should be specified.");

      return vcSubsystem.callVcMethod(new VcSubsystem25.IVcMethodCall<ManagedObjectReference>() {

         @Override
         public ManagedObjectReference invoke() throws CPVcConnectionException, InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
            return vcSubsystem.getService().createFilter(vcSubsystem.getPropCol(), spec, partialUpdates);
         }
      }, new VcOperationContext(VcOperationContext.VcOperation.CreateFilter, vcSubsystem.getPropCol()));
   }

   /**
    * Deletes property filter from the Property Collector
    *
    * @param filterMor
    *           - filter to remove
    */
   private void destroyPropertyFilter(final ManagedObjectReference filterMor) {
      Assert.notNull(filterMor, "The property filter should not be null.");

      try {
         vcSubsystem.callVcMethod(new VcSubsystem25.IVcMethodCall<Object>() {

            @Override
            public Object invoke() throws CPVcConnectionException, RuntimeFaultFaultMsg {
               vcSubsystem.getService().destroyPropertyFilter(filterMor);
               return null;
            }

         }, new VcOperationContext(VcOperationContext.VcOperation.DestroyPropertyFilter, vcSubsystem.getPropCol()));
      } catch (Exception ex) {
         log.warn("Failed to destroy property filter. Ignore and continue." + ex.getMessage());
         if (log.isDebugEnabled()) {
            log.debug("Failed to destroy property filter. Ignore and continue.", ex);
         }
      }
   }

   /**
    * Destroys the current listview object. It's not worth trying to handle any
    * exception here. Whatever we need we'll recreate.
    */
   private void destroyListView() {
      final ManagedObjectReference currentListViewRef = this.listViewRef;
      if (currentListViewRef != null) {
         try {
            vcSubsystem.callVcMethod(new VcSubsystem25.IVcMethodCall<Object>() {

            @Override
            public Object invoke() throws CPVcConnectionException, RuntimeFaultFaultMsg {
               vcSubsystem.getService().destroyView(currentListViewRef);
               return null;
            }
         }, new VcOperationContext(VcOperationContext.VcOperation.DestroyView, vcSubsystem.getPropCol()));
         } catch (Exception ex) {
            log.warn("Failed to destroy ListView. Ignore and continue." + ex.getMessage());
            if (log.isDebugEnabled()) {
               log.debug("Failed to destroy ListView. Ignore and continue.", ex);
            }
         }
      }
   }
}
