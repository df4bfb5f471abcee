/*
 * Deletes a batch of clones on one vCenter. The constructor validates the delete spec and builds a
 * client config from the connection spec, which it uses to obtain a VC subsystem from the shared
 * factory. It rejects unsupported VC versions, then builds a single action that runs one
 * DeleteSingleCloneTask per clone UUID. The task state's total shares are computed last, from the
 * actions already added.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneDeleteSpec;
import com.vmware.daas.cloneprep.service.VcConfig;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcSubsystemFactory;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;
import com.vmware.daas.vimclient.Version;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DeleteClonesTask extends ProgressRegisterableTask implements ActionListGenerator {
   private static final Logger log = Logger.getLogger(DeleteClonesTask.class);

   private final IVcSubsystem vcSubsystem;
   private final CloneDeleteSpec deleteSpec;

   public DeleteClonesTask(final Request request, final CloneDeleteSpec deleteSpec)
      throws CPException {
      super(request);
      Assert.notNull(request, "Request is null");
      Assert.notNull(deleteSpec, "Deletion spec is null");
      // An AD connection spec is required only when AD work is not done out of band; otherwise it
      // may be null and is passed to the subtasks as is.
      if (!ClonePrepContext.get().isOutOfBandAdOperation()) {
         Assert.notNull(deleteSpec.adConnSpec, "Ad Connection Spec cannot be null");
      }
      Assert.notNull(deleteSpec.vcConnSpec, "VcConnectionSpec cannot be null");
      Assert.notNullOrEmpty(deleteSpec.cloneUUIDs, "Clone UUIDs must be supplied");
      Assert.notNull(deleteSpec.vcConnSpec.vcConnId, "VcConnectionSpec has null connection Id");

      VcConfig.VcConnectionSpec vcSpec = deleteSpec.vcConnSpec;
      // The field must be assigned before build runs below, because build reads deleteSpec.
      this.deleteSpec = deleteSpec;

      // A null parentsDisabled flag is treated as false.
      VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
         vcSpec.vcConnId.userName, vcSpec.password, true, vcSpec.sslCertThumbprint,
         vcSpec.sslCertThumbprintAlgo, vcSpec.computePolicies, vcSpec.featureSet,
         Boolean.TRUE.equals(vcSpec.parentsDisabled));
      this.vcSubsystem = VcSubsystemFactory.getInstance().getVcSubsystem(vcConfig);
      Assert.notNull(this.vcSubsystem, "vcSubsytem is null");
      VcVersion version = this.vcSubsystem.getVcVersion();
      // The version is validated before any subtask is created, so an unsupported VC fails before
      // any clone lookup is made.
      version.validateVersionSupport();
      addActionLinks(build(version));
      TaskStateDo taskDo =
         new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      // Shares are counted only after addActionLinks, so they cover the multi-task action built
      // above.
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      setTaskState(taskDo);
   }

   /**
    * One subtask is created per UUID, in array order, and a repeated UUID yields a second subtask.
    * Each subtask shares this task's VC subsystem and AD spec and looks up its own VM while it is
    * being constructed. All subtasks run inside a single ExecuteMultipleTasksAction.
    */
   private ActionLink createActionLinkForDeleteSingleCloneTask(final CloneDeleteSpec deleteSpec)
      throws CPException {
      List<DeleteSingleCloneTask> subTasks = new ArrayList<>();
      String[] cloneSpecs = deleteSpec.cloneUUIDs;
      Assert.notNullOrEmpty(cloneSpecs, "cloneUUIDs to be deleted must be supplied");
      for (String cloneUuid : cloneSpecs) {
         DeleteSingleCloneTask subTask = new DeleteSingleCloneTask(getRequest(), vcSubsystem,
            deleteSpec.adConnSpec, cloneUuid, deleteSpec.preserveAdAccount);
         subTasks.add(subTask);
      }
      ExecuteMultipleTasksAction action =
         new ExecuteMultipleTasksAction(this, subTasks.toArray(new DeleteSingleCloneTask[subTasks
            .size()]), ServiceEndPoint.OTHER);
      // No pre-execute callback is needed, because each subtask already holds its inputs.
      ActionLink actionLink = new ActionLink(action, null, null, null);
      return actionLink;
   }

   /**
    * Builds exactly one link for a VC compatible with 6.0.0; any other version throws
    * CPUnsupportedVcVersionException.
    */
   @Override
   public List<ActionLink> build(final VcVersion version) throws CPException {
      List<ActionLink> actionLinks = new ArrayList<>();
      // More granular version check based action list should be here
      if (version.isCompatibleWith_6_0_0()) {
         actionLinks.add(createActionLinkForDeleteSingleCloneTask(deleteSpec));
         return actionLinks;
      }
      throw new CPUnsupportedVcVersionException(Version.VERSION_6_0_0, version);
   }
}
