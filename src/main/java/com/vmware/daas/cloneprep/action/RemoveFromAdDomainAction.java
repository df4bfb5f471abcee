/*
 * Deletes a machine's computer account from Active Directory, but skips the delete when the
 * account spec is the unknown or unmanaged marker. execute records success, or a failure built
 * from an AD fault. In either of those cases it then removes the machine's AD connection spec from
 * Task and signals that the task is ready.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.ad.AdUtil;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.AdFault;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Removes a VM's computer account from the Active Directory domain.
 */
public class RemoveFromAdDomainAction extends AdAction {

   private static final Logger logger = Logger.getLogger(RemoveFromAdDomainAction.class);
   private final String machineName;
   private final boolean isLinuxVm;

   public RemoveFromAdDomainAction(final Task parentTask,
                                   final AdConfig.AdConnectionSpec adConnSpec,
                                   final String machineName,
                                   final boolean isLinuxVm) {
      super(parentTask, adConnSpec);
      Assert.notNull(adConnSpec, "adConnSpec cannot be null.");
      Assert.that(!StringUtils.isEmpty(machineName), "machineName cannot be null or empty.");

      if(logger.isDebugEnabled()) {
         logger.debug(String.format("Creating RemoveFromAdDomainAction for task %s. AD domain:%s, machineName:%s",
                                    parentTask, getAdDomain(), machineName));
      }

      this.machineName = machineName;
      this.isLinuxVm = isLinuxVm;
      mSharesNum = 5;
   }

   @Override
   public void execute(final ActionInParam actionParams) throws CPException {
      // All input comes through the constructor, so any non-null execute parameter is rejected.
      Assert.that(actionParams == null, "ActionInParams must be null");
      Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");
      if(logger.isDebugEnabled()) {
         logger.debug("Executing RemoveFromAdDomainAction for task " + getParentTask());
      }

      try {
         // Compared by identity with the AdUtil markers, so only those exact objects cause a skip;
         // both skip paths still end in a success result.
         if (adSpec == AdUtil.UNKNOWN_AD_ACCT_SPEC) {
            logger.warn("Unable to remove AD account for machine " + machineName +
                  ". AD information unavailable");
         } else if (adSpec == AdUtil.UNMANAGED_AD_ACCT_SPEC) {
            if (logger.isDebugEnabled()) {
               logger.debug("Skip removal of unmanaged AD account for machine " + machineName);
            }
         } else {
            // The Linux flag from the constructor is passed through to the delete call.
            adService.deleteComputerAccount(adSpec, machineName, isLinuxVm);
         }
         setSuccessResult();
      } catch (AdFault e) {
         final String message = String.format("Error: fail to execute RemoveFromAdDomainAction, "
               + "AD domain:%s, machineName:%s", getAdDomain(), machineName);
         // The message is logged at warn level without the stack trace; the exception itself is
         // logged only when debug is enabled.
         logger.warn(message);
         if(logger.isDebugEnabled()) {
            logger.debug(message, e);
         }
         // The AD fault is converted to a CPException and recorded as the action's failure instead
         // of being rethrown.
         setFailedResult(toCPException(e));
      }
      // Runs after success or an AdFault alike; any other exception leaves execute before this
      // point, so the spec is not removed and the task is not notified.
      Task.removeAdConnectionSpec(machineName);
      notifyTaskReady();
   }

   @Override
   public String getCleanupFailureMessage(final String vmName) {
      // Puts the VM name and AD domain in front of the base cleanup message for the same VM name.
      return String.format(
            "Failed to remove VM with name '%s' from AD domain '%s' "
                + "while trying to clean-up. %s",
                  vmName, getAdDomain(), super.getCleanupFailureMessage(vmName));
   }

}
