/*
 * Stand-in for the vSphere SDK enumeration PropertyChangeOp (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

/**
 * Has no fromValue(String), unlike the SDK enum.
 */
public enum PropertyChangeOp {

   ASSIGN("assign"),
   ADD("add"),
   REMOVE("remove"),
   INDIRECT_REMOVE("indirectRemove");

   private final String value;

   PropertyChangeOp(String v) {
      value = v;
   }

   public String value() {
      return value;
   }
}
