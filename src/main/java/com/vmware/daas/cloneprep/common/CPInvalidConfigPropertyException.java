/*
 * Plain checked exception, not a CPException, that names the config key and value that failed;
 * CPConfigurationException reads both to label its message.
 */
package com.vmware.daas.cloneprep.common;

public class CPInvalidConfigPropertyException extends Exception {

   private String propKey;
   private String propValue;

   public CPInvalidConfigPropertyException(String propKey, Object propValue, String message) {
      this(propKey, propValue, message, null);
   }

   public CPInvalidConfigPropertyException(String propKey, Object propValue, String message, Throwable cause) {
      super(message, cause);
      this.propKey = propKey;
      // Keeping the value's toString text lets any object type be reported, and null stays null.
      this.propValue = (propValue == null ? null : propValue.toString());
   }

   public String getPropertyKey() {
      return propKey;
   }

   public String getPropertyValue() {
      return propValue;
   }

}
