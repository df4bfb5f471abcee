/*
 * Stand-in for the vSphere SDK service class InternalVimService (com.vmware.vim25hic):
 * hands out the port of the in-memory vCenter stand-in.
 */
package com.vmware.vim25hic;

import com.vmware.vcsim.VCenterStandIn;

public class InternalVimService {

   public InternalVimService() {
   }

   public InternalVimPortType getInternalVimPort() {
      return VCenterStandIn.getPort();
   }
}
