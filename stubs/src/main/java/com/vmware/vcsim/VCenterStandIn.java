/*
 * Placeholder for the in-memory vCenter stand-in behind InternalVimService.
 */
package com.vmware.vcsim;

import com.vmware.vim25hic.InternalVimPortType;

public class VCenterStandIn {

   public static InternalVimPortType getPort() {
      throw new UnsupportedOperationException("not yet");
   }
}
