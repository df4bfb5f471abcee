/*
 * Carries a vSphere API fault together with the operation context that produced it, so callers can
 * classify and report the failure. Both constructors fill the same three final fields: the raw
 * MethodFault, a readable fault string from VcUtil.getMethodFaultMessage, and the context. The is*
 * predicates are instanceof tests on the stored fault, not on the Java cause. getFaultType uses
 * one of them to separate insufficient vGPU resources from every other fatal fault.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;
import com.vmware.daas.cloneprep.vcsubsystem.VcOperationContext;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.vim25hic.DuplicateName;
import com.vmware.vim25hic.FileNotFound;
import com.vmware.vim25hic.InsufficientGraphicsResourcesFault;
import com.vmware.vim25hic.InvalidArgument;
import com.vmware.vim25hic.InvalidCollectorVersion;
import com.vmware.vim25hic.InvalidLogin;
import com.vmware.vim25hic.InvalidPowerState;
import com.vmware.vim25hic.InvalidState;
import com.vmware.vim25hic.LocalizedMethodFault;
import com.vmware.vim25hic.ManagedObjectNotFound;
import com.vmware.vim25hic.MethodAlreadyDisabledFault;
import com.vmware.vim25hic.MethodFault;
import com.vmware.vim25hic.MethodFaultFaultMsg;
import com.vmware.vim25hic.RequestCanceled;
import com.vmware.vim25hic.SystemError;
import com.vmware.vim25hic.TaskInProgress;
import com.vmware.vim25hic.VmConfigFault;

/**
 * Records a vSphere API exception.
 */
public class CPVcSubsystemException extends CPException {
   /**
    * Constructor
    *
    * @param message
    *           Exception detail message
    * @param mf
    *           Associated server fault
    * @param t
    *           Root cause exception
    * @param vcOperationContext
    *           vSphere API operation that caused the exception
    */
   public CPVcSubsystemException(
         final String message,
         final MethodFault mf,
         final Throwable t,
         final VcOperationContext vcOperationContext) {
      // The Throwable becomes the Java cause, while the server fault is kept separately in vcFault
      // for the type checks.
      super(message, t);
      this.vcFault = mf;
      final String faultString =
            VcUtil.getMethodFaultMessage(mf, t);
      // Falls back to the root cause's own message when VcUtil yields an empty string; with no
      // cause the empty string is kept, and a cause whose message is null stores null.
      this.vcFaultString = faultString.isEmpty() && t != null ?
            t.getMessage() : faultString;
      this.vcOperationContext = vcOperationContext;
   }

   /**
    * Initializes a new instance of the class.
    *
    * @param lmFault
    *           a localized method fault
    * @param vcOperationContext
    *           vSphere API operation that caused the exception
    */
   public CPVcSubsystemException(
         final LocalizedMethodFault lmFault,
         final VcOperationContext vcOperationContext) {
      // Wraps the localized message and inner fault in a MethodFaultFaultMsg so this form also has
      // a cause chain holding the server fault.
      super(
            lmFault.getLocalizedMessage(),
            new MethodFaultFaultMsg(
                  lmFault.getLocalizedMessage(),
                  lmFault.getFault()));
      this.vcFault = lmFault.getFault();
      // No root cause is available here, so the string comes from the fault alone and, unlike the
      // other constructor, has no fallback when it is empty.
      this.vcFaultString = VcUtil.getMethodFaultMessage(this.vcFault, null);
      this.vcOperationContext = vcOperationContext;
   }

   /** Gets the vc fault string */
   public String getVcFaultString() {
      return vcFaultString;
   }

   /**
    * These predicates test vcFault rather than getCause(), so a null fault makes each of them
    * return false.
    */
   public boolean isMoNotFound() {
      return vcFault instanceof ManagedObjectNotFound;
   }

   public boolean isMethodAlreadyDisabled() {
      return vcFault instanceof MethodAlreadyDisabledFault;
   }

   /** Gets the vc method fault */
   public MethodFault getVcFault() {
      return vcFault;
   }

   public boolean isInvalidPowerState() {
      return vcFault instanceof InvalidPowerState;
   }

   public boolean isDuplicateName() {
      return vcFault instanceof DuplicateName;
   }

   public boolean isInvalidLogin() {
      return vcFault instanceof InvalidLogin;
   }

   public boolean isFileNotFound() {
      return vcFault instanceof FileNotFound;
   }

   public boolean isVmConfigFault() throws Exception {
      return vcFault instanceof VmConfigFault;
   }

   /** Gets vc operation context */
   public VcOperationContext getVcOperationContexgt() {
      return vcOperationContext;
   }

   public boolean isInvalidVersionFault() {
      return vcFault instanceof InvalidCollectorVersion;
   }

   public boolean isRequestCanceledFault() {
      return vcFault instanceof RequestCanceled;
   }

   public boolean isInsufficientGraphicsResourceFault() {
      return vcFault instanceof InsufficientGraphicsResourcesFault;
   }

   public boolean isTaskInProgressFault() {
      return vcFault instanceof TaskInProgress;
   }

   public boolean isSystemErrorFault() {
      return vcFault instanceof SystemError;
   }

   public boolean isInvalidArgumentFault() {
      return vcFault instanceof InvalidArgument;
   }

   public boolean isInvalidState() {
      return vcFault instanceof InvalidState;
   }

   @Override
   public Fault.FaultType getFaultType() {
      // Only an insufficient-graphics-resources fault maps to VC_FAULT_INSUFFICENT_VGPU; every
      // other fault, including a null one, is VC_FAULT_FATAL.
      return isInsufficientGraphicsResourceFault()
            ? Fault.FaultType.VC_FAULT_INSUFFICENT_VGPU
            : Fault.FaultType.VC_FAULT_FATAL;
   }

   private static final long serialVersionUID = 6128229490225117039L;

   public static final String DUPLICATE_NAME_FAULT = "DuplicateNameFault";

   /**
    * Protected so subclasses can read the fault, string and context directly; each is assigned
    * once, in a constructor.
    */
   protected final MethodFault vcFault;
   protected final String vcFaultString;
   protected final VcOperationContext vcOperationContext;

   // fault string elements and attributes.
   private static final String VC_FAULT_ELEMENT = "fault";
   private static final String VC_FAULT_NAME = "vcFaultName";
   private static final String VC_OPERATION = "vcOperation";
   private static final String VC_MOREF = "vcMoRef";
}
