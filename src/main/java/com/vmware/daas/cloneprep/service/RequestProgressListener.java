/*
 * Callback that receives RequestProgress updates and exposes a notification percentage interval
 * and the last notified percentage.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;

@VmodlOmit
public interface RequestProgressListener {
    int getNotificationPctInterval();

    void onProgress(RequestProgress requestProgress);

    int getLastNotificationPercentage();
}
