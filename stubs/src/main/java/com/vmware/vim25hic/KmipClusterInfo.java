/*
 * Stand-in for the vSphere SDK data object KmipClusterInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class KmipClusterInfo {

   public KmipClusterInfo() {
   }
}
