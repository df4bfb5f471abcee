/*
 * Stand-in for the vSphere SDK data object DisabledMethodRequest (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class DisabledMethodRequest {

   protected String method;
   protected String reasonId;

   public DisabledMethodRequest() {
   }

   public String getMethod() {
      return method;
   }

   public void setMethod(String value) {
      this.method = value;
   }

   public String getReasonId() {
      return reasonId;
   }

   public void setReasonId(String value) {
      this.reasonId = value;
   }
}
