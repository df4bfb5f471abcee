/*
 * Implements the AD service as a thin facade. initialize() sets up configuration and the LDAP
 * subsystem once per JVM. Each AD call then gets an AdOperation from AdOperationFactory for the
 * given connection spec and delegates to it. Any CPException from that operation is turned by
 * FaultUtil into an AdFault, with a message naming the failed method, so callers only see service
 * faults. The password generators and the name validator call static AdOperation helpers and take
 * no connection spec. The initialization flag and its lock are static, so all instances share
 * them.
 */
package com.vmware.daas.cloneprep.ad;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.FaultUtil;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.ldap.LdapSubsystem;
import com.vmware.daas.cloneprep.service.AdConfig.AdConnectionSpec;
import com.vmware.daas.cloneprep.service.AdEntryNotFoundFault;
import com.vmware.daas.cloneprep.service.AdFault;
import com.vmware.daas.cloneprep.service.AdGroupSpec;
import com.vmware.daas.cloneprep.service.AdService;
import com.vmware.daas.cloneprep.service.AdServiceInitSpec;
import com.vmware.daas.cloneprep.service.AdUsersSpec;
import com.vmware.daas.cloneprep.service.InitializationFault;
import com.vmware.daas.cloneprep.service.adobject.AdGroup;
import com.vmware.daas.cloneprep.service.adobject.AdUserList;
import com.vmware.vdi.logger.Logger;

/**
 * Implementation of AdService
 */
public class AdServiceImpl implements AdService {

   private static final Logger logger = Logger.getLogger(AdServiceImpl.class);

   /**
    * Guards the one-time setup, and is static so that separate AdServiceImpl instances still
    * initialize only once.
    */
   private static final Object lock = new Object();
   /**
    * Volatile so that the unlocked check in initialize() sees a write made under the lock by
    * another thread; it is set true only after both subsystems have started.
    */
   private static volatile Boolean serviceInited = new Boolean(false);

   /*
    * (non-Javadoc)
    * 
    * @see com.vmware.daas.cloneprep.service.AdService#initialize()
    */
   @Override
   public void initialize() throws InitializationFault {
      // A null spec means ConfigManager.initialize receives a null init map.
      this.initialize(null);
   }

   @Override
   public void initialize(AdServiceInitSpec initSpec) throws InitializationFault {

      logger.info("initialize() invoked");
      // Fast path without locking; the check is repeated inside the lock because two threads can
      // both pass this one before either sets the flag.
      if (serviceInited) {
         logger.info("Ad Service is already initialized.");
         return;
      }

      try {
         synchronized (lock) {
            if (serviceInited) {
               logger.info("AD Service is already initialized.");
               return;
            }

            // Setup the config manager
            ConfigManager.initialize(initSpec == null ? null : initSpec.initMap);
            // Runs only after ConfigManager is set up; if either step throws, the flag stays false
            // and the next initialize() call attempts the whole setup again.
            LdapSubsystem.initialize();

            serviceInited = true;
         }
      } catch (Exception e) {
         // Any exception from either setup step, checked or runtime, is reported as an
         // InitializationFault.
         throw FaultUtil.toInitializationFault("Failed to initialize AD service", e);
      }
   }

   @Override
   public void validateAdConnection(AdConnectionSpec adConnSpec, String containerDn)
         throws AdFault {
      try {
         // An AdOperation is obtained from the factory on every call, for the spec passed in.
         createAdOperation(adConnSpec).validateAdConnection(containerDn);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("validateAdConnection failed", e);
      }
   }

   @Override
   public String resetComputerAccountPassword(AdConnectionSpec adConnSpec,
         String accountName, String password) throws AdFault {
      try {
         return createAdOperation(adConnSpec).resetComputerAccountPassword(
               accountName, password);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("resetComputerAccountPassword failed", e);
      }
   }

   @Override
   public String createComputerAccount(AdConnectionSpec adConnSpec, String containerRdn,
         String accountName, String initialPassword, String description)
               throws AdFault {
      try {
         return createAdOperation(adConnSpec).createComputerAccount(containerRdn,
               accountName, initialPassword, description);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("createComputerAccount failed", e);
      }
   }

