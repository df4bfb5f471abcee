package com.vmware.daas.cloneprep.common;

public class CPInvalidParameterException extends CPRuntimeException {

   /**
    * Generated serial version UID
    */
   private static final long serialVersionUID = 4509018887066669117L;

   public enum Reason {
      NullOrEmpty,
      OutOfRange,
      ValidationFailure,
      DoesNotExist,
      AlreadyExists,
      NullOrEmptyExpected
   }
   private final String paramName;
   /**
    * Unlike paramName, the reason can be changed after construction.
    */
   private Reason reason;

   /**
    * Create an new instance of CPInvalidParameterException
    *
    * @param paramName           name of the parameter which is wrong
    * @param reason              reason for the exception
    */
   public CPInvalidParameterException(final String paramName, final Reason reason) {
      // No message is passed, so only toString shows the reason and parameter name.
      this.paramName = paramName;
      this.reason = reason;
   }

   /**
    * Create an new instance of CPInvalidParameterException
    *
    * @param message             CPRuntimeException message
    * @param paramName           name of the parameter which is invalid
    * @param reason              reason for the exception
    */
   public CPInvalidParameterException(final String message, final String paramName, final Reason reason) {
      super(message);
      this.paramName = paramName;
      this.reason = reason;
   }

   /**
    * Get the name of the invalid parameter
    *
    * @return String - name of the invalid parameter
    */
   public String getParamName() {
      return this.paramName;
   }

   /**
    * Get the exception reason
    *
    * @return Reason  - the exception reason
    */
   public Reason getExceptionReason() throws Exception {
      // Declares throws Exception although it only returns the field, so callers must handle or
      // declare it.
      return this.reason;
   }

   /**
    * Set the exception reason
    *
    * @param value exception reason
    */
   public void setExceptionReason(Reason value) {
      this.reason = value;
   }

   @Override
   public String toString() {
      // Appends reason and parameter name, either of which may print as null.
      return super.toString() + ", reason: " + reason + ", param: " + paramName;
   }
}
