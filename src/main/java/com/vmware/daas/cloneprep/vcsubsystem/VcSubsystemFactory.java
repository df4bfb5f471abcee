/*
 * Keeps one shared registry that maps each VimClientConfig to an IVcSubsystem, guarded by padLock.
 * getVcSubsystem reuses a subsystem whose VC connection an already registered config can share, or
 * else builds a new VimClientConnection and VcSubsystem25 and starts a ParentVmRecoverer thread.
 * Either way, it then copies the caller's feature set, compute policies and parents-disabled flag
 * onto that subsystem. unregisterVcClient removes one config and shuts its subsystem down only
 * when no other matching key remains, and shutdown does this for every key. The constructor sets
 * the static profiling info and property-collector timeouts, and getVcSubsystem asserts that
 * profiling info is set, so getInstance (or setProfilingInfo) must be called first.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPConnectionException;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.ClassLoadingUtil;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.internalvm.ParentVmRecoverer;
import com.vmware.daas.cloneprep.service.Deployment;
import com.vmware.daas.cloneprep.service.Feature;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.daas.vimclient.VimClientConnection;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * VC subsystem factory
 *
 */
public class VcSubsystemFactory {

   /**
    * Several keys can point to the same subsystem instance when their connections are shareable;
    * lookups use VimClientConfig's equals and hashCode, and every access goes through padLock.
    */
   protected static final Map<VimClientConfig, IVcSubsystem> subsystemMap = new HashMap<>();
   /**
    * One lock serves both lazy singleton creation and every read or change of subsystemMap.
    */
   private static final Object padLock = new Object();;
   /**
    * volatile lets the unlocked fast path in getInstance see a fully constructed instance.
    */
   private static volatile VcSubsystemFactory singleton;

   public static final int MAX_PROP_COLLECTOR_WAIT_MINUTES = 5;
   public static final int REQUEST_TIMEOUT_MINUTES = 6;
   private static final Logger log = Logger.getLogger(VcSubsystemFactory.class);
   private static VcProfilingInfo __ProfilingInfo;
   private static TimeSpan __PropertyCollectorTimeout;
   private static TimeSpan __PropertyCollectorMaxWaitSeconds;

   /**
    * Because these setters write static fields, each new factory resets the profiling flag and the
    * 60-second and 1-second collector timeouts for all callers.
    */
   public VcSubsystemFactory() {
      Boolean enableProfiling = ((Boolean) ConfigManager.getProperty(NamedConfigKey.CP_ENABLE_PROFILING));
      setProfilingInfo(new VcProfilingInfo(enableProfiling));
      setPropertyCollectorTimeout(TimeSpan.fromSeconds(60));
      setPropertyCollectorMaxWaitSeconds(TimeSpan.fromSeconds(1));
   }

   /**
    * Gets the VC subsystem factory instance
    * 
    * @throws CPException
    * @return
    */
   public static VcSubsystemFactory getInstance() throws CPException {
      // Double-checked locking: the common case returns without taking padLock, and the check is
      // repeated inside the lock so only one instance is created.
      if (singleton != null) {
         return singleton;
      }
      synchronized (padLock) {
         if (singleton == null) {
            try {
               // If creation throws, singleton stays null, so a later call tries again.
               singleton = (VcSubsystemFactory) ClassLoadingUtil.createInstance(VcSubsystemFactory.class);
            } catch (Exception ex) {
               log.fatal("Failed to get VcSubsystemFactory instance", ex);
               throw new CPException(ex);
            }
         }
      }
      return singleton;
   }

   public static VcProfilingInfo getProfilingInfo() {
      return __ProfilingInfo;
   }

   public static void setProfilingInfo(VcProfilingInfo value) {
      __ProfilingInfo = value;
   }

   public static TimeSpan getPropertyCollectorTimeout() {
      return __PropertyCollectorTimeout;
   }

   public static void setPropertyCollectorTimeout(TimeSpan value) {
      __PropertyCollectorTimeout = value;
   }

   public static TimeSpan getPropertyCollectorMaxWaitSeconds() {
      return __PropertyCollectorMaxWaitSeconds;
   }

   public static void setPropertyCollectorMaxWaitSeconds(TimeSpan value) {
      __PropertyCollectorMaxWaitSeconds = value;
   }

