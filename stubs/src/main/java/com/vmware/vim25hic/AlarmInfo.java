/*
 * Stand-in for the vSphere SDK data object AlarmInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class AlarmInfo extends AlarmSpec {

   protected String key;
   protected ManagedObjectReference entity;

   public AlarmInfo() {
   }

   public String getKey() {
      return key;
   }

   public void setKey(String value) {
      this.key = value;
   }

   public ManagedObjectReference getEntity() {
      return entity;
   }

   public void setEntity(ManagedObjectReference value) {
      this.entity = value;
   }
}
