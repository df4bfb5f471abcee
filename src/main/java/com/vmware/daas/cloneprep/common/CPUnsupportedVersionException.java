/*
 * Signals that a found version is below a required minimum, and puts both versions in the message.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.vimclient.Version;

public class CPUnsupportedVersionException extends CPException {

   private static final long serialVersionUID = 7989301553585573403L;

   public CPUnsupportedVersionException(Version minSupportedVer,
      Version foundVer)
   {
      // A null argument is written as text rather than dereferenced, so building the message
      // cannot fail on null.
      super((foundVer == null ? "Version: null" : foundVer.toString()) +
            " is unsupported. Minimum supported version: " +
            (minSupportedVer == null ? "null" : minSupportedVer.toString()));
   }
}
