/*
 * Stand-in for the vSphere SDK data object VirtualMachineDefinedProfileSpec (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class VirtualMachineDefinedProfileSpec extends VirtualMachineProfileSpec {

   protected String profileId;

   public VirtualMachineDefinedProfileSpec() {
   }

   public String getProfileId() {
      return profileId;
   }

   public void setProfileId(String value) {
      this.profileId = value;
   }
}
