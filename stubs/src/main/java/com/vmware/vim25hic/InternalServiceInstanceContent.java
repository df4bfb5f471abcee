/*
 * Stand-in for the vSphere SDK data object InternalServiceInstanceContent (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class InternalServiceInstanceContent {

   protected ManagedObjectReference nfcService;
   protected ManagedObjectReference cbrcManager;

   public InternalServiceInstanceContent() {
   }

   public ManagedObjectReference getNfcService() {
      return nfcService;
   }

   public void setNfcService(ManagedObjectReference value) {
      this.nfcService = value;
   }

   public ManagedObjectReference getCbrcManager() {
      return cbrcManager;
   }

   public void setCbrcManager(ManagedObjectReference value) {
      this.cbrcManager = value;
   }
}
