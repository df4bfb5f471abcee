/*
 * Maps exceptions raised during clone preparation onto the fault types the service reports. Each
 * converter tests the throwable against known exception classes in order. It wraps the throwable
 * in the matching fault, or returns it unchanged when it already has the target fault type. The
 * single-argument overloads pass the throwable's own message as the message.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.ad.CPAdConnectionException;
import com.vmware.daas.cloneprep.ad.CPAdsEntryNotFoundException;
import com.vmware.daas.cloneprep.ad.CPAdsException;
import com.vmware.daas.cloneprep.service.AdEntryNotFoundFault;
import com.vmware.daas.cloneprep.service.AdFault;
import com.vmware.daas.cloneprep.service.CertificateFault;
import com.vmware.daas.cloneprep.service.ClonePrepFault;
import com.vmware.daas.cloneprep.service.ClonePrepInvalidParamFault;
import com.vmware.daas.cloneprep.service.ClonePrepInvalidProgressListenerFault;
import com.vmware.daas.cloneprep.service.ClonePrepProgressTimeoutFault;
import com.vmware.daas.cloneprep.service.EntityNotFound;
import com.vmware.daas.cloneprep.service.InitializationFault;
import com.vmware.daas.cloneprep.service.UnexpectedFault;
import com.vmware.daas.cloneprep.service.VcFault;

/**
 * Utility to convert Exceptions to Faults
 */
public class FaultUtil {

   /**
    * Converts an exception to Fault.
    */
   public static ClonePrepFault toCPFault(String message, Throwable t) {
      // The instanceof tests run top to bottom and the first match wins, so a throwable that
      // matches two tests gets the earlier mapping, and reordering branches can change the result.
      // A null t matches no test and becomes an UnexpectedFault with a null cause.
      ClonePrepFault res;

      // An existing fault is passed through as is, so converting twice does not nest faults.
      if (t instanceof ClonePrepFault) {
         res = (ClonePrepFault) t;
      } else if (t instanceof CPInvalidParameterException) {
         // This mapping keeps only the exception's own message; the message argument and the cause
         // are dropped.
         res = new ClonePrepInvalidParamFault(t.getMessage());
      } else if (t instanceof CPAssertException || t instanceof CPInternalErrorException) {
         res = new UnexpectedFault(message, t);
      } else if (t instanceof CPRuntimeException) {
         res = new UnexpectedFault(message, t);
      } else if (t instanceof CPAdsException || t instanceof CPAdConnectionException) {
         res = new AdFault(message, t);
      } else if (t instanceof CPConfigurationException) {
         res = new ClonePrepInvalidParamFault(t.getMessage());
      } else if (t instanceof CPContextAlreadyInitializedException) {
         // Only the message argument is kept, and the exception is not attached as a cause.
         res = new InitializationFault(message);
      } else if (t instanceof CPEntityNotFoundException) {
         res = new EntityNotFound(t.getMessage(), t);
      } else if (t instanceof CPInvalidCloneUuidException ||
            t instanceof CPInvalidDatastoreException ||
            t instanceof CPInvalidParentVmException) {
         res = new ClonePrepInvalidParamFault(t.getMessage());
      } else if (t instanceof CPInvalidProgressListenerException) {
         res = new ClonePrepInvalidProgressListenerFault(t.getMessage());
      } else if (t instanceof CPVcConfigurationException ||
            t instanceof CPVcVersionException) {
         res = new ClonePrepInvalidParamFault(t.getMessage());
      } else if (t instanceof CPVcInvalidCertificateException) {
         res = new CertificateFault(message, t);
      } else if (t instanceof CPVcConnectionException ||
            t instanceof CPVcUnexpectedResultException) {
         res = new VcFault(message, t);
      } else if (t instanceof CPVcTaskTimedOutException) {
         // A task timeout becomes a progress timeout fault with only the exception's text, not a
         // VcFault.
         res = new ClonePrepProgressTimeoutFault(t.getMessage());
      } else if (t instanceof CPVcException) {
         res = new VcFault(message, t);
      } else if (t instanceof CPVcSubsystemException) {
         res = new VcFault(message, t);
      } else if (t instanceof CPVirtualDiskException) {
         res = new UnexpectedFault(message, t);
      } else {
         // Anything unrecognised, including plain Java exceptions, becomes an UnexpectedFault
         // wrapping t.
         res = new UnexpectedFault(message, t);
      }
      return res;
   }

   /**
    *  Converts an exception to Fault.
    */
   public static ClonePrepFault toCPFault(Throwable t) {
      // t must not be null, because its message is read before delegating.
      return toCPFault(t.getMessage(), t);
   }

   /**
    *  Converts an exception to AdFault.
    */
   public static AdFault toAdFault(String message, Throwable t) {
      AdFault res;
      // Entry-not-found is tested first, so it keeps its more specific fault instead of a plain
      // AdFault.
      if (t instanceof CPAdsEntryNotFoundException) {
         res = new AdEntryNotFoundFault(message, t);
      } else if (t instanceof AdFault) {
         res = (AdFault) t;
      } else {
         res = new AdFault(message, t);
      }
      return res;
   }

   /**
    *  Converts an exception to AdFault.
    */
   public static AdFault toAdFault(Throwable t) {
      return toAdFault(t.getMessage(), t);
   }

   /**
    *  Converts an exception to InitializationFault.
    */
   public static InitializationFault toInitializationFault(String message, Throwable t) {
      InitializationFault res;
      // An InitializationFault is returned unchanged; anything else, including other fault types,
      // is wrapped with the given message.
      if (t instanceof InitializationFault) {
         res = (InitializationFault) t;
      } else {
         res = new InitializationFault(message, t);
      }
      return res;
   }

   /**
    *  Converts an exception to InitializationFault.
    */
   public static InitializationFault toInitializationFault(Throwable t) {
      // As with the other single-argument overloads, a null t throws before any conversion.
      return toInitializationFault(t.getMessage(), t);
   }

}
