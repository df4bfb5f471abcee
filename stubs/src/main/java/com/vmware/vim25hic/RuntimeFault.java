/*
 * Stand-in for the vSphere SDK fault RuntimeFault (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class RuntimeFault extends MethodFault {

   public RuntimeFault() {
   }
}
