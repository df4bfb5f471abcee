/*
 * Checked CPException for failures in agent customization, always reported with the
 * AGENT_CUSTOMIZATION_FAULT fault type.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

public class CPAgentCustomizationException extends CPException {

   /**
    * Generated serialVersionUID
    */
   private static final long serialVersionUID = -8244043290101256756L;

   public CPAgentCustomizationException(String msg) {
      super(msg);
   }

   public CPAgentCustomizationException(String msg, Throwable throwable) {
      super(msg, throwable);
   }

   /**
    * Both constructors share this fixed fault type.
    */
   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.AGENT_CUSTOMIZATION_FAULT;
   }

}
