/*
 * Stand-in for the vSphere SDK data object AlarmSpec (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class AlarmSpec {

   protected String name;
   protected String systemName;

   public AlarmSpec() {
   }

   public String getName() {
      return name;
   }

   public void setName(String value) {
      this.name = value;
   }

   public String getSystemName() {
      return systemName;
   }

   public void setSystemName(String value) {
      this.systemName = value;
   }
}
