/*
 * Manages Active Directory computer accounts over LDAP for one connection spec: it creates,
 * resets, moves, deletes and checks them. It also reads group members and user entries, and
 * generates and validates machine passwords and names. Every instance operation that talks to AD
 * wraps its work in an anonymous RetryableTask or RetryableOperation. compute or execute does the
 * LDAP calls, handleException turns LdapException subtypes into CP exceptions through
 * handleLdapException, and getProfileEntry tags the call with the request id and operation name.
 * Private helpers such as findComputerEntry, createEntry and setEntryPassword send the actual
 * requests, sharing the adConnSpec and ldapClient fields. The account-changing operations return
 * the name of the controller the connection reached.
 */
package com.vmware.daas.cloneprep.ad;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.profiling.AdProfileEntry;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry.ProfileField;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.ldap.AttributeDef;
import com.vmware.daas.cloneprep.ldap.LdapAttributeValue;
import com.vmware.daas.cloneprep.ldap.LdapClient;
import com.vmware.daas.cloneprep.ldap.LdapConnection;
import com.vmware.daas.cloneprep.ldap.LdapConnectionContext;
import com.vmware.daas.cloneprep.ldap.LdapConnectionSpec;
import com.vmware.daas.cloneprep.ldap.LdapCreateEntryRequest;
import com.vmware.daas.cloneprep.ldap.LdapException;
import com.vmware.daas.cloneprep.ldap.LdapException.LdapAuthException;
import com.vmware.daas.cloneprep.ldap.LdapException.LdapCannotMoveMachineAccountException;
import com.vmware.daas.cloneprep.ldap.LdapException.LdapConnectionException;
import com.vmware.daas.cloneprep.ldap.LdapException.LdapConstraintViolationException;
import com.vmware.daas.cloneprep.ldap.LdapException.LdapEntryAlreadyExistsException;
import com.vmware.daas.cloneprep.ldap.LdapException.LdapEntryNotFoundException;
import com.vmware.daas.cloneprep.ldap.LdapException.LdapInsufficientAccessRightsException;
import com.vmware.daas.cloneprep.ldap.LdapException.LdapTooManyEntriesFoundException;
import com.vmware.daas.cloneprep.ldap.LdapModifyEntryRequest;
import com.vmware.daas.cloneprep.ldap.LdapSearchFilter;
import com.vmware.daas.cloneprep.ldap.LdapSearchResult;
import com.vmware.daas.cloneprep.ldap.LdapSearchResultEntry;
import com.vmware.daas.cloneprep.ldap.LdapSubsystem;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.AdConfig.AdConnectionId;
import com.vmware.daas.cloneprep.service.AdConfig.AdConnectionSpec;
import com.vmware.daas.cloneprep.service.AdContainerUser;
import com.vmware.daas.cloneprep.service.adobject.AdGroup;
import com.vmware.daas.cloneprep.service.adobject.AdUser;
import com.vmware.daas.cloneprep.service.adobject.AdUser.AccountState;
import com.vmware.daas.cloneprep.service.adobject.AdUserList;
import com.vmware.daas.cloneprep.workflowengine.RequestId;
import com.vmware.vdi.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class AdOperation {

   private static final Logger logger = Logger.getLogger(AdOperation.class);

   // Constants
   private static final String LDAP_ATTR_NAME_DN = "distinguishedName";
   /**
    * Attribute names read from user entries by poulateAdUser and isUserAccountDisabled.
    */
   private static final String LDAP_ATTR_NAME_CN = "cn";
   private static final String LDAP_ATTR_NAME_SID = "objectSid";
   private static final String LDAP_ATTR_NAME_MEMBER = "member";
   private static final String LDAP_ATTR_NAME_DISPLAY_NAME = "displayName";
   private static final String LDAP_ATTR_NAME_LAST_NAME = "sn";
   private static final String LDAP_ATTR_NAME_FIRST_NAME = "givenName";
   private static final String LDAP_ATTR_NAME_USER_ACCT_CNTRL = "userAccountControl";
   private static final String LDAP_ATTR_NAME_USER_PRINCIPAL = "userPrincipalName";
   /**
    * Mask for the disabled flag inside userAccountControl; for example 514 (0x202) has it set and
    * 512 (0x200) does not.
    */
   private static final int USER_ACCT_DISABLED_BIT_ON = 0x2;
   /**
    * Limit for a sAMAccountName including its trailing '$', so createEntry accepts base names of
    * at most 19 characters and findComputerEntry trims searched names to 19.
    */
   public static final int MAX_ACCOUNT_NAME_LENGTH = 20;

   /**
    * Lengths chosen by generateComputerAccountDomainPassword: 15 characters when isLinuxVm is
    * true, 120 otherwise.
    */
   public static final int DOMAIN_MACHINE_PWD_LENGTH_LINUX = 15;
   public static final int DOMAIN_MACHINE_PWD_LENGTH = 120;

   private static final char IDSTR_SEPARATOR = ';';

   /**
    * userAccountControl value (0x1000) of a workstation trust account.
    */
   private static final String ADS_UF_WORKSTATION_TRUST_ACCOUNT = "4096"; 

   private static final int MAX_RETRY_COUNT_FOR_DELETE_ACCOUNT = 20;
   private static final int SLEEP_BETWEEN_DELETE_ACCOUNT_RETRY = 500;

   /**
    * Domain fqdn, controllers, site, credentials, default containerPath and optional encryption
    * method, shared by every operation on this instance.
    */
   private final AdConfig.AdConnectionSpec adConnSpec;
   /**
    * Supplies connections and the create and modify request objects; unlike adConnSpec it is not
    * null-checked by the constructor.
    */
   private final LdapClient ldapClient;

   /**
    * Being nested, it can call the private constructor; each call yields a new AdOperation bound
    * to the subsystem's LDAP client.
    */
   static class DefaultAdOperationFactory extends AdOperationFactory {
      @Override
      protected AdOperation createAdOperation(AdConnectionSpec adConnSpec) {
         return new AdOperation(adConnSpec);
      }
   }

   /**
    * Uses the process-wide client obtained from LdapSubsystem.
    */
   private AdOperation(AdConnectionSpec adConnSpec) {
      this(adConnSpec, LdapSubsystem.getLdapClient());
   }

   /**
    * Lets a caller inside this class supply its own LdapClient; only adConnSpec is asserted
    * non-null.
    */
   private AdOperation(AdConnectionSpec adConnSpec, LdapClient ldapClient) {
      Assert.notNull(adConnSpec, "adConnSpec parameter should not be null.");
      this.adConnSpec = adConnSpec;
      this.ldapClient = ldapClient;
   }

   /**
    * Builds the profiling record for one operation, keyed by the domain fqdn; the operation name
    * is added only when given.
    */
   private ProfileEntry createProfileEntry(final String adOperationName) {
      String requestId = RequestId.get();
      ProfileEntry pe = new AdProfileEntry(adConnSpec.adConnId.fqdn, null);
      // Calls made outside a request context, where RequestId.get() yields null, are tagged as
      // system.
      pe.addProfileDetail(ProfileField.REQUEST_ID, (requestId == null) ? "system" : requestId);
      if (adOperationName != null) {
         pe.addProfileDetail(ProfileField.API_NAME, adOperationName);
      }
      return pe;
   }

   /**
    * Checks that the service can reach the domain and see the container by requiring its DN to
    * exist; success is simply the absence of a CPException.
    */
   public void validateAdConnection(String containerRdn) throws CPException {
      Assert.that(!StringUtils.isEmpty(containerRdn), "containerDn parameter cannot be null or empty.");

      final AdDomain adDomain = new AdDomain(adConnSpec);
      // The DN is resolved once, outside the task, so every attempt checks the same entry.
      final String dn = adDomain.getContainerDn(containerRdn);

      new RetryableTask.RetryableOperation(this) {
         @Override
         void execute(LdapConnection connection) throws LdapException {
            connection.ensureEntryExists(dn);
         }

         @Override
         void handleException(LdapException e, boolean retryAllowed) throws CPException {
            // Reports the container DN and no entry name.
            handleLdapException(e, retryAllowed, dn, null);
         }

         @Override
         public ProfileEntry getProfileEntry() {
            return createProfileEntry("validateAdConnection");
         }
      }.run();
   }

   /**
    * Reset computer account password.
    *
    * @return the connected AD controller
    * @throws CPException
    */
   public String resetComputerAccountPassword(String accountName, String password) throws CPException {
      // Finds the account anywhere in the domain and replaces only its password; a missing account
      // is created with that password instead.
      Assert.that(!StringUtils.isEmpty(accountName), "accountName parameter cannot be null or empty.");
      Assert.that(!StringUtils.isEmpty(password), "password parameter cannot be null or empty.");

      final AdDomain adDomain = new AdDomain(adConnSpec);

      return new RetryableTask<String>() {

         // Kept on the task so handleException can report the DN found by compute; it remains null
         // when the search itself fails.
         private String entryDn = null;

         @Override
         String compute() throws LdapException {

            // try-with-resources closes the connection on every exit, including each rethrow
            // below.
            try (LdapConnection connection = getLdapConnection()) {

               try {
                  // LDAP search for the computer account.  This is to be used to get the distinguished name (DN)
                  LdapSearchResultEntry entry = findComputerEntry(connection, adDomain.getDomainContainerDn(), accountName);
                  // The search result supplies the DN, so the password is set wherever the account
                  // currently sits.
                  entryDn = entry.getDn();
                  setEntryPassword(connection, entryDn, password, accountName);
                  
                  logger.info(String.format("resetComputerAccountPassword: Password for computer account " +
           	        		    "%s is reset successfully. AD connection : %s", 
           	        		    accountName, connection.getConnectedAdController()));    
               }  

               catch (LdapEntryNotFoundException resetComputerAccountPasswordError) {
                  // A missing account is created in the spec's default containerPath, not in any
                  // caller-chosen container.
                  logger.warn(String.format("resetComputerAccountPassword: Computer account " +
             	              "%s does not exist. Attempt to create account.", accountName));

	          	  AdDomain adDomain = new AdDomain(adConnSpec);
	              String entryDn = adDomain.getEntryDn(adConnSpec.containerPath, accountName);
	              
                  // Create the entry
                  try {
                     // createEntry throws IllegalArgumentException for names over 19 characters;
                     // that unchecked exception is not an LdapException, so it passes this catch
                     // and leaves compute unwrapped.
                     createEntry(connection, entryDn, accountName, password, "Account created for VMware Instant Clone.");
                  }  
                  catch (LdapException e) {
                	  String errorMessage = String.format("resetComputerAccountPassword: Fail to create " +
           	  		               	  "computer account %s, entryDn: %s.", accountName, entryDn);
                      logger.error(errorMessage);
                      throw new LdapException(errorMessage + " - " + e.getMessage(), e);
                  }
                  
                  logger.info(String.format("resetComputerAccountPassword: Computer account %s is created successfully.", accountName));  
               }
               
               catch (LdapConnectionException resetComputerAccountPasswordError) {
           	      // Connection failures are rewrapped as LdapConnectionException rather than plain
           	      // LdapException, so handleLdapException can still recognise the connection case.
           	      String errorMessage = String.format("resetComputerAccountPassword: Fail to reset " + 
           	    		                "password for computer account %s, due to LdapConnectionException.", accountName);
                  logger.error(errorMessage);
                  throw new LdapConnectionException(errorMessage + " - " + 
           	    		                            resetComputerAccountPasswordError.getMessage(), 
           	    		                            resetComputerAccountPasswordError);
               }
               
               
               catch (LdapException resetComputerAccountPasswordError) {
            	   // An exception thrown inside the not-found handler above leaves this try
            	   // statement directly and is not caught again here, so it is wrapped only once.
            	   String errorMessage = String.format("resetComputerAccountPassword: Fail to reset " +
            		                     "password for computer account %s.", accountName);
                   logger.error(errorMessage);
                   throw new LdapException(errorMessage + " - " + 
            		                       resetComputerAccountPasswordError.getMessage(), 
            		                       resetComputerAccountPasswordError);
               }
               
               // Reached after either a reset or a creation.
               return connection.getConnectedAdController();
            } 
         }

         @Override
         void handleException(LdapException e, boolean retryAllowed) throws CPException {
            handleLdapException(e, retryAllowed, entryDn, accountName);
         }

         @Override
         public ProfileEntry getProfileEntry() {
            return createProfileEntry("resetComputerAccountPassword");
         }
      }.call();
   }

   /**
    * Finds the account anywhere in the domain and moves it into the target container unless it is
    * already there. Returns the controller used.
    */
   public String moveComputerAccount(String targetContainerRdn, String accountName) throws CPException {
      Assert.that(!StringUtils.isEmpty(targetContainerRdn), "containerDn parameter cannot be null or empty.");
      Assert.that(!StringUtils.isEmpty(accountName), "accountName parameter cannot be null or empty.");

      final AdDomain adDomain = new AdDomain(adConnSpec);

      return new RetryableTask<String>() {

         private String sourceDn = null;

         @Override
         String compute() throws LdapException {

        	// Declared outside the try so the error messages can print it; it is still null if the
        	// lookup fails.
        	String targetDn = null; 
            try (LdapConnection connection = getLdapConnection()) { 
                try {
                   // Searching the whole domain lets the account be found wherever it currently
                   // is.
                   LdapSearchResultEntry entry = findComputerEntry(connection, adDomain.getDomainContainerDn(), accountName);
                   sourceDn = entry.getDn();
                   targetDn = adDomain.getEntryDn(targetContainerRdn, accountName);
                   // DNs are compared ignoring case, so CN=PC01,OU=A and cn=pc01,ou=a count as the
                   // same place and no move is sent.
                   if (!sourceDn.equalsIgnoreCase(targetDn)) {
                	   String targetContainerDn = adDomain.getContainerDn(targetContainerRdn);
                	   // moveEntry is given the destination container DN, not the full new entry
                	   // DN.
                	   connection.moveEntry(sourceDn, targetContainerDn);
                       logger.info(String.format("moveComputerAccount: Computer account %s is moved from " +
                       		                     "%s to %s successfully. AD connection : %s", 
                       		                     accountName, sourceDn, targetDn, connection.getConnectedAdController()));
                   } 
                   else {
                	   logger.debug(String.format("moveComputerAccount: Computer account %s is already in %s.", 
                			                      accountName, sourceDn));
                   }
                } 
               
                catch (LdapEntryNotFoundException ldapENFException) {
                   // A missing account is an error here, unlike in deleteComputerAccount. It is
                   // rethrown as not-found so handleLdapException maps it to
                   // CPAdsEntryNotFoundException.
                   String errorMessage = String.format("moveComputerAccount: Computer account %s does not exist. ", accountName);
                   logger.error(errorMessage);
                   throw new LdapEntryNotFoundException(errorMessage + " - " + 
                		                                ldapENFException.getMessage(), 
                		                                ldapENFException);
                } 
                catch (LdapConnectionException e) {
            	   String errorMessage = String.format("moveComputerAccount: Fail to move computer account " +
            	                         "%s from %s to %s, due to LdapConnectionException.", 
            	                         accountName, sourceDn, targetDn);
                   logger.error(errorMessage);
                   throw new LdapConnectionException(errorMessage + " - " + e.getMessage(), e);
                }
                catch (LdapException e) {
                	String errorMessage = String.format("moveComputerAccount: Fail to move computer account " +
                	                      "%s from %s to %s.", accountName, sourceDn, targetDn);
                   logger.error(errorMessage);
                   throw new LdapException(errorMessage + " - " + e.getMessage(), e);
                }

               return connection.getConnectedAdController();
            } 
         }

         @Override
         void handleException(LdapException e, boolean retryAllowed) throws CPException {
            // sourceDn is reported when the lookup succeeded before the failure, otherwise null.
            handleLdapException(e, retryAllowed, sourceDn, accountName);
         }

         @Override
         public ProfileEntry getProfileEntry() {
            return createProfileEntry("moveComputerAccount");
         }
      }.call();
   }

   /**
    * Returns the connected AD controller on successful call
    */
   public String createComputerAccount(String containerRdn, String accountName, String password, String description) throws CPException {
      Assert.that(!StringUtils.isEmpty(containerRdn), "containerDn parameter cannot be null or empty.");
      Assert.that(!StringUtils.isEmpty(accountName), "accountName parameter cannot be null or empty.");
      Assert.that(!StringUtils.isEmpty(password), "password parameter cannot be null or empty.");
      Assert.that(!StringUtils.isEmpty(description), "description parameter cannot be null or empty.");

      final AdDomain adDomain = new AdDomain(adConnSpec);
      // The DN is fixed from containerRdn before any attempt, so each attempt creates at the same
      // DN.
      final String entryDn = adDomain.getEntryDn(containerRdn, accountName);

      return new RetryableTask<String>() {

         @Override
         String compute() throws LdapException {

            try (LdapConnection connection = getLdapConnection()) {
           	 
               try {
                  // Creation sets the password, description and workstation-trust flag 4096 in one
                  // request.
                  createEntry(connection, entryDn, accountName, password, description);
                  logger.info(String.format("createComputerAccount: Computer account %s is created successfully. AD connection : %s", 
   	                          accountName, connection.getConnectedAdController()));
               } 

               catch (LdapEntryAlreadyExistsException e) {
                  // An existing object at this DN is reused rather than reported. Its password is
                  // replaced and userAccountControl is set to 4096; since 4096 & 2 is 0, this also
                  // re-enables a disabled account.
                  logger.warn(String.format("createComputerAccount: Computer account %s already exists. " +
                              " Attempt to reset account.", accountName));
                  
                  try {
                     setEntryPasswordAndEnableAccount(connection, entryDn, password, accountName); 
	              }  
                  catch (LdapException setEntryPasswordAndEnableAccountError) {
	        		  String errorMessage = String.format("createComputerAccount: Fail to set entry " +
	                                                      "password and enable account %s, entryDn: %s, description: %s.", 
                      	                                  accountName, entryDn, description);
	                  logger.error(errorMessage);
                      throw new LdapException(errorMessage + " - " + setEntryPasswordAndEnableAccountError.getMessage(),
                                              setEntryPasswordAndEnableAccountError);
	              }
                  
                  logger.info(String.format("createComputerAccount: Password for computer account " +
   	                          "%s is reset successfully.", accountName));  
               }
               
               catch (LdapConnectionException e) {
            	   // Rewrapping as LdapConnectionException keeps the connection case distinct for
            	   // handleLdapException.
            	   String errorMessage = String.format("createComputerAccount: Fail to create computer " +
       	  	               	             "account %s, entryDn: %s, description: %s, due to " +
       	  	               	             "LdapConnectionException.", accountName, entryDn, description);
                  logger.error(errorMessage);
                  throw new LdapConnectionException(errorMessage + " - " + e.getMessage(), e);
               }
               
               catch (LdapException e) {
            	   String errorMessage = String.format("createComputerAccount: Fail to create computer " +
                                                     "account %s, entryDn: %s, description: %s.", 
                                                     accountName, entryDn, description);
                  logger.error(errorMessage);
                  throw new LdapException(errorMessage + " - " + e.getMessage(), e);
               }

               // Returned after either a fresh creation or a reset of the existing account.
               return connection.getConnectedAdController();
            } 
         }

         @Override
         void handleException(LdapException e, boolean retryAllowed) throws CPException {
            handleLdapException(e, retryAllowed, entryDn, accountName);
         }

         @Override
         public ProfileEntry getProfileEntry() {
            return createProfileEntry("createComputerAccount");
         }
      }.call();
   }

   /**
    * Deletes the account found anywhere in the domain after scrambling its password. An account
    * that cannot be found counts as success, so repeated calls have the same outcome.
    */
   public void deleteComputerAccount(final String accountName, final boolean isLinuxVm) throws CPException {
      Assert.that(!StringUtils.isEmpty(accountName), "accountName parameter cannot be null or empty.");

      final AdDomain adDomain = new AdDomain(adConnSpec);

      new RetryableTask.RetryableOperation(this) {
         @Override
         void execute(LdapConnection connection) throws LdapException {

              try {
                 LdapSearchResultEntry entry = findComputerEntry(connection, adDomain.getDomainContainerDn(), accountName);
                 // isLinuxVm only chooses the length of the throwaway password set before the
                 // delete.
                 deleteEntry(connection, entry.getDn(), accountName, isLinuxVm);
                 logger.info(String.format("deleteComputerAccount: Computer account %s is deleted successfully. " +
          	    		                   "AD connection : %s", accountName, connection.getConnectedAdController()));
              } 
              catch (LdapEntryNotFoundException e) {
            	  // An account that is already gone is not an error.
            	  logger.info(String.format("deleteComputerAccount: The computer account %s could not be found in AD.", accountName));
              }
              
              catch (LdapConnectionException e) {
                  String errorMessage = String.format("deleteComputerAccount: Fail to delete computer account " +
                                         "%s, due to LdapConnectionException.", accountName);
                  logger.error(errorMessage);
                  // Keeps the connection type so handleLdapException can tell it apart.
                  throw new LdapException.LdapConnectionException(errorMessage + " - " + e.getMessage(), e);
               }
              
              catch (LdapException e) {
            	  String errorMessage = String.format("deleteComputerAccount: Fail to delete computer account %s.", accountName);
                  logger.error(errorMessage);
                  throw new LdapException(errorMessage + " - " + e.getMessage(), e);
              }
         }

         @Override
         void handleException(LdapException e, boolean retryAllowed) throws CPException {
            // No DN is reported because the entry's DN exists only inside execute.
            handleLdapException(e, retryAllowed, null, accountName);
         }

         @Override
         public ProfileEntry getProfileEntry() {
            return createProfileEntry("deleteComputerAccount");
         }

      }.run();
   }

   /**
    * Makes the account usable in containerRdn. An existing account gets the new password and is
    * re-enabled; a missing one is created in the default container. Either way it is then moved
    * into containerRdn if it is elsewhere.
    */
   public String resetComputerAccount(String containerRdn, String accountName, String password) throws CPException {
      Assert.that(!StringUtils.isEmpty(containerRdn), "containerDn parameter cannot be null or empty.");
      Assert.that(!StringUtils.isEmpty(accountName), "accountName parameter cannot be null or empty.");
      Assert.that(!StringUtils.isEmpty(password), "password parameter cannot be null or empty.");

      final AdDomain adDomain = new AdDomain(adConnSpec);

      return new RetryableTask<String>() {

         // Set by both stages so handleException can report the account's last known DN.
         private String entryDn = null;

         @Override
         String compute() throws LdapException {

       	    // Assigned only in the move step, so messages from the first stage print null for it.
       	    String entryNewDn = null;
            try (LdapConnection connection = getLdapConnection()) {

               try {
                  LdapSearchResultEntry entry = findComputerEntry(connection, adDomain.getDomainContainerDn(), accountName);
                  entryDn = entry.getDn();
                  // Password replacement and re-enabling go out in one modify request.
                  setEntryPasswordAndEnableAccount(connection, entryDn, password, accountName);

                  logger.info(String.format("resetComputerAccount: Password for computer account " +
           	  		                    "%s is reset successfully. AD connection : %s", 
           	  		                    accountName, connection.getConnectedAdController()));
               }  
               catch (LdapEntryNotFoundException ldapENFException) {
                  logger.warn(String.format("resetComputerAccount: Computer account %s does not exist. " +
                		                    "Attempt to create account.", accountName));
                  // After creation in containerPath, the move step below relocates the account if
                  // containerRdn names a different container.
                  entryDn = adDomain.getEntryDn(adConnSpec.containerPath, accountName);
                  try {
                     createEntry(connection, entryDn, accountName, password, 
                    		     "Account created for VMware Instant Clone.");
                  } 
                  catch (LdapException e) {
           	    	  String errorMessage = String.format("resetComputerAccount: Fail to create " +
           	    			                              "computer account %s, entryDn: %s.", accountName, entryDn);
                      logger.error(errorMessage);
                      throw new LdapException(errorMessage + " - " + e.getMessage(), e);
                  }
                  
                  logger.info(String.format("resetComputerAccount: Computer account %s is created successfully.", accountName));  
               }
               
               catch (LdapConnectionException e) {
            	   // Connection failures keep their own type for handleLdapException.
            	   String errorMessage = String.format("resetComputerAccount: Fail to reset computer account " +
            		                     "%s from %s to %s, due to LdapConnectionException.", accountName, entryDn, entryNewDn);
                   logger.error(errorMessage);
                   throw new LdapConnectionException(errorMessage + " - " + e.getMessage(), e);
               }
               
               catch (LdapException e) {
            	   String errorMessage = String.format("resetComputerAccount: Fail to reset computer account " +
            		                                   "%s from %s to %s.", accountName, entryDn, entryNewDn);
                   logger.error(errorMessage);
                   throw new LdapException(errorMessage + " - " + e.getMessage(), e);
               }

               // Runs for both found and newly created accounts; entryDn is set on every path that
               // reaches this point.
               try {
            	  entryNewDn = adDomain.getEntryDn(containerRdn, accountName);
               	  // Case-insensitive, so a DN differing only in letter case triggers no move.
               	  if (!entryDn.equalsIgnoreCase(entryNewDn)) { // Entry is not in correct container
               		 
               		 String newContainerDn = adDomain.getContainerDn(containerRdn);
               		 connection.moveEntry(entryDn, newContainerDn);
                     logger.info(String.format("resetComputerAccount: Computer account %s is moved from " +
                                               "%s to %s successfully.", accountName, entryDn, entryNewDn));
                  }
               	  
               } 
               catch (LdapInsufficientAccessRightsException e) {
                  // Lacking rights to move becomes LdapCannotMoveMachineAccountException, which
                  // handleLdapException maps to CPAdsCannotMoveMachineAccountException. The
                  // password has already been changed by this point.
                  String errorMessage = String.format("resetComputerAccount: Cannot move %s due to insufficient rights.", 
                                                      accountName);
                  logger.error(errorMessage);
                  throw new LdapCannotMoveMachineAccountException(errorMessage + " - " + e.getMessage(), e);
               }
               catch (LdapConnectionException e) {
            	   // Connection failures in the move step are wrapped the same way as in the first
            	   // stage.
            	   String errorMessage = String.format("resetComputerAccount: Fail to reset computer account " +
                		                 "%s from %s to %s, due to LdapConnectionException.", 
                		                 accountName, entryDn, entryNewDn);
                   logger.error(errorMessage);
                   throw new LdapConnectionException(errorMessage + " - " + e.getMessage(), e);
               }
               
               catch (LdapException e) {
            	   String errorMessage = String.format("resetComputerAccount: Fail to reset computer account " +
                                                      "%s from %s to %s.", accountName, entryDn, entryNewDn);
                   logger.error(errorMessage);
                   throw new LdapException(errorMessage + " - " + e.getMessage(), e);
               }

               // Returns the controller that carried out the reset, creation or move.
               return connection.getConnectedAdController();
            } 
         }

         @Override
         void handleException(LdapException e, boolean retryAllowed) throws CPException {
            handleLdapException(e, retryAllowed, entryDn, accountName);
         }

         @Override
         public ProfileEntry getProfileEntry() {
            return createProfileEntry("resetComputerAccount");
         }
      }.call();
   }

   /**
    * Unlike the other lookups, the search is limited to containerRdn, so an account elsewhere in
    * the domain reports false. The arguments are not asserted here.
    */
   public boolean computerAccountExists(final String containerRdn, final String accountName) throws CPException {

      final AdDomain adDomain = new AdDomain(adConnSpec);
      final String entryDn = adDomain.getEntryDn(containerRdn, accountName);

      return new RetryableTask<Boolean>() {

         @Override
         Boolean compute() throws LdapException {

             try (LdapConnection connection = getLdapConnection()) {
                 try {
                     findComputerEntry(connection, adDomain.getContainerDn(containerRdn), accountName);
                     return true;
                 } 
                 catch (LdapEntryNotFoundException e) {
                	 // Only not-found becomes false; several matches or connection errors go to
                	 // handleException.
                	 return false;
                 }
             }
         }

         @Override
         void handleException(LdapException e, boolean retryAllowed) throws CPException {
            handleLdapException(e, retryAllowed, entryDn, accountName);
         }

         @Override
         public ProfileEntry getProfileEntry() {
            return createProfileEntry("computerAccountExists");
         }
      }.call();
   }

   /**
    * Reads only the first userAccountControl value, and an absent or empty attribute counts as
    * enabled. Integer.valueOf throws NumberFormatException on a non-numeric value. For example,
    * 66050 (0x10202) & 2 is 2, so that account is disabled.
    */
   private boolean isUserAccountDisabled(Map<String, LdapAttributeValue> attrs) {
      String[] acctCntrlVals = getStringArrayAttrValue(attrs, LDAP_ATTR_NAME_USER_ACCT_CNTRL);

      if (acctCntrlVals == null || acctCntrlVals.length == 0) {
         return false;
      }

      int acctCntrlInt = Integer.valueOf(acctCntrlVals[0]);
      return (acctCntrlInt & USER_ACCT_DISABLED_BIT_ON) == USER_ACCT_DISABLED_BIT_ON;
   }

   /**
    * A missing attribute yields null, leaving the matching AdUser field null rather than failing.
    */
   private String getStringAttrValue(Map<String, LdapAttributeValue> attrs, String attrName) {
      LdapAttributeValue attr = attrs.get(attrName);
      if (attr == null) {
         return null;
      }
      return attr.getValue();
   }

   /**
    * Returns null for a missing attribute; isUserAccountDisabled relies on that.
    */
   private String[] getStringArrayAttrValue(Map<String, LdapAttributeValue> attrs, String attrName) {
      LdapAttributeValue attr = attrs.get(attrName);
      if (attr == null) {
         return null;
      }
      return attr.getValues();
   }

   /**
    * Copies DN, names and logon name from the entry's attributes and derives the enabled or
    * disabled state from userAccountControl.
    */
   private AdUser poulateAdUser(LdapSearchResultEntry entry) {
      Map<String, LdapAttributeValue> attrs = entry.getAttributes();
      AdUser adUser = new AdUser();
      adUser.dn = getStringAttrValue(attrs, LDAP_ATTR_NAME_DN);
      adUser.cn = getStringAttrValue(attrs, LDAP_ATTR_NAME_CN);
      adUser.displayName = getStringAttrValue(attrs, LDAP_ATTR_NAME_DISPLAY_NAME);
      adUser.logonName = getStringAttrValue(attrs, LDAP_ATTR_NAME_USER_PRINCIPAL);
      adUser.firstName = getStringAttrValue(attrs, LDAP_ATTR_NAME_FIRST_NAME);
      adUser.lastName = getStringAttrValue(attrs, LDAP_ATTR_NAME_LAST_NAME);
      boolean isAcctDisabled = isUserAccountDisabled(attrs);
      adUser.state = isAcctDisabled ? AccountState.DISABLED : AccountState.ENABLED;
      return adUser;
   }

   private boolean isUserEntry(LdapSearchResultEntry entry) {
      // Assumes objectClass is present; a missing attribute gives a NullPointerException on the
      // next line.
      LdapAttributeValue attrObjClass = entry.getAttribute(AttributeDef.objectClass);
      String[] objClasses = attrObjClass.getValues();
      for (String objClass : objClasses) {
         // In the AD schema the computer class derives from user, so computer objects also list
         // user here and are kept.
         if (StringUtils.equalsIgnoreCase(objClass, "user")) {
            return true;
         }
      }
      return false;
   }

   /**
    * Resolves one group under baseDn and turns its member DNs into AdUser objects on the given
    * connection.
    */
   private AdGroup getUsersUnderGroup(LdapConnection connection, String baseDn, String group) throws LdapException {

      AdDomain adDomain = new AdDomain(adConnSpec);
      String entryDn = adDomain.getEntryDn(baseDn, group);

      // The search is rooted at the group's own DN, so one hit is the expected case.
      LdapSearchResult results = connection.search(entryDn, LdapSearchFilter.GROUP);

      // Exactly one group is required: zero results fail as not found, and several fail with
      // LdapTooManyEntriesFoundException.
      if (results.getSize() == 0) {
         throw new LdapEntryNotFoundException(entryDn, group);
      } else if (results.getSize() > 1) {
         throw new LdapTooManyEntriesFoundException(entryDn, group);
      }

      AdGroup adGroup = new AdGroup();

      LdapSearchResultEntry entry = results.getEntries().get(0);
      adGroup.dn = entry.getDn();
      // cn and name are read without null checks, so a group lacking either throws
      // NullPointerException.
      adGroup.cn = entry.getAttribute(AttributeDef.cn).getValue();
      adGroup.name = entry.getAttribute(AttributeDef.name).getValue();
      LdapAttributeValue attrVal = entry.getAttribute(AttributeDef.member);

      // A group with no member values returns before users is assigned.
      if (attrVal == null || attrVal.getValues() == null) {
         return adGroup;
      }
      List<AdUser> members = new ArrayList<>();
      for (String memberDn : attrVal.getValues()) {
         // Each member costs one more read, so a group of N members takes N+1 LDAP requests on
         // this connection.
         LdapSearchResultEntry memberEntry = connection.getEntry(memberDn);
         if (!isUserEntry(memberEntry)) {
            if (logger.isDebugEnabled()) {
               logger.debug("member entry: " + memberDn + " under group: " + group + " is not a user object, skipping.");
            }
            continue;
         }
         AdUser adUser = poulateAdUser(memberEntry);
         members.add(adUser);
      }

      adGroup.users = members;

      return adGroup;
   }

   /**
    * Returns group with list of its user members
    */
   public AdGroup getUsersUnderGroup(final String baseDn, final String group) throws CPException {
      // baseDn and group are used as given, without assertions; the group DN comes from
      // AdDomain.getEntryDn.
      return new RetryableTask<AdGroup>() {
         @Override
         AdGroup compute() throws LdapException {
            try (LdapConnection connection = getLdapConnection()) {
               try {
                  return getUsersUnderGroup(connection, baseDn, group);
               } 
               catch (LdapEntryNotFoundException e) {
            	  throw e;   
               } 
            }
         }

         @Override
         void handleException(LdapException e, boolean retryAllowed) throws CPException {
            // Reports baseDn and the group name.
            handleLdapException(e, retryAllowed, baseDn, group);
         }

         @Override
         public ProfileEntry getProfileEntry() {
            return createProfileEntry("getUsersUnderGroup");
         }
      }.call();
   }

   /**
    * Runs one search per container, each matching any of that container's listed cn values, and
    * merges the results.
    */
   private AdUserList getAdUsersInfo(LdapConnection connection, List<AdContainerUser> adContainerUserList) throws LdapException {
      Assert.notNullOrEmpty(adContainerUserList, "adContainerUserList must not be null or empty");
      List<AdUser> members = new ArrayList<>();
      AdUserList adUserList = new AdUserList();
      for (AdContainerUser adContainerUser: adContainerUserList) {
         String containerPath = adContainerUser.containerPath;
         List<String> UserCnList = adContainerUser.userCnList;
         Assert.notNullOrEmpty(UserCnList, "adContainerUserList.UserCnList must not be null or empty");
         StringBuilder stringBuilder = new StringBuilder();
         // One name gives (cn=alice); several give an OR filter such as (|(cn=alice)(cn=bob)).
         if (UserCnList.size() == 1) {
            // Escaping keeps a cn containing * or parentheses from changing the filter's
            // structure.
            stringBuilder.append("(cn=" + escapeLdapFilterValue(UserCnList.get(0)) + ")");
         } else {
            stringBuilder.append("(|");
            for (String userCn : UserCnList) {
               stringBuilder.append("(cn=" + escapeLdapFilterValue(userCn) + ")");
            }
            stringBuilder.append(")");
         }

         AdDomain adDomain = new AdDomain(adConnSpec);
         String entryDn = adDomain.getContainerDn(containerPath);
         // The cn filter is passed on with the USER filter, so the search combines the two.
         LdapSearchResult results = connection.search(entryDn, LdapSearchFilter.USER, stringBuilder.toString());

         // Each container must yield at least one user, though not every listed cn needs a match;
         // two names with one match return just that user.
         if (results == null || results.getSize() == 0) {
            throw new LdapEntryNotFoundException(entryDn, stringBuilder.toString());
         }
         for (LdapSearchResultEntry resultEntry : results.getEntries()) {
            AdUser adUser = poulateAdUser(resultEntry);
            members.add(adUser);
         }

         // The same list gathers users from every container, so the result holds all matches,
         // grouped by container in input order.
         adUserList.adUserList = members;
      }
      return adUserList;
   }

   // Escapes the characters that are special in an LDAP search filter value (RFC 4515).
   private static String escapeLdapFilterValue(String value) {
      // Example: a*(b) becomes a\2a\28b\29. Other characters, including non-ASCII ones, are copied
      // unchanged.
      if (value == null) {
         return null;
      }
      StringBuilder escaped = new StringBuilder(value.length());
      for (char c : value.toCharArray()) {
         switch (c) {
            case '\\':
               escaped.append("\\5c");
               break;
            case '*':
               escaped.append("\\2a");
               break;
            case '(':
               escaped.append("\\28");
               break;
            case ')':
               escaped.append("\\29");
               break;
            case '\0':
               escaped.append("\\00");
               break;
            default:
               escaped.append(c);
         }
      }
      return escaped.toString();
   }

   /**
    * Looks up users by cn within several containers in one connection.
    */
   public AdUserList getAdUsersInfo(final List<AdContainerUser> adContainerUserList) throws CPException {
      return new RetryableTask<AdUserList>() {
         @Override
         AdUserList compute() throws LdapException {
            try (LdapConnection connection = getLdapConnection()) {
               try {
                  // Asserts before any search, as the private overload does too.
                  Assert.notNullOrEmpty(adContainerUserList, "adContainerUserList must not be null or empty");
                  return getAdUsersInfo(connection, adContainerUserList);
               } 
               catch (LdapEntryNotFoundException e) {
                  throw e;
               } 
            }
         }

         @Override
         void handleException(LdapException e, boolean retryAllowed) throws CPException {
             // Builds a compact summary of what was searched for the error report.
             Assert.notNullOrEmpty(adContainerUserList, "adContainerUserList must not be null or empty");
             StringBuilder stringBuilder = new StringBuilder();
             for (AdContainerUser adContainerUser: adContainerUserList) {
                Assert.notNullOrEmpty(adContainerUser.userCnList, "adContainerUserList must not be null or empty");
                stringBuilder.append(adContainerUser.containerPath + ":");
                for (String userCn : adContainerUser.userCnList) {
                   stringBuilder.append(userCn + ",");
                }
             }
             // Removes only the final comma; for containers P with a,b and Q with c the text
             // P:a,b,Q:c, becomes P:a,b,Q:c.
             if (stringBuilder.length() > 0) {
                stringBuilder.deleteCharAt(stringBuilder.length()-1);
             }
            handleLdapException(e, retryAllowed, null, stringBuilder.toString());
         }

         @Override
         public ProfileEntry getProfileEntry() {
            return createProfileEntry("getAdUsersInfo");
         }
      }.call();
   }

   /**
    * Generates a random password for a computer joining a domain.
    */
   public static String generateComputerAccountDomainPassword() {
      // Uses the 120-character length.
      return generateComputerAccountDomainPassword(false);
   }

   /**
    * Draws one random byte per character and maps it into printable ASCII. Any character that is
    * unwanted in the password is replaced by drawing fresh bytes until an allowed one appears.
    */
   public static String generateComputerAccountDomainPassword(boolean isLinuxVm) {
      int pwdLength = isLinuxVm ? DOMAIN_MACHINE_PWD_LENGTH_LINUX : DOMAIN_MACHINE_PWD_LENGTH;
      byte[] pwd = new byte[pwdLength];

      // Generates a new random number generator using the SHA1 (Secure Hash
      // Algorithm) algorithm
      SecureRandom random;
      try {
         // getInstance throws a checked exception when no provider offers SHA1PRNG; that is turned
         // into an unchecked one.
         random = SecureRandom.getInstance("SHA1PRNG");
      } catch (NoSuchAlgorithmException e) {
         throw new RuntimeException("SHA1PRNG is not supported for SecureRandom", e);
      }

      // Generate pwdLength random bytes.
      random.nextBytes(pwd);

      // Capacity grows as needed; the loop appends exactly pwdLength characters.
      StringBuilder pwdString = new StringBuilder();
      // Password can't use the following:
      // ; " \ | ( ) ` $ and space
      for (int index = 0; index < pwdLength; index++) {
          // Convert bytes value to printable ASCII characters ( 0x20-0x7D )
          char rndChar = (char) (convertToUnsignedInt(pwd[index]) % 94 + 0x20);
          // Example: byte 0 maps to 0x20, a space, and is redrawn; byte -1 is 255, 255 % 94 = 67,
          // 67 + 32 = 99, which is 'c' and kept.
          while (rndChar == ';' || rndChar == '"' || rndChar == '\\' || rndChar == '|' || rndChar == '(' || rndChar == ')'
                  || rndChar == ' ' || rndChar == '`' || rndChar == '$') {
             // if collide with powershell unsupported password characters, regenerating
             byte[] collisionRetry = new byte[1];
             random.nextBytes(collisionRetry);
             // Same mapping as above, so each redraw also lands in 0x20 to 0x7D.
             rndChar = (char) (convertToUnsignedInt(collisionRetry[0]) % 94 + 0x20);
          }
          // Add the character to the domain password string
          pwdString.append(rndChar);
      }

      return pwdString.toString();
   }

   /**
    * Example: byte -1 becomes 255 rather than -1, which keeps the modulo result non-negative.
    */
   private static int convertToUnsignedInt(byte b) {
      return b & 0xFF;
   }
   
   /**
    * These patterns are applied with matches(), so each must cover the whole name.
    */
   private static final Pattern REGEX_CONTAINS_ONLY_WHITESPACES = Pattern.compile("\\s*");
   private static final Pattern REGEX_CONTAINS_ONLY_DIGITS = Pattern.compile("\\d*");
   private static final Pattern REGEX_CONTAINS_ONLY_PERIODS = Pattern.compile("\\.*");
   /**
    * Matches any name containing one of the characters # , + " \ / < > ; ? = *.
    */
   private static final Pattern REGEX_INVALID_CHARS_IN_COMPTER_NAME = 
		                        Pattern.compile("(.*)[#,+\"\\\\/<>;?=*](.*)");
   
   /**
    * Rejects empty names, names containing a forbidden character, and names made only of
    * whitespace, only digits or only periods. PC-01 passes; 123 and ... fail. Length is not
    * checked here.
    */
   public static boolean validateComputerAccountName(String accountName) {
	   
	   boolean result = false;
	   if (!StringUtils.isEmpty(accountName) &&
		   !REGEX_INVALID_CHARS_IN_COMPTER_NAME.matcher(accountName).matches() &&
	       !REGEX_CONTAINS_ONLY_WHITESPACES.matcher(accountName).matches() &&
	       !REGEX_CONTAINS_ONLY_DIGITS.matcher(accountName).matches() &&
	       !REGEX_CONTAINS_ONLY_PERIODS.matcher(accountName).matches()) {
		   result = true;
	   }
	   
	   return result;
   }

   /**
    * Returns the AD encoded password: the quoted password as UTF-16LE bytes.
    */
   public static byte[] toUnicodePassword(String password) {
      // AD's unicodePwd expects the password wrapped in double quotes and encoded as UTF-16LE; for
      // example ab becomes four characters and so eight bytes.
      try {
         String quotedPassword = "\"" + password + "\"";
         byte[] bytes = quotedPassword.getBytes("UTF-16LE");
         return bytes;
      } catch (UnsupportedEncodingException e) {
         // Every Java platform must support UTF-16LE, so this branch is not expected to run.
         Assert.fail("", e);
         return null;
      }
   }

   /**
    * Package-private, so other classes in this package can open a connection for this spec;
    * callers own and close it.
    */
   LdapConnection getLdapConnection() throws LdapException {
      return getLdapConnection(this);
   }

   private LdapConnection getLdapConnection(AdOperation adOp) throws LdapException {
      // The connection type comes from the system property cloneprep.ad.ldap.connectionType,
      // defaulting to SASL. An unknown name makes valueOf throw IllegalArgumentException.
      LdapConnectionContext ldapContext = ldapClient.getLdapContext(adOp.adConnSpec.adConnId.fqdn,
                                                                    adOp.adConnSpec.adConnId.domainControllers,
                                                                    adOp.adConnSpec.adConnId.site,
                                                                    getQualifiedDomainUserName(adOp.adConnSpec.adConnId),
                                                                    adOp.adConnSpec.password,
                                                                    LdapConnectionSpec.ConnectionType.valueOf(System.getProperty("cloneprep.ad.ldap.connectionType", "SASL")));
      return ldapClient.getConnection(ldapContext);
   }

   /**
    * Compares case-insensitively; container1 must not be null.
    */
   private boolean sameContainer(String container1, String container2) {
      // CNs are case insensitive when doing searches on them
      return container1.equalsIgnoreCase(container2);
   }

   /**
    * Creates a computer object with password, description and trust flag in one request. Throws
    * IllegalArgumentException before contacting AD if the name is too long.
    */
   private void createEntry(LdapConnection connection, String entryDn, String entryName, String password, String description) throws LdapException {
      // Example: pc01 becomes PC01$, 5 characters; a 20-character name becomes 21 and is rejected.
      String normalizedEntryName = entryName.toUpperCase() + "$"; // All computer object SAM Account Names
                                                                  // must end with a '$' character.
      if (normalizedEntryName.length() > MAX_ACCOUNT_NAME_LENGTH) {
         throw new IllegalArgumentException(String.format("Account name %s is longer than the max (%d)",
               normalizedEntryName, MAX_ACCOUNT_NAME_LENGTH));
      }

      LdapCreateEntryRequest createEntryReq = ldapClient.getCreateEntryRequest(entryDn);

      // name keeps the caller's casing, while sAMAccountName is upper-cased with the '$'.
      createEntryReq.addAttribute(AttributeDef.objectClass, "computer");
      createEntryReq.addAttribute(AttributeDef.name, entryName);
      createEntryReq.addAttribute(AttributeDef.sAMAccountName, normalizedEntryName);
      createEntryReq.addAttribute(AttributeDef.description, description);
      // 4096 carries no disabled bit, so the new account starts enabled.
      createEntryReq.addAttribute(AttributeDef.userAccountControl, ADS_UF_WORKSTATION_TRUST_ACCOUNT);
      createEntryReq.addAttribute(AttributeDef.unicodePwd, new byte[][] { toUnicodePassword(password) });

      // The encryption attribute is sent only when the spec names a method.
      if (adConnSpec.encryptionMethod != null) {
         createEntryReq.addAttribute(AttributeDef.encryption, adConnSpec.encryptionMethod.toString());
      }
      
      connection.createEntry(createEntryReq);
   }

   /**
    * Sets a fresh random password before deleting. If that modify fails, the delete is not
    * attempted.
    */
   private void deleteEntry(LdapConnection connection, String entryDn, String entryName, boolean isLinuxVm) throws LdapException {
      // Setting a random password for computer account before deleting it.
      setEntryPassword(connection, entryDn, generateComputerAccountDomainPassword(isLinuxVm), entryName);
      logger.info(String.format("deleteEntry: Password for computer account %s is reset successfully.", entryName));  
      connection.deleteEntry(entryDn);
   }

   /**
    * Replaces only unicodePwd, plus the encryption attribute when configured, so other account
    * flags, including disabled, stay as they are.
    */
   private void setEntryPassword(LdapConnection connection, String entryDn, String password, String accountName) throws LdapException {
      LdapModifyEntryRequest modifyEntryReq = ldapClient.getModifyEntryRequest(entryDn);
      modifyEntryReq.replaceAttribute(AttributeDef.unicodePwd, new byte[][] { toUnicodePassword(password) });

      if (adConnSpec.encryptionMethod != null) {
         modifyEntryReq.replaceAttribute(AttributeDef.encryption, adConnSpec.encryptionMethod.toString());
      }
      
      connection.modifyEntry(modifyEntryReq);
   }

   /**
    * Same as setEntryPassword but also replaces userAccountControl with 4096. That clears the
    * disabled bit and any other flags the account had.
    */
   private void setEntryPasswordAndEnableAccount(LdapConnection connection, String entryDn, String password, String accountName) throws LdapException {
      LdapModifyEntryRequest modifyEntryReq = ldapClient.getModifyEntryRequest(entryDn);
      modifyEntryReq.replaceAttribute(AttributeDef.unicodePwd, new byte[][] { toUnicodePassword(password) });
      modifyEntryReq.replaceAttribute(AttributeDef.userAccountControl, ADS_UF_WORKSTATION_TRUST_ACCOUNT);

      if (adConnSpec.encryptionMethod != null) {
         modifyEntryReq.replaceAttribute(AttributeDef.encryption, adConnSpec.encryptionMethod.toString());
      }
      
      connection.modifyEntry(modifyEntryReq);
   }

   /**
    * Looks up one computer by account name under baseDn and requires exactly one match.
    */
   private LdapSearchResultEntry findComputerEntry(LdapConnection connection, String baseDn,
         String computerName) throws LdapException {

      // Microsoft Specific SAMAccountNameRestrictions
      // Maximum length of 20 characters for computers Use case insensitive
      String accountName = computerName.toUpperCase();
      // Names of 20 or more characters are cut to 19, matching the base-name limit in createEntry;
      // a 21-character name is searched by its first 19 characters.
      if (accountName.length() >= MAX_ACCOUNT_NAME_LENGTH) {
         accountName = computerName.substring(0, MAX_ACCOUNT_NAME_LENGTH - 1).toUpperCase();
      }

      // The name is passed upper-cased.
      LdapSearchResult results = connection.search(baseDn, LdapSearchFilter.COMPUTER_BY_NAME, accountName);

      // Zero matches raise LdapEntryNotFoundException, which callers turn into a create, a false
      // or a no-op; several matches raise LdapTooManyEntriesFoundException.
      if (results.getSize() == 0) {
         throw new LdapEntryNotFoundException(baseDn, accountName);
      } else if (results.getSize() == 1) {
         return results.getEntries().get(0);
      } else {

         throw new LdapTooManyEntriesFoundException(baseDn, accountName);
      }
   }

   /**
    * Builds user@REALM for binding, using the domain fqdn as realm unless the user name already
    * carries one.
    */
   private String getQualifiedDomainUserName(AdConnectionId adConnId) {
      String primary = adConnId.userName;
      String realm = adConnId.fqdn;

      // With svc@dom, primary is svc and realm is dom; a third part after another @ is ignored.
      // Without @, svc and fqdn dom give svc@DOM.
      if (primary.contains("@")) {
         String[] toks = primary.split("@");
         primary = toks[0];
         realm = toks[1];
      }

      return String.format("%s@%s", primary, realm.toUpperCase());
   }

   /**
    * Maps an LdapException to the matching CP exception, carrying the spec, DN and entry name. The
    * instanceof checks run in order, so an exception matching several types gets the first one.
    */
   private void handleLdapException(final LdapException e, boolean retryAllowed, String dn, String entryName) throws CPException {

      if (e instanceof LdapConnectionException) {
         // With retry allowed, a connection failure returns without throwing, leaving the decision
         // to the calling task; every other case throws.
         if (!retryAllowed) {
            throw new CPAdConnectionException(e, adConnSpec);
         }
      } else if (e instanceof LdapAuthException) {
         throw new CPAdsAuthException(e, adConnSpec, dn, entryName);
      } else if (e instanceof LdapEntryNotFoundException) {
         throw new CPAdsEntryNotFoundException(e, adConnSpec, dn, entryName);
      } else if (e instanceof LdapConstraintViolationException) {
         throw new CPAdsConstraintViolationException(e, adConnSpec, dn, entryName);
      } else if (e instanceof LdapCannotMoveMachineAccountException) {
         throw new CPAdsCannotMoveMachineAccountException(e, adConnSpec, dn, entryName);
      } else if (e instanceof LdapInsufficientAccessRightsException) {
         throw new CPAdsInsufficientAccessRightsException(e, adConnSpec, dn, entryName);
      } else {
         throw new CPAdsException(e, adConnSpec, dn, entryName);
      }
   }

}
