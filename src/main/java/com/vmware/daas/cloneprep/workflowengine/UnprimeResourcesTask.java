/*
 * Runs the top-level unprime workflow. The constructor connects to VC through the subsystem
 * factory with the spec's connection settings and checks that the version is supported. It then
 * derives one debug-setting helper and builds two links in order. The first link runs internal-VM
 * lookup tasks, one per compute override or a single one for the whole spec. Its post-execute
 * callback adds an UnprimeInternalVmsTask to the second link's action for each lookup that needs
 * work. The second action starts with only a placeholder NoOpTask, and the shared dynamicAction
 * field lets the callback reach it. Because its sub-tasks are only known at run time, the task
 * starts with the initial share count for dynamic tasks.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupSpec;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.ComputeOverrideSpec;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.VcConfig;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcSubsystemFactory;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Top level task for unpriming tasks
 */
public class UnprimeResourcesTask extends ProgressRegisterableTask implements ActionListGenerator {
   private final IVcSubsystem     vcSubsystem;
   private final ServiceEndPoint  srvEndpoint;
   private final ResourcePrimingSpec unprimeSpec;
   private VcConfig.VcConnectionSpec vcSpec;
   private DebugSettingHelper         debugSetting;
   private static final Logger    logger = Logger.getLogger(UnprimeResourcesTask.class);
   /**
    * Assigned by createDynamicActionLink during build and read by the lookup callback. The
    * callback runs only at execution, so the field is set by then.
    */
   private ExecuteMultipleTasksAction dynamicAction;

   public UnprimeResourcesTask(Request request,
         ResourcePrimingSpec unprimeSpec) throws CPException {
      super(request);
      Assert.notNull(unprimeSpec, "ResourcePrimingSpec is null");
      this.unprimeSpec = unprimeSpec;

      // The connection spec's fields are read without null checks. A null parentsDisabled counts
      // as false through Boolean.TRUE.equals.
      vcSpec = unprimeSpec.vcConnSpec;
      VimClientConfig vcConfig =
            new VimClientConfig(vcSpec.vcConnId.urlEndPoint, vcSpec.vcConnId.userName,
                  vcSpec.password, true, vcSpec.sslCertThumbprint, vcSpec.sslCertThumbprintAlgo,
                  vcSpec.computePolicies, vcSpec.featureSet, Boolean.TRUE.equals(vcSpec.parentsDisabled));
      vcSubsystem = VcSubsystemFactory.getInstance().getVcSubsystem(vcConfig);
      Assert.notNull(vcSubsystem, "Unable to retrieve VcSubsystem from factory.");
      // Version support is validated before any debug lookup or action building touches the VC.
      vcSubsystem.getVcVersion().validateVersionSupport();
      // This one helper instance is shared by every UnprimeInternalVmsTask created later. Its
      // isCheckNeededForDebugState also steers which lookups count as needing work.
      debugSetting =
            new DebugSettingHelper(DebugSettingHelper.getEffectiveDebugInput(unprimeSpec, vcSubsystem), null);
      if (logger.isDebugEnabled()) {
         logger.debug("Debug mode Input is : " + debugSetting.getEffectiveInput());
      }
      // A single endpoint keyed by the VC URL, with type Other, is shared by both
      // ExecuteMultipleTasksAction instances.
      srvEndpoint =
            new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.Other, vcSpec.vcConnId.urlEndPoint);

