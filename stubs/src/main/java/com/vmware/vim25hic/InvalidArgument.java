/*
 * Stand-in for the vSphere SDK fault InvalidArgument (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class InvalidArgument extends RuntimeFault {

   public InvalidArgument() {
   }
}
