/*
 * Handles the clone-prep service calls for full-clone mode. Provision, activate, shutdown,
 * power-off, restart and delete share one path: check initialization, validate the spec, create a
 * Request from the RequestManager singleton with a label and RequestType, build the matching
 * workflow task around that request, pass both to runRequest with the listener, and return the
 * request ID. Any exception on that path is logged and rethrown as whatever FaultUtil.toCPFault
 * returns. Priming, unpriming, finalize, resync, parent cleanup, snapshot, tag and untag throw
 * UnsupportedOperationFault at once. getProvisionLimits returns an empty map on failure instead of
 * throwing, and the two background-task methods change the shared BackgroundJobsConfig singleton.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;
import com.vmware.daas.cloneprep.calc.ProvisioningLimitsCalculator;
import com.vmware.daas.cloneprep.common.BackgroundJobsConfig;
import com.vmware.daas.cloneprep.common.BackgroundTask;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.FaultUtil;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.request.RequestManager;
import com.vmware.daas.cloneprep.workflowengine.ClonePowerOperationType;
import com.vmware.daas.cloneprep.workflowengine.ClonesPowerOperationTask;
import com.vmware.daas.cloneprep.workflowengine.DeleteClonesTask;
import com.vmware.daas.cloneprep.workflowengine.ProvisionFullClonesTask;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the CPAPI for Full Clone Prep Mode.
 *
 */

@VmodlOmit
public class FullClonePrepServiceImpl extends BaseClonePrepServiceImpl implements ClonePrepService {
   /**
    * A single static logger is shared by every method and instance of this class.
    */
   private static final CPLogger logger = new CPLogger(FullClonePrepServiceImpl.class);

   @Override
   public String primeResources(ResourcePrimingSpec primingSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      // Thrown before any check or request creation, so no request ID exists for this call and the
      // listener is not handed to RequestManager.
      throw new UnsupportedOperationFault("Priming is unsupported for Full Clones");
   }

   @Override
   public String unprimeResources(ResourcePrimingSpec unprimingSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      throw new UnsupportedOperationFault("Unpriming is unsupported for Full Clones");
   }

