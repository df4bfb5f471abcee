/*
 * Stand-in for the vSphere SDK data object VirtualTPM (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class VirtualTPM extends VirtualDevice {

   public VirtualTPM() {
   }
}
