/*
 * Stand-in for the vSphere SDK data object VirtualMachineFileLayout (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no superclass here, unlike the SDK class, which extends DynamicData.
 */
public class VirtualMachineFileLayout {

   protected List<VirtualMachineFileLayoutDiskLayout> disk;
   protected List<String> configFile;

   public VirtualMachineFileLayout() {
   }

   public List<VirtualMachineFileLayoutDiskLayout> getDisk() {
      if (disk == null) {
         disk = new ArrayList<VirtualMachineFileLayoutDiskLayout>();
      }
      return this.disk;
   }

   public List<String> getConfigFile() {
      if (configFile == null) {
         configFile = new ArrayList<String>();
      }
      return this.configFile;
   }
}
