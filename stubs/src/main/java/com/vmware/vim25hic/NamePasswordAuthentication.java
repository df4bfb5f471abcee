/*
 * Stand-in for the vSphere SDK data object NamePasswordAuthentication (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class NamePasswordAuthentication {

   public NamePasswordAuthentication() {
   }
}
