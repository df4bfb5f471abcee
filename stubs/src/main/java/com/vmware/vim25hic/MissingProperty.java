/*
 * Stand-in for the vSphere SDK data object MissingProperty (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class MissingProperty {

   protected LocalizedMethodFault fault;
   protected String path;

   public MissingProperty() {
   }

   public LocalizedMethodFault getFault() {
      return fault;
   }

   public void setFault(LocalizedMethodFault value) {
      this.fault = value;
   }

   public String getPath() {
      return path;
   }

   public void setPath(String value) {
      this.path = value;
   }
}
