/*
 * Profiles one VC API call, tagged with the VC URL; timing starts only when the caller calls goRun
 * or goWait.
 */
package com.vmware.daas.cloneprep.common.profiling;

/**
 * VC profiling entry.
 */
public class VcProfileEntry extends ProfileEntry {
   public VcProfileEntry(String vcUrl, ProfileEntry parentEntry) {
      super(ProfileLevel.VC_API, ProfileBehavior.NO_OP_ON_CREATE, parentEntry);
      this.addProfileDetail(ProfileField.VC_URL, vcUrl);
   }
}
