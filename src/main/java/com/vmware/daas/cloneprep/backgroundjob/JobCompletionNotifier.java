/*
 * One-shot completion signal between the thread reporting request progress and the thread waiting
 * on it, built on a latch of count one. Once signalled, every later wait returns true at once, and
 * extra notifications change nothing.
 */
package com.vmware.daas.cloneprep.backgroundjob;

import com.vmware.daas.cloneprep.common.util.TimeSpan;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class JobCompletionNotifier {
   private final CountDownLatch completionLatch;

   JobCompletionNotifier() {
      completionLatch = new CountDownLatch(1);
   }

   void notifyCompletion() {
      completionLatch.countDown();
   }

   boolean waitForCompletion(TimeSpan timeout) throws InterruptedException {
      return completionLatch.await(timeout.getMilliSeconds(), TimeUnit.MILLISECONDS);
   }
}
