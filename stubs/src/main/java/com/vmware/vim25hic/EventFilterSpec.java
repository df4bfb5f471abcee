/*
 * Stand-in for the vSphere SDK data object EventFilterSpec (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class EventFilterSpec {

   protected List<String> eventTypeId;
   protected EventFilterSpecByTime time;
   protected EventFilterSpecByEntity entity;

   public EventFilterSpec() {
   }

   public List<String> getEventTypeId() {
      if (eventTypeId == null) {
         eventTypeId = new ArrayList<String>();
      }
      return this.eventTypeId;
   }

   public EventFilterSpecByTime getTime() {
      return time;
   }

   public void setTime(EventFilterSpecByTime value) {
      this.time = value;
   }

   public EventFilterSpecByEntity getEntity() {
      return entity;
   }

   public void setEntity(EventFilterSpecByEntity value) {
      this.entity = value;
   }
}
