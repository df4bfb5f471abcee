/*
 * Implements the clone-preparation service entry points on static, process-wide state. initialize
 * sets up the context, configuration, optional LDAP, client TLS settings, the workflow engine and
 * one subsystem per VC connection; teardown, or removing the last VC when configured to, takes
 * them down again. Each request method passes checkInit, validates its spec, creates a Request
 * through RequestManager, wraps the spec in a workflow task and hands both to runRequest,
 * returning only the request ID while the task runs. Progress, profiling, listing and cancellation
 * later look requests up by that ID, and listClones queries the VC directly. Lifecycle calls
 * serialize on one lock, while request calls only read two volatile flags; errors reach callers as
 * faults built by FaultUtil.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;
import com.vmware.daas.cloneprep.backgroundjob.BackgroundJobExecutor;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.calc.ProvisioningLimitsCalculator;
import com.vmware.daas.cloneprep.common.BackgroundJobsConfig;
import com.vmware.daas.cloneprep.common.BackgroundTask;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.FaultUtil;
import com.vmware.daas.cloneprep.common.progress.ProgressReportHandler;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.SslUtil;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.config.PublicConfigKey;
import com.vmware.daas.cloneprep.ldap.LdapSubsystem;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.request.RequestManager;
import com.vmware.daas.cloneprep.vapisubsystem.IVapiSubsystem;
import com.vmware.daas.cloneprep.vapisubsystem.VapiSubsystemFactory;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcSubsystemFactory;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskCallbackManager;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.daas.cloneprep.workflowengine.ActivateClonesTask;
import com.vmware.daas.cloneprep.workflowengine.ClonePowerOperationType;
import com.vmware.daas.cloneprep.workflowengine.ClonesPowerOperationTask;
import com.vmware.daas.cloneprep.workflowengine.DeleteClonesTask;
import com.vmware.daas.cloneprep.workflowengine.ForceSweepAllParentVmsTask;
import com.vmware.daas.cloneprep.workflowengine.PrimeResourcesTask;
import com.vmware.daas.cloneprep.workflowengine.ProvisionClonesTask;
import com.vmware.daas.cloneprep.workflowengine.ResyncClonesTask;
import com.vmware.daas.cloneprep.workflowengine.UnprimeResourcesTask;
import com.vmware.daas.cloneprep.workflowengine.WorkflowEngine;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.VirtualMachinePowerState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state: every instance shares the static flags and lock, so the service
 * lifecycle is per class loader rather than per object.
 */
@VmodlOmit
public class ClonePrepServiceImpl implements ClonePrepService {

   private static final Logger logger = Logger.getLogger(ClonePrepServiceImpl.class);

   /**
    * True once initialize has finished its one-time setup, false again after teardown or a last-VC
    * shutdown; volatile so request threads, which call checkInit without the lock, see the latest
    * value.
    */
   private static volatile Boolean serviceInited = new Boolean(false);
   /**
    * True only while a teardown sequence runs, and reset in that sequence's finally block;
    * checkInit rejects new requests while it is set.
    */
   private static volatile Boolean shuttingDown = new Boolean(false);

   /**
    * Serializes initialize, teardown and shutdownVc so their setup and teardown steps cannot
    * interleave; request and query methods never take it.
    */
   private static final Object lock = new Object();

   public ClonePrepServiceImpl() {
   }

