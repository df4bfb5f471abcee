/*
 * Profiles one AD API call, tagged with the AD FQDN; timing starts only when the caller calls
 * goRun or goWait.
 */
package com.vmware.daas.cloneprep.common.profiling;

/**
 * AD profiling entry.
 */
public class AdProfileEntry extends ProfileEntry {
   public AdProfileEntry(String adFqdn, ProfileEntry parentEntry) {
      super(ProfileLevel.AD_API, ProfileBehavior.NO_OP_ON_CREATE, parentEntry);
      this.addProfileDetail(ProfileField.AD_FQDN, adFqdn);
   }
}
