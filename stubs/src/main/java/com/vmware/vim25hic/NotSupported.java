/*
 * Stand-in for the vSphere SDK fault NotSupported (com.vmware.vim25hic), thrown by the
 * vCenter stand-in where vCenter throws it (e.g. a folder made under a folder that takes none).
 */
package com.vmware.vim25hic;

public class NotSupported extends RuntimeFault {

   public NotSupported() {
   }
}
