/*
 * Stand-in for the vSphere SDK data object Description (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class Description implements java.io.Serializable {

   protected String label;
   protected String summary;

   public Description() {
   }

   public String getLabel() {
      return label;
   }

   public void setLabel(String value) {
      this.label = value;
   }

   public String getSummary() {
      return summary;
   }

   public void setSummary(String value) {
      this.summary = value;
   }
}
