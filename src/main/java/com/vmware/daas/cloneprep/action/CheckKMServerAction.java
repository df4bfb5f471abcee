/*
 * Gates work on KMIP key server availability, using one class-wide cache of cluster status shared
 * by every instance. execute first waits while another instance is refreshing. It then either asks
 * the VC subsystem for KMIP cluster status or, when no refresh is needed, reports success at once.
 * The callback updates the cache, turns success into an error when no server is available, clears
 * the refreshing flag and wakes waiters. execute and the callback coordinate through isRefreshing
 * and wait/notifyAll on the CheckKMServerAction class monitor.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CachedKMServers;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.ArrayOfCryptoManagerKmipClusterStatus;

public class CheckKMServerAction extends VcAction {

    public class CheckKMServerCallback extends VcCompletionCallback {
        private CheckKMServerCallback(VcAction action) {
            super(action);
        }

        @Override
        public void invoke(VcTaskStatus status, Object result) {
            // Uses the same monitor as execute, so the cache update and the flag reset are atomic
            // with respect to waiters. Java monitors are reentrant, so a callback made on the
            // thread already inside execute's block does not deadlock.
            synchronized (CheckKMServerAction.class) {
                try {
                    // A null result on success comes from the no-refresh path in execute, so the
                    // cache is left untouched and the success passes through.
                    if (status == VcTaskStatus.Success && result != null) {
                        kmServers.updateKMServerCache((ArrayOfCryptoManagerKmipClusterStatus) result);
                        // After a refresh that finds no available server, status and result are
                        // rewritten to Error plus a CPException, so completion handling sees a
                        // failure.
                        if(!kmServers.isKMServerAvailable()){
                            status = VcTaskStatus.Error;
                            result = new CPException("Please check the KMServers. None is available.");
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Exception encountered during callback handling", e);
                } finally {
                    // Executors waiting in execute loop on this flag, so it must be cleared here,
                    // followed by notifyAll, before they can go on.
                    if (isRefreshing) {
                        isRefreshing = false;
                        if(logger.isDebugEnabled()){
                            logger.debug("Refresh is finished, notify all.");
                        }
                        CheckKMServerAction.class.notifyAll();
                    }
                    
                    // Runs from finally, so completion is reported even when the cache update
                    // throws. It passes the possibly rewritten status and result.
                    super.invoke(status, result);
                }
            }
        }
    }

    private static final Logger logger = Logger.getLogger(CheckKMServerAction.class);

    /**
     * Static and shared by all instances; the shown code reads and updates it only while holding
     * the class monitor.
     */
    private static CachedKMServers kmServers = new CachedKMServers();

    private static volatile boolean isRefreshing = false;

    /**
     * In milliseconds: 120000 ms is 120 s. After each timeout, the loop in execute rechecks the
     * flag, so the timeout alone does not end the wait.
     */
    private static final long WAIT_TIME_OUT = 120000; // 120 seconds

    public CheckKMServerAction(Task parentTask, IVcSubsystem vcSubsystem, String rpMoid) {

        super(parentTask, vcSubsystem, rpMoid);
    
        mSharesNum = 50;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {

        // A fresh callback is created on every execute call, replacing the one set by the base
        // constructor.
        vcCallback = new CheckKMServerCallback(this);
        synchronized (CheckKMServerAction.class) {
            // The while loop covers timeouts, spurious wakeups and interrupts. After an interrupt
            // is logged, waiting resumes as long as the flag is still set.
            while (isRefreshing) {
                try {
                    logger.trace("KMservers is being checking. Waiting...");
                    CheckKMServerAction.class.wait(WAIT_TIME_OUT);
                } catch (InterruptedException e) {
                    logger.warn("CheckKMServerAction executor interrupted while waiting for CheckKMServerAction class lock");
                }
            }

            if (kmServers.isRefreshNeeded()) {
                if(logger.isDebugEnabled()){
                    logger.debug("Refresh for KMserver is needed. Since"
                            + (kmServers.isKMServerAvailable() ? " validation is expired." : " none of KMServer is available."));
                }
                // The flag is set before the VC call, so executors that take the lock next will
                // wait for this refresh instead of starting their own.
                isRefreshing = true;
                mVcSubsystem.getKmipClustersCheckStatus(vcCallback);
            } else {
                vcCallback.invoke(VcTaskStatus.Success, null);
            }
        }
    }
}
