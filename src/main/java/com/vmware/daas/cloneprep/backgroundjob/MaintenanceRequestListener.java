/*
 * Receives progress callbacks for a request started by a background job and records the latest
 * overall percentage. When a reported state is anything but RUNNING, it releases the
 * JobCompletionNotifier, so waitForCompletion() on the submitting thread returns true.
 */
package com.vmware.daas.cloneprep.backgroundjob;

import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.service.RequestProgress;
import com.vmware.daas.cloneprep.service.RequestProgressListener;
import com.vmware.vdi.logger.Logger;

public class MaintenanceRequestListener implements RequestProgressListener {
   private static final Logger logger = Logger.getLogger(MaintenanceRequestListener.class);

   // Callback interval.
   private static final int NOTIFICATION_PERCENTAGE_INTERVAL = 10;

   private final String requestDescription;
   private final JobCompletionNotifier completionNotifier;

   /**
    * Written by onProgress and returned by getLastNotificationPercentage(); it stays 0 until the
    * first callback.
    */
   private int lastSeenPercentage = 0;

   public MaintenanceRequestListener(String requestDescription) {
      this.requestDescription = requestDescription;
      this.completionNotifier = new JobCompletionNotifier();
   }

   @Override
   public int getNotificationPctInterval() {
      return NOTIFICATION_PERCENTAGE_INTERVAL;
   }

   @Override
   public int getLastNotificationPercentage() {
      return lastSeenPercentage;
   }

   @Override
   public void onProgress(RequestProgress progress) {
      lastSeenPercentage = progress.overallPercentage;
      if (logger.isDebugEnabled()) {
         logger.debug(String.format("%s: version=%d, overallPercentage=%d",
             requestDescription, progress.version, progress.overallPercentage));
      }
      // Any state other than RUNNING counts as completion, whatever the outcome. Repeated
      // callbacks of that kind are harmless because the latch is already at zero.
      if (progress.state != RequestProgress.RequestProgressState.RUNNING) {
         completionNotifier.notifyCompletion();
      }
   }

   public boolean waitForCompletion(TimeSpan timeout) throws InterruptedException {
      return completionNotifier.waitForCompletion(timeout);
   }
}
