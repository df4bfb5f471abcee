/*
 * Stand-in for the vSphere SDK data object EventEx (com.vmware.vim25hic),
 * written from the property paths the callers in this tree read: only what they use.
 */
package com.vmware.vim25hic;

public class EventEx extends Event {

   protected String eventTypeId;

   public EventEx() {
   }

   public String getEventTypeId() {
      return eventTypeId;
   }

   public void setEventTypeId(String value) {
      this.eventTypeId = value;
   }
}
