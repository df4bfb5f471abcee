/*
 * Stand-in for the vSphere SDK data object VirtualMachineFileLayoutDiskLayout (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no superclass here, unlike the SDK class, which extends DynamicData.
 */
public class VirtualMachineFileLayoutDiskLayout {

   protected int key;
   protected List<String> diskFile;

   public VirtualMachineFileLayoutDiskLayout() {
   }

   public int getKey() {
      return key;
   }

   public void setKey(int value) {
      this.key = value;
   }

   public List<String> getDiskFile() {
      if (diskFile == null) {
         diskFile = new ArrayList<String>();
      }
      return this.diskFile;
   }
}