      this.addActionLinks(build(vcSubsystem.getVcVersion()));
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass()
            .getSimpleName());
      // A fixed initial share count is used, since getActions cannot yet reflect the unprime tasks
      // added at run time.
      taskDo.setTotalShares(Util.getInitialSharesForDynamicTask());
      setTaskState(taskDo);
   }

   /**
    * A single image-link lock is built from the master VM's core properties of the un-overridden
    * spec. Every lookup task receives that same lock instance.
    */
   private ActionLink createActionLinkForInternalVmLookup() throws CPException {

      ComputeOverrideSpec[] computeOrides = unprimeSpec.computeOrideSpecs;
      final List<InternalVmLookupTask> lookupTaskList = new ArrayList<InternalVmLookupTask>();

      // Construct lock
      LockManager.InterTaskLock imageLinkReadLock =
            LockManager.createImageLinkLock(
               InternalVmLookupUtil.getMasterVmCoreProperties(vcSubsystem,
                     InternalVmLookupUtil.fromPrimingSpec(unprimeSpec)),
               InternalVmLookupTask.class);

      // Construct internal vm lookup tasks
      if ((computeOrides == null) || (computeOrides.length == 0)) {
         // A null or empty override array yields exactly one lookup over the whole spec; for
         // example, three overrides yield three lookup tasks instead.
         InternalVmLookupSpec lookupSpec = InternalVmLookupUtil.fromPrimingSpec(unprimeSpec);

         lookupTaskList.add(new InternalVmLookupTask(getRequest(),
               vcSubsystem,
               lookupSpec,
               true,
               InternalVmViewGenerator.PRIME_BEHAVIOR.UNPRIME,
               imageLinkReadLock));
      } else {
         for (ComputeOverrideSpec spec : computeOrides) {
            InternalVmLookupSpec lookupSpec = InternalVmLookupUtil.fromPrimingSpec(unprimeSpec, spec);

            lookupTaskList.add(new InternalVmLookupTask(getRequest(),
                  vcSubsystem,
                  lookupSpec,
                  true,
                  InternalVmViewGenerator.PRIME_BEHAVIOR.UNPRIME,
                  imageLinkReadLock));
         }
      }

      ExecuteMultipleTasksAction action =
            new ExecuteMultipleTasksAction(this,
                  lookupTaskList.toArray(new InternalVmLookupTask[lookupTaskList.size()]),
                  srvEndpoint);

      // lookupTaskList is the same list whose tasks the action executes, so the callback inspects
      // the finished lookups and their lookup specs.
      ActionLink actionLink = new ActionLink(action, null, new PostActionExecute() {

         @Override
         public void invoke(Action inheritAction) throws CPException {
            for (InternalVmLookupTask lookupTask : lookupTaskList) {
               if (InternalVmLookupUtil.workNeededForPriming(lookupTask, debugSetting.isCheckNeededForDebugState())) {
                  UnprimeInternalVmsTask unprimeTask =
                        new UnprimeInternalVmsTask(getRequest(),
                              unprimeSpec, lookupTask.getLookupSpec(), debugSetting);
                  // Appends to the second link's action. If no lookup needs work, that action runs
                  // only its placeholder NoOpTask.
                  dynamicAction.addTask(unprimeTask);
               }
            }
         }

      }, null);

      return actionLink;
   }

   private ActionLink createDynamicActionLink() throws CPException {

      List<NoOpTask> subTaskList = new ArrayList<NoOpTask>();
      // The placeholder gives the action at least one sub-task even when the lookup callback adds
      // nothing.
      subTaskList.add(new NoOpTask(getRequest()));

      ExecuteMultipleTasksAction action =
            new ExecuteMultipleTasksAction(this,
                  subTaskList.toArray(new NoOpTask[subTaskList.size()]),
                  srvEndpoint);

      // Stored for the lookup callback, which adds unprime tasks to this action instance.
      dynamicAction = action;

      ActionLink actionLink = new ActionLink(action, null, null, null);
      return actionLink;
   }

   /*
    * (non-Javadoc)
    *
    * @see
    * com.vmware.daas.cloneprep.workflowengine.ActionListGenerator#build(com
    * .vmware.daas.cloneprep.vcsubsystem.VcVersion)
    */
   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      List<ActionLink> links = new ArrayList<ActionLink>();
      if (version.isCompatibleWith_6_0_0()) {
         // The lookup link is listed first because its post-execute callback fills the action of
         // the dynamic link that follows it.
         links.add(createActionLinkForInternalVmLookup());
         links.add(createDynamicActionLink());
         return links;
      }
      // Reached only for VC versions not compatible with 6.0.0.
      throw new CPUnsupportedVcVersionException(VcVersion.VERSION_6_0_0, version);
   }
}
