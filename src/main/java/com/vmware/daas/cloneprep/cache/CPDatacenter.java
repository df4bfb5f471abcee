/*
 * Cached datacenter that keeps only its VM folder reference, filled by cache code through
 * setVmFolder; getVmFolder returns null until then. transform converts it to the external
 * VcDataCenter form by copying just the common core fields through Util.populateExternalCore.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.Externalizable;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.service.vcobject.VcDataCenter;

public class CPDatacenter extends CachedObject implements Externalizable<VcDataCenter> {
   
   final BasicProperties basic = new BasicProperties();

   @SuppressWarnings("PMD.ShortVariable")
   public static class BasicProperties {
      private String vmFolder;

      public void setVmFolder(String vmFolder) {
         this.vmFolder = vmFolder;
      }
      
   }

   public CPDatacenter(DatacenterStore dcStore, String moid) {
      super(dcStore, moid);
   }

   public String getVmFolder() {
      return basic.vmFolder;
   }
   
   @Override
   public VcDataCenter transform() {
      VcDataCenter ret = new VcDataCenter();
      Util.populateExternalCore(this, ret);
      return ret;
   }

}