   @Override
   public void initialize(final ClonePrepServiceInitSpec initSpec) throws ClonePrepInvalidParamFault,
   InitializationFault {

      logger.info("initialize() invoked");
      // Any exception thrown inside, validation included, is passed to
      // FaultUtil.toInitializationFault and rethrown from there.
      try {
         synchronized (lock) {
            if (logger.isDebugEnabled()) {
               logger.debug("start to initialize ClonePrep Service");
            }
            // One-time setup runs only while serviceInited is false; if a step throws before the
            // flag is set further down, the next call starts this block again from the top.
            if (!serviceInited) {
               ClonePrepInputValidator.validate(initSpec);
               final ClonePrepContext.ContextParams params = new ClonePrepContext.ContextParams();
               params.outOfBandAdOperations = initSpec.outOfBandAdOperation;
               params.clonePrepUuid = initSpec.clientUUID;
               ClonePrepContext.init(params);
               ConfigManager.initialize(initSpec.initMap);
               // The LDAP subsystem is started only when outOfBandAdOperation is false; otherwise
               // it is left uninitialized.
               if (!initSpec.outOfBandAdOperation) {
                  LdapSubsystem.initialize();
               }
               // Client cipher suites, protocols and preferred protocol are applied here, before
               // the loop below creates any VC subsystem; each is logged as read back from
               // SslUtil, so the log shows the effective value rather than the requested one.
               SslUtil.setCipherSuites(SslUtil.sslRole.CLIENT, initSpec.clientCipherSuites);
               logger.info("Set clientCipherSuites to "
                     + Arrays.toString(SslUtil.getCipherSuites(SslUtil.sslRole.CLIENT)));
               SslUtil.setSecureProtocols(SslUtil.sslRole.CLIENT, initSpec.clientSecureProtocols);
               logger.info("Set clientSecureProtocols to "
                     + Arrays.toString(SslUtil.getSecureProtocols(SslUtil.sslRole.CLIENT)));
               SslUtil.setPreferredProtocol(SslUtil.sslRole.CLIENT, initSpec.clientPreferredProtocol);
               logger.info("Set clientPreferredProtocol to "
                     + SslUtil.getPreferredProtocol(SslUtil.sslRole.CLIENT));
               logger.info("Starting up workflow engine.");
               WorkflowEngine.init();
               logger.info("Workflow engine started.");
            }
            // Runs on every call, not only the first, so a later initialize can add VC connections
            // to a running service; a null list skips it.
            if (initSpec.vcConnectionSpecList != null) {
               for (final VcConfig.VcConnectionSpec vcSpec : initSpec.vcConnectionSpecList) {
                  // Each connection is tried on its own: a failure is logged with its connection
                  // ID and the loop moves on, so one unreachable VC does not fail initialization.
                  try {
                     // The same nine arguments build the config wherever a connection spec is
                     // turned into one; a null parentsDisabled counts as false through
                     // Boolean.TRUE.equals.
                     final VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
                           vcSpec.vcConnId.userName, vcSpec.password, true, vcSpec.sslCertThumbprint,
                           vcSpec.sslCertThumbprintAlgo, vcSpec.computePolicies, vcSpec.featureSet,
                           Boolean.TRUE.equals(vcSpec.parentsDisabled));

                     // A VAPI subsystem is created only when the feature set supports compute
                     // policies and the policies are enabled; shutdownVc uses the same test to
                     // decide whether to unregister one.
                     if (Feature.COMPUTE_POLICY.isSupported(vcSpec.featureSet) &&
                           ComputePolicy.isEnabled(vcSpec.computePolicies)) {
                        VapiSubsystemFactory.getInstance().getVapiSubsystem(vcConfig);
                     }
                     // The returned subsystem is not kept; the call is made so the factory creates
                     // it, and shutdownVc and listClones later reach it through the factory.
                     VcSubsystemFactory.getInstance().getVcSubsystem(vcConfig);
                  } catch (final Exception e) {
                     logger.error("Failed to connect with the vcSubsystem: "
                           + (vcSpec != null ? vcSpec.vcConnId : null), e);
                  }
               }
            }
            // Background jobs start only on the first successful pass, after the VC loop, so the
            // connections from the initial spec have already been attempted.
            if (!serviceInited) {
               BackgroundJobExecutor.initialize();
            }

            // Set on repeat calls too; it is what lets checkInit admit requests.
            serviceInited = true;
            if (logger.isDebugEnabled()) {
               logger.debug("finish initialize ClonePrep Service");
            }
         }
      } catch (final Exception e) {
         throw FaultUtil.toInitializationFault("Failed to initialize clone prep service", e);
      }
   }

   @Override
   public void teardown() {

      logger.info("teardown() invoked");

      // Same lock as initialize and shutdownVc, so a teardown waits for an initialize in progress
      // and the other way round.
      synchronized (lock) {
         try {
            if (logger.isDebugEnabled()) {
               logger.debug("start to teardown ClonePrep Service");
            }
            // Raised before the init check, so checkInit refuses requests for the whole sequence;
            // the finally block clears it again, also after the early return just below.
            shuttingDown = true;
            if (!serviceInited) {
               logger.info("ClonePrep Service is not initialized.");
               return;
            }

            logger.info("Shutting down workflow engine.");
            // The workflow engine and background jobs are stopped first, ahead of the context, VC
            // and VAPI factories, configuration, request manager, progress handler and task
            // callback manager cleared after them.
            final WorkflowEngine wfe = WorkflowEngine.getInstance();
            wfe.shutdown();
            logger.info("Workflow engine shutdown completed.");

            BackgroundJobExecutor.shutdown();
            logger.info("Shut down background job executor.");

            ClonePrepContext.clear();
            logger.info("Cleared cloneprep context.");

            logger.info("Shutting down vc subsystem");
            VcSubsystemFactory.shutdown();
            logger.info("Shutting down vapi subsystem");
            VapiSubsystemFactory.shutdown();
            ConfigManager.clear();
            logger.info("Cleared configuration manager.");
            RequestManager.teardown();
            ProgressReportHandler.teardown();
            VcTaskCallbackManager.teardown();

            // Reached only if every step above returned; when one throws, the error is logged, the
            // remaining steps are skipped and serviceInited keeps its value.
            serviceInited = false;
            if (logger.isDebugEnabled()) {
               logger.debug("finish teardown ClonePrep Service");
            }
         } catch (final Exception e) {
            logger.error("Fail to tear down clonePrep service properly.", e);
         } finally {
            shuttingDown = false;
         }
      }
   }

   @Override
   public void shutdownVc(final VcConfig.VcConnectionSpec vcSpec) {
      logger.info("shutdownVc() invoked for " + vcSpec.vcConnId.urlEndPoint);
      // Exceptions raised inside this try are logged by the catch at the end and not rethrown.
      try {
         synchronized (lock) {
            if (logger.isDebugEnabled()) {
               logger.debug("start to shutdownVc for " + vcSpec.vcConnId.urlEndPoint);
            }
            if (!serviceInited) {
               logger.info("ClonePrep Service is not initialized.");
               return;
            }
            // Rebuilt from the spec exactly as initialize builds it, then handed to the factories
            // to unregister.
            final VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
                  vcSpec.vcConnId.userName, vcSpec.password, true, vcSpec.sslCertThumbprint,
                  vcSpec.sslCertThumbprintAlgo, vcSpec.computePolicies, vcSpec.featureSet,
                  Boolean.TRUE.equals(vcSpec.parentsDisabled));
            VcSubsystemFactory.unregisterVcClient(vcConfig);
            final Collection<IVcSubsystem> vcSubsystems = VcSubsystemFactory.getAllVcSubsystems();
            final Collection<IVapiSubsystem> vapiSubsystems = VapiSubsystemFactory
                  .getAllVapiSubsystems();

            if (Feature.COMPUTE_POLICY.isSupported(vcSpec.featureSet) &&
                  ComputePolicy.isEnabled(vcSpec.computePolicies)) {
               VapiSubsystemFactory.unregisterVapiClient(vcConfig);
            }

            // The service counts as having no VC left only when both the VC and the VAPI
            // collections are empty.
            final boolean vcSystemsEmpty = vapiSubsystems.isEmpty() && vcSubsystems.isEmpty();
            // A missing TEARDOWN_ON_LAST_VC setting counts as false, so removing the last VC then
            // leaves the service initialized.
            Boolean tearDownOnLasVc = (Boolean) ConfigManager
                  .getProperty(PublicConfigKey.TEARDOWN_ON_LAST_VC);
            if (tearDownOnLasVc == null) {
               tearDownOnLasVc = false;
            }
            // Runs the teardown sequence without the VC and VAPI factory shutdowns, under the lock
            // already held; shuttingDown blocks new requests while it runs and is cleared in
            // finally even on failure.
            if (vcSystemsEmpty && tearDownOnLasVc) {
               try {
                  logger.info("Last vc removed. Shutting down ngvc instance");
                  shuttingDown = true;
                  logger.info("Shutting down workflow engine.");
                  final WorkflowEngine wfe = WorkflowEngine.getInstance();
                  wfe.shutdown();
                  logger.info("Workflow engine shutdown completed.");

                  BackgroundJobExecutor.shutdown();
                  logger.info("Shut down background job executor.");

                  ClonePrepContext.clear();
                  logger.info("Cleared cloneprep context.");
                  ConfigManager.clear();
                  logger.info("Cleared configuration manager.");
                  RequestManager.teardown();
                  ProgressReportHandler.teardown();
                  VcTaskCallbackManager.teardown();

                  serviceInited = false;
               } catch (final Exception ex) {
                  logger.error("Failure while shutting down ngvc instance.", ex);
               } finally {
                  shuttingDown = false;
               }
            }
            if (logger.isDebugEnabled()) {
               logger.debug("finish shutdownVc for " + vcSpec.vcConnId.urlEndPoint);
            }
         }
      } catch (final Exception e) {
         logger.error("Failure while shutting down vc.", e);
      }
   }

   @Override
   public String getVersion() {

      // Returns a fixed string and is not gated by checkInit.
      logger.info("getVersion() invoked");
      return "1.0";
   }

   /**
    * Gate for every request and most query methods: throws CPException when one-time setup has not
    * run or a teardown is in progress. It reads the volatile flags without the lock, so a teardown
    * that starts right after the check is not seen here.
    */
   private static void checkInit() throws CPException {
      if (logger.isTraceEnabled()) {
         logger.trace("check whether ClonePrepServiceImpl is initialized.");
      }
      if (!serviceInited) {
         throw new CPException("ClonePrep Service is not initialized yet.");
      }
      if (shuttingDown) {
         throw new CPException(
               "ClonePrep Service is tearing down or is shutting down vc.");
      }
   }

   @Override
   public String primeResources(final ResourcePrimingSpec primingSpec,
         final RequestProgressListener rpListener) throws ClonePrepInvalidParamFault,
   ClonePrepFault {
      // Returns the request ID once runRequest has accepted the task; the caller then follows the
      // request through getRequestProgress with that ID, and rpListener goes to runRequest along
      // with the task.
      try {
         checkInit();
         // The same spec type is validated with false here and true in unprimeResources.
         ClonePrepInputValidator.validate(primingSpec, false);
         final Request request = RequestManager.getInstance().createNewRequest(
               "primeResources", RequestType.PRIME);
         // A null request fails this Assert; the exception lands in the catch below and goes
         // through FaultUtil.toCPFault, as do validation errors.
         Assert.notNull(request, "Null request returned by RequestManager");
         logger.info("primeResources() invoked.  Assigned RequestID: " + request.getRequestId());
         final PrimeResourcesTask primeTask = new PrimeResourcesTask(request, primingSpec, true,
               false);
         RequestManager.getInstance().runRequest(request, primeTask, rpListener);
         return request.getRequestId();
      } catch (final Exception e) {
         logger.error("Failed to primeResource", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public String unprimeResources(final ResourcePrimingSpec unprimingSpec,
         final RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();
         // Same submit sequence as primeResources, but validation is called with true and the task
         // is an UnprimeResourcesTask.
         ClonePrepInputValidator.validate(unprimingSpec, true);
         final Request request = RequestManager.getInstance().createNewRequest(
               "unprimeResources", RequestType.UNPRIME);
         Assert.notNull(request, "Null request returned by RequestManager");
         logger.info("unprimeResources() invoked.  Assigned RequestID: " + request.getRequestId());
         final UnprimeResourcesTask unprimeTask = new UnprimeResourcesTask(request, unprimingSpec);
         RequestManager.getInstance().runRequest(request, unprimeTask, rpListener);
         return request.getRequestId();
      } catch (final Exception e) {
         logger.error("Failed to unprimeResources", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public String provisionClones(final CloneProvisioningSpec provisionSpec,
         final RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();
         // Same submit sequence as primeResources: validate, create a PROVISION request, run a
         // ProvisionClonesTask, return the ID.
         ClonePrepInputValidator.validate(provisionSpec);
         final Request request = RequestManager.getInstance().createNewRequest(
               "provisionClones", RequestType.PROVISION);
         Assert.notNull(request, "Null request returned by RequestManager");
         logger.info("provisionClones() invoked.  Assigned RequestID: " + request.getRequestId());
         final ProvisionClonesTask provisionTask = new ProvisionClonesTask(request, provisionSpec);
         RequestManager.getInstance().runRequest(request, provisionTask, rpListener);
         return request.getRequestId();
      } catch (final Exception e) {
         logger.error("Failed to provisionClones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public String activateClones(final CloneActivationSpec activateSpec,
         final RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();
         // Same submit sequence, creating an ACTIVATE request run by an ActivateClonesTask.
         ClonePrepInputValidator.validate(activateSpec);
         final Request request = RequestManager.getInstance().createNewRequest(
               "activateClones", RequestType.ACTIVATE);
         Assert.notNull(request, "Null request returned by RequestManager");
         logger.info("activateClones() invoked.  Assigned RequestID: " + request.getRequestId());
         final ActivateClonesTask activateTask = new ActivateClonesTask(request, activateSpec);
         RequestManager.getInstance().runRequest(request, activateTask, rpListener);
         return request.getRequestId();
      } catch (final Exception e) {
         logger.error("Failed to provisionClones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public String resyncClones(final CloneResyncSpec resyncSpec,
         final RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();
         // Same submit sequence, creating a RESYNC request run by a ResyncClonesTask.
         ClonePrepInputValidator.validate(resyncSpec);
         final Request request = RequestManager.getInstance().createNewRequest("resyncClones",
               RequestType.RESYNC);
         Assert.notNull(request, "Null request returned by RequestManager");
         logger.info("resyncClones() invoked.  Assigned RequestID: " + request.getRequestId());
         final ResyncClonesTask resyncTask = new ResyncClonesTask(request, resyncSpec);
         RequestManager.getInstance().runRequest(request, resyncTask, rpListener);
         return request.getRequestId();
      } catch (final Exception e) {
         logger.error("Failed to resyncClones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public String deleteClones(final CloneDeleteSpec deleteSpec, final RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();
         // Same submit sequence, creating a DELETE request run by a DeleteClonesTask.
         ClonePrepInputValidator.validate(deleteSpec);
         final Request request = RequestManager.getInstance().createNewRequest("deleteClones",
               RequestType.DELETE);
         Assert.notNull(request, "Null request returned by RequestManager");
         logger.info("deleteClones() invoked.  Assigned RequestID: " + request.getRequestId());
         final DeleteClonesTask deleteClonesTask = new DeleteClonesTask(request, deleteSpec);
         RequestManager.getInstance().runRequest(request, deleteClonesTask, rpListener);
         return request.getRequestId();
      } catch (final Exception e) {
         logger.error("Failed to deleteClones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   // *****
   // Start of get APIs
   // ****
   @Override
   public RequestProgress getRequestProgress(final String requestId, final int hasVersion,
         final int waitTimeout) throws ClonePrepInvalidParamFault, ClonePrepProgressTimeoutFault,
         ClonePrepFault {
      if (logger.isDebugEnabled()) {
         logger.debug("getRequestProgress() invoked with requestID: " + requestId + " hasVersion: "
               + hasVersion + " waitTimeout: " + waitTimeout);
      }
      // Parameter checks come before checkInit, so an empty ID or a negative version is rejected
      // with ClonePrepInvalidParamFault even before initialization.
      if (StringUtils.isEmpty(requestId)) {
         throw new ClonePrepInvalidParamFault("Request ID cannot be empty: " + requestId);
      }
      if (hasVersion < 0) {
         throw new ClonePrepInvalidParamFault("Version number is invalid: " + hasVersion
               + " It must not be a negative number");
      }

      try {
         checkInit();
         final ProgressReportHandler.Progress progress = ProgressReportHandler.getInstance().getProgress(requestId);
         if (progress == null) {
            throw new ClonePrepFault("Failed to retrieve progress for request ID: "
                  + requestId);
         }

         // Example: a system version of 5 against hasVersion 6 is rejected, hasVersion 3 returns
         // at once, and hasVersion 5 goes on to wait for version 6.
         final int systemVersion = progress.getVersion();
         if (systemVersion < hasVersion) {
            throw new ClonePrepInvalidParamFault("Inavlid version number supplied by the client: "
                  + hasVersion + ", it is greater than the system's version number: "
                  + systemVersion);
         }
         // hasVersion 0 means the caller has seen no version yet, so it always gets the current
         // snapshot without waiting.
         if ((hasVersion == 0) || (systemVersion > hasVersion) || progress.isCompleted()) {
            // No need to wait, just returned what is available immediately.
            return progress.toRequestProgress();
         }

         // Wait until there is new progress, or timeout
         try {
            TimeSpan timeout;
            // The check is repeated while holding the progress monitor, so an update that arrives
            // between the first check and wait() is caught here instead of being slept through.
            synchronized (progress) {
               if ((progress.getVersion() > hasVersion) || progress.isCompleted()) {
                  return progress.toRequestProgress();
               }
               // A non-negative waitTimeout is taken as seconds, so 30 becomes "30s"; a negative
               // value falls back to CP_PROGRESS_UPDATE_TIMEOUT from ConfigManager.
               if (waitTimeout >= 0) {
                  timeout = TimeSpan.valueOf(waitTimeout + "s");
               } else {
                  timeout =
                        (TimeSpan) ConfigManager.getProperty(NamedConfigKey.CP_PROGRESS_UPDATE_TIMEOUT);
               }
               // wait releases the monitor while blocked and can return on a notify, on timeout or
               // spuriously, which is why the version is checked again afterwards rather than
               // trusting the reason for waking.
               progress.wait(timeout.getMilliSeconds());
            }
            if (progress.getVersion() > hasVersion) {
               return progress.toRequestProgress();
            }
            // When nothing new arrived, asks the progress object for an incremental update and
            // checks once more; with hasVersion 5, only a version of 6 or more is returned,
            // otherwise the timeout fault follows.
            progress.requestIncrementalProgress();
            if (progress.getVersion() > hasVersion) {
               return progress.toRequestProgress();
            }
            throw new ClonePrepProgressTimeoutFault("Time out (" + timeout.getSeconds()
                  + " seconds) waiting for progress update for request: " + requestId
                  + " Please try again later.");
         } catch (final InterruptedException e) {
            logger.error("Wait for progress update for request: " + requestId + " is interrupted.");
            // Restores the interrupt flag that wait cleared, so callers further up this thread can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new ClonePrepFault("Failed to retrieve progress for request Id: " + requestId);
         }
      } catch (final CPException e) {
         // CPException, such as the one from checkInit, is converted to a client fault here.
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public String getRequestProfiling(final String requestId) throws ClonePrepInvalidParamFault,
   ClonePrepFault {
      try {
         checkInit();
         // requestId is handed to RequestManager as given; only initialization is checked here.
         return RequestManager.getInstance().getJsonPorfilingReport(requestId);
      } catch (final CPException e) {
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public RequestProgress[] getAllRequests() throws ClonePrepFault {
      logger.info("getAllRequests() invoked.");
      try {
         checkInit();
         final List<ProgressReportHandler.Progress> allProgress = ProgressReportHandler.getInstance().getAllProgress();
         // A null or empty list gives an empty array, never null, so callers can iterate over the
         // result without a check.
         if ((allProgress == null) || allProgress.isEmpty()) {
            final RequestProgress[] ret = new RequestProgress[0];
            return ret;
         }
         // Each Progress is converted in list order into a RequestProgress snapshot; three tracked
         // requests give a three-element array.
         final RequestProgress[] ret = new RequestProgress[allProgress.size()];
         int i = 0;
         for (final ProgressReportHandler.Progress progress : allProgress) {
            ret[i++] = progress.toRequestProgress();
         }
         return ret;
      } catch (final CPException e) {
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public RequestProgress cancelRequest(final String requestId) throws ClonePrepInvalidParamFault,
   ClonePrepFault {
      logger.info("cancelRequest() invoked with requestId: " + requestId);
      if (StringUtils.isEmpty(requestId)) {
         throw new ClonePrepInvalidParamFault("Request ID cannot be empty: " + requestId);
      }
      try {
         checkInit();
         ProgressReportHandler.Progress progress = ProgressReportHandler.getInstance().getProgress(requestId);
         if (progress == null) {
            throw new ClonePrepFault("Failed to retrieve progress for request ID: " + requestId);
         }
         // A completed request is refused before RequestManager is called, so cancelling a
         // finished request surfaces as a ClonePrepFault.
         if (progress.isCompleted()) {
            throw new ClonePrepFault("Request " + requestId
                  + " cannot be cancelled as it is already completed.");
         }
         RequestManager.getInstance().cancelRequest(requestId);
         // Progress is fetched again after cancelRequest, so the returned snapshot reflects the
         // state after the cancel call rather than the one read before it.
         progress = ProgressReportHandler.getInstance().getProgress(requestId);
         if (progress == null) {
            throw new ClonePrepFault("Failed to retrieve progress for request ID: " + requestId);
         }
         return progress.toRequestProgress();

      } catch (final CPException e) {
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public Map<String, Integer> getProvisionLimits(final ProvisioningLimitsSpec limitsSpec) {
      logger.trace("getProvisionLimits() invoked with limitsSpec: {}", limitsSpec);
      // Not gated by checkInit. Any exception from validation or calculation is caught and logged,
      // with the stack trace only at debug level, and an empty map is returned, the same result as
      // having no limits to report.
      try {
         ClonePrepInputValidator.validate(limitsSpec);
         final ProvisioningLimitsCalculator provisioningLimitsCalculator = new ProvisioningLimitsCalculator(
               limitsSpec);
         return provisioningLimitsCalculator.getProvisionLimits();
      } catch (final Exception e) {
         logger.error("Failed to compute provision limits for : " + limitsSpec + " : "
               + e.getMessage());
         if (logger.isDebugEnabled()) {
            logger.debug("Failed to compute provision limits for : " + limitsSpec, e);
         }
      }
      return Collections.emptyMap();
   }

   @Override
   public void disableBackgroundTasks(final String tasks) {
      // Parses the task list string into BackgroundTask values and disables them in the shared
      // BackgroundJobsConfig; not gated by checkInit, so it can be called before initialize.
      final Set<BackgroundTask> bckTasks = BackgroundTask.getBackgropundTasks(tasks);
      final BackgroundJobsConfig config = BackgroundJobsConfig.getInstance();
      config.disableTasks(bckTasks);
   }

   @Override
   public void enableBackgroundTasks(final String tasks) {
      // Counterpart of disableBackgroundTasks: same parsing and same shared config, but enables
      // the parsed tasks.
      final Set<BackgroundTask> bckTasks = BackgroundTask.getBackgropundTasks(tasks);
      final BackgroundJobsConfig config = BackgroundJobsConfig.getInstance();
      config.enableTasks(bckTasks);
   }

   @Override
   public String cleanupParents(final VcConfig.VcConnectionSpec vcSpec,
         final RequestProgressListener rpListener) throws ClonePrepInvalidParamFault,
         ClonePrepFault {
      try {
         // vcSpec is not passed through ClonePrepInputValidator; its fields are read directly into
         // the config below.
         checkInit();
         final Request request = RequestManager.getInstance().createNewRequest(
               "cleanupParents", RequestType.INTERNAL);
         Assert.notNull(request, "Null request returned by RequestManager");
         logger.info("cleanupParents() invoked.  Assigned RequestID: " + request.getRequestId());
         final VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
               vcSpec.vcConnId.userName, vcSpec.password, true, vcSpec.sslCertThumbprint,
               vcSpec.sslCertThumbprintAlgo, vcSpec.computePolicies, vcSpec.featureSet,
               Boolean.TRUE.equals(vcSpec.parentsDisabled));
         // The task is built for the single connection described by vcSpec, with null as its third
         // argument, and runs as an INTERNAL request.
         final ForceSweepAllParentVmsTask cleanupParentsTask = new ForceSweepAllParentVmsTask(
               request, vcConfig, null);
         RequestManager.getInstance().runRequest(request, cleanupParentsTask, rpListener);
         return request.getRequestId();
      } catch (final Exception e) {
         logger.error("Failed to cleanup all the parent vms", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public String finalizeClones(final CloneFinalizeSpec finalizeSpec,
         final RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault {
      // Thrown before any initialization check, so callers get UnsupportedOperationFault in any
      // service state; createSnapshot, tagResources and untagResources behave the same way.
      throw new UnsupportedOperationFault("Finalize is unsupported for Instant Clones");
   }

   @Override
   public String shutdownClones(final CloneActivationSpec activationSpec,
         final RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault {
      // Shares runClonesPowerOperation with powerOffClones and restartClones; the three differ
      // only in request name, RequestType and power operation.
      return runClonesPowerOperation("shutdownClones", RequestType.SHUTDOWN, activationSpec,
            ClonePowerOperationType.SHUTDOWN, rpListener);
   }

   @Override
   public String powerOffClones(final CloneActivationSpec activationSpec,
         final RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault {
      return runClonesPowerOperation("powerOffClones", RequestType.POWEROFF, activationSpec,
            ClonePowerOperationType.POWEROFF, rpListener);
   }

   @Override
   public String restartClones(final CloneActivationSpec activationSpec,
         final RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault {
      // The request type is RESTART while the power operation passed to the task is REBOOT.
      return runClonesPowerOperation("restartClones", RequestType.RESTART, activationSpec,
            ClonePowerOperationType.REBOOT, rpListener);
   }

   /**
    * name labels the request in RequestManager and prefixes the log lines, so powerOffClones logs
    * "powerOffClones() invoked" and on error "Failed to powerOffClones".
    */
   private String runClonesPowerOperation(final String name, final RequestType requestType,
         final CloneActivationSpec activationSpec, final ClonePowerOperationType operation,
         final RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();
         ClonePrepInputValidator.validate(activationSpec);
         final Request request = RequestManager.getInstance().createNewRequest(name, requestType);
         Assert.notNull(request, "Null request returned by RequestManager");
         logger.info(name + "() invoked.  Assigned RequestID: " + request.getRequestId());
         final ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request,
               activationSpec, operation);
         RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);
         return request.getRequestId();
      } catch (final Exception e) {
         logger.error("Failed to " + name, e);
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public List<CloneInfo> listClones(final CloneInfoSpec cloneInfoSpec) throws ClonePrepInvalidParamFault,
         ClonePrepFault {
      // Entries collect here and are returned only if every lookup succeeds; any exception drops
      // the partial list and becomes a fault.
      final List<CloneInfo> cloneInfoList = new ArrayList<>();
      try {
         checkInit();
         Assert.notNull(cloneInfoSpec, "CloneInfoSpec is null");
         // The null check above covers the outer spec; only the embedded connection spec goes
         // through the validator.
         ClonePrepInputValidator.validate(cloneInfoSpec.vcConnSpec);
         if (cloneInfoSpec.cloneUUIDs == null || cloneInfoSpec.cloneUUIDs.length == 0) {
            // the VC subsystem keeps no link from a clone to its template
            throw new UnsupportedOperationFault(
                  "Listing clones by template is unsupported for Instant Clones; give the clone UUIDs");
         }

         final VcConfig.VcConnectionSpec vcSpec = cloneInfoSpec.vcConnSpec;
         final VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
               vcSpec.vcConnId.userName, vcSpec.password, true, vcSpec.sslCertThumbprint,
               vcSpec.sslCertThumbprintAlgo, vcSpec.computePolicies, vcSpec.featureSet,
               Boolean.TRUE.equals(vcSpec.parentsDisabled));
         // Unlike the request methods, this path submits no task: it queries the VC subsystem
         // directly and synchronously on the caller's thread.
         final IVcSubsystem vcSubsystem = VcSubsystemFactory.getInstance().getVcSubsystem(vcConfig);
         Assert.notNull(vcSubsystem, "Unable to retrieve IVcSubsystem from factory.");

         // Builds a property path into the VM's extraConfig, of the form
         // config.extraConfig["<key>"].value, read once per clone as a String.
         final String custStatePropName = "config.extraConfig[\"" +
               VcConstants.ExtraConfigKey.GUESTINFO_CLONE_CUSTOMIZE_STATE + "\"].value";
         for (String cloneUUID : cloneInfoSpec.cloneUUIDs) {
            final CPVirtualMachine vm = vcSubsystem.getVirtualMachineByCloneUUID(cloneUUID);
            // Unknown UUIDs are skipped with a warning, so the result can be shorter than
            // cloneUUIDs: two matches out of three UUIDs give two entries, and a repeated UUID
            // gives a repeated entry.
            if (vm == null) {
               logger.warn("No clone with cloneUUID " + cloneUUID + " found on VC "
                     + vcSubsystem.getServiceUrl());
               continue;
            }
            final CloneInfo cloneInfo = new CloneInfo();
            cloneInfo.name = vm.getName();
            cloneInfo.moid = vm.getMoid();
            cloneInfo.instanceUUID = vm.getInstanceUuid();
            cloneInfo.cloneUUID = vm.getCloneUuid();
            cloneInfo.customizationState = vcSubsystem.getSingleProperty(vm.getMoid(),
                  MoType.VIRTUAL_MACHINE, custStatePropName, String.class);

            // Power state costs one more property read per clone and is fetched only when extended
            // info is requested; otherwise powerState is not assigned.
            if (cloneInfoSpec.requestExtendedInfo) {
               final VirtualMachinePowerState powerState = vcSubsystem.getSingleProperty(vm.getMoid(),
                     MoType.VIRTUAL_MACHINE, "runtime.powerState", VirtualMachinePowerState.class);
               cloneInfo.powerState = powerState.toString();
            }

            cloneInfoList.add(cloneInfo);
         }
      } catch (final Exception e) {
         logger.error("Failed to get clones", e);
         throw FaultUtil.toCPFault(e);
      }
      return cloneInfoList;
   }

   @Override
   public String createSnapshot(final SnapshotSpec ssSpec, final RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      throw new UnsupportedOperationFault("Create snapshot is unsupported for Instant Clones");
   }

   @Override
   public String tagResources(final TagResourcesSpec tagVmSpec, final RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      throw new UnsupportedOperationFault("Tag resources is unsupported for Instant Clones");
   }

   @Override
   public String untagResources(final TagResourcesSpec tagVmSpec, final RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      throw new UnsupportedOperationFault("Untag resources is unsupported for Instant Clones");
   }
}
