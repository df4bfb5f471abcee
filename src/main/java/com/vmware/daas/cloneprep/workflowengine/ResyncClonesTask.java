/*
 * Builds and runs the resync of a whole desktop pool against one vCenter connection. The
 * constructor checks the resync spec, gets a VC subsystem from the factory and rejects unsupported
 * versions. It then decides linked-clone mode once and builds two action links in order: one that
 * primes internal VMs, then one action that runs a ResyncSingleCloneWrapperTask for each
 * single-clone spec. The task state is created last, so its total shares cover every action that
 * build added.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.ProvisioningSelector;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneResyncSpec;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.SingleCloneResyncSpec;
import com.vmware.daas.cloneprep.service.VcConfig;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcSubsystemFactory;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;
import com.vmware.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * A task that orchestrates the resync workflow on a desktop pool.
 */
public class ResyncClonesTask extends ProgressRegisterableTask implements
         ActionListGenerator {

   /**
    * Comes from the factory for the connection config built in the constructor, and is handed to
    * every per-clone wrapper task.
    */
   private final IVcSubsystem vcSubsystem;
   private final ServiceEndPoint srvEndpoint;
   private final CloneResyncSpec resyncSpec;
   private String rpMoid;
   /**
    * Chosen once from the subsystem and the specs; the prime task gets its negation and each
    * wrapper gets it as is.
    */
   private final boolean isLC;

   /**
    * Constructor.
    *
    * @param request
    *           A handle to original request.
    * @param resyncSpec
    *           The clone resync specification.
    * @throws CPException
    *            If any error occurs.
    */
   public ResyncClonesTask(final Request request,
                           final CloneResyncSpec resyncSpec) throws CPException {
      super(request);

      // All spec checks run before the factory call, so a malformed spec fails before any VC
      // config or subsystem is created.
      Assert.notNull(resyncSpec, "CloneResyncSpec must not be null");
      Assert.notNull(resyncSpec.newMasterVmSpec,
               "NewMasterVmSpec must not be null");
      this.resyncSpec = resyncSpec;
      Assert.notNull(resyncSpec.computeSpec,
               "CloneResyncSpec contain null computeSpec");
      String resourcePoolId = resyncSpec.computeSpec.resourcePoolMoId;
      Assert.that(StringUtils.isNotEmpty(resourcePoolId),
               "ResourcePoolId must be supplied");
      Assert.notNull(resyncSpec.storageSpec,
               "StorageSpec must be supplied.");
      // Step 1. Create the VCSubsystem for this task.
      Assert.notNull(resyncSpec.vcConnSpec, "VcConnectionSpec is null");
      VcConfig.VcConnectionSpec vcSpec = resyncSpec.vcConnSpec;
      Assert.notNull(resyncSpec.vcConnSpec.vcConnId,
                     "VcConnectionSpec has null connection Id");

      // The last argument is true only for Boolean.TRUE, so a null parentsDisabled counts as
      // false.
      VimClientConfig vcConfig =
               new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
                        vcSpec.vcConnId.userName,
                        vcSpec.password, true, vcSpec.sslCertThumbprint,
                        vcSpec.sslCertThumbprintAlgo,
                        vcSpec.computePolicies,
                        vcSpec.featureSet,
                        Boolean.TRUE.equals(vcSpec.parentsDisabled));
      srvEndpoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.Other,
               resyncSpec.vcConnSpec.vcConnId.urlEndPoint);

      this.vcSubsystem = VcSubsystemFactory.getInstance()
               .getVcSubsystem(vcConfig);

      Assert.notNull(this.vcSubsystem,
                     "Unable to retrieve VcSubsystem from factory.");
      // Rejects an unsupported vCenter version before any action link is built.
      this.vcSubsystem.getVcVersion().validateVersionSupport();

      this.rpMoid = this.resyncSpec.computeSpec.resourcePoolMoId;

      // Must be set before build runs below, because both link builders read isLC.
      isLC = ProvisioningSelector.isLC(vcSubsystem, this.resyncSpec,
               this.resyncSpec.singleCloneSpecs,
               this.resyncSpec.newMasterVmSpec);

      // build action links
      this.addActionLinks(this.build(this.vcSubsystem.getVcVersion()));

      // Created after the links are added, so the share total reflects all actions from build.
      TaskStateDo taskDo =
               new BaseTaskStateDo(UUID.randomUUID().toString(),
                        this.getClass().getSimpleName());
      taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
      this.setTaskState(taskDo);
   }

   private ActionLink
            createActionLinkForPrimeInternalVmsTask() throws CPException {

      // The priming spec is derived from the resync spec, and the last argument passes !isLC to
      // the prime task.
      ResourcePrimingSpec primeSpec = Util.toPrimingSpec(this.resyncSpec);
      PrimeResourcesTask primeTask =
               new PrimeResourcesTask(this.getRequest(), primeSpec,
                        this.resyncSpec.markAsPrimed, !isLC);

      // Wraps the lone prime task in a multi-task action on the VC endpoint; the link has no
      // pre-execute callback.
      ExecuteMultipleTasksAction action =
               new ExecuteMultipleTasksAction(this,
                        new Task[] { primeTask },
                        srvEndpoint);

      ActionLink actionLink = new ActionLink(action, null, null, null);
      return actionLink;
   }

   private ActionLink
            createActionLinkForResyncSingleCloneWrapperTask()
                     throws CPException {

      // Gives one wrapper task per entry, in array order; all of them run under a single action.
      SingleCloneResyncSpec[] cloneSpecs = this.resyncSpec.singleCloneSpecs;

      List<ResyncSingleCloneWrapperTask> subTasks =
               new ArrayList<ResyncSingleCloneWrapperTask>();
      for (SingleCloneResyncSpec cloneSpec : cloneSpecs) {

         ResyncSingleCloneWrapperTask subTask =
                  new ResyncSingleCloneWrapperTask(getRequest(),
                           this.vcSubsystem, this.isLC,
                           this.resyncSpec, cloneSpec);
         subTasks.add(subTask);
      }
      // Built from the same VC URL as the srvEndpoint field, so the two endpoints are equal by
      // type and case-insensitive URL.
      ServiceEndPoint srvEndpoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.Other,
               this.resyncSpec.vcConnSpec.vcConnId.urlEndPoint);
      ExecuteMultipleTasksAction action =
               new ExecuteMultipleTasksAction(this,
                        subTasks.toArray(new ResyncSingleCloneWrapperTask[subTasks.size()]),
                        srvEndpoint);

      ActionLink actionLink = new ActionLink(action, null, null, null);

      return actionLink;
   }

   @Override
   public List<ActionLink> build(final VcVersion version) throws CPException {
      List<ActionLink> links = new ArrayList<ActionLink>();

      // On 6.0.0-compatible versions the priming link is added before the per-clone resync link,
      // and older versions throw CPUnsupportedVcVersionException.
      if (version.isCompatibleWith_6_0_0()) {

         links.add(createActionLinkForPrimeInternalVmsTask());
         links.add(createActionLinkForResyncSingleCloneWrapperTask());
      } else {
         throw new CPUnsupportedVcVersionException(VcVersion.VERSION_6_0_0, version);
      }

      return links;
   }

}
