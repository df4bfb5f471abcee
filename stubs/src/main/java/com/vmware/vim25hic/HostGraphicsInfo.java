/*
 * Stand-in for the vSphere SDK data object HostGraphicsInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class HostGraphicsInfo {

   protected String graphicsType;
   protected long memorySizeInKB;
   protected List<ManagedObjectReference> vm;

   public HostGraphicsInfo() {
   }

   public String getGraphicsType() {
      return graphicsType;
   }

   public void setGraphicsType(String value) {
      this.graphicsType = value;
   }

   public long getMemorySizeInKB() {
      return memorySizeInKB;
   }

   public void setMemorySizeInKB(long value) {
      this.memorySizeInKB = value;
   }

   public List<ManagedObjectReference> getVm() {
      if (vm == null) {
         vm = new ArrayList<ManagedObjectReference>();
      }
      return this.vm;
   }
}
