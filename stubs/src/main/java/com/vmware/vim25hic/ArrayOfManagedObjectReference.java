/*
 * Stand-in for the vSphere SDK data object ArrayOfManagedObjectReference (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfManagedObjectReference {

   protected List<ManagedObjectReference> managedObjectReference;

   public ArrayOfManagedObjectReference() {
   }

   public List<ManagedObjectReference> getManagedObjectReference() {
      if (managedObjectReference == null) {
         managedObjectReference = new ArrayList<ManagedObjectReference>();
      }
      return this.managedObjectReference;
   }
}
