package com.vmware.daas.cloneprep.workflowengine;

/**
 * Holds the id of the request whose task is running on the current thread,
 * so that profiling and logging can attribute work to a request.
 */
public class RequestId {
   /**
    * Each thread sees its own value. A pooled thread keeps its id until set(null) is called.
    */
   private static final ThreadLocal<String> requestId = new ThreadLocal<String>();

   private RequestId() {
   }

   /**
    * @return the request id of the current thread, or null when the thread
    *         does not work for a request
    */
   public static String get() {
      return requestId.get();
   }

   /**
    * Set the request id of the current thread; null clears it.
    */
   public static void set(String id) {
      if (id == null) {
         // Removing the entry, rather than storing null, leaves nothing behind on a thread that is
         // reused.
         requestId.remove();
      } else {
         requestId.set(id);
      }
   }
}
