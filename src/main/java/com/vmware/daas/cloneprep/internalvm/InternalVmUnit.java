/*
 * Holds a replica moid, which may be null, and a required non-null list of parent moids. It keeps
 * the caller's list object itself rather than a copy, so later changes to that list show through
 * getParentMoids.
 */
package com.vmware.daas.cloneprep.internalvm;

import com.vmware.daas.cloneprep.common.util.Assert;

import java.util.Arrays;
import java.util.List;

public class InternalVmUnit {

   private final String replicaMoId;
   private final List<String> parentMoIds;

   public InternalVmUnit(String replicaMoid, List<String> parentMoIds) {
      Assert.notNull(parentMoIds, "parentMoIds cannot be null");
      replicaMoId = replicaMoid;
      this.parentMoIds = parentMoIds;
   }

   public String getReplicaMoid() {
      return replicaMoId;
   }

   public List<String> getParentMoids() {
      return parentMoIds;
   }

   @Override
   public String toString() {
      // Prints, for example, "replica=vm-1, parents=[vm-2, vm-3]"; a null replica prints as
      // "null".
      return String.format("replica=%s, parents=%s", replicaMoId,
         Arrays.deepToString(parentMoIds.toArray(new String[parentMoIds.size()])));
   }
}
