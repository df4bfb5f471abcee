/*
 * Stand-in for the vSphere SDK enumeration ManagedEntityStatus (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public enum ManagedEntityStatus {

   GREEN("green");

   private final String value;

   ManagedEntityStatus(String v) {
      value = v;
   }

   public String value() {
      return value;
   }
}