   /**
    * Read from configuration when the class initializes; VcTask.isTimedOut compares a task's
    * elapsed milliseconds against this value.
    */
   private static TimeSpan __VcTaskTimeout = (TimeSpan) ConfigManager.getProperty(NamedConfigKey.VC_TASK_TIMEOUT);

   public static TimeSpan getVcTaskTimeout() {
      return __VcTaskTimeout;
   }

   public static void setVcTaskTimeout(TimeSpan value) {
      __VcTaskTimeout = value;
   }

   /**
    * Gets the VC subsystem with the lock acquired. If the VC subsystem was never created for the
    * input VimClientConfig and no existing one can share its connection, we will first get the VC
    * connection setup for the VC and then construct the VC subsystem.
    * 
    * @param vimClientConfig
    * @return
    * @throws CPConnectionException
    * @throws CPVcException
    * @throws CPVcSubsystemException
    */
   public IVcSubsystem getVcSubsystem(VimClientConfig vimClientConfig)
         throws CPConnectionException, CPVcException, CPVcSubsystemException {
      Assert.notNull(getProfilingInfo(),
            "Profiling element should be set before using VC subsystem.");
      IVcSubsystem vcSubsystem = null;
      // The lock is held through connection and subsystem construction, so concurrent callers with
      // the same config cannot create two subsystems.
      synchronized (padLock) {
         vcSubsystem = getVcSubsystemNoLock(vimClientConfig);
      }
      return vcSubsystem;
   }

   /**
    * Returns all the registered VC Subsystems
    * 
    * @return Collection of VC Subsystems
    */
   public static Collection<IVcSubsystem> getAllVcSubsystems() {
      synchronized (padLock) {
         // Returns a read-only snapshot, so callers can iterate without holding the lock and do
         // not see later registrations.
         return Collections.unmodifiableCollection(new ArrayList<>(subsystemMap.values()));
      }
   }

   /**
    * Unregisters the vcClient and shuts down the VC subsystem if no other registered client shares
    * its VC connection.
    * 
    * @param vimClientConfig
    */
   public static void unregisterVcClient(VimClientConfig vimClientConfig) {
      synchronized (padLock) {
         unregisterVcClientNoLock(vimClientConfig);
      }
   }

   /**
    * Shutdown all outstanding VC subsystems and clear subsystem list
    * 
    * @throws CPException
    */
   public static void shutdown() throws CPException {
      synchronized (padLock) {
         // Iterates over a copy of the keys because unregisterVcClientNoLock removes entries, and
         // removing while iterating the live key set would throw ConcurrentModificationException.
         for (VimClientConfig vimClientConfig : new HashSet<>(subsystemMap.keySet())) {
            try {
               // NOTE: Individual exceptions will be ignored and to ensure that all the VC
               // subsystems are shutdown and ready for garbage collection.
               unregisterVcClientNoLock(vimClientConfig);
            } catch (Exception e) {
               log.warn("Unable to shutdown VC subsystem: " + subsystemMap.get(vimClientConfig)
                     + ". Error: " + e.getMessage());
               if (log.isDebugEnabled()) {
                  log.debug("Unable to shutdown VC subsystem: " + subsystemMap.get(vimClientConfig),
                        e);
               }
            }
         }
         // Also drops entries whose unregister threw before reaching its remove call.
         subsystemMap.clear();
      }
   }

