/*
 * Gathers several configuration errors into one checked exception that is always reported as a
 * fatal invalid-configuration fault. getMessage folds every collected cause into one text and adds
 * the key and value for each invalid config property.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CPConfigurationException extends CPException {

   private final List<Throwable> causes = new ArrayList<Throwable>();

   private CPConfigurationException() {
      // Do not allow users to construct the default instance.
   }

   /**
    * @param causes the configuration errors found
    */
   public CPConfigurationException(List<Throwable> causes) {
      // The list field is set up before this body runs, so addAll works here; the caller's list is
      // copied, so later changes to it do not show up.
      this("configuration error");
      this.causes.addAll(causes);
   }

   public CPConfigurationException(String message) {
      super(message);
   }

   @Override
   public String getMessage() {
      final StringBuilder message = new StringBuilder();
      // With no causes the result is just the base message followed by ": ".
      message.append(super.getMessage() + ": ");
      for (Throwable cause : causes) {
         message.append("[");
         // Only invalid-property causes get the key and value prefix, and a null value prints as
         // "null".
         if (cause instanceof CPInvalidConfigPropertyException) {
            final CPInvalidConfigPropertyException invalidProperty = (CPInvalidConfigPropertyException) cause;
            message.append("key=" + invalidProperty.getPropertyKey());
            message.append(", value=" + invalidProperty.getPropertyValue());
            message.append(": ");
         }
         message.append(cause.getMessage());
         message.append("] ");
      }
      return message.toString();
   }

   /**
    * @return unmodifiable list of the configuration errors
    */
   public List<Throwable> getCauses() {
      return Collections.unmodifiableList(this.causes);
   }

   /**
    * Every CPConfigurationException is FATAL FAULT.
    */
   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.INVAlID_CONFIGURATION_FATAL;
   }

}
