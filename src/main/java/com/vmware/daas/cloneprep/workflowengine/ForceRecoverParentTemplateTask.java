/*
 * A RecoverParentTemplateTask subtype that only forwards its arguments to the parent constructor,
 * so all of its behaviour is inherited and only its type differs.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;

public class ForceRecoverParentTemplateTask extends RecoverParentTemplateTask {
   public ForceRecoverParentTemplateTask(final Request request, final IVcSubsystem vc,
      final CPVirtualMachine parentVm, final RecoverParentTemplateTask.RemediationAction operation)
      throws CPException {
      super(request, vc, parentVm, operation);
   }
}
