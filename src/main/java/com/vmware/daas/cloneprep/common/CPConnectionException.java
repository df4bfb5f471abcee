/*
 * Connection failure exception that carries a detail string beside the message; the protected
 * constructors set the detail and toString appends it.
 */
package com.vmware.daas.cloneprep.common;

/**
 * The Connection Exception of Cloneprep component
 */
public class CPConnectionException extends CPException {
   
   private static final long serialVersionUID = 3581716406851974698L;
   
   private String detail;
   
   public String getDetail() {
      return detail;
   }
   
   /**
    * Leaves detail null, so toString ends with "detail information: null".
    */
   @Deprecated
   public CPConnectionException(Throwable cause) {
      super(cause);
   }
   
   protected CPConnectionException(String detail) {
      super();
      this.detail = detail;
   }
   
   protected CPConnectionException(String message, String detail) {
      super(message);
      this.detail = detail;
   }
   
   protected CPConnectionException(String message, String detail, Throwable cause) {
      super(message, cause);
      this.detail = detail;
   }
   
   /**
    * Example: with message m and detail d, the result is the parent's text followed by ", detail
    * information: d".
    */
   @Override
   public String toString() {
      return String.format("%s, detail information: %s", super.toString(), detail);
   }
}
