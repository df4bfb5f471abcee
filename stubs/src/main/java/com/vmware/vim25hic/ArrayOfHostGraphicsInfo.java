/*
 * Stand-in for the vSphere SDK data object ArrayOfHostGraphicsInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfHostGraphicsInfo {

   protected List<HostGraphicsInfo> hostGraphicsInfo;

   public ArrayOfHostGraphicsInfo() {
   }

   public List<HostGraphicsInfo> getHostGraphicsInfo() {
      if (hostGraphicsInfo == null) {
         hostGraphicsInfo = new ArrayList<HostGraphicsInfo>();
      }
      return this.hostGraphicsInfo;
   }
}
