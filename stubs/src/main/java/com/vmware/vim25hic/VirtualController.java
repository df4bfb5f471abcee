/*
 * Stand-in for the vSphere SDK data object VirtualController (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

/**
 * Has no device key list, unlike the SDK class.
 */
public class VirtualController extends VirtualDevice {

   protected int busNumber;

   public VirtualController() {
   }

   public int getBusNumber() {
      return busNumber;
   }

   public void setBusNumber(int value) {
      this.busNumber = value;
   }
}
