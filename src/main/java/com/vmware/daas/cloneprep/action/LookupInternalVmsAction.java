/*
 * Looks up an existing internal template VM and the existing internal VM links for one lookup
 * spec, synchronously inside execute. Both results are kept for the caller to read through the
 * getters afterwards. The lookup is tried up to three times in a row with no delay between
 * attempts. The inherited callback is invoked once: with Success on the first attempt that
 * completes, or with Error and the last exception after the third failure.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupSpec;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

public class LookupInternalVmsAction extends VcAction {

    private static final Logger logger = Logger.getLogger(LookupInternalVmsAction.class);

    private final InternalVmLookupSpec lookupSpec;
    private CPVirtualMachine existingInternalTemplate;
    private InternalVmViewGenerator.ExistingInternalVmView existingView;

    public LookupInternalVmsAction(Task parentTask, IVcSubsystem vcSubsystem,
                                   InternalVmLookupSpec lookupSpec, String rpMoid) {
        super(parentTask, vcSubsystem, rpMoid);

        Assert.notNull(lookupSpec, "InternalVmLookupSpec is null");
        this.lookupSpec = lookupSpec;

        this.mSharesNum = 1;

        if (logger.isDebugEnabled()) {
            logger.debug("Creating a new InternalVmsLookupAction for Task " + parentTask);
        }
    }

    /**
     * Stays null until an attempt in execute reaches the links lookup.
     */
    public InternalVmViewGenerator.ExistingInternalVmView getExistingInternalVmView() {
        return this.existingView;
    }

    public CPVirtualMachine getExistingInternalTemplate() {
        return this.existingInternalTemplate;
    }

    /**
     * actionParams is not read; all input comes from the lookupSpec given to the constructor.
     */
    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        // Try to look up the internal vm

        int i = 0;
        final int retryMax = 3;
        // Post-increment makes i equal 1, 2 and 3 inside the body, so the check below sees i ==
        // retryMax on the third attempt.
        while (i++ < retryMax) {
            try {
                existingInternalTemplate = InternalVmViewGenerator.lookupInternalTemplate(mVcSubsystem, lookupSpec);
                existingView = InternalVmViewGenerator.lookupExistingLinks(mVcSubsystem, lookupSpec);
                if (logger.isTraceEnabled()) {
                    logger.trace("existingInternalTemplate: \n" + existingInternalTemplate);
                    logger.trace("existingView: \n" + existingView);
                }
                // Success is reported only after both lookups have returned, and the return ends
                // the retry loop.
                vcCallback.invoke(VcTaskStatus.Success, null);
                return;
            } catch (CPException e) {
                logger.error("Failed to look up internal VMs", e);
                // After the third failure, Error is reported with this attempt's exception.
                // Earlier failures are only logged, and the loop then ends without a second
                // callback.
                if (i == retryMax) {
                    vcCallback.invoke(VcTaskStatus.Error, e);
                } else {
                    logger.info("Retrying internal Vm lookup");
                }
            }
        }
    }
}
