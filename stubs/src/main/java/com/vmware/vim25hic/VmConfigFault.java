/*
 * Stand-in for the vSphere SDK fault VmConfigFault (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

/**
 * Extends MethodFault directly, unlike the SDK, where it extends VimFault.
 */
public class VmConfigFault extends MethodFault {

   public VmConfigFault() {
   }
}
