/*
 * Builds the provisioning workflow for a set of clones from one master VM. It checks the spec,
 * connects the VC subsystem and decides whether the request is for linked clones. It then adds two
 * action links in order: a priming step that wraps a PrimeResourcesTask, and a clone step with one
 * CreateSingleCloneWrapperTask per single-clone spec. The task's total shares are counted from the
 * built actions, so the links have to exist before the task state is set.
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
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.SingleCloneCreationSpec;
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
 * Encapsulates "Provision Clones" workflow. The children of this root action are
 * "Prime Internal VMs" and "Create Single Clone", in that order. Please see each
 * of those actions for details on their workflows.
 */
public class ProvisionClonesTask extends ProgressRegisterableTask implements ActionListGenerator {

   // Inputs
   private final IVcSubsystem    vcSubsystem;
   private final CloneProvisioningSpec provSpec;
   private final String          resourcePoolId;
   private final String          folderMoId;
   private final boolean         isLC; // Flag to indicate if its Linked clone request
   private InternalVmViewGenerator.ExistingInternalVmView postPrimedView;

   public ProvisionClonesTask(Request request,
                              CloneProvisioningSpec provSpec) throws CPException {

      super(request);

      // requestId is inherited and comes from the request passed to super, so this check can only
      // run after the super call.
      Assert.that(StringUtils.isNotEmpty(this.requestId), "RequestId must be supplied");
      Assert.notNull(provSpec, "ProvisioningSpec must not be null");

      this.provSpec = provSpec;
      Assert.notNull(provSpec.masterVmSpec, "MasterVmSpec must not be null");

      // Resource pool is required irrespective of cloning type
      Assert.notNull(provSpec.computeSpec, "ProvisioningSpec contain null computeSpec");
      // The resource pool is required for both linked and full clones. The next check rejects an
      // empty string as well as null.
      this.resourcePoolId = provSpec.computeSpec.resourcePoolMoId;
      Assert.that(StringUtils.isNotEmpty(this.resourcePoolId), "ResourcePoolId must be supplied");
      this.folderMoId = provSpec.folderMoid;

      Assert.notNull(provSpec.storageSpec, "StorageSpec must be supplied.");

      // Setup VC Subsystem
      Assert.notNull(provSpec.vcConnSpec, "VcConnectionSpec is null");
      VcConfig.VcConnectionSpec vcSpec = provSpec.vcConnSpec;
      // vcConnId is checked here because its urlEndPoint is read below and again in both link
      // builders.
      Assert.notNull(provSpec.vcConnSpec.vcConnId, "VcConnectionSpec has null connection Id");
      VimClientConfig vcConfig =
         new VimClientConfig(vcSpec.vcConnId.urlEndPoint, vcSpec.vcConnId.userName,
                  vcSpec.password, true, vcSpec.sslCertThumbprint, vcSpec.sslCertThumbprintAlgo,
                  vcSpec.computePolicies, vcSpec.featureSet, Boolean.TRUE.equals(vcSpec.parentsDisabled));
      this.vcSubsystem =
         VcSubsystemFactory.getInstance().getVcSubsystem(vcConfig);
      Assert.notNull(this.vcSubsystem, "vcSubsystem is null");
      VcVersion version = this.vcSubsystem.getVcVersion();
      // The version is validated before isLC is decided or any link is built.
      version.validateVersionSupport();

      // Determine whether this is a linked clone request
      this.isLC = ProvisioningSelector.isLC(this.vcSubsystem, provSpec,
                                              provSpec.singleCloneSpecs,
                                              provSpec.masterVmSpec);
      // Add Action links
      addActionLinks(build(version));

      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass()
               .getSimpleName());
      // Shares are summed over getActions(), so this must follow addActionLinks, or the total
      // would miss both steps.
      taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
      setTaskState(taskDo);
   }


   private ActionLink createActionLinkForPrimeInternalVmsTask() throws CPException {
      // The priming spec is derived from the provisioning spec, and PrimeResourcesTask asks the
      // factory for a subsystem again from that spec's connection.
      ResourcePrimingSpec primeSpec = Util.toPrimingSpec(this.provSpec);
      // markAsPrimed becomes tagAsPrimed, and createParents is !isLC. For example, a full-clone
      // request (isLC false) primes with createParents set to true.
      PrimeResourcesTask primeTask
               = new PrimeResourcesTask(
                  getRequest(), primeSpec, provSpec.markAsPrimed, !isLC);

      // Construct containing Execute multiple tasks action
      ServiceEndPoint srvEndpoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.Other,
                                                        this.provSpec.vcConnSpec.vcConnId.urlEndPoint);

      // The priming step is an action holding exactly one task, so it can run before the clone
      // action the same way the clone action runs.
      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
               new Task[] { primeTask }, srvEndpoint);
      ActionLink actionLink = new ActionLink(action, null, null, null);
      return actionLink;
   }


   private ActionLink createActionLinkForCreateSingleCloneWrapperTask() throws CPException {
      SingleCloneCreationSpec[] cloneSpecs = this.provSpec.singleCloneSpecs;
      // Instantiates tasks
      List<CreateSingleCloneWrapperTask> subTasks  = new ArrayList<CreateSingleCloneWrapperTask>();
      // Each single-clone spec gets its own wrapper: five specs give five wrapper tasks in one
      // action. Every wrapper shares the same vcSubsystem, isLC flag and provisioning spec.
      for (SingleCloneCreationSpec cloneSpec : cloneSpecs) {
         CreateSingleCloneWrapperTask subTask = new CreateSingleCloneWrapperTask(
                  getRequest(), this.vcSubsystem, this.isLC,
                  this.provSpec, cloneSpec);
         subTasks.add(subTask);
      }

      // Construct containing Execute multiple tasks action
      ServiceEndPoint srvEndpoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.Other,
                                                        this.provSpec.vcConnSpec.vcConnId.urlEndPoint);

      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
               subTasks.toArray(new CreateSingleCloneWrapperTask[subTasks.size()]), srvEndpoint);
      ActionLink actionLink = new ActionLink(action, null, null, null);
      return actionLink;
   }


   /**
    * Core method that does workflow registration after evaluating conditions
    */
   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {

      List<ActionLink> actionLinks = new ArrayList<ActionLink>();

      // Priming is added first, so the internal VMs are handled before any clone is created.
      if (version.isCompatibleWith_6_0_0()) {
         // Add prime Internal VMs
         actionLinks.add(createActionLinkForPrimeInternalVmsTask());

         // Add Clone creation
          actionLinks.add(createActionLinkForCreateSingleCloneWrapperTask());

         return actionLinks;
      }

      // Versions that are not compatible with 6.0.0 are rejected, naming 6.0.0 as the required
      // version.
      throw new CPUnsupportedVcVersionException(VcVersion.VERSION_6_0_0, version);
   }
}
