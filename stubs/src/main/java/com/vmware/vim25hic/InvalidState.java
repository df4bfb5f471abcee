/*
 * Stand-in for the vSphere SDK fault InvalidState (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class InvalidState extends MethodFault {

   public InvalidState() {
   }
}
