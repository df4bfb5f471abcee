/*
 * Stand-in for the vSphere SDK data object KeyProviderId (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class KeyProviderId {

   protected String id;

   public KeyProviderId() {
   }

   public String getId() {
      return id;
   }

   public void setId(String value) {
      this.id = value;
   }
}
