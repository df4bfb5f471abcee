/*
 * Builds a task that powers on a list of clones on one VC connection. The constructor validates
 * the spec and turns the connection spec into a VimClientConfig to get a VC subsystem. It then
 * checks the VC version and adds the action links from build. Finally it attaches a new task state
 * whose total shares are summed from those actions. build yields a single link, whose
 * ExecuteMultipleTasksAction runs one PowerOnSingleCloneTask per clone UUID against the shared
 * subsystem and service endpoint. The fields must be assigned before build is called, because the
 * link creation reads them.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneActivationSpec;
import com.vmware.daas.cloneprep.service.VcConfig;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcSubsystemFactory;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;
import com.vmware.daas.vimclient.Version;
import com.vmware.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Represents a task that activates (powers on) the given clones
 */
public class ActivateClonesTask extends ProgressRegisterableTask implements ActionListGenerator
{
   /**
    * ActivateClonesTask constructor
    *
    * @param request valid Request object
    * @param activateSpec input argument CloneActivationSpec
    */
   public ActivateClonesTask(final Request request,
                             final CloneActivationSpec activateSpec)
      throws CPException
   {
      super(request);

      // All of the spec, its connection spec, a non-empty UUID array and the connection id must be
      // present before any connection work starts.
      Assert.notNull(activateSpec, "Input clone uuids is null or empty");
      Assert.notNull(activateSpec.vcConnSpec, "VcConnectionSpec cannot be null");
      Assert.notNullOrEmpty(activateSpec.cloneUUIDs, "Clone UUIDs must be supplied");
      Assert.notNull(activateSpec.vcConnSpec.vcConnId, "VcConnectionSpec has null connection Id");

      VcConfig.VcConnectionSpec vcSpec = activateSpec.vcConnSpec;
      this.activateSpec = activateSpec;

      // A null parentsDisabled value is treated as false, because Boolean.TRUE.equals returns true
      // only for TRUE.
      final VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
                                                           vcSpec.vcConnId.userName,
                                                           vcSpec.password,
                                                           true,
                                                           vcSpec.sslCertThumbprint,
                                                           vcSpec.sslCertThumbprintAlgo,
                                                           vcSpec.computePolicies,
                                                           vcSpec.featureSet,
                                                           Boolean.TRUE.equals(vcSpec.parentsDisabled));
      vcSubsystem = VcSubsystemFactory.getInstance().
         getVcSubsystem(vcConfig);
      // The endpoint is keyed by the connection's URL and is handed to the action that runs the
      // sub-tasks.
      srvEndpoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.VirtualCenter, activateSpec.vcConnSpec.vcConnId.urlEndPoint);

      Assert.notNull(vcSubsystem, "vcSubsystem is null");
      VcVersion version = vcSubsystem.getVcVersion();
      // Runs the general version check first; build then also requires 6.0.0 compatibility.
      version.validateVersionSupport();

      // Must come after vcSubsystem, srvEndpoint and activateSpec are assigned, since the link
      // creation reads all three.
      addActionLinks(build(version));

      // generate the Task StateDo. It corresponds one-to-one with the task
      TaskStateDo taskDo = new BaseTaskStateDo(
         UUID.randomUUID().toString(),
         this.getClass().getSimpleName());

      // The total shares are computed from the actions just added, so this must follow
      // addActionLinks.
      taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
      this.setTaskState(taskDo);
   }

   /**
    * Each UUID yields its own sub-task sharing this task's request and subsystem; duplicates are
    * not removed, so three UUIDs (even repeated ones) give three sub-tasks inside one action and
    * one link.
    */
   private ActionLink createActinoLinkForPowerOnTasks(final CloneActivationSpec activateSpec)
      throws CPException
   {
      List<PowerOnSingleCloneTask> subTasks = new ArrayList<PowerOnSingleCloneTask>();
      final String[] cloneUuids = activateSpec.cloneUUIDs;
      Assert.notNullOrEmpty(cloneUuids, "cloneUUIDs to be activated must be supplied");
      for(String cloneUuid : cloneUuids)
      {
         final PowerOnSingleCloneTask subTask = new PowerOnSingleCloneTask(getRequest(),
            vcSubsystem,
            cloneUuid);
         subTasks.add(subTask);
      }

      final ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
         subTasks.toArray(new PowerOnSingleCloneTask[subTasks.size()]),
         srvEndpoint);

      // Has no pre- or post-action callbacks; through the ActionLink constructor, the action may
      // run only while the parent task result is still Incomplete.
      final ActionLink actionLink = new ActionLink(action, null, null, null);
      return actionLink;
   }

   @Override
   public List<ActionLink> build(VcVersion version)
      throws CPException
   {
      List<ActionLink> actionLinks = new ArrayList<ActionLink>();

      // Any version without 6.0.0 compatibility gets no links and raises
      // CPUnsupportedVcVersionException naming the required and actual versions.
      if (version.isCompatibleWith_6_0_0())
      {
         actionLinks.add(createActinoLinkForPowerOnTasks(activateSpec));
         return actionLinks;
      }
      else
      {
         throw new CPUnsupportedVcVersionException(Version.VERSION_6_0_0,
                                                   version);
      }
   }

   private final IVcSubsystem vcSubsystem;
   private final ServiceEndPoint srvEndpoint;
   private final CloneActivationSpec activateSpec;
}
