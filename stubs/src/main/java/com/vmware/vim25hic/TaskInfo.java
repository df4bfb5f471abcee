/*
 * Stand-in for the vSphere SDK data object TaskInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class TaskInfo {

   protected String name;
   protected TaskInfoState state;

   public TaskInfo() {
   }

   public String getName() {
      return name;
   }

   public void setName(String value) {
      this.name = value;
   }

   public TaskInfoState getState() {
      return state;
   }

   public void setState(TaskInfoState value) {
      this.state = value;
   }
}
