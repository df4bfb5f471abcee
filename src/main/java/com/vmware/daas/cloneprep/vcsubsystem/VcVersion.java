/*
 * Adds a readable toString to the base Version and turns unsupported-version failures into a
 * VC-specific exception.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVersionException;
import com.vmware.daas.vimclient.Version;

/**
 * Version of a VC server together with its API version.
 *
 */
public class VcVersion extends Version {
   public VcVersion(int major, int minor, int update) {
      super(major, minor, update);
   }

   public VcVersion(String inputVersion) {
      // Uses the same string as both the version and the API version.
      this(inputVersion, inputVersion);
   }

   public VcVersion(String inputVersion, String inputApiVersion) {
      super(inputVersion, inputApiVersion);
   }

   @Override
   public String toString() {
      return "VC Version: " + version + ", API Version: " + apiVersion;
   }

   @Override
   public void validateVersionSupport() throws CPUnsupportedVersionException {
      try {
         // Any CPUnsupportedVersionException from the base check becomes a
         // CPUnsupportedVcVersionException that carries Version.MIN_VERSION and this version,
         // without attaching the original exception.
         super.validateVersionSupport();
      } catch (CPUnsupportedVersionException ex) {
         // create a VC Unsupported version exception
         throw new CPUnsupportedVcVersionException(Version.MIN_VERSION, this);
      }
   }
}
