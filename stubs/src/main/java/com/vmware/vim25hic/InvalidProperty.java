/*
 * Stand-in for the vSphere SDK fault InvalidProperty (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class InvalidProperty extends MethodFault {

   public InvalidProperty() {
   }
}
