/*
 * Stand-in for the vSphere SDK data object ArrayOfVirtualDevice (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfVirtualDevice {

   protected List<VirtualDevice> virtualDevice;

   public ArrayOfVirtualDevice() {
   }

   public List<VirtualDevice> getVirtualDevice() {
      if (virtualDevice == null) {
         virtualDevice = new ArrayList<VirtualDevice>();
      }
      return this.virtualDevice;
   }
}
