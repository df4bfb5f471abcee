/*
 * Stand-in for the vSphere SDK data object GuestInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

/**
 * Plain holder for five guest strings; each getter returns the last value set, or null before any
 * set.
 */
public class GuestInfo {

   protected String toolsRunningStatus;
   protected String guestFullName;
   protected String guestId;
   protected String hostName;
   protected String toolsVersionStatus;

   public GuestInfo() {
   }

   public String getGuestFullName() {
      return guestFullName;
   }

   public void setGuestFullName(String value) {
      this.guestFullName = value;
   }

   public String getGuestId() {
      return guestId;
   }

   public void setGuestId(String value) {
      this.guestId = value;
   }

   public String getHostName() {
      return hostName;
   }

   public void setHostName(String value) {
      this.hostName = value;
   }

   public String getToolsVersionStatus() {
      return toolsVersionStatus;
   }

   public void setToolsVersionStatus(String value) {
      this.toolsVersionStatus = value;
   }

   public String getToolsRunningStatus() {
      return toolsRunningStatus;
   }

   public void setToolsRunningStatus(String value) {
      this.toolsRunningStatus = value;
   }
}
