/*
 * Stand-in for the vSphere SDK data object AboutInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class AboutInfo {

   protected String productLineId;
   protected String version;
   protected String apiVersion;

   public AboutInfo() {
   }

   public String getProductLineId() {
      return productLineId;
   }

   public void setProductLineId(String value) {
      this.productLineId = value;
   }

   public String getVersion() {
      return version;
   }

   public void setVersion(String value) {
      this.version = value;
   }

   public String getApiVersion() {
      return apiVersion;
   }

   public void setApiVersion(String value) {
      this.apiVersion = value;
   }
}
