/*
 * Stand-in for the vSphere SDK data object TaskInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

/**
 * Unlike the SDK class, this extends no DynamicData.
 */
public class TaskInfo {

   protected String name;
   protected TaskInfoState state;
   protected Object result;
   protected LocalizedMethodFault error;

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

   public Object getResult() {
      return result;
   }

   public void setResult(Object value) {
      this.result = value;
   }

   public LocalizedMethodFault getError() {
      return error;
   }

   public void setError(LocalizedMethodFault value) {
      this.error = value;
   }
}
