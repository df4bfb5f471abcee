/*
 * Stand-in for the vSphere SDK data object HostRuntimeInfo (com.vmware.vim25hic),
 * written from the property paths the callers in this tree read: only what they use.
 */
package com.vmware.vim25hic;

public class HostRuntimeInfo {

   protected HostSystemConnectionState connectionState;
   protected HostSystemPowerState powerState;
   protected boolean inMaintenanceMode;

   public HostRuntimeInfo() {
   }

   public HostSystemConnectionState getConnectionState() {
      return connectionState;
   }

   public void setConnectionState(HostSystemConnectionState value) {
      this.connectionState = value;
   }

   public HostSystemPowerState getPowerState() {
      return powerState;
   }

   public void setPowerState(HostSystemPowerState value) {
      this.powerState = value;
   }

   public boolean isInMaintenanceMode() {
      return inMaintenanceMode;
   }

   public void setInMaintenanceMode(boolean value) {
      this.inMaintenanceMode = value;
   }
}
