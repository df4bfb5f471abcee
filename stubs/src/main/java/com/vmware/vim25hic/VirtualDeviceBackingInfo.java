/*
 * Stand-in for the vSphere SDK data object VirtualDeviceBackingInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class VirtualDeviceBackingInfo implements java.io.Serializable {

   public VirtualDeviceBackingInfo() {
   }
}
