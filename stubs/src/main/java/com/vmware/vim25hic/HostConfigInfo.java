/*
 * Stand-in for the vSphere SDK data object HostConfigInfo (com.vmware.vim25hic),
 * written from the property paths the callers in this tree read: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class HostConfigInfo {

   protected AboutInfo product;
   protected List<HostGraphicsInfo> graphicsInfo;
   protected List<String> sharedPassthruGpuTypes;
   protected HostGraphicsConfig graphicsConfig;

   public HostConfigInfo() {
   }

   public AboutInfo getProduct() {
      return product;
   }

   public void setProduct(AboutInfo value) {
      this.product = value;
   }

   public List<HostGraphicsInfo> getGraphicsInfo() {
      if (graphicsInfo == null) {
         graphicsInfo = new ArrayList<HostGraphicsInfo>();
      }
      return this.graphicsInfo;
   }

   public List<String> getSharedPassthruGpuTypes() {
      if (sharedPassthruGpuTypes == null) {
         sharedPassthruGpuTypes = new ArrayList<String>();
      }
      return this.sharedPassthruGpuTypes;
   }

   public HostGraphicsConfig getGraphicsConfig() {
      return graphicsConfig;
   }

   public void setGraphicsConfig(HostGraphicsConfig value) {
      this.graphicsConfig = value;
   }
}
