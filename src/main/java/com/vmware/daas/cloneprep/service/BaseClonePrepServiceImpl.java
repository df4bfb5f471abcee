/*
 * Runs the start-up, shutdown and request-facing entry points of a clone-prep service whose state
 * lives in static fields shared by every instance. initialize, teardown and shutdownVc all take
 * one shared lock. initialize performs the one-time setup only on its first successful call:
 * context, configuration, optional LDAP, client TLS settings, workflow engine and background jobs.
 * On every call it also opens a connection for each listed vCenter. teardown undoes that setup,
 * and shutdownVc does the same only when the last vCenter is gone and a config flag allows it. The
 * query and cancel methods first pass checkInit, then read progress handlers or vCenter
 * connections, and turn internal exceptions into faults through FaultUtil.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.backgroundjob.BackgroundJobExecutor;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.FaultUtil;
import com.vmware.daas.cloneprep.common.progress.ProgressReportHandler;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.config.PublicConfigKey;
import com.vmware.daas.cloneprep.ldap.LdapSubsystem;
import com.vmware.daas.cloneprep.request.RequestManager;
import com.vmware.daas.cloneprep.vapisubsystem.IVapiSubsystem;
import com.vmware.daas.cloneprep.vapisubsystem.VapiSubsystemFactory;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskCallbackManager;
import com.vmware.daas.cloneprep.workflowengine.WorkflowEngine;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.daas.vimclient.ssl.SslUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class BaseClonePrepServiceImpl {

   private static final CPLogger logger = new CPLogger(BaseClonePrepServiceImpl.class);

   // track the initialization status of the ClonePrepService instance
   private static volatile Boolean serviceInited = Boolean.FALSE;
   // track the shutting down or uninitializing status of the ClonePrepService instance
   private static volatile Boolean shuttingDown = Boolean.FALSE;
   /**
    * Single monitor serializing initialize, teardown and shutdownVc; checkInit reads the volatile
    * flags without taking it, so a request can start just before a shutdown sets its flag.
    */
   private static final Object lock = new Object();

   /**
    * May be called more than once: only the first successful call does the one-time setup, while
    * every call opens the vCenter connections in its spec.
    */
   public void initialize(ClonePrepServiceInitSpec initSpec) throws ClonePrepInvalidParamFault, InitializationFault {
      logger.info("initialize() invoked");
      try {
         synchronized (lock) {
            if (logger.isDebugEnabled()) {
               logger.debug("start to initialize ClonePrep Service");
            }

            // Validation and all setup in this block are skipped once the service is up, so on
            // later calls only vcConnectionSpecList from the spec is used.
            if (!serviceInited) {
               // perform the necessary checks on the input
               ClonePrepInputValidator.validate(initSpec);

               ClonePrepContext.ContextParams params = new ClonePrepContext.ContextParams();
               params.outOfBandAdOperations = initSpec.outOfBandAdOperation;
               params.clonePrepUuid = initSpec.clientUUID;
               params.clonePrepMode = initSpec.clonePrepMode;

               ClonePrepContext.init(params);
               ConfigManager.initialize(initSpec.initMap);
               // LDAP is started only when Active Directory operations are not done out of band.
               if (!initSpec.outOfBandAdOperation) {
                  LdapSubsystem.initialize();
               }
               // Client cipher suites, protocols and preferred protocol are set before any vCenter
               // connection below is requested; each value is logged back as read from SslUtil
               // rather than as passed in.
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

            // A null list skips connection setup but the service is still marked initialized.
            if (initSpec.vcConnectionSpecList != null) {
               for (VcConfig.VcConnectionSpec vcSpec : initSpec.vcConnectionSpecList) {
                  // Each vCenter has its own try, so one failing connection is logged and the loop
                  // goes on; initialize still succeeds even if every connection failed.
                  try {
                     VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
                           vcSpec.vcConnId.userName, vcSpec.password, true, vcSpec.sslCertThumbprint,
                           vcSpec.sslCertThumbprintAlgo, vcSpec.computePolicies, vcSpec.featureSet,
                           Boolean.TRUE.equals(vcSpec.parentsDisabled));

                     // A vAPI subsystem is requested only when the feature set supports compute
                     // policy and the policies are enabled; shutdownVc applies the same test
                     // before unregistering it.
                     if (Feature.COMPUTE_POLICY.isSupported(vcSpec.featureSet)
                           && ComputePolicy.isEnabled(vcSpec.computePolicies)) {
                        @SuppressWarnings("unused") IVapiSubsystem vapiSubsystem =
                              VapiSubsystemFactory.getInstance().getVapiSubsystem(vcConfig);
                     }

                     // The returned connection is not kept; the factory call is made for its
                     // effect of creating or looking up the connection.
                     @SuppressWarnings("unused")
                     IVcConnection vcConnection =
                           VcConnectionFactory.getInstance().getVcConnection(vcConfig);
                  } catch (Exception e) {
                     // vcSpec is checked for null here because a null list element would throw
                     // inside this try when its fields are read.
                     logger.error("Failed to connect with the vcConnection: "
                           + ((vcSpec != null) ? vcSpec.vcConnId : null), e);
                  }
               }
            }

            // The background job executor starts after the vCenter connections and, like the other
            // one-time steps, only on the first call.
            if (!serviceInited) {
               BackgroundJobExecutor.initialize();
            }
            // Set only after every step above returns; if any step throws, the flag stays false
            // and the next call repeats the full one-time setup.
            serviceInited = true;

            if (logger.isDebugEnabled()) {
               logger.debug("finish initialize ClonePrep Service");
            }
         }
      } catch (Exception e) {
         // Every Exception raised inside, validation failures included, reaches the caller as an
         // InitializationFault.
         throw FaultUtil.toInitializationFault("Failed to initialize clone prep service", e);
      }
   }

   /**
    * Stops the whole service; it does not throw, so failures show only in the log.
    */
   public void teardown() {
      logger.info("teardown() invoked");
      synchronized (lock) {
         try {
            if (logger.isDebugEnabled()) {
               logger.debug("start to teardown ClonePrep Service");
            }
            // Raised before anything is stopped so that checkInit rejects new requests while
            // teardown runs; the finally block lowers it again even on the early return below.
            shuttingDown = true;
            if (!serviceInited) {
               logger.info("ClonePrep Service is not initialized.");
               return;
            }

            // Stop order: workflow engine, background jobs, context and configuration, vCenter and
            // vAPI connections, then request, progress and task-callback managers.
            logger.info("Shutting down workflow engine.");
            WorkflowEngine wfe = WorkflowEngine.getInstance();
            wfe.shutdown();
            logger.info("Workflow engine shutdown completed.");

            BackgroundJobExecutor.shutdown();
            logger.info("Shut down background job executor.");

            ClonePrepContext.clear();
            logger.info("Cleared cloneprep context.");

            ConfigManager.clear();
            logger.info("Cleared configuration manager.");

            logger.info("Shutting down all VcConnections.");
            VcConnectionFactory.shutdown();

            logger.info("Shutting down vapi subsystem");
            VapiSubsystemFactory.shutdown();

            RequestManager.teardown();
            ProgressReportHandler.teardown();
            VcTaskCallbackManager.teardown();
            // Reached only if every step succeeded; an exception leaves serviceInited true and is
            // only logged.
            serviceInited = false;

            if (logger.isDebugEnabled()) {
               logger.debug("finish teardown ClonePrep Service");
            }
         } catch (Exception e) {
            logger.error("Fail to tear down clonePrep service properly.", e);
         } finally {
            // After a full teardown checkInit reports "not initialized" rather than "shutting
            // down", because shuttingDown is cleared here.
            shuttingDown = false;
         }
      }
   }

   /**
    * vcSpec is read before the try, so a null spec makes this call throw a NullPointerException;
    * every later exception is caught and logged.
    */
   public void shutdownVc(VcConfig.VcConnectionSpec vcSpec) {
      logger.info("shutdownVc() invoked for " + vcSpec.vcConnId.urlEndPoint);
      try {
         synchronized (lock) {
            if (logger.isDebugEnabled()) {
               logger.debug("start to shutdownVc for " + vcSpec.vcConnId.urlEndPoint);
            }

            if (!serviceInited) {
               logger.info("ClonePrep Service is not initialized.");
               return;
            }

            // The config is built from the same spec fields, in the same order, as in initialize.
            VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
                  vcSpec.vcConnId.userName, vcSpec.password, true, vcSpec.sslCertThumbprint,
                  vcSpec.sslCertThumbprintAlgo, vcSpec.computePolicies, vcSpec.featureSet,
                  Boolean.TRUE.equals(vcSpec.parentsDisabled));
            VcConnectionFactory.unregisterVcClient(vcConfig);

            // The vAPI client is unregistered only under the same feature and policy test used
            // when it was requested.
            if (Feature.COMPUTE_POLICY.isSupported(vcSpec.featureSet)
                  && ComputePolicy.isEnabled(vcSpec.computePolicies)) {
               VapiSubsystemFactory.unregisterVapiClient(vcConfig);
            }

            Collection<IVcConnection> vcConnections =
                  VcConnectionFactory.getAllVcConnections();
            Collection<IVapiSubsystem> vapiSubsystems =
                  VapiSubsystemFactory.getAllVapiSubsystems();

            // True only when no vCenter connection and no vAPI subsystem is left after the
            // unregistering above.
            boolean vcSystemsEmpty = vapiSubsystems.isEmpty() && vcConnections.isEmpty();
            // An unset property counts as false, so by default removing the last vCenter leaves
            // the service running.
            Boolean tearDownOnLasVc = (Boolean) ConfigManager.getProperty(PublicConfigKey.TEARDOWN_ON_LAST_VC);
            if (tearDownOnLasVc == null) {
               tearDownOnLasVc = Boolean.FALSE;
            }
            // Stops the same services as teardown, in the same order, except that the two
            // connection factories are not shut down here, since they are already empty.
            if (vcSystemsEmpty && tearDownOnLasVc) {
               try {
                  logger.info("Last vc removed. Shutting down ngvc instance");
                  shuttingDown = true;

                  logger.info("Shutting down workflow engine.");
                  WorkflowEngine wfe = WorkflowEngine.getInstance();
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
                  // Once false, the next initialize call runs the full one-time setup again.
                  serviceInited = false;
               } catch (Exception ex) {
                  logger.error("Failure while shutting down ngvc instance.", ex);
               } finally {
                  shuttingDown = false;
               }
            }

            if (logger.isDebugEnabled()) {
               logger.debug("finish shutdownVc for " + vcSpec.vcConnId.urlEndPoint);
            }
         }
      } catch (Exception e) {
         // Errors are logged and swallowed, so the caller cannot tell whether the vCenter was
         // removed.
         logger.error("Failure while shutting down vc.", e);
      }
   }

   public String getVersion() {
      logger.info("getVersion() invoked");
      return "1.0";
   }

   /**
    * A service that was never initialized gets the "not initialized" error even while a teardown
    * is running, because that flag is tested first.
    */
   protected static void checkInit() throws CPException {
      if (logger.isTraceEnabled()) {
         logger.trace("check whether ClonePrepServiceImpl is initialized.");
      }
      if (!serviceInited) {
         throw new CPException("ClonePrep Service is not initialized yet.");
      }

      if (shuttingDown) {
         throw new CPException("ClonePrep Service is tearing down or is shutting down vc.");
      }
   }

   /**
    * hasVersion is the last progress version the client has seen (0 means none); waitTimeout is in
    * seconds, with 0 for no wait and a negative value for the configured default.
    */
   public RequestProgress getRequestProgress(String requestId,
                                             int hasVersion,
                                             int waitTimeout)
         throws ClonePrepInvalidParamFault, ClonePrepProgressTimeoutFault, ClonePrepFault {
      if (logger.isDebugEnabled()) {
         logger.debug("getRequestProgress() invoked with requestID: " + requestId
               + " hasVersion: " + hasVersion + " waitTimeout: " + waitTimeout);
      }

      // Parameters are validated before checkInit, so bad input is rejected even when the service
      // is down.
      if (StringUtils.isEmpty(requestId)) {
         throw new ClonePrepInvalidParamFault("Request ID cannot be empty: " + requestId);
      }

      if (hasVersion < 0) {
         throw new ClonePrepInvalidParamFault(
               "Version number is invalid: " + hasVersion + " It must not be a negative number");
      }

      try {
         checkInit();

         ProgressReportHandler.Progress progress = ProgressReportHandler.getInstance().getProgress(requestId);
         if (progress == null) {
            throw new ClonePrepFault("Failed to retrieve progress for request ID: " + requestId);
         }

         // validate the hasVersion parameter
         int systemVersion = progress.getVersion();
         // A client cannot be ahead of the server; for example, system version 4 with hasVersion 6
         // is rejected.
         if (systemVersion < hasVersion) {
            throw new ClonePrepInvalidParamFault(
                  "Inavlid version number supplied by the client: " + hasVersion
                        + ", it is greater than the system's version number: " + systemVersion);
         }
         // if hasVersion is zero, return all available progress information.
         // or if the request is already completed.
         if (hasVersion == 0 || systemVersion > hasVersion || progress.isCompleted()) {
            return progress.toRequestProgress();
         }


         try {
            TimeSpan timeout;

            // The version is tested again under the progress monitor, because it may have changed
            // since the unlocked test; wait releases this monitor while blocked.
            synchronized (progress) {
               // Retest according to the monitor guide.
               if (progress.getVersion() > hasVersion || progress.isCompleted()) {
                  return progress.toRequestProgress();
               }

               // the waitTimeout parameter specifies the interval, in
               // seconds, a client is wanting the system to be "blocked" to
               // wait for new available information on the request. 0 means
               // the service should not wait and should return immediately.
               // A negative value means to wait for the default timeout amount
               // set in the clone prep config. any other positive integer values
               // means the time amount in seconds for the blocking-wait option.
               if (waitTimeout >= 0) {
                  // For example, waitTimeout 30 becomes the TimeSpan "30s".
                  timeout = TimeSpan.valueOf(waitTimeout + "s");
               } else {
                  timeout = (TimeSpan) ConfigManager.getProperty(NamedConfigKey.CP_PROGRESS_UPDATE_TIMEOUT);
               }

               // wait(0) would block until notified, so skip waiting for 0
               if (waitTimeout != 0) {
                  // Returns on notify, on timeout or spuriously; every case falls through to the
                  // version check below.
                  progress.wait(timeout.getMilliSeconds());
               }
            }

            // upon timeout check (or init: if waitTimeout == 0)
            if (progress.getVersion() > hasVersion) {
               return progress.toRequestProgress();
            } else {
               // ask for an incremental progress update
               progress.requestIncrementalProgress();

               // return the state if the progress version has changed.
               if (progress.getVersion() > hasVersion) {
                  return progress.toRequestProgress();
               }

               // no new info on the request progress could be fetched.
               throw new ClonePrepProgressTimeoutFault("Time out ("
                     + timeout.getSeconds()
                     + " seconds) waiting for progress update for request: "
                     + requestId + " Please try again later.");
            }
         } catch (InterruptedException e) {
            logger.error("Wait for progress update for request: " + requestId
                  + " is interrupted.");
            // Restores the interrupt flag cleared by wait so that callers up the stack can still
            // see it.
            Thread.currentThread().interrupt();
            throw new ClonePrepFault("Failed to retrieve progress for request Id: "
                  + requestId);
         }

      } catch (CPException e) {
         // Converts CPExceptions, such as those from checkInit, into the declared faults.
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * requestId is passed to the RequestManager as given, without the empty check the other request
    * methods apply.
    */
   public String getRequestProfiling(String requestId)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();

         return RequestManager.getInstance().getJsonPorfilingReport(requestId);
      } catch (CPException e) {
         throw FaultUtil.toCPFault(e);
      }
   }

   public RequestProgress[] getAllRequests() throws ClonePrepFault {
      logger.info("getAllRequests() invoked.");
      try {
         checkInit();

         List<ProgressReportHandler.Progress> allProgress = ProgressReportHandler.getInstance().getAllProgress();
         // Never returns null: a missing or empty progress list yields an empty array.
         if (allProgress == null || allProgress.isEmpty()) {
            RequestProgress[] ret = new RequestProgress[0];
            return ret;
         }

         // The array is sized from the list and filled in the list's order.
         RequestProgress[] ret = new RequestProgress[allProgress.size()];
         int i = 0;
         for (ProgressReportHandler.Progress progress : allProgress) {
            ret[i++] = progress.toRequestProgress();
         }

         return ret;
      } catch (CPException e) {
         throw FaultUtil.toCPFault(e);
      }
   }

   public RequestProgress cancelRequest(String requestId)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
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

         // A completed request is rejected before cancelRequest is called, so cancelling twice
         // after completion fails rather than repeating.
         if (progress.isCompleted()) {
            throw new ClonePrepFault("Request " + requestId
                  + " cannot be cancelled as it is already completed.");
         }

         RequestManager.getInstance().cancelRequest(requestId);

         // Progress is read again after cancelling so that the returned state reflects the
         // cancellation; a missing entry at this point is also a fault.
         progress = ProgressReportHandler.getInstance().getProgress(requestId);
         if (progress == null) {
            throw new ClonePrepFault("Failed to retrieve progress for request ID: " + requestId);
         }

         return progress.toRequestProgress();
      } catch (CPException e) {
         throw FaultUtil.toCPFault(e);
      }

   }

   /**
    * Returns one CloneInfo for each VM found, or an empty list when none match; every failure,
    * including validation, is rethrown through FaultUtil.
    */
   public List<CloneInfo> listClones(CloneInfoSpec cloneInfoSpec) throws ClonePrepInvalidParamFault, ClonePrepFault {
      List<CloneInfo> cloneInfoList = new ArrayList<>();
      
      try {
         // checkInit runs before validation, so a stopped service is reported ahead of bad input.
         checkInit();
         ClonePrepInputValidator.validate(cloneInfoSpec);

         final VcConfig.VcConnectionSpec vcSpec = cloneInfoSpec.vcConnSpec;
         final VimClientConfig vcConfig =
               new VimClientConfig(vcSpec.vcConnId.urlEndPoint, vcSpec.vcConnId.userName, vcSpec.password, true,
                     vcSpec.sslCertThumbprint, vcSpec.sslCertThumbprintAlgo, vcSpec.computePolicies, vcSpec.featureSet,
                     Boolean.TRUE.equals(vcSpec.parentsDisabled));
         final IVcConnection vcConnection =
               VcConnectionFactory.getInstance().getVcConnection(vcConfig);

         // Stops here with an exception if the factory returns no connection; the catch below
         // turns it into a fault.
         Assert.notNull(vcConnection, "Unable to retrieve IVcConnection from factory.");

         logger.debug("Retrieving clone(s) with template ID {} from VC {}",
               new Object[] { cloneInfoSpec.templateId, vcConnection.getServiceUrl() });

         Set<CPVirtualMachine> vms;
         // Explicit clone UUIDs take precedence over the template ID; UUIDs with no matching VM
         // are logged and skipped instead of failing the call.
         if (cloneInfoSpec.cloneUUIDs != null && cloneInfoSpec.cloneUUIDs.length != 0) {
            vms = new HashSet<>();
            for (String cloneUUID : cloneInfoSpec.cloneUUIDs) {
               final CPVirtualMachine vm = vcConnection.getVirtualMachineByCloneUUID(cloneUUID);
               if (vm != null) {
                  vms.add(vm);
               } else {
                  logger.warn("No clone with cloneUUID {} for template {} found on VC {}",
                        new Object[] { cloneUUID, cloneInfoSpec.templateId, vcConnection.getServiceUrl() });
               }
            }
         } else {
            // Reached when cloneUUIDs is null or empty; all VMs for the template are then fetched.
            vms = vcConnection.getVirtualMachinesForTemplate(cloneInfoSpec.templateId);
         }

         // No match is not an error: the empty list is returned after a warning.
         if (vms.isEmpty()) {
            logger.warn("No clone(s) with template ID {} found on VC {}",
                  new Object[] { cloneInfoSpec.templateId, vcConnection.getServiceUrl() });
            return cloneInfoList;
         }

         Map<String, CPVirtualMachine.VmRuntimeProperties> runtimeProps = null;

         // Extended info costs one batched call for all VMs, asking only for runtime.powerState;
         // the result map is keyed by moid.
         if (cloneInfoSpec.requestExtendedInfo) {
            final Set<String> vmMoids = vms.stream().map((vm) -> vm.getMoid()).collect(Collectors.toSet());
            final String[] properties = new String[] { "runtime.powerState" };
            runtimeProps = vcConnection.getVmsRuntimePropertiesMap(vmMoids, Arrays.asList(properties));
         }

         for (CPVirtualMachine vm : vms) {
            final CloneInfo cloneInfo = new CloneInfo();
            cloneInfo.name = vm.getName();
            cloneInfo.moid = vm.getMoid();
            cloneInfo.instanceUUID = vm.getInstanceUuid();
            cloneInfo.cloneUUID = vm.getCloneUuid();
            cloneInfo.customizationState = vm.getCustomizationState();

            if (cloneInfoSpec.requestExtendedInfo) {
               // runtimeProps is only filled when requestExtendedInfo is true, the same condition
               // tested here.
               final CPVirtualMachine.VmRuntimeProperties runtime = runtimeProps.get(vm.getMoid());
               cloneInfo.powerState = runtime.getPowerState().toString();
            }

            cloneInfoList.add(cloneInfo);
         }
      } catch (Exception e) {
         // The exception is passed inside the argument array together with the template ID.
         logger.error("Failed to get clones for template {}", new Object[] { cloneInfoSpec.templateId, e });
         throw FaultUtil.toCPFault(e);
      }

      return cloneInfoList;
   }
}
