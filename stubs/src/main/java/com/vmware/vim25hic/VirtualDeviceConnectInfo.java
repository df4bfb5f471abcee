/*
 * Stand-in for the vSphere SDK data object VirtualDeviceConnectInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class VirtualDeviceConnectInfo implements java.io.Serializable {

   protected boolean connected;

   public VirtualDeviceConnectInfo() {
   }

   public boolean isConnected() {
      return connected;
   }

   public void setConnected(boolean value) {
      this.connected = value;
   }
}
