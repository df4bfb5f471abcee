/*
 * Stand-in for the vSphere SDK data object EventFilterSpecByTime (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import javax.xml.datatype.XMLGregorianCalendar;

public class EventFilterSpecByTime {

   protected XMLGregorianCalendar beginTime;

   public EventFilterSpecByTime() {
   }

   public XMLGregorianCalendar getBeginTime() {
      return beginTime;
   }

   public void setBeginTime(XMLGregorianCalendar value) {
      this.beginTime = value;
   }
}
