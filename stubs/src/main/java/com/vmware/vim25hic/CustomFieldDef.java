/*
 * Stand-in for the vSphere SDK data object CustomFieldDef (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class CustomFieldDef {

   protected int key;
   protected String name;

   public CustomFieldDef() {
   }

   public int getKey() {
      return key;
   }

   public void setKey(int value) {
      this.key = value;
   }

   public String getName() {
      return name;
   }

   public void setName(String value) {
      this.name = value;
   }
}
