package com.vmware.daas.cloneprep.internalvm;

import java.util.List;

/**
 * Represents an InternalVmUnit that is unused i.e. has no Linked CloneVm
 * It is also labeled as to whether the replica is unused, which means not
 * only itself is unused, because the entire chain is unused. In other words,
 * if replica VM is used, it is still possible that some child InternalVm's were
 * unused.
 */
public class UnusedInternalVmUnit extends InternalVmUnit {
   /**
    * Ctor
    * @param replicaMoid
    * @param replicaUnused
    * @param parentMoIds
    */
   public UnusedInternalVmUnit(String replicaMoid, boolean replicaUnused, List<String> parentMoIds) {
      super(replicaMoid, parentMoIds);
      // Fixed at construction. True means the whole chain from the replica down is unused; false
      // still allows some child InternalVms to be unused.
      this.replicaUnused = replicaUnused;
   }

   /**
    * Whether the replica of this InternalVmUnit is unused
    * @return true if the replica is unused
    */
   public boolean isReplicaUnused() {
      return replicaUnused;
   }
   private final boolean replicaUnused;
}
