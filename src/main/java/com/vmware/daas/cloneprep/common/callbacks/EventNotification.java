/*
 * Queues callbacks in a thread-safe queue and runs them when onEvent fires; each callback is
 * removed before it runs, so it runs at most once.
 */
package com.vmware.daas.cloneprep.common.callbacks;

import com.vmware.vdi.logger.Logger;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Helper class/data structure to handle event notifications.
 */
public class EventNotification {

   private static final Logger mLog = Logger.getLogger(EventNotification.class);

   private ConcurrentLinkedQueue<CallbackWithParam> callbacks;

   public EventNotification() {
      callbacks = new ConcurrentLinkedQueue<>();
   }

   public void addNotification(CallbackWithParam cb) {
      callbacks.add(cb);
   }

   public void onEvent() {
      CallbackWithParam cb;
      // Callbacks added during the drain also run, and a failing callback is logged without
      // stopping the rest.
      while ((cb = callbacks.poll()) != null) {
         try {
            cb.invoke();
         } catch (Exception e) {
            mLog.error("Call back failed", e);
         }
      }
   }
}
