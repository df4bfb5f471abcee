/*
 * Stand-in for the vSphere SDK enumeration HostSystemPowerState (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public enum HostSystemPowerState {

   POWERED_ON("poweredOn"),
   STAND_BY("standBy");

   private final String value;

   HostSystemPowerState(String v) {
      value = v;
   }

   public String value() {
      return value;
   }
}
