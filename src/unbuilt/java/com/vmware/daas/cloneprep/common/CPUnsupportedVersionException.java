/*
 * Builds the message for a version below the supported minimum, spelling out null versions. It
 * does not override the fault type.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.vcsubsystem.Version;

public class CPUnsupportedVersionException extends CPException {

   private static final long serialVersionUID = 7989301553585573403L;

   public CPUnsupportedVersionException(final Version minSupportedVer, final Version thisVcVer) {
      // With a null current version the message begins "Version: null is unsupported", and a null
      // minimum prints as "null".
      super(
            String.format(
                  "%s is unsupported. Minimum supported version: %s",
                  thisVcVer == null ? "Version: null" : thisVcVer,
                  minSupportedVer == null ? "null" : minSupportedVer));
   }
}
