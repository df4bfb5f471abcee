/*
 * Stand-in for the vSphere SDK data object Tag (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class Tag {

   protected String key;

   public Tag() {
   }

   public String getKey() {
      return key;
   }

   public void setKey(String value) {
      this.key = value;
   }
}
