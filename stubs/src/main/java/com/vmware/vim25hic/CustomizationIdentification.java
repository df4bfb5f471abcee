/*
 * Stand-in for the vSphere SDK data object CustomizationIdentification (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class CustomizationIdentification {

   protected String joinWorkgroup;
   protected String joinDomain;

   public CustomizationIdentification() {
   }

   public String getJoinWorkgroup() {
      return joinWorkgroup;
   }

   public void setJoinWorkgroup(String value) {
      this.joinWorkgroup = value;
   }

   public String getJoinDomain() {
      return joinDomain;
   }

   public void setJoinDomain(String value) {
      this.joinDomain = value;
   }
}
