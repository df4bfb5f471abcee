/*
 * Creates an Active Directory computer account for a machine in a given container, using the
 * machine name, password and description. The constructor checks that all inputs are present and
 * sets the share value. execute calls the AD service synchronously, stores which domain controller
 * handled the request, records success or failure, and then signals the parent task. Callers can
 * read that controller back with getConnectedAdController after execute has run.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.StringUtil;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.AdFault;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

import org.apache.commons.lang3.StringUtils;

public class AddToAdDomainAction extends AdAction {
    private static final Logger logger = Logger.getLogger(AddToAdDomainAction.class);

    private final String containerDn;
    private final String machineName;
    private final String machineDescription;
    private final String machinePassword;

    // The controller that we actually connected to for the creation of computer account.
    private String connectedAdController;

    public AddToAdDomainAction(
            Task parentTask,
            AdConfig.AdConnectionSpec adConnSpec,
            String containerDn,
            String machineName,
            String password,
            String machineDescription) {
        // super runs before the checks below. The base constructor's getAdDomain copes with a null
        // spec, so the null assertion on adConnSpec is reached.
        super(parentTask, adConnSpec);

        Assert.notNull(adConnSpec, "AdConnectionSpec cannot be null.");
        Assert.notNull(adConnSpec.adConnId, "AdConnectionId cannot be null.");
        final String fqdn = adConnSpec.adConnId.fqdn;
        Assert.that(!StringUtils.isEmpty(containerDn), "containerDn cannot be null or empty.");
        Assert.that(!StringUtils.isEmpty(machineName), "machineName cannot be null or empty.");
        Assert.that(!StringUtils.isEmpty(password), "password cannot be null or empty.");

        if (logger.isDebugEnabled()) {
            logger.debug(String.format(
                    "Creating AddToAdDomainAction for task %s. "
                        + "AD domain FQDN:%s, containerDn:%s, machineName:%s",
                        parentTask,
                        fqdn,
                        containerDn,
                        machineName));
        }

        this.containerDn = containerDn;
        this.machineName = machineName;
        this.machinePassword = password;
        // The description is optional, so a null value becomes an empty string and the service
        // never receives null for it.
        this.machineDescription = StringUtil.nullToEmpty(machineDescription);
        this.mSharesNum = ActionShares.ADD_TO_ADDOMAIN;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        // Precondition: the action must not already be canceled when execute is called.
        Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");
        logger.debug("Executing AddToAdDomainAction for task " + getParentTask());

        try {
            // This is a blocking call. The returned controller is stored only on success and stays
            // null if an AdFault is thrown.
            connectedAdController = adService.createComputerAccount(
                    adSpec,
                    containerDn,
                    machineName,
                    machinePassword,
                    machineDescription);

            setSuccessResult();
        } catch (AdFault e) {
            final String message = String.format(
                    "Error: fail to execute AddToAdDomainAction. "
                    + "AD domain FQDN:%s, containerDn:%s, machineName:%s",
                    adSpec.adConnId.fqdn,
                    containerDn,
                    machineName);
            // The message holds the domain, container and machine name but not the password. The
            // stack trace is logged only at debug level.
            logger.warn(message);
            if (logger.isDebugEnabled()) {
                logger.debug(message, e);
            }

            setFailedResult(toCPException(e));
        }

        // Runs on both the success path and the AdFault path, so the parent task is told either
        // way. Any other exception skips this call.
        notifyTaskReady();
    }

    /**
     * Returns null until execute has completed successfully.
     */
    public String getConnectedAdController() {
        return this.connectedAdController;
    }
}
