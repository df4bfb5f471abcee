/*
 * Stand-in for the vSphere SDK fault HostCommunication (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class HostCommunication extends MethodFault {

   public HostCommunication() {
   }
}