   private IVcSubsystem getVcSubsystemNoLock(VimClientConfig vimClientConfig)
         throws CPVcException, CPVcSubsystemException {
      // Service URL, username and encrypted password must be non-empty for every lookup, including
      // configs that are already registered.
      Assert.that(StringUtils.isNotEmpty(vimClientConfig.getServiceUrl()),
            "VC service URL is null.");
      Assert.that(StringUtils.isNotEmpty(vimClientConfig.getUsername()),
            "Username is null or empty.");
      Assert.that(StringUtils.isNotEmpty(vimClientConfig.getEncryptedPassword()),
            "EncryptedPassword is null or empty.");
      if (!subsystemMap.containsKey(vimClientConfig)) {
         // Check if a subsystem already exists for this connection with a different ClientId
         IVcSubsystem existingVcSubsystem = null;
         // Linear scan in HashMap order; the first key whose connection can be shared wins.
         for (Map.Entry<VimClientConfig, IVcSubsystem> entry : subsystemMap.entrySet()) {
            if (vimClientConfig.canVcConnectionBeShared(entry.getKey())) {
               existingVcSubsystem = entry.getValue();
               break;
            }
         }

         if (existingVcSubsystem != null) {
            // Shares the existing instance: no new connection is opened and no recoverer thread is
            // started.
            subsystemMap.put(vimClientConfig, existingVcSubsystem);
         } else {
            VimClientConnection connection = new VimClientConnection(vimClientConfig);
            IVcSubsystem vcSubsystem = new VcSubsystem25(vimClientConfig, connection);
            if (log.isDebugEnabled()) {
               log.debug("Initializing vcSubsytem for " + vimClientConfig.getId() + ", FeatureSet="
                     + vimClientConfig.getFeatureSet() + ", DeploymentType(s)="
                     + Deployment.getDeploymentType(vcSubsystem.getFeatureSet()));
            }
            subsystemMap.put(vimClientConfig, vcSubsystem);
            // The recovery thread is started only when a brand-new subsystem is created.
            new Thread(new ParentVmRecoverer()).start();
         }

      }
      // Checked only when the JVM runs with assertions enabled.
      assert (subsystemMap.containsKey(vimClientConfig));
      IVcSubsystem vcSubsystem = subsystemMap.get(vimClientConfig);
      // A shared subsystem takes the settings of whichever config asked last. For example, if A
      // registered with feature set X and shareable B then asks with Y, the subsystem switches to
      // Y for A as well.
      if (!vimClientConfig.getFeatureSet().equals(vcSubsystem.getFeatureSet())) {
         if (log.isDebugEnabled()) {
            log.debug("Switching vcSubsytem for " + vimClientConfig.getId() + " to FeatureSet="
                  + vimClientConfig.getFeatureSet() + ", DeploymentType(s)="
                  + Deployment.getDeploymentType(vimClientConfig.getFeatureSet()));
            // This comparison runs only inside debug logging and changes no state.
            if (Feature.COMPUTE_POLICY.isSupported(vcSubsystem.getFeatureSet()) != Feature.COMPUTE_POLICY
                  .isSupported(vimClientConfig.getFeatureSet())) {
               log.debug("Switching vcSubsytem for " + vimClientConfig.getId()
                     + " to isVapiEnabled = "
                     + Feature.COMPUTE_POLICY.isSupported(vimClientConfig.getFeatureSet()));
            }
         }
         vcSubsystem.setFeatureSet(vimClientConfig.getFeatureSet());
      }
      // Objects.equals lets either side be null without throwing.
      if (!Objects.equals(vimClientConfig.getComputePolicies(), vcSubsystem.getComputePolicies())) {
         if (log.isDebugEnabled()) {
            log.debug("Switching vcSubsytem for " + vimClientConfig.getId() + " to computePolicies="
                  + vimClientConfig.getComputePolicies());
         }
         vcSubsystem.setComputePolicies(vimClientConfig.getComputePolicies());
      }
      // The parents-disabled flag lives on the subsystem's VcConfig, so changing it also affects
      // every config sharing the subsystem.
      if (vimClientConfig.isParentsDisabled() != vcSubsystem.getVcConfig().isParentsDisabled()) {
         if (log.isDebugEnabled()) {
            log.debug("Switching vcSubsytem for " + vimClientConfig.getId()
                  + " to parentsDisabled = " + vimClientConfig.isParentsDisabled());
         }
         vcSubsystem.getVcConfig().setParentsDisabled(vimClientConfig.isParentsDisabled());
      }
      return vcSubsystem;
   }

   private static void unregisterVcClientNoLock(VimClientConfig vimClientConfig) {
      // Unlike lookup, unregistering requires only a non-empty client id.
      Assert.that(StringUtils.isNotEmpty(vimClientConfig.getId()), "VC client Id is null.");
      // A config that was never registered is ignored.
      if (subsystemMap.containsKey(vimClientConfig)) {
         Set<VimClientConfig> matchingKeys = new HashSet<>();
         for (Map.Entry<VimClientConfig, IVcSubsystem> entry : subsystemMap.entrySet()) {
            if (vimClientConfig.canVcConnectionBeShared(entry.getKey())) {
               matchingKeys.add(entry.getKey());
            }
         }
         // Only shut down if no other subsystems refer to the same VC connection
         if (matchingKeys.size() == 1) {
            subsystemMap.get(vimClientConfig).shutdown();
         }
         // If the shutdown above throws, this removal is skipped and the exception reaches the
         // caller; shutdown() clears such entries afterwards.
         subsystemMap.remove(vimClientConfig);
      }
   }
}
