/*
 * Stand-in for the vSphere SDK enumeration ArrayUpdateOperation (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

/**
 * Unlike the SDK enum, this stub has no REMOVE constant and no static fromValue lookup.
 */
public enum ArrayUpdateOperation {

   ADD("add"),
   EDIT("edit");

   private final String value;

   ArrayUpdateOperation(String v) {
      value = v;
   }

   public String value() {
      return value;
   }
}