   @Override
   public String moveComputerAccount(AdConnectionSpec adContConnSpec,
         String targetContainerRdn, String accountName)
               throws AdEntryNotFoundFault, AdFault {
      try {
         return createAdOperation(adContConnSpec).moveComputerAccount(
               targetContainerRdn, accountName);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("moveComputerAccount failed", e);
      }
   }

   public void deleteComputerAccount(AdConnectionSpec adConnSpec, String accountName)
         throws AdFault {
      try {
         // This overload treats the account as belonging to a non-Linux VM by passing false.
         createAdOperation(adConnSpec).deleteComputerAccount(accountName, false);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("deleteComputerAccount failed", e);
      }
   }

   @Override
   public void deleteComputerAccount(AdConnectionSpec adConnSpec, String accountName, boolean isLinuxVm) throws AdFault {
      try {
         createAdOperation(adConnSpec).deleteComputerAccount(accountName, isLinuxVm);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("deleteComputerAccount failed", e);
      }
   }

   @Override
   public String resetComputerAccount(AdConnectionSpec adConnSpec, String containerRdn,
         String accountName, String password) throws AdFault {
      try {
         return createAdOperation(adConnSpec).resetComputerAccount(containerRdn,
               accountName, password);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("resetComputerAccount failed", e);
      }
   }

   @Override
   public boolean computerAccountExists(AdConnectionSpec adConnSpec,
         String containerDn, String name)
               throws AdFault {
      try {
         return createAdOperation(adConnSpec).computerAccountExists(containerDn,
               name);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("computerAccountExists failed", e);
      }
   }

   /**
    * Generates a secure AD domain password for Windows VMs
    */
   public String generateComputerAccountDomainPassword() {
      // Takes no connection spec; the static AdOperation helper produces the password.
      return AdOperation.generateComputerAccountDomainPassword();
   }

   /**
    * Generates a secure AD domain password for VMs
    */
   @Override
   public String generateComputerAccountDomainPassword(boolean isLinux) {
      return AdOperation.generateComputerAccountDomainPassword(isLinux);
   }

   /**
    * Validate a computer account name.
    *
    * @param name
    *           Computer Account name
    * @return true if computer account name is valid
    */
   @Override
   public boolean validateComputerAccountName(String name) {
      return AdOperation.validateComputerAccountName(name);
   }

   /**
    * The only place where connection specs become AdOperation instances, so replacing the factory
    * INSTANCE changes every AD call in this class.
    */
   private AdOperation createAdOperation(AdConnectionSpec adConnSpec) {
      return AdOperationFactory.create(adConnSpec);
   }

   @Override
   public AdGroup getGroupMembership(AdGroupSpec adGroupSpec)
         throws AdFault {
      try {
         // These checks run before any AdOperation is created, so a missing spec, connection spec,
         // container path or group name is rejected before AD is contacted.
         Assert.notNull(adGroupSpec, "AdGroupSpec is null");
         Assert.notNull(adGroupSpec.adConnSpec, "AdConnectionSpec is null");
         Assert.notNull(adGroupSpec.adConnSpec.containerPath,
               "container path for the group must not be null");
         Assert.notNull(adGroupSpec.groupName, "AD group name must not be null");

         // The group is looked up under the connection spec's containerPath rather than under a
         // separate argument.
         return createAdOperation(adGroupSpec.adConnSpec).getUsersUnderGroup(
               adGroupSpec.adConnSpec.containerPath, adGroupSpec.groupName);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("getGroupMembership failed", e);
      }
   }

   @Override
   public AdUserList getAdUsersInfo(AdUsersSpec adUsersSpec) throws AdFault {
      try {
         Assert.notNull(adUsersSpec, "adUsersSpec is null");
         Assert.notNull(adUsersSpec.adConnSpec, "adUsersSpec AdConnectionSpec is null");
         // The user list must be neither null nor empty before the lookup is delegated.
         Assert.notNullOrEmpty(adUsersSpec.adContainerUserList,
               "adUsersSpec.adContainerUserList must not be null or empty");

         return createAdOperation(adUsersSpec.adConnSpec).
               getAdUsersInfo(adUsersSpec.adContainerUserList);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("getAdUsersInfo failed", e);
      }
   }

}
