/*
 * Stand-in for the vSphere SDK data object GuestOsDescriptor (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class GuestOsDescriptor {

   protected String id;

   public GuestOsDescriptor() {
   }

   public String getId() {
      return id;
   }

   public void setId(String value) {
      this.id = value;
   }
}
