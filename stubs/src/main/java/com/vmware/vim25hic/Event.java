/*
 * Stand-in for the vSphere SDK data object Event (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use (and what the vCenter
 * stand-in records: key, creation time, message).
 */
package com.vmware.vim25hic;

import javax.xml.datatype.XMLGregorianCalendar;

public class Event {

   protected int key;
   protected XMLGregorianCalendar createdTime;
   protected String fullFormattedMessage;

   public Event() {
   }

   public int getKey() {
      return key;
   }

   public void setKey(int value) {
      this.key = value;
   }

   public XMLGregorianCalendar getCreatedTime() {
      return createdTime;
   }

   public void setCreatedTime(XMLGregorianCalendar value) {
      this.createdTime = value;
   }

   public String getFullFormattedMessage() {
      return fullFormattedMessage;
   }

   public void setFullFormattedMessage(String value) {
      this.fullFormattedMessage = value;
   }
}
