/*
 * Stand-in for the vSphere SDK data object LocalizableMessage (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class LocalizableMessage {

   protected String message;

   public LocalizableMessage() {
   }

   public String getMessage() {
      return message;
   }

   public void setMessage(String value) {
      this.message = value;
   }
}
