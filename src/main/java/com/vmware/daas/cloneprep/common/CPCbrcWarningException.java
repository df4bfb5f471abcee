package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.VcOperationContext;
import com.vmware.vim25hic.LocalizedMethodFault;

/**
 * Carries the VM moid and disk key of a CBRC warning; timedout starts false and may be set later.
 */
public class CPCbrcWarningException extends CPVcSubsystemException {

   /**
    * Generated serial version UID
    */
   private static final long serialVersionUID = -2246537227846282008L;

   private final int diskKey;
   private boolean timedout;

   /**
    * Create a new instance of CPCbrcWarningException
    *
    * @param message              - human readable detailed string
    * @param diskKey              - disk key of one of the Disks the Warning applies to
    * @param vcOperationContext   - VcOperationContext of the CBRC VmReconfiguredEvent
    */
   public CPCbrcWarningException(String message, int diskKey, VcOperationContext vcOperationContext) {
      super(message, null, null, vcOperationContext);
      // getVmMoId and toString dereference the VM moref, so it must be present; a null context
      // fails before this check.
      Assert.that(vcOperationContext.getVcMor() != null, "VM moid is null");
      this.diskKey = diskKey;
      this.timedout = false;
   }

   /**
    * Create a new instance of CPCbrcWarningException
    *
    * @param vcFault              - the VC fault object
    * @param diskKey              - disk key of one of the Disks the Warning applies to
    * @param vcOperationContext   - VcOperationContext of the CBRC VmReconfiguredEvent
    */
   public CPCbrcWarningException(LocalizedMethodFault vcFault, int diskKey, VcOperationContext vcOperationContext) {
      super(vcFault, vcOperationContext);
      // Same precondition as the message constructor.
      Assert.that(vcOperationContext.getVcMor() != null, "VM moid is null");
      this.diskKey = diskKey;
      this.timedout = false;
   }

   /**
    * Get the vm moid where the warning occurred
    *
    * @return String          The vm moid as string
    */
   public String getVmMoId() {
      return vcOperationContext.getVcMor().getValue();
   }

   /**
    * Get disk key (deviceKey) of one of the disks the warning applies to
    *
    * @return int             The disk key
    */
   public int getDiskKey() {
      return diskKey;
   }

   /**
    * Get timeout status of the CBRC warning
    *
    * @return boolean             The timeout as boolean
    */
   public boolean getTimedout() {
      return timedout;
   }

   /**
    * Set the timedout parameter
    *
    * @param  value          The timedout as boolean
    */
   public void setTimedout(boolean value) {
      this.timedout = value;
   }

   @Override
   public String toString() {
      // Relies on the moref checked in the constructor.
      return super.toString() + ", VM moid: " + getVmMoId() + ", disk key: " + diskKey + ", timedout: " + timedout;
   }

}
