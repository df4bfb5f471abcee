/*
 * Stand-in for the vSphere SDK data object EventFilterSpecByEntity (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class EventFilterSpecByEntity {

   protected ManagedObjectReference entity;
   protected EventFilterSpecRecursionOption recursion;

   public EventFilterSpecByEntity() {
   }

   public ManagedObjectReference getEntity() {
      return entity;
   }

   public void setEntity(ManagedObjectReference value) {
      this.entity = value;
   }

   public EventFilterSpecRecursionOption getRecursion() {
      return recursion;
   }

   public void setRecursion(EventFilterSpecRecursionOption value) {
      this.recursion = value;
   }
}
