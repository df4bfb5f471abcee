/*
 * Stand-in for the vSphere SDK data object DatastoreHostMount (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class DatastoreHostMount {

   protected ManagedObjectReference key;

   public DatastoreHostMount() {
   }

   public ManagedObjectReference getKey() {
      return key;
   }

   public void setKey(ManagedObjectReference value) {
      this.key = value;
   }
}
