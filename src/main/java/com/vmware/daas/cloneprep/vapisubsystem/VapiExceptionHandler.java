/*
 * Runs one vAPI call inside a retry loop. On a retry-eligible vAPI error it waits and tries again.
 * On an authentication error it also reconnects through the shared VapiInvoker before the next
 * try. Any other exception is logged and wrapped as CPVapiException at once. At most six attempts
 * are made, and then the last error is wrapped and thrown.
 */
package com.vmware.daas.cloneprep.vapisubsystem;

import com.vmware.daas.cloneprep.common.CPVapiException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.vapi.std.errors.ConcurrentChange;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.ResourceBusy;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vdi.logger.Logger;

import java.util.function.Supplier;

/**
 * T is the result type of the wrapped operation; each call to invoke starts a new attempt count.
 */
public class VapiExceptionHandler<T> {
   private final Logger logger = Logger.getLogger(VapiExceptionHandler.class);

   /**
    * Reference to the actual vapi operation to be invoked.
    */
   private final Supplier<T> vapiOperation;

   private final VapiInvoker vapiInvoker;

   public VapiExceptionHandler(Supplier<T> vapiOperation, VapiInvoker vapiInvoker) {
      Assert.notNull(vapiOperation, "vapiOperation cannot be null.");
      Assert.notNull(vapiInvoker, "vapiInvoker cannot be null.");
      this.vapiOperation = vapiOperation;
      this.vapiInvoker = vapiInvoker;
   }

   public T invoke() throws CPVapiException {
      // Inside the loop the counter runs from 1 to 6. For example, a ResourceBusy on every attempt
      // waits after tries 1 to 5 and throws on try 6, so the loop never ends normally.
      int numOfTries = 0;
      while (numOfTries <= 5)
      {
         numOfTries++;
         try
         {
            return vapiOperation.get();
         }
         catch (Unauthenticated ua)
         {
            // try the operation again
            validateAndWait(numOfTries, ua);

            // The reconnect runs after the wait, so the next get() uses the new session.
            vapiInvoker.reconnect();
         }
         catch (ResourceBusy | ServiceUnavailable |
               ConcurrentChange | ResourceInaccessible | InternalServerError e)
         {
            validateAndWait(numOfTries, e);
         }
         catch (Exception e)
         {
            logger.error("Exception performing VAPI operation ", e);
            throw new CPVapiException(e);
         }
      }
      // the control should not reach here.
      Assert.fail("Control should not reach here.");
      return null;
   }

   /**
    * Throws once numOfTries exceeds 5; otherwise it logs and waits through
    * Util.waitBetweenRetries, passing the attempt number.
    */
   private void validateAndWait(int numOfTries, com.vmware.vapi.std.errors.Error retryEligEx)
      throws CPVapiException {

      if (numOfTries > 5)
      {
         if (logger.isDebugEnabled()) {
            logger.debug(
               "VAPI operation failed. The maximum number of retries 5is reached.", retryEligEx);
         }

         throw new CPVapiException(
            "Exception occurred when communicating with VC: "
               + vapiInvoker.getServiceUrl(), retryEligEx);
      }
      // now wait for the sleep duration
      if (logger.isDebugEnabled()) {
         logger.debug("Retry because VC operation failed with error: ", retryEligEx);
      }

      Util.waitBetweenRetries(numOfTries, 7);
   }
}
