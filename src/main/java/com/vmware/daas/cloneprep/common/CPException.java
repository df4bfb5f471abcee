/*
 * Checked base exception that also carries a fault type; only the message-and-fault constructor
 * sets it, and every other constructor keeps the fatal unknown default.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

public class CPException extends Exception {
   private static final long serialVersionUID = -1348932806512122434L;
   
   /**
    * Defaults to UNKNOWN_FAULT_FATAL, so exceptions built without a fault type report that value.
    */
   private Fault.FaultType fault = Fault.FaultType.UNKNOWN_FAULT_FATAL;
   
   public CPException() {
      super();
   }
   
   public CPException(String message) {
      super(message);
   }
   
   public CPException(String message, Throwable cause) {
      super(message, cause);
   }
   
   public CPException(Throwable cause) {
      super(cause);
   }
   
   public CPException(String message, Fault.FaultType fault) {
      super(message);
      this.fault = fault;
   }
   
   public Fault.FaultType getFaultType() {
      return fault;
   }
   
   /**
    * Builds a new helper on each call holding only the connection-server log entry; subclasses can
    * override it to give other advice.
    */
   public Fault.FaultTroubleshootHelper getFaultTroubleshootHelper() {
      Fault.FaultTroubleshootHelper trouhleshoothelper = new Fault.FaultTroubleshootHelper();
      trouhleshoothelper.addTroubleshootInfo(Fault.FaultTroubleshootHelper.TroubleshootInfo.LOG_HORIZON_CONNECTION_SERVER);
      return trouhleshoothelper;
   }
}
