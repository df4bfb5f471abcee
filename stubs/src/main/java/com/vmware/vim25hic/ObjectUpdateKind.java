/*
 * Stand-in for the vSphere SDK enumeration ObjectUpdateKind (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public enum ObjectUpdateKind {

   ENTER("enter"),
   LEAVE("leave"),
   MODIFY("modify");

   private final String value;

   ObjectUpdateKind(String v) {
      value = v;
   }

   public String value() {
      return value;
   }
}
