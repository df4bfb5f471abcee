/*
 * Stand-in for the vSphere SDK fault RequestCanceled (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class RequestCanceled extends RuntimeFault {

   public RequestCanceled() {
   }
}
