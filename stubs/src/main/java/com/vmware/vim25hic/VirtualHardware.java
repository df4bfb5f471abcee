/*
 * Stand-in for the vSphere SDK data object VirtualHardware (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no superclass here, unlike the SDK class, which extends DynamicData.
 */
public class VirtualHardware {

   protected List<VirtualDevice> device;

   public VirtualHardware() {
   }

   public List<VirtualDevice> getDevice() {
      if (device == null) {
         device = new ArrayList<VirtualDevice>();
      }
      return this.device;
   }
}
