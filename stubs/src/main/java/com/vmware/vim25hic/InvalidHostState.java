/*
 * Stand-in for the vSphere SDK fault InvalidHostState (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class InvalidHostState extends InvalidState {

   public InvalidHostState() {
   }
}
