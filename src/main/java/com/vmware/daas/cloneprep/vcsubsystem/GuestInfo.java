/*
 * Carries the guest details read for a VM: full name, short host name, tools running status and a
 * coarse OS type. The constructor copies them from the vim25hic GuestInfo, cuts the host name at
 * its first dot and maps the guest id through getOsType. getOsTypeFromShapshot reads
 * config.guestId from a snapshot through IVcSubsystem and maps it the same way.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Assert;

import org.apache.commons.lang3.StringUtils;

public class GuestInfo {

   private static final String SS_GUEST_ID = "config.guestId";
   
   private static final String WINXP_GUEST_ID = "winXP";
   private static final String WINVISTA_GUEST_ID = "winVista";
   private static final String WIN7_GUEST_ID = "windows7";
   
   public enum GuestOsType {
      // Exhaustive list is not required. Only supported and unsupported OS list is maintained.
      Other("other"),
      WindowsXP(WINXP_GUEST_ID),
      WindowsVista(WINVISTA_GUEST_ID),
      Windows7(WIN7_GUEST_ID);
      
      private final String guestId;
      
      GuestOsType(String id) {
         // Ids are stored in lowercase so that getOsType can compare them with lowercased input;
         // for example, "winXP" is stored as "winxp".
         guestId = id.toLowerCase();
      }
      
      public String guestId() { return guestId; }
   }
   
   // Basic GuestInfo data. If needed, add more data fields
   // from VC GuestInfo.
   private String guestFullName;
   private String computerHostName;
   private GuestOsType guestOs;
   private String toolsRunningStatus;

   public GuestInfo() {
   }

   public GuestInfo(final com.vmware.vim25hic.GuestInfo info) {
      Assert.notNull(info, "Guest info should not be null.");

      this.guestFullName = info.getGuestFullName();
      this.guestOs = GuestInfo.getOsType(info.getGuestId());
      this.computerHostName = info.getHostName();
      // Keeps only the first label of the host name; for example, "vm01.lab.local" becomes "vm01".
      // A null or dot-free name stays as it is.
      if ((this.computerHostName != null) && StringUtils.contains(this.computerHostName, ".")) {
         this.computerHostName = StringUtils.substringBefore(this.computerHostName, ".");
      }
      this.toolsRunningStatus = info.getToolsRunningStatus();
   }
   
   public GuestOsType getGuestOS() {
      return guestOs;
   }
   
   public String getToolsRunningStatus() {
      return toolsRunningStatus;
   }
   
   public String getComputerHostName() {
      return computerHostName;
   }
   
   public String getGuestFullName() {
      return guestFullName;
   }
   
   public static GuestOsType getOsTypeFromShapshot(
         final IVcSubsystem vcSubsystem, final String snapshotMoId)
               throws CPVcSubsystemException, CPVcException {
      String guestId = vcSubsystem.getSingleProperty(
            snapshotMoId, MoType.SNAPSHOT, SS_GUEST_ID, String.class);
      return getOsType(guestId);
   }
   
   /**
    * Matching is a case-insensitive prefix test, and a null or empty id gives Other. The loop
    * never breaks, so the last matching constant in declaration order wins. For example,
    * "windows7_64Guest" starts with "windows7" and gives Windows7, while an id that matches no
    * prefix stays Other.
    */
   public static GuestOsType getOsType(final String guestId) {
      GuestOsType result = GuestOsType.Other;
      
      if (StringUtils.isNotEmpty(guestId)) {
         final String normalizedGuestId = guestId.toLowerCase();
         for (final GuestOsType value : GuestOsType.values()) {
            if (normalizedGuestId.startsWith(value.guestId())) {
               result = value;
            }
         }
      }
      return result;
   }
}
