/*
 * Holds process-wide cloneprep settings in one shared instance, which init must create before any
 * call to get. init refuses a second initialization, and clear resets the instance so that init
 * can run again. get returns a copy whose ContextParams are also copied.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.common.util.Assert;

public class ClonePrepContext {

   public static class ContextParams {
      public boolean outOfBandAdOperations;
      public String clonePrepUuid;

      @Override
      public ContextParams clone() {
         // Copies both fields; since String is immutable, this field-by-field copy fully separates
         // the two params objects.
         final ContextParams clone = new ContextParams();
         clone.outOfBandAdOperations = outOfBandAdOperations;
         clone.clonePrepUuid = clonePrepUuid;
         return clone;
      }
   }

   private ClonePrepContext(final ContextParams params) {
      this.params = params;
   }

   /**
    * Initializes the context for cloneprep service.
    */
   public static ClonePrepContext init(final ContextParams params) throws CPContextAlreadyInitializedException {
      Assert.notNull(params, "ContextParams cannot be null");

      // Lock-free first check; volatile on singleton makes an instance set by another thread
      // visible here.
      if (singleton != null) {
         throw new CPContextAlreadyInitializedException("ClonePrepContext has already been " +
               "initialized. Please use get() instead.");
      }

      synchronized (ClonePrepContext.class) {
         // Checked again under the class lock, because another thread may have passed the first
         // check at the same time.
         if (singleton == null) {
            // Keeps the caller's params object itself, so later changes the caller makes to it
            // reach the shared context.
            singleton = new ClonePrepContext(params);
            return singleton;
         } else {
            throw new CPContextAlreadyInitializedException("ClonePrepContext has already been " +
                  "initialized by another thread. Please use get() instead.");
         }
      }
   }

   /**
    * Clear the context object.
    */
   public static synchronized void clear() {
      singleton = null;
   }

   @Override
   public ClonePrepContext clone() {
      return new ClonePrepContext(params.clone());
   }


   /**
    * Retrieves the ClonePrep service context.
    * Throws if the context has not been initialized yet.
    * @return ClonePrep context.
    */
   public static ClonePrepContext get() {
      Assert.notNull(singleton, "ClonePrepContext has not been initialized yet");
      // Each call builds a new copy, so two results are never the same object, and a copy stays
      // usable after clear.
      return singleton.clone();
   }

   /**
    * Returns true if the flow is out of band
    */
   public boolean isOutOfBandAdOperation() {
      return params.outOfBandAdOperations;
   }

   /**
    * Returns cloneprep UUID
    */
   public String getClonePrepUuid() {
      return params.clonePrepUuid;
   }

   private final ContextParams params;
   private static volatile ClonePrepContext singleton;
}
