package com.vmware.daas.cloneprep.ad;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.profiling.Profileable;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.ldap.LdapConnection;
import com.vmware.daas.cloneprep.ldap.LdapException;
import com.vmware.daas.cloneprep.ldap.LdapException.LdapEntryAlreadyExistsException;
import com.vmware.daas.cloneprep.ldap.LdapException.LdapEntryNotFoundException;
import com.vmware.daas.cloneprep.ldap.LdapException.LdapTooManyEntriesFoundException;
import com.vmware.vdi.logger.Logger;

/**
 * All AD operations which need retry on transient errors should be submitted to use this
 * RetryableTask
 *
 *
 * @param <T>
 *           return type of the AD operation
 */
abstract class RetryableTask<T> implements Profileable {

   // Logger
   private static final Logger logger = Logger.getLogger(RetryableTask.class);

   /**
    * Max number of attempts. Total runs perfomed = maxAttempts.
    */
   protected final int maxAttempts;

   /**
    * Number of seconds to wait between retries. This value is multiplied by the retry number to
    * determine the actual wait time until the next attempt.
    */
   protected final int retryStepSec;

   /**
    * Execute the LDAP operation and return the result. Cannot be called directly. Use call()
    * instead.
    *
    * @return The result of the LDAP operation.
    *
    * @throws LdapException
    */
   abstract T compute() throws LdapException;

   /**
    * @param exception the LDAP error of the failed attempt
    * @param retry whether another attempt is allowed
    * @throws CPException
    */
   abstract void handleException(LdapException exception, boolean retry)
         throws CPException;

   /**
    * Constructor
    */
   RetryableTask() {

      // Get how many times this task needs to be retried, one initial run.
      int maxRetryCount = (int) ConfigManager
            .getProperty(NamedConfigKey.AD_OPERATION_MAX_RETRY_NUM);
      // One initial run plus the configured retries. A retry number of 2 gives maxAttempts 3, and
      // 0 gives a single attempt.
      this.maxAttempts = maxRetryCount + 1;

      // Get how long to wait between the retries.
      this.retryStepSec = (Integer) ConfigManager
            .getProperty(NamedConfigKey.AD_OPERATION_RETRY_STEP_SEC);
   }

   /**
    * Profile the run given the task is being profiled
    * 
    * @return the profile entry for the run
    */
   protected ProfileEntry profileRun() {
      // Stays null when profiling is off, and profileEnd() accepts that.
      ProfileEntry pe = null;
      if (ProfileEntry.isEnabled()) {
         pe = getProfileEntry();
         pe.goRun();
      }

      return pe;
   }

   /**
    * End the profile for the run given the task being profiled
    * 
    * @param pe the profile entry to be ended
    */
   protected void profileEnd(ProfileEntry pe) {
      if (ProfileEntry.isEnabled() && pe != null) {
         pe.end();
         if (logger.isDebugEnabled()) {
            logger.debug(pe.getProfile());
         }
      }
   }

   /**
    * Executes an LDAP task and returns the result from the execution.
    *
    * If LDAP throws an error, the error will be handled by {@link #handleException(LdapException, int)}.
    * The latter will take one of the following actions according to the err type.
    *
    * <ol>
    * <li>Will throw an AD exception, and stop the loop
    * <li>Will wait, and retry
    * </ol>
    *
    * If the last retry has failed, it will throw an AD exception
    *
    * @return The result of the LDAP task execution.
    *
    * @throws CPException
    */
   T call() throws CPException {
      // Loop for retries

      for (int attempt = 1; attempt <= this.maxAttempts; attempt++) {

         try {
            ProfileEntry pe = profileRun();
            T t = compute();
            // Profiling ends here only on success. When handleException gives up, it ends the
            // profile entry itself.
            profileEnd(pe);
            return t;

         } catch (LdapException e) {
            // Either throws, which ends the loop, or waits before the next attempt.
            handleException(e, attempt);
         }
      }

      // Reached only if the last attempt failed and handleException(exception, false) returned
      // without throwing. Implementations must throw when retry is false.
      throw new IllegalStateException();
   }

   protected void handleException(LdapException ldapException, int attempt)
         throws CPException {
      // Index 2 skips getStackTrace and this method, which leaves the method that called it.
      String callingMethodName = Thread.currentThread().getStackTrace()[2]
            .getMethodName();

      logger.warn(callingMethodName + " attempt " + attempt + ": "
            + ldapException.getMessage(), ldapException);

      // False on the last attempt. With maxAttempts 3, attempts 1 and 2 may retry and attempt 3
      // may not.
      boolean retryAllowed = attempt < this.maxAttempts;

      try {
         if (logger.isDebugEnabled()) {
            logger.debug("Retrying action {}", callingMethodName);
         }

         handleException(ldapException, retryAllowed);
      } catch (CPException e) {
         // The retry count is recorded only when giving up, as the number of the attempt that
         // failed.
         if (ProfileEntry.isEnabled() && getProfileEntry() != null) {
            getProfileEntry().addProfileDetail(ProfileEntry.ProfileField.RETRY_COUNT, ""+attempt);
            getProfileEntry().end();
         }
         throw e;
      }

      // Reached only when the subclass did not throw. The attempt number is passed along with the
      // step.
      Util.waitBetweenRetries(attempt, this.retryStepSec);
   }

   /**
    * A retryable LDAP operation for which the returned LDAP connection is closed after operation.
    */
   abstract static class RetryableOperation extends RetryableTask<Object> {

      /**
       * The AdOperation to which this operation instance belongs.
       */
      private final AdOperation adOp;

      /**
       * Constructor
       */
      public RetryableOperation(AdOperation adOperation) {
         this.adOp = adOperation;
      }

      /**
       * Execute the LDAP operation on the supplied LDAP connection.
       *
       * @param connection
       *           The LDAP connection to use for the operation.
       *
       * @throws LdapException
       */
      abstract void execute(LdapConnection connection)
            throws LdapException;

      /**
       * Executes an LDAP task.
       *
       * If LDAP throws an error, the error will be handled by {@link #handleException(LdapException, int)}
       * . The latter will take one of the following actions according to the err type.
       *
       * <ol>
       * <li>Will throw an AD exception, and stop the loop
       * <li>Will wait, and retry
       * </ol>
       *
       * Except for entry-exists, entry-not-found and too-many-entries errors, the connection is
       * discarded before retrying.
       *
       * @throws CPException
       */
      void run() throws CPException {
         // Loop for retries

         for (int attempt = 1; attempt <= this.maxAttempts; attempt++) {
            try {
               ProfileEntry pe = profileRun();
               try (LdapConnection connection = this.adOp.getLdapConnection()) {
                  try {
                     execute(connection);
                  } catch (LdapException ex) {
                     // Entry-exists, entry-not-found and too-many-entries errors concern the
                     // entry, not the connection. Any other LDAP error may lie in the connection
                     // itself, so discard() is called before try-with-resources closes it.
                     if (!(ex instanceof LdapEntryAlreadyExistsException) &&
                           !(ex instanceof LdapEntryNotFoundException) &&
                           !(ex instanceof LdapTooManyEntriesFoundException)) {
                        connection.discard();
                     }
                     throw ex;
                  }
               }
               // As in call(), the profile ends here only on success.
               profileEnd(pe);

               // Successful, break out of the retry loop
               return;
            } catch (LdapException e) {
               handleException(e, attempt);
            }
         }
      }

      @Override
      final Object compute() throws LdapException {
         // Operations run through run(), not call(). This exception is not an LdapException, so
         // call() fails at once without retrying.
         throw new UnsupportedOperationException();
      }
   }

}
