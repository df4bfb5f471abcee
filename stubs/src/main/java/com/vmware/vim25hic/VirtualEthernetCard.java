/*
 * Stand-in for the vSphere SDK data object VirtualEthernetCard (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class VirtualEthernetCard extends VirtualDevice {

   protected String macAddress;
   protected String externalId;
   protected String addressType;

   public VirtualEthernetCard() {
   }

   public String getMacAddress() {
      return macAddress;
   }

   public void setMacAddress(String value) {
      this.macAddress = value;
   }

   public String getExternalId() {
      return externalId;
   }

   public void setExternalId(String value) {
      this.externalId = value;
   }

   public String getAddressType() {
      return addressType;
   }

   public void setAddressType(String value) {
      this.addressType = value;
   }
}
