/*
 * Resets the password of an existing AD computer account and keeps the name of the domain
 * controller that handled it. The constructor checks and stores the machine name and password.
 * execute calls adService.resetComputerAccountPassword synchronously. It records success or an
 * AdFault-derived failure and then calls notifyTaskReady. Unlike account reset, no container DN is
 * involved.
 */
package com.vmware.daas.cloneprep.action;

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
 * Reset computer account password.
 * This action has a side effect of setting the connectedAdController
 * on success, which can be retrieved via a getter.
 */
public class ResetAdDomainPasswordAction extends AdAction {

   private static final Logger logger = Logger.getLogger(ResetAdDomainPasswordAction.class);

   private final String machineName;
   private final String machinePassword;

   /**
    * Holds the controller name from the last successful execute; it is null before any success.
    */
   private String connectedAdController;

   public ResetAdDomainPasswordAction(Task parentTask,
                                      AdConfig.AdConnectionSpec adConnSpec,
                                      String machineName,
                                      String password){
      super(parentTask, adConnSpec);

      // These validations follow the super call, so the base already holds adConnSpec by the time
      // a null spec is rejected here.
      Assert.notNull(adConnSpec, "AdConnectionSpec cannot be null.");
      Assert.notNull(adConnSpec.adConnId, "AdConnectionId cannot be null.");
      String fqdn  = adConnSpec.adConnId.fqdn;

      // Both values must be non-null and non-empty; isEmpty treats null and "" alike.
      Assert.that(!StringUtils.isEmpty(machineName), "machineName cannot be null or empty.");
      Assert.that(!StringUtils.isEmpty(password), "password cannot be null or empty.");
      if (logger.isDebugEnabled()) {
         logger.debug(
            String.format("Creating ResetAdDomainPasswordAction for task %s. AD domain FQDN:%s, machineName:%s",
                          parentTask, fqdn, machineName));
      }
      this.machineName = machineName;
      this.machinePassword = password;
      mSharesNum = 5;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      // An action already marked Canceled must not run.
      Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");

      logger.debug("Executing ResetAdDomainPasswordAction for task " + getParentTask());

      try{
         // Blocking call; its return value is stored only when it returns without an AdFault.
         this.connectedAdController = adService.resetComputerAccountPassword(adSpec, machineName, machinePassword);
         setSuccessResult();
      } catch (AdFault e) {
         // The warning message omits the exception, which is attached only in the debug log entry.
         String message = String.format("Error: fail to execute ResetAdDomainPasswordAction. AD domain FQDN:%s, machineName:%s",
                                        adSpec.adConnId.fqdn, machineName);
         logger.warn(message);
         if (logger.isDebugEnabled()){
            logger.debug(message, e);
         }
         // toCPException converts the AdFault so the failure is recorded in the action's
         // CPException form.
         setFailedResult(toCPException(e));
      }

      // Called after either result is set; an exception other than AdFault skips it.
      notifyTaskReady();

   }

   public String getConnectedAdController(){ return connectedAdController; }
}
