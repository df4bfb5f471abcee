/*
 * Wraps a failure from a vAPI call so that callers can classify it by testing the wrapped cause
 * against the standard vAPI error types. Each is* predicate is one instanceof check on getCause(),
 * so the answer depends on which cause was supplied; a null cause makes every predicate false. The
 * three-argument constructor also records the endpoint URL and user name but supplies no cause.
 * This class does not override getFaultType, so it reports whatever CPException returns.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vapi.std.errors.AlreadyInDesiredState;
import com.vmware.vapi.std.errors.Canceled;
import com.vmware.vapi.std.errors.ConcurrentChange;
import com.vmware.vapi.std.errors.FeatureInUse;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.InvalidElementConfiguration;
import com.vmware.vapi.std.errors.InvalidElementType;
import com.vmware.vapi.std.errors.InvalidRequest;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.OperationNotFound;
import com.vmware.vapi.std.errors.ResourceBusy;
import com.vmware.vapi.std.errors.ResourceInUse;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vapi.std.errors.TimedOut;
import com.vmware.vapi.std.errors.UnableToAllocateResource;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vapi.std.errors.Unauthorized;
import com.vmware.vapi.std.errors.UnexpectedInput;
import com.vmware.vapi.std.errors.Unsupported;

public class CPVapiException extends CPException {

   /**
    * No cause is supplied here, so classification by the is* checks relies on a cause passed
    * through the Throwable-taking constructors.
    */
   public CPVapiException() {
   }

   public CPVapiException(final String message) {
      super(message);
   }

   /**
    * Stores the endpoint details along with the message, but gives the superclass no cause to
    * classify.
    */
   public CPVapiException(
         final String message,
         final String serviceUrl,
         final String userName) {
      super(message);
      this.serviceUrl = serviceUrl;
      this.userName = userName;
   }

   public CPVapiException(
         final String message,
         final Throwable cause) {
      super(message, cause);
   }

   /**
    * Passes the vAPI error through as the cause; for example, wrapping a NotFound makes isNotFound
    * return true and the other predicates return false.
    */
   public CPVapiException(final Throwable cause) {
      super(cause);
   }

   /**
    * Each predicate below inspects only the direct cause, so a vAPI error nested one level deeper
    * inside another exception is not recognized.
    */
   public boolean isTimedOut() {
      return getCause() instanceof TimedOut;
   }

   public boolean isAlreadyExists() {
      return getCause() instanceof AlreadyExists;
   }

   public boolean isAlreadyInDesiredState() {
      return getCause() instanceof AlreadyInDesiredState;
   }

   public boolean isServiceUnavailable() {
      return getCause() instanceof ServiceUnavailable;
   }

   public boolean isResourceBusy() {
      return getCause() instanceof ResourceBusy;
   }

   public boolean isInvalidElementConfiguration() {
      return getCause() instanceof InvalidElementConfiguration;
   }

   public boolean isNotAllowedInCurrentState() {
      return getCause() instanceof NotAllowedInCurrentState;
   }

   public boolean isInvalidElementType() {
      return getCause() instanceof InvalidElementType;
   }

   public boolean isInvalidRequest() {
      return getCause() instanceof InvalidRequest;
   }

   public boolean isResourceInUse() {
      return getCause() instanceof ResourceInUse;
   }

   public boolean isUnsupported() {
      return getCause() instanceof Unsupported;
   }

   public boolean isUnableToAllocateResource() {
      return getCause() instanceof UnableToAllocateResource;
   }

   public boolean isConcurrentChange() {
      return getCause() instanceof ConcurrentChange;
   }

   public boolean isOperationNotFound() {
      return getCause() instanceof OperationNotFound;
   }

   public boolean isInternalServerError() {
      return getCause() instanceof InternalServerError;
   }

   public boolean isUnauthorized() {
      return getCause() instanceof Unauthorized;
   }

   public boolean isFeatureInUse() {
      return getCause() instanceof FeatureInUse;
   }

   public boolean isInvalidArgument() {
      return getCause() instanceof InvalidArgument;
   }

   public boolean isNotFound() {
      return getCause() instanceof NotFound;
   }

   public boolean isResourceInaccessible() {
      return getCause() instanceof ResourceInaccessible;
   }

   public boolean isUnauthenticated() {
      return getCause() instanceof Unauthenticated;
   }

   public boolean isUnexpectedInput() {
      return getCause() instanceof UnexpectedInput;
   }

   public boolean isCanceled() {
      return getCause() instanceof Canceled;
   }

   /**
    * Set only by the three-argument constructor; they stay null for every other form.
    */
   private String serviceUrl;
   private String userName;
}
