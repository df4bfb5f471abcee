/*
 * Assembles a priming workflow for the internal VMs of a master VM on a vCenter compatible with
 * 6.0.0. The workflow has a folder-creation action, a lookup action, and placeholder actions for
 * the internal template, replicas and parents; the replica and parent placeholders are built only
 * when doItOnly is false. Each placeholder action starts with a single NoOpTask. When the lookup
 * reports work, its callback appends PrepareInternalTemplateTask, PrepareReplicaTask and
 * PrepareParentTemplateTask instances and recomputes the task's shares. Post-action callbacks then
 * pass data forward: the internal template callback gives its VM and snapshot moids to every
 * replica task, and the replica callback stores each replica's result in a PrimeInfo that it
 * shares with the parent tasks depending on that replica.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupSpec;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.internalvm.PrimeHelper;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.ComputePolicy;
import com.vmware.daas.cloneprep.service.Feature;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.SourceTemplateSpec;
import com.vmware.daas.cloneprep.service.VcConfig;
import com.vmware.daas.cloneprep.vapisubsystem.IVapiSubsystem;
import com.vmware.daas.cloneprep.vapisubsystem.VapiSubsystemFactory;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcSubsystemFactory;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PrimeInternalVmsTask extends Task implements ActionListGenerator {

   private final Logger logger = Logger.getLogger(PrimeInternalVmsTask.class);

   private final IVcSubsystem vcSubsystem;
   /**
    * Set only when the feature set supports compute policies and the connection spec enables them;
    * otherwise it stays null, and parent template tasks receive that null.
    */
   private IVapiSubsystem vapiSubsystem;
   private final ServiceEndPoint srvEndpoint;
   private VcConfig.VcConnectionSpec vcSpec;

   /**
    * Moids of the internal template VM and its snapshot that replicas clone from. They are set at
    * lookup time when an internal template already exists, and overwritten from the
    * PrepareInternalTemplateTask result in the internal template post-action.
    */
   private String sourceVmMoId;
   private String sourceVmSnapshotMoId;
   /**
    * Collects one PrimeInfo per replica task, holding the parent proposals that depend on that
    * replica and, after the replica action, the replica VM and snapshot moid.
    */
   private final PrimeHelper primeHelper = new PrimeHelper();

   /**
    * Resource pool moid from the compute spec, passed to folder creation and to the debug-state
    * check for an existing internal template.
    */
   private String rpMoid;
   private final ResourcePrimingSpec primeSpec;

   private final InternalVmLookupSpec lookupSpec;
   private final boolean createParents;
   /**
    * When true the workflow ends after the internal template: no replica or parent actions are
    * built, and each callback returns before touching them.
    */
   private final boolean doItOnly;
   private final boolean tagAsPrimed;

   /**
    * Created by build, each holding only its NoOpTask placeholder until the lookup callback
    * appends real tasks; the replica and parent actions stay null when doItOnly is true.
    */
   private ExecuteMultipleTasksAction dynamicInternalTemplateAction;
   private ExecuteMultipleTasksAction dynamicReplicaVmAction;
   private ExecuteMultipleTasksAction dynamicParentVmAction;
   /**
    * The placeholder of every dynamic action that was created, kept so their shares can be reset
    * once real work is known.
    */
   private final List<NoOpTask> noOpTaskList = new ArrayList<>();

   /**
    * A parent task and the replica it depends on map to the same PrimeInfo object, which is how a
    * replica's result reaches its parents.
    */
   private Map<PrepareReplicaTask,PrimeHelper.PrimeInfo> replica2HelperMap = new HashMap<>();
   private Map<PrepareParentTemplateTask, PrimeHelper.PrimeInfo> parent2HelperMap = new HashMap<>();

   private final DebugSettingHelper debugSetting;

   public PrimeInternalVmsTask(Request request,
                               ResourcePrimingSpec primeSpec,
                               boolean tagAsPrimed,
                               InternalVmLookupSpec lookupSpec,
                               boolean createParents,
                               boolean doItOnly,
                               DebugSettingHelper debugSetting) throws CPException {
      super(request);
      Assert.notNull(primeSpec, "ResourcePrimingSpec is null");
      this.primeSpec = primeSpec;
      this.vcSpec = primeSpec.vcConnSpec;
      this.createParents = createParents;
      this.doItOnly = doItOnly;
      this.tagAsPrimed = tagAsPrimed;
      Assert.notNull(debugSetting, "debugSetting is null");
      Assert.notNull(debugSetting.getEffectiveInput(), "debugSetting effectiveInput is null");
      this.debugSetting = debugSetting;

      // Boolean.TRUE.equals makes a null parentsDisabled count as false.
      VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
                                                     vcSpec.vcConnId.userName,
                                                     vcSpec.password,
                                                     true,
                                                     vcSpec.sslCertThumbprint,
                                                     vcSpec.sslCertThumbprintAlgo,
                                                     vcSpec.computePolicies,
                                                     vcSpec.featureSet,
                                                     Boolean.TRUE.equals(vcSpec.parentsDisabled));
      if (Feature.COMPUTE_POLICY.isSupported(vcSpec.featureSet)
          && ComputePolicy.isEnabled(vcSpec.computePolicies)) {
         this.vapiSubsystem = VapiSubsystemFactory.getInstance().getVapiSubsystem(vcConfig);
      }
      this.vcSubsystem = VcSubsystemFactory.getInstance().getVcSubsystem(vcConfig);
      this.srvEndpoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.Other, vcSpec.vcConnId.urlEndPoint);
      this.rpMoid = primeSpec.computeSpec.resourcePoolMoId;

      Assert.notNull(primeSpec.masterVmSpec, "Master VM Spec is null");
      Assert.that(primeSpec.masterVmSpec.vmMoId != null || primeSpec.masterVmSpec.vmInstanceUuid != null,
                  "Master VM moid or instance uuid must be supplied");
      Assert.notNull(lookupSpec, "InternalVmLookupSpec is null");
      this.lookupSpec = lookupSpec;

      // build reads lookupSpec, rpMoid and primeSpec.masterVmSpec, so every assignment and
      // assertion above must come first; an unsupported vCenter version throws here and the task
      // is never created.
      this.addActionLinks(this.build(vcSubsystem.getVcVersion()));

      // Starts from the generic initial share count for a dynamic task; the lookup callback
      // replaces it with the total over all actions once real work is known.
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      taskDo.setTotalShares(Util.getInitialSharesForDynamicTask());
      setTaskState(taskDo);
   }

   /**
    * Wraps one CreateInternalVmFoldersTask for the master VM and resource pool in its own action,
    * with no post-action callback.
    */
   private ActionLink createActionLinkForFolderCreation(SourceTemplateSpec masterVmSpec) throws CPException {
      Assert.notNull(masterVmSpec, "SourceTemplateSpec is null");
      CreateInternalVmFoldersTask subTask = new CreateInternalVmFoldersTask(getRequest(), vcSubsystem, masterVmSpec, rpMoid);
      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this, new Task[] { subTask }, srvEndpoint);
      ActionLink actionLink = new ActionLink(action, null, null, null);
      return actionLink;
   }

   // If any dynamic action holds real work besides its placeholder, reset the shares of the "NoOp" placeholders.
   private void resetNoOpTasksIfNecessary() {
      List<ExecuteMultipleTasksAction> actions = new ArrayList<>();
      actions.add(dynamicInternalTemplateAction);
      actions.add(dynamicReplicaVmAction);
      actions.add(dynamicParentVmAction);
      boolean substantialWorkNeeded = false;
      for (ExecuteMultipleTasksAction emta : actions) {
         // Each dynamic action is created with exactly one NoOpTask, so more than one task means
         // the lookup callback appended real work; a null action (replica or parent under
         // doItOnly) is skipped.
         if (emta != null && emta.getTasks().length > 1) {
            substantialWorkNeeded = true;
            break;
         }
      }
      if (substantialWorkNeeded) {
         // Once any action has real work, the placeholders of all dynamic actions are reset,
         // including those of actions that received nothing; if none has real work, every
         // placeholder keeps its shares.
         for (NoOpTask noOpTask : noOpTaskList) {
            if (noOpTask != null) {
               noOpTask.resetActionShares();
            }
         }
      }
   }

   /**
    * tagAsPrimed selects the PRIME or NO_OP behavior for the lookup. The callback fills the
    * dynamic action fields, which build creates after this link but before any action runs.
    */
   private ActionLink createActionLinkForInternalVmLookup(boolean tagAsPrimed) throws CPException {
      final InternalVmLookupTask lookupTask = new InternalVmLookupTask(
                                                  this.getRequest(),
                                                  this.vcSubsystem,
                                                  this.lookupSpec,
                                                  true,
                                                  tagAsPrimed
                                                     ? InternalVmViewGenerator.PRIME_BEHAVIOR.PRIME
                                                     : InternalVmViewGenerator.PRIME_BEHAVIOR.NO_OP,
                                                  null);
      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
                                                                         new InternalVmLookupTask[]{lookupTask},
                                                                         srvEndpoint);
      ActionLink actionLink = new ActionLink(action, null, new PostActionExecute() {

         @Override
         public void invoke(Action inheritAction) throws CPException {
            // When the lookup reports no priming work, the dynamic actions keep only their
            // placeholders and the shares stay at their initial value. The internal template is
            // handled first so that sourceVmMoId is known when replica tasks are created.
            if (InternalVmLookupUtil.workNeededForPriming(lookupTask, debugSetting.isCheckNeededForDebugState())) {
               handleInternalTemplateActionPostLookup(lookupTask);
               handleReplicaAndParentVmActionPostLookup(lookupTask);
               resetNoOpTasksIfNecessary();

               // This task is now smart enough to know how much work it needs. Reflect the same in its share count.
               taskState.setTotalShares(Util.getTotalShares(getActions()));
            }
         }
      }, null);
      return actionLink;
   }

   /**
    * For an existing template, its moid and single snapshot become the clone source, and a
    * PrepareInternalTemplateTask is added only if its debug state or disabled methods need
    * changing. With no template, one is always added, using a debug helper built without a VM.
    * Either way, at most one task is added per call.
    */
   private void handleInternalTemplateActionPostLookup(InternalVmLookupTask lookupTask) throws CPException {
      CPVirtualMachine it = lookupTask.getExistingInternalTemplate();
      if (it != null) {
         if (logger.isDebugEnabled()) {
            logger.debug("Handle internal template action post look up for existing Internal Template VM: " + it.getMoid());
         }
         this.sourceVmMoId = it.getMoid();
         List<SnapshotTree> itSs = it.getVmSnapshots();
         Assert.notNull(itSs, "Found no snapshot on internal temaplate: " + this.sourceVmMoId);
         // Exactly one snapshot is required; zero or several fail the assertion, so the snapshot
         // to clone from is never ambiguous.
         Assert.that(itSs.size() == 1, "Found " + itSs.size() + " snapshots on internal template: " + this.sourceVmMoId);
         this.sourceVmSnapshotMoId = itSs.get(0).getMoid();

         DebugSettingHelper debugHelper = new DebugSettingHelper(this.debugSetting.getEffectiveInput(), it);
         ChangeDebugStateAndDisableMethods debugUtil = new ChangeDebugStateAndDisableMethods(this,
                                                                                             this.vcSubsystem,
                                                                                             debugHelper,
                                                                                             this.rpMoid);
         if (debugUtil.isChangeDebugStateAndDisabledMethodsNeeded()) {
            PrepareInternalTemplateTask itTask = new PrepareInternalTemplateTask(this.getRequest(), this.vcSubsystem, this.primeSpec, debugHelper);
            this.dynamicInternalTemplateAction.addTask(itTask);
         }
      } else {
         DebugSettingHelper debugHelper = new DebugSettingHelper(this.debugSetting.getEffectiveInput(), null);
         PrepareInternalTemplateTask itTask = new PrepareInternalTemplateTask(this.getRequest(), this.vcSubsystem, this.primeSpec, debugHelper);
         this.dynamicInternalTemplateAction.addTask(itTask);
      }
   }

   /**
    * Adds one PrepareReplicaTask per proposed replica and, unless parent work is off, one
    * PrepareParentTemplateTask per dependent parent proposal whose host is usable.
    */
   private void handleReplicaAndParentVmActionPostLookup(InternalVmLookupTask lookupTask) throws CPException {
      if (this.doItOnly) {
         return;
      }
      InternalVmViewGenerator.ProposedInternalVmView proposedView = lookupTask.getProposedView();

      // Values of replicaSpecs and parentSpecs indicate remaining work.
      List<InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec> proposedReplicas = proposedView.getProposedReplicaVmSpecs();
      for (InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec proposedReplicaSpec : proposedReplicas) {
         PrepareReplicaTask subTask = new PrepareReplicaTask(getRequest(),
                                                             this.vcSubsystem,
                                                             this.primeSpec,
                                                             proposedReplicaSpec,
                                                             lookupTask.getLookupSpec().computeOrrideSpec,
                                                             this.debugSetting);
         PrimeHelper.PrimeInfo pInfo = new PrimeHelper.PrimeInfo();
         pInfo.parentProposals = proposedView.getDependentParentVmSpecs(proposedReplicaSpec);
         this.primeHelper.addPrimeInfo(pInfo);
         this.replica2HelperMap.put(subTask, pInfo);

         // Only an existing internal template supplies these values here; otherwise they are still
         // null, and the internal template post-action sets them on every replica task after the
         // template is prepared.
         if (this.sourceVmMoId != null && this.sourceVmSnapshotMoId != null) {
            subTask.setSourceVmMoId(this.sourceVmMoId);
            subTask.setSourceVmSnapshotMoId(this.sourceVmSnapshotMoId);
         }
         this.dynamicReplicaVmAction.addTask(subTask);
      }

      // Parent tasks are skipped only when createParents is false and the effective debug input is
      // NA, so a non-NA debug state still produces parent tasks. The replica post-action tests the
      // same condition and must stay in step with it.
      if (!this.createParents && VcConstants.INTERNAL_VM_DEBUG_STATE.NA.equals(this.debugSetting.getEffectiveInput())) {
         return; // No Parent work needed.
      }

      // Walks every PrimeInfo collected above, so each parent task is mapped to the PrimeInfo of
      // its replica. Example: two replicas with three and two dependent parents, all on usable
      // hosts, give five parent tasks.
      for (PrimeHelper.PrimeInfo pInfo : this.primeHelper.getPrimeInfos()) {
         for (InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec proposedParentSpec : pInfo.parentProposals) {
            CPHost host = this.vcSubsystem.getHostByMoid(proposedParentSpec.placementSpec.getHostMoid());
            // Unavailable hosts and failover hosts are skipped with a warning, so there can be
            // fewer parent tasks than proposals. A host with no cluster aborts the whole callback
            // with a CPException.
            if (!host.isAvailableForProvisioning()) {
               this.logger.warn("Skip Host: " + host.getMoid() + " is currently not availabe for provisioning.");
               continue;
            }

            CPComputeResource cluster = this.vcSubsystem.getClusterForHost(host.getMoid());
            if (cluster == null) {
               throw new CPException("Failed to retrieve Cluster for host " + host.getMoid());
            }
            if (cluster.isFailoverHost(host.getMoid())) {
               this.logger.warn("Skip Host: " + host.getMoid()
                  + " is currently failover host, cannot used for provisioning");
               continue;
            }

            PrepareParentTemplateTask subTask = new PrepareParentTemplateTask(getRequest(),
                                                                              this.vcSubsystem,
                                                                              this.vapiSubsystem,
                                                                              this.primeSpec,
                                                                              proposedParentSpec,
                                                                              this.lookupSpec.computeOrrideSpec,
                                                                              this.debugSetting,
                                                                              this.createParents);
            this.dynamicParentVmAction.addTask(subTask);
            this.parent2HelperMap.put(subTask, pInfo);
         }
      }
   }

   /**
    * Creates the placeholder action for one internal VM type, stores it in the matching field, and
    * attaches that type's post-action.
    */
   private ActionLink createDynamicActionLink(InternalVmType type) throws CPException {
      List<NoOpTask> subTaskList = new ArrayList<>();
      // Placeholder shares are 332 for the internal template, 540 for a replica and 165 for any
      // other type; with CBRC enabled a replica gets 540 + 500 = 1040.
      int placeholderShares = (type == InternalVmType.INTERNAL_TEMPLATE) ? 332 : (type == InternalVmType.REPLICA ? 540 : 165);
      // Replicas get extra placeholder shares when CBRC is enabled.
      if (type == InternalVmType.REPLICA && primeSpec.computeSpec.enableCBRC == true) {
         placeholderShares += 500;
      }
      NoOpTask noOpTask = new NoOpTask(getRequest(), placeholderShares);
      subTaskList.add(noOpTask);

      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this, subTaskList.toArray(new NoOpTask[subTaskList.size()]), srvEndpoint);
      switch (type) {
         case INTERNAL_TEMPLATE:
            this.dynamicInternalTemplateAction = action;
            break;
         case REPLICA:
            this.dynamicReplicaVmAction = action;
            break;
         case PARENT:
            this.dynamicParentVmAction = action;
            break;
         // Any type other than the three listed throws before its placeholder is registered in
         // noOpTaskList.
         default:
            throw new CPException("Invalid Internal VM type: " + type.name());
      }

      this.noOpTaskList.add(noOpTask);

      ActionLink actionLink = new ActionLink(action, null, this.getPostActionExecute(type), null);
      return actionLink;
   }

   /**
    * A null result gives the ActionLink no callback.
    */
   private PostActionExecute getPostActionExecute(InternalVmType type) {
      switch (type) {
         case INTERNAL_TEMPLATE:
            return this.getITPostActionExecute();
         case REPLICA:
            return this.getReplicaPostActionExecute();
         case PARENT: // No post action for parents
            return null;
         default:
            return null;
      }
   }

   /**
    * Runs after the internal template action, taking the moids from the first
    * PrepareInternalTemplateTask in it and passing them to every replica task.
    */
   private PostActionExecute getITPostActionExecute() {
      return new PostActionExecute() {

         @Override
         public void invoke(Action inheritAction) throws CPException {
            // The task list also holds the NoOpTask placeholder, hence the type check. If no
            // PrepareInternalTemplateTask was added (an existing template needing no change), the
            // moids found at lookup time stay in place.
            for (Task subTask : dynamicInternalTemplateAction.getTasks()) {
               if (subTask instanceof PrepareInternalTemplateTask) {
                  PrepareInternalTemplateTask itTask = (PrepareInternalTemplateTask) subTask;
                  sourceVmMoId = itTask.getInternalTemaplateMoId();
                  sourceVmSnapshotMoId = itTask.getInternalTemaplateSnapshotMoId();
                  break;
               }
            }

            // Under doItOnly no replica action exists, so the method must return before reading
            // dynamicReplicaVmAction.
            if (doItOnly) {
               return;
            }

            for (Task subTask : dynamicReplicaVmAction.getTasks()) {
               if (subTask instanceof PrepareReplicaTask) {
                  PrepareReplicaTask replicaTask = (PrepareReplicaTask) subTask;
                  // This overwrites any source set at lookup time, so replicas clone from the
                  // template as it stands after this step.
                  replicaTask.setSourceVmMoId(sourceVmMoId);
                  replicaTask.setSourceVmSnapshotMoId(sourceVmSnapshotMoId);
               }
            }
         }
      };
   }

   /**
    * Stores each replica's resulting VM and snapshot in its PrimeInfo, then gives them to every
    * parent task mapped to that same PrimeInfo.
    */
   private PostActionExecute getReplicaPostActionExecute() {
      return new PostActionExecute() {

         @Override
         public void invoke(Action inheritAction) throws CPException {
            if (doItOnly) {
               return;
            }

            for (Task subTask : dynamicReplicaVmAction.getTasks()) {
               if (subTask instanceof PrepareReplicaTask) {
                  PrepareReplicaTask replicaTask = (PrepareReplicaTask) subTask;
                  // Every PrepareReplicaTask in this action was put into replica2HelperMap just
                  // before it was added, so this lookup finds its PrimeInfo.
                  PrimeHelper.PrimeInfo pInfo = replica2HelperMap.get(replicaTask);
                  pInfo.replicaVm = replicaTask.getResultingReplicaVm();
                  pInfo.replicaSsMoId = replicaTask.getResultingSnapshotMoId();
               }
            }

            if (!createParents && VcConstants.INTERNAL_VM_DEBUG_STATE.NA.equals(debugSetting.getEffectiveInput())) {
               return; // No parent task
            }

            for (Task subTask : dynamicParentVmAction.getTasks()) {
               if (subTask instanceof PrepareParentTemplateTask) {
                  PrepareParentTemplateTask parentTask = (PrepareParentTemplateTask) subTask;
                  // The parent shares this PrimeInfo with the replica it depends on, so it carries
                  // the replica result stored in the loop above.
                  PrimeHelper.PrimeInfo pInfo = parent2HelperMap.get(parentTask);
                  parentTask.setReplicaVm(pInfo.replicaVm);
                  parentTask.setReplicaVmSnapshot(pInfo.replicaSsMoId);
               }
            }
         }
      };
   }

   /**
    * Returns links in order: folders, lookup, internal template, then replica and parent unless
    * doItOnly. Any version not compatible with 6.0.0 throws CPUnsupportedVcVersionException.
    * Because the constructor calls this, the dynamic action fields exist before any callback runs.
    */
   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      List<ActionLink> links = new ArrayList<ActionLink>();
      if (version.isCompatibleWith_6_0_0()) {
         links.add(createActionLinkForFolderCreation(this.primeSpec.masterVmSpec));
         links.add(createActionLinkForInternalVmLookup(tagAsPrimed));
         links.add(createDynamicActionLink(InternalVmType.INTERNAL_TEMPLATE));
         if (!this.doItOnly) {
            links.add(createDynamicActionLink(InternalVmType.REPLICA));
            links.add(createDynamicActionLink(InternalVmType.PARENT));
         }
         return links;
      }
      throw new CPUnsupportedVcVersionException(VcVersion.VERSION_6_0_0, version);
   }

   InternalVmLookupSpec getLookupSpec() {
      return lookupSpec;
   }
}
