/*
 * Stand-in for the vSphere SDK data object CryptoManagerKmipServerStatus (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class CryptoManagerKmipServerStatus {

   protected String name;
   protected ManagedEntityStatus status;

   public CryptoManagerKmipServerStatus() {
   }

   public String getName() {
      return name;
   }

   public void setName(String value) {
      this.name = value;
   }

   public ManagedEntityStatus getStatus() {
      return status;
   }

   public void setStatus(ManagedEntityStatus value) {
      this.status = value;
   }
}
