/*
 * Stand-in for the vSphere SDK enumeration EventFilterSpecRecursionOption (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public enum EventFilterSpecRecursionOption {

   SELF("self");

   private final String value;

   EventFilterSpecRecursionOption(String v) {
      value = v;
   }

   public String value() {
      return value;
   }
}