   /*
    * Most of the work for this api is done by the ProvisionFullClonesTask.
    */
   @Override
   public String provisionClones(CloneProvisioningSpec provisionSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      // The try covers every step, so an initialization, validation or null-request failure goes
      // through the same logging and fault conversion as a failure inside runRequest.
      try {
         // Runs first, so if it throws, no spec has been validated and no request has been
         // created.
         this.checkInit();

         // Validate input.
         ClonePrepInputValidator.validate(provisionSpec, true);

         // Create new request
         Request request = RequestManager.getInstance().createNewRequest("provisionFullClones", RequestType.PROVISION);
         // If this fails, its exception is caught below and converted like any other failure.
         Assert.notNull(request, "Null request returned by RequestManager");

         // The request ID is logged as soon as it is assigned, so later failure logs for this call
         // can be matched to it.
         logger.info("provisionClones() invoked.  Assigned RequestID: {}", new Object[]{request.getRequestId()});

         // Create and run provision clones task
         ProvisionFullClonesTask provisionTask = new ProvisionFullClonesTask(request, provisionSpec);
         // The request given to the task is the same object passed here, so the task's work and
         // the listener's progress belong to this one request ID.
         RequestManager.getInstance().runRequest(request, provisionTask, rpListener);

         // The caller gets the ID of the request created above; reaching this line means
         // runRequest returned without throwing.
         return request.getRequestId();
      } catch (final Exception e) {
         logger.error("Failed to provisionClones", e);
         // Validation faults also pass through this conversion, so the method throws only what
         // toCPFault returns.
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public String finalizeClones(CloneFinalizeSpec finalizeSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      // Rejected outright like priming; no request is created.
      throw new UnsupportedOperationFault("Finalize is unsupported for Full Clones");
   }

   @Override
   public String activateClones(CloneActivationSpec activateSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         // Same order as provisioning: initialization check, then validation, then request
         // creation.
         this.checkInit();

         // Validate input.
         ClonePrepInputValidator.validate(activateSpec);

         // Create new request
         Request request = RequestManager.getInstance().createNewRequest("activateFullClones", RequestType.ACTIVATE);
         Assert.notNull(request, "Null request returned by RequestManager");

         // Logs the ID before the task exists, so a failure while building the task can still be
         // matched to this request.
         logger.info("activateClones() invoked.  Assigned RequestID: {}", new Object[]{request.getRequestId()});

         // Create and run a task to turn on the clone VMs
         ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request, activateSpec,
               ClonePowerOperationType.POWERON);
         // POWERON selects the power-on behaviour; the same task class is reused with SHUTDOWN,
         // POWEROFF and REBOOT by the three methods below.
         RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);

         return request.getRequestId();
      } catch (final Exception e) {
         logger.error("Failed to activateClones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * Differs from activateClones only in the request label, RequestType.SHUTDOWN and the SHUTDOWN
    * operation type.
    */
   @Override
   public String shutdownClones(CloneActivationSpec activationSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         this.checkInit();

         // Validate input.
         ClonePrepInputValidator.validate(activationSpec);

         // Create new request
         Request request = RequestManager.getInstance().createNewRequest("shutdownFullClones", RequestType.SHUTDOWN);
         Assert.notNull(request, "Null request returned by RequestManager");

         logger.info("shutdownClones() invoked.  Assigned RequestID: {}", new Object[]{request.getRequestId()});
         // Create and run a task to shutdown the clone VMs
         ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request, activationSpec,
               ClonePowerOperationType.SHUTDOWN);
         // Runs the shutdown task under this request with the caller's listener.
         RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);

         return request.getRequestId();
      } catch (final Exception e) {
         logger.error("Failed to shutdown Clones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * Same path as shutdownClones, with RequestType.POWEROFF and the POWEROFF operation type.
    */
   @Override
   public String powerOffClones(CloneActivationSpec activationSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         this.checkInit();

         // Validate input.
         ClonePrepInputValidator.validate(activationSpec);

         // Create new request
         Request request = RequestManager.getInstance().createNewRequest("powerOffFullClones", RequestType.POWEROFF);
         Assert.notNull(request, "Null request returned by RequestManager");

         logger.info("powerOffClones() invoked.  Assigned RequestID: {}", new Object[]{request.getRequestId()});
         // Create and run a task to power off the clone VMs
         ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request, activationSpec,
               ClonePowerOperationType.POWEROFF);
         // Runs the power-off task under this request with the caller's listener.
         RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);

         return request.getRequestId();
      } catch (final Exception e) {
         logger.error("Failed to powerOff Clones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * Same path again; RequestType.RESTART is paired with the REBOOT operation type.
    */
   @Override
   public String restartClones(CloneActivationSpec activationSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         this.checkInit();

         // Validate input.
         ClonePrepInputValidator.validate(activationSpec);

         // Create new request
         Request request = RequestManager.getInstance().createNewRequest("restartFullClones", RequestType.RESTART);
         Assert.notNull(request, "Null request returned by RequestManager");

         logger.info("restartClones() invoked.  Assigned RequestID: {}", new Object[]{request.getRequestId()});
         // Create and run a task to restart the clone VMs
         ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request, activationSpec,
               ClonePowerOperationType.REBOOT);
         // Runs the reboot task under this request with the caller's listener.
         RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);

         return request.getRequestId();
      } catch (final Exception e) {
         logger.error("Failed to restart Clones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public String resyncClones(CloneResyncSpec resyncSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      // Resync is rejected immediately and no request is created.
      throw new UnsupportedOperationFault("Resync is unsupported for Full Clones");
   }

   /**
    * Uses DeleteClonesTask instead of the power task; validation, request creation and error
    * handling match the other request methods.
    */
   @Override
   public String deleteClones(CloneDeleteSpec deleteSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         this.checkInit();

         // Validate input.
         ClonePrepInputValidator.validate(deleteSpec);

         // Create new request
         Request request = RequestManager.getInstance().createNewRequest("deleteFullClones", RequestType.DELETE);
         Assert.notNull(request, "Null request returned by RequestManager");

         logger.info("deleteClones() invoked.  Assigned RequestID: {}", new Object[]{request.getRequestId()});
         // Create and run a task to delete the clones
         DeleteClonesTask deleteClonesTask = new DeleteClonesTask(request, deleteSpec);
         // Runs the delete task under this request with the caller's listener.
         RequestManager.getInstance().runRequest(request, deleteClonesTask, rpListener);

         return request.getRequestId();
      } catch (final Exception e) {
         logger.error("Failed to deleteClones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * Unlike the request methods, there is no checkInit call and no request; limits come back
    * directly from the calculator.
    */
   @Override
   public Map<String, Integer> getProvisionLimits(ProvisioningLimitsSpec limitsSpec) {
      logger.trace("getProvisionLimits() invoked with limitsSpec: {}", new Object[]{limitsSpec});

      try {
         ClonePrepInputValidator.validate(limitsSpec);

         ProvisioningLimitsCalculator provisioningLimitsCalculator = new ProvisioningLimitsCalculator(
               limitsSpec);

         // The calculator is built from the validated spec on each call, and its map is returned
         // as is.
         return provisioningLimitsCalculator.getProvisionLimits();

      } catch (Exception e) {
         // Only the exception message is logged at error level; the stack trace is written only
         // when debug logging is on.
         logger.error("Failed to compute provision limits for {}: {}",
               new Object[]{limitsSpec, e.getMessage()});
         if (logger.isDebugEnabled()) {
            logger.debug("Failed to compute provision limits for : " + limitsSpec, e);
         }
         // Any failure, validation included, returns an empty map, so callers cannot tell a
         // failure from an empty result.
         return Collections.emptyMap();
      }
   }

   @Override
   public void disableBackgroundTasks(String tasks) {
      // Parses the tasks string into a set of BackgroundTask values; it is applied to the
      // process-wide config singleton, so every reader of that config sees the change.
      Set<BackgroundTask> bckTasks = BackgroundTask.getBackgropundTasks(tasks);
      BackgroundJobsConfig config = BackgroundJobsConfig.getInstance();
      config.disableTasks(bckTasks);

   }

   @Override
   public void enableBackgroundTasks(String tasks) {
      // Same parsing as disableBackgroundTasks, then the set is enabled on the shared config.
      Set<BackgroundTask> bckTasks = BackgroundTask.getBackgropundTasks(tasks);
      BackgroundJobsConfig config = BackgroundJobsConfig.getInstance();
      config.enableTasks(bckTasks);
   }

   @Override
   public String cleanupParents(VcConfig.VcConnectionSpec vcSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      // Not supported in full-clone mode; thrown before any request exists.
      throw new UnsupportedOperationFault("Cleanup parents is unsupported for Full Clones");
   }

   @Override
   public String createSnapshot(SnapshotSpec ssSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      // Not supported in full-clone mode; thrown before any request exists.
      throw new UnsupportedOperationFault("Create snapshot is unsupported for Full Clones");
   }

   @Override
   public String tagResources(TagResourcesSpec tagVmSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      // Not supported in full-clone mode; thrown before any request exists.
      throw new UnsupportedOperationFault("Tag resources is unsupported for Full Clones");
   }

   @Override
   public String untagResources(TagResourcesSpec tagVmSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      // Not supported in full-clone mode; thrown before any request exists.
      throw new UnsupportedOperationFault("Untag resources is unsupported for Full Clones");
   }
}
