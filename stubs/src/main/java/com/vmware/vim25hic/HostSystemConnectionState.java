/*
 * Stand-in for the vSphere SDK enumeration HostSystemConnectionState (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public enum HostSystemConnectionState {

   CONNECTED("connected");

   private final String value;

   HostSystemConnectionState(String v) {
      value = v;
   }

   public String value() {
      return value;
   }
}
