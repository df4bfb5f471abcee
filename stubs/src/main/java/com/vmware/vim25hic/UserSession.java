/*
 * Stand-in for the vSphere SDK data object UserSession (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class UserSession {

   protected String key;

   public UserSession() {
   }

   public String getKey() {
      return key;
   }

   public void setKey(String value) {
      this.key = value;
   }
}
