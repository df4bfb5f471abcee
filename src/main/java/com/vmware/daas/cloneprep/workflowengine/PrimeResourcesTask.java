/*
 * Builds a two-step workflow that primes internal VMs for one vCenter connection: a lookup step
 * followed by a dynamic step that starts out holding only a NoOpTask. The lookup step runs one
 * InternalVmLookupTask per compute override spec, or a single one when there are none, and all of
 * them share one image-link lock. When the lookup action finishes, its PostActionExecute callback
 * checks the lookup results and the resync folder. If any work is needed, it appends a
 * PrimeInternalVmsWrapperTask to the dynamic action, which createDynamicActionLink stores in
 * dynamicAction. The constructor has to set vcSubsystem, debugSetting and srvEndpoint before it
 * calls build, because the lookup link and its callback use all three.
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

public class PrimeResourcesTask extends ProgressRegisterableTask implements ActionListGenerator {

   private final IVcSubsystem   vcSubsystem;
   private final ServiceEndPoint srvEndpoint;
   private VcConfig.VcConnectionSpec vcSpec;
   private final boolean        createParents;
   private ResourcePrimingSpec primeSpec;
   private DebugSettingHelper debugSetting;
   private boolean tagAsPrimed;

   private static final Logger logger = Logger.getLogger(PrimeResourcesTask.class);

   public PrimeResourcesTask(Request request,
                             ResourcePrimingSpec primeSpec,
                             boolean tagAsPrimed,
                             boolean createParents) throws CPException {

      super(request);

      // primeSpec is checked before vcConnSpec is read from it on the next lines, so a missing
      // spec fails with this message and not a NullPointerException.
      Assert.notNull(primeSpec, "ResourcePrimingSpec is null");
      this.primeSpec = primeSpec;
      this.vcSpec = primeSpec.vcConnSpec;
      this.createParents = createParents;
      this.tagAsPrimed = tagAsPrimed;

      // Setup VC Subsystem
      VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
               vcSpec.vcConnId.userName, vcSpec.password, true,
               vcSpec.sslCertThumbprint, vcSpec.sslCertThumbprintAlgo,
               vcSpec.computePolicies, vcSpec.featureSet, Boolean.TRUE.equals(vcSpec.parentsDisabled));
      vcSubsystem = VcSubsystemFactory.getInstance().getVcSubsystem(vcConfig);
      Assert.notNull(vcSubsystem, "Unable to retrieve VcSubsystem from factory.");
      // The version is validated here, before any action link exists, so build only ever sees a
      // version that this check has passed.
      vcSubsystem.getVcVersion().validateVersionSupport();
      // The effective debug input depends on both the priming spec and the connected subsystem.
      // The callback later reads its check-needed flag when judging each lookup result.
      debugSetting =
         new DebugSettingHelper(DebugSettingHelper.getEffectiveDebugInput(primeSpec, vcSubsystem),
                                null);
      if (logger.isDebugEnabled()) {
         logger.debug("Debug mode Input is : " + debugSetting.getEffectiveInput());
      }
      // Both the lookup action and the dynamic action run against this one endpoint, built from
      // the connection's URL.
      srvEndpoint  = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.Other,
                                         vcSpec.vcConnId.urlEndPoint);

      // Add Action links
      addActionLinks(build(vcSubsystem.getVcVersion()));

      // Creates TaskDo for this task. includes Initial share.
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass()
               .getSimpleName());
      // The total can't be counted from the actions as ProvisionClonesTask does, because the
      // wrapper task that does the real work is only added at run time. For that reason the task
      // starts with the initial share count for dynamic tasks.
      taskDo.setTotalShares(Util.getInitialSharesForDynamicTask());
      setTaskState(taskDo);
   }

   // Handles deciding if priming workflow is needed or not, based on VM's
   // current lookup state

   private ExecuteMultipleTasksAction dynamicAction;

   /**
    * Returns the lookup link. Its callback closes over lookupTaskList and lookupSpecList, so the
    * same lists that feed the lookup action are checked again after it runs.
    */
   private ActionLink createActionLinkForInternalVmLookup(
                  final ResourcePrimingSpec primeSpec,
                  final boolean tagAsPrimed) throws CPException {

      Assert.notNull(primeSpec, "ResourcePrimingSpec is null");

      ComputeOverrideSpec[] computeOrides = primeSpec.computeOrideSpecs;
      // check clone level lookup status
      final List<InternalVmLookupTask> lookupTaskList =
               new ArrayList<InternalVmLookupTask>();
      // One lock is built from the master VM's core properties and handed to every lookup task, so
      // all lookups for this image share it.
      final LockManager.InterTaskLock imageLinkReadLock =
         LockManager.createImageLinkLock(
            InternalVmLookupUtil.getMasterVmCoreProperties(vcSubsystem,
               InternalVmLookupUtil.fromPrimingSpec(primeSpec)), InternalVmLookupTask.class);
      final List<InternalVmLookupSpec> lookupSpecList =
               new ArrayList<InternalVmLookupSpec>();

      // A null or empty override array falls through to the single base lookup. With three
      // overrides, three specs and three tasks are created, one per override, and the base-only
      // spec is not looked up on its own.
      if (computeOrides != null && computeOrides.length != 0) {
         // a new task for each compute override spec
         for (ComputeOverrideSpec spec  : computeOrides) {
            InternalVmLookupSpec lookupSpec =
                     InternalVmLookupUtil.fromPrimingSpec(primeSpec, spec);
            lookupSpecList.add(lookupSpec);
            // tagAsPrimed picks the prime behavior: PRIME when true, NO_OP when false.
            lookupTaskList.add(new InternalVmLookupTask(getRequest(), vcSubsystem,
                     lookupSpec, true, tagAsPrimed ?
                              InternalVmViewGenerator.PRIME_BEHAVIOR.PRIME :
                              InternalVmViewGenerator.PRIME_BEHAVIOR.NO_OP, imageLinkReadLock));
         }
      } else {
         // only need one task
         InternalVmLookupSpec lookupSpec = InternalVmLookupUtil.fromPrimingSpec(primeSpec);
         lookupSpecList.add(lookupSpec);
         lookupTaskList.add(new InternalVmLookupTask(getRequest(), vcSubsystem,
                  lookupSpec, true, tagAsPrimed ?
                     InternalVmViewGenerator.PRIME_BEHAVIOR.PRIME :
                     InternalVmViewGenerator.PRIME_BEHAVIOR.NO_OP, imageLinkReadLock));
      }

      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
               lookupTaskList.toArray(new InternalVmLookupTask[lookupTaskList.size()]),
                                        srvEndpoint);

      ActionLink actionLink = new ActionLink(action,
                                             null, // No handling of success needed
                                             new PostActionExecute() {
         @Override
         public void invoke(Action inheritAction) throws CPException {

            boolean workNeeded = false;
            // A single lookup task that reports work is enough, so the loop stops at the first
            // one.
            for (InternalVmLookupTask lookupTask : lookupTaskList) {
               if (InternalVmLookupUtil.workNeededForPriming(
                        lookupTask, debugSetting.isCheckNeededForDebugState(), createParents)) {
                  // stop searching
                  workNeeded = true;
                  break;
               }
            }

            String folderMoid =
               Util.getResyncFolderMoId(vcSubsystem, primeSpec.computeSpec.resourcePoolMoId);
            // A missing resync folder forces the priming work even when every lookup found nothing
            // to do, because the wrapper task is what creates that folder.
            if (folderMoid == null) {
               if (logger.isDebugEnabled()) {
                  logger.debug("Cannot find folder: " + Util.getResyncVmFolderName() +
                               ". Set workNeeded to true to create it");
               }
               workNeeded = true;
            }

            // Add prime Internal VMs wrapper task to the dynamic action
            if (workNeeded) {
               // The wrapper receives every lookup spec, not just the ones whose lookup reported
               // work.
               PrimeInternalVmsWrapperTask wrapperTask = new PrimeInternalVmsWrapperTask(getRequest(),
                  primeSpec, tagAsPrimed, lookupSpecList.toArray(
                     new InternalVmLookupSpec[lookupSpecList.size()]), createParents, debugSetting);
               // dynamicAction is already set at this point, because build creates the dynamic
               // link right after this one, before any action runs.
               dynamicAction.addTask(wrapperTask);
            }
         }
      }, null);

      return actionLink;
   }

   /**
    * Create Dynamic Action Link
    *
    * @throws CPException
    */
   private ActionLink createDynamicActionLink() throws CPException {
      // to create a new Dynamic Task Action, add NoOpTask as subtask
      List<NoOpTask> subTaskList = new ArrayList<NoOpTask>();
      // The dynamic action is given a NoOpTask so that it starts with one subtask, which the
      // callback can then extend.
      subTaskList.add(new NoOpTask(this.getRequest()));

      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
                  subTaskList.toArray(new NoOpTask[subTaskList.size()]),
                  srvEndpoint);

      // assign to this task so it can be extended after lookup task
      dynamicAction = action;

      return new ActionLink(action, null, null, null);
   }

   /**
    * Core method that does workflow registration after evaluating conditions
    */
   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {

      List<ActionLink> links = new ArrayList<ActionLink>();

      // The order matters: the lookup link must come before the dynamic link, so that the callback
      // has filled the dynamic action before it runs.
      if (version.isCompatibleWith_6_0_0()) {

         // look up
         links.add(createActionLinkForInternalVmLookup(
                  primeSpec, tagAsPrimed));

         // dynamically extended
         links.add(createDynamicActionLink());

         return links;
      }

      // Any version that is not compatible with 6.0.0 fails here, naming 6.0.0 as the required
      // version.
      throw new CPUnsupportedVcVersionException(VcVersion.VERSION_6_0_0, version);
   }

}
