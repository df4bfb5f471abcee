/*
 * Stand-in for the vSphere SDK enumeration TaskInfoState (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public enum TaskInfoState {

   SUCCESS("success"),
   ERROR("error"),
   RUNNING("running"),
   QUEUED("queued");

   private final String value;

   TaskInfoState(String v) {
      value = v;
   }

   public String value() {
      return value;
   }
}
