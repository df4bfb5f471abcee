/*
 * A version specialized for vCenter that changes the string prefix and turns any
 * unsupported-version failure into the vCenter-specific exception type.
 */
package com.vmware.daas.vimclient;

import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVersionException;

public class VcVersion extends Version {

   public VcVersion(int major, int minor, int update) {
      super(major, minor, update);
   }

   public VcVersion(String inputVersion) {
      super(inputVersion);
   }

   public VcVersion(String inputVersion, String inputApiVersion) {
      super(inputVersion, inputApiVersion);
   }

   @Override
   public String toString() {
      return "VC Version: " + this.version + ", API Version: " + this.apiVersion;
   }

   @Override
   public void validateVersionSupport()
      throws CPUnsupportedVersionException
   {
      try {
         super.validateVersionSupport();
      } catch (CPUnsupportedVersionException ex) {
         // Rethrows with the same minimum and this version, so callers get the
         // UNSUPPORTED_VC_VERSION fault instead of the generic one.
         throw new CPUnsupportedVcVersionException(MIN_VERSION, this);
      }
   }
}
