/*
 * Assembles an ordered list of action links that either reuse a parent VM already named in the
 * proposal or clone, configure, snapshot, power on and protect a new parent VM from a replica VM
 * snapshot. The constructor runs build at once against the VC version, so every link exists before
 * the replica or new parent identifiers are known. Each link's pre-execute callback reads shared
 * fields such as replicaVmMoId and parentVmMoId only when its action runs. The clone link's
 * post-execute callback stores the new parent moid, which every later link in the new-VM path
 * passes to its action, so the links must run in list order. setReplicaVm and setReplicaVmSnapshot
 * must be called before the clone link executes.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.AttachVmPolicyAction;
import com.vmware.daas.cloneprep.action.CreateCloneAction;
import com.vmware.daas.cloneprep.action.CreateSnapshotAction;
import com.vmware.daas.cloneprep.action.DisableDrsHaAction;
import com.vmware.daas.cloneprep.action.DisableVmMemoryUsageAlarmAction;
import com.vmware.daas.cloneprep.action.EnableForkParentAction;
import com.vmware.daas.cloneprep.action.NoOpAction;
import com.vmware.daas.cloneprep.action.PowerOnVmAction;
import com.vmware.daas.cloneprep.action.ReconfigParentVmCtkAction;
import com.vmware.daas.cloneprep.action.ToggleProtectEntityAction;
import com.vmware.daas.cloneprep.action.WaitForParentTemplateAction;
import com.vmware.daas.cloneprep.action.WaitForParentTemplateAction66;
import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.ProposedInternalVmView;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.ComputeOverrideSpec;
import com.vmware.daas.cloneprep.service.ComputePolicy;
import com.vmware.daas.cloneprep.service.DiskInfo.DeltaDiskFormatInfo;
import com.vmware.daas.cloneprep.service.DiskInfo.DiskType;
import com.vmware.daas.cloneprep.service.Feature;
import com.vmware.daas.cloneprep.service.ProvisioningDiskSpec;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.vapisubsystem.IVapiSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants.ExtraConfigKey;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants.GUEST_CUSTOMIZATION_STATE;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants.INTERNAL_VM_DEBUG_STATE;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk.DeltaDiskFormat;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk.RelocateDiskMoveOptions;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the actions that create and prepare a new parent VM template, or
 * reuse an existing parent VM.
 */
public class PrepareParentTemplateTask extends Task implements ProgressUpdateable, ActionListGenerator {

   private static final Logger logger = Logger.getLogger(PrepareParentTemplateTask.class);

   /**
    * VC access used during build to read version, features, VMs and clusters, and handed to every
    * action this task creates.
    */
   private IVcSubsystem vcSubsystem;

   /**
    * Used only by the policy-attach links; the constructor does not check it for null, so a null
    * value only matters when a policy link is built.
    */
   private IVapiSubsystem vapiSubsystem;

   /**
    * Supplies the existing parent moid through modSpec, and the host, datastore and proposed name
    * through placementSpec.
    */
   private final InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec parentVmProposal;
   private final ResourcePrimingSpec primeSpec;
   /**
    * Clone source fields, set through setReplicaVm and setReplicaVmSnapshot after construction and
    * read only inside the clone link's pre-execute callback.
    */
   private String replicaVmMoId;
   private CPVirtualMachine replicaVm;
   private String replicaVmSnapshotMoId;
   /**
    * Null at construction when no parent exists yet; the clone link's post-execute callback fills
    * it, and the pre-execute callbacks of later links read it at execution time.
    */
   private String parentVmMoId;
   /**
    * Set in build from the existing VM's first snapshot, or by the snapshot link's post-execute
    * callback for a new parent.
    */
   private String parentVmSnapshotMoId;
   private ProvisioningDiskSpec[] diskSpecs;
   /**
    * Resource pool moid copied from the compute spec; every action receives it, and it is also
    * used to find the parent folder and the enclosing cluster.
    */
   private String rpMoid;

   /**
    * True when the modification spec already names a parent VM moid; this selects the reuse branch
    * of build.
    */
   private final boolean foundExistingVM;
   private final DebugSettingHelper debugSetting;
   /**
    * When false and no parent exists, build emits a single no-op link instead of creating a
    * parent.
    */
   private final boolean createParents;

   public PrepareParentTemplateTask(Request request,
                                    IVcSubsystem vc,
                                    IVapiSubsystem vapi,
                                    ResourcePrimingSpec primeSpec,
                                    InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec parentVmProposal,
                                    ComputeOverrideSpec computeOride,
                                    DebugSettingHelper debugSetting,
                                    boolean createParents) throws CPException {

      super(request);
      // All checks run before any field is assigned, so a missing request id, VC subsystem,
      // proposal or compute data fails the constructor before build touches the VC.
      Assert.notNull(this.requestId, "Request Id is null");
      Assert.notNull(vc, "VC subsystem is null");
      Assert.notNull(parentVmProposal, "ProposedInternalVmSpec for parent VM is null");
      Assert.notNull(primeSpec, "PrimeSpec is null");
      Assert.notNull(primeSpec.cloneDiskSpecs, "ProvisioningDiskSpec is null");
      Assert.notNull(primeSpec.computeSpec, "ComputSpec is null");
      Assert.notNull(primeSpec.computeSpec.resourcePoolMoId, "ResourcePoolMoId is null");

      this.vcSubsystem = vc;
      this.vapiSubsystem = vapi;
      this.diskSpecs = primeSpec.cloneDiskSpecs;
      this.primeSpec = primeSpec;
      this.parentVmProposal = parentVmProposal;
      this.rpMoid = primeSpec.computeSpec.resourcePoolMoId;

      ProposedInternalVmView.InternalVmModificationSpec parentVmModSpec = parentVmProposal.modSpec;
      Assert.notNull(parentVmModSpec, "Proposed link is missing parent Vm modification spec");
      // A null moid here means a new parent must be created; a non-null moid makes foundExistingVM
      // true below.
      this.parentVmMoId = parentVmModSpec.getVmMoid();

      ProposedInternalVmView.InternalVmPlacementSpec parentVmPlacementSpec = parentVmProposal.placementSpec;
      Assert.notNull(parentVmPlacementSpec, "ParentVmPlacementSpec is null");
      this.foundExistingVM = (this.parentVmMoId != null);

      Assert.notNull(debugSetting, "debugSetting is null");
      this.debugSetting = debugSetting;
      this.createParents = createParents;

      // build runs before the replica setters can be called; this works only because the callbacks
      // defer reading replica and parent fields until their actions execute.
      addActionLinks(this.build(vcSubsystem.getVcVersion()));
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      // Total shares are summed over the links just added, so the task state has to be created
      // after addActionLinks.
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      setTaskState(taskDo);
   }

   /**
    * Placeholder link used when nothing needs to be done, so the task still carries at least one
    * action.
    */
   private ActionLink constructNoOpAction() {
      return NoOpAction.constructSimpleNoOpAction(this);
   }

   /**
    * Builds the link that toggles protection of the parent VM, passing the configured
    * disabled-method list and the enable flag chosen in build.
    */
   private ActionLink constructProtectParentVmAction(String moid, boolean enable) {

      String[] disabledMethods = VcConstants.PROTECT_PARENT_VM_DISABLED_METHODS;

      final ToggleProtectEntityAction protectVmAction = new ToggleProtectEntityAction(this, this.vcSubsystem,
                                                                                      MoType.VIRTUAL_MACHINE,
                                                                                      enable,
                                                                                      disabledMethods,
                                                                                      this.rpMoid);

      ActionLink actionLink = new ActionLink(
             protectVmAction,
             new PreActionExecute() {
                @Override
                public ActionInParam invoke() throws CPException {
                   // A non-null moid is a parent known when build ran and gets a 10-second
                   // TimeSpan; the new-VM path passes this.parentVmMoId while it is still null, so
                   // it reaches the else branch, which reads the field set by the clone callback
                   // and uses a zero TimeSpan plus the extra true flag.
                   if (moid != null) {
                      return new ToggleProtectEntityAction.ExecuteParam(moid, TimeSpan.fromSeconds(10));
                   } else {
                      return new ToggleProtectEntityAction.ExecuteParam(parentVmMoId, TimeSpan.fromSeconds(0), true);
                   }
                }
             },
             null,
             null);

      return actionLink;
   }

   /**
    * Builds the link that creates the parent VM as a new-child-disk clone of the replica snapshot,
    * placed on the proposal's datastore and host under a freshly generated name with the parent
    * prefix.
    */
   private ActionLink constructActionLinkForParentVmCreation() throws CPException {

      final ProposedInternalVmView.InternalVmPlacementSpec placementSpec = this.parentVmProposal.placementSpec;

      String parentVmName = Util.generateNameByPrefix(Util.getParentVmPrefix());
      Assert.that(StringUtils.isNotEmpty(parentVmName), "Parent Vm Proposed Name is missing.");

      String datastoreMoId = placementSpec.getDatastoreMoid();
      Assert.notNull(datastoreMoId, "Parent Vm datastore MoId is missing.");

      Assert.notNull(this.primeSpec.computeSpec, "ComputSpec is null");
      String resourcePoolMoId = primeSpec.computeSpec.resourcePoolMoId;
      Assert.notNull(resourcePoolMoId, "ResourcePoolMoId is null");

      final String hostMoId = placementSpec.getHostMoid();
      Assert.notNull(hostMoId, "hostMoId is null");
      String parentVmProfileId = this.primeSpec.cloneProfileId;

      // Format and grain size both come from the OS disk spec; when no format info is found the
      // grain size passed to the clone falls back to 4.
      DeltaDiskFormatInfo diskInfo = Util.getOsDeltaDiskFormatInfo(this.diskSpecs);
      DeltaDiskFormat diskFormat = Util.getOsDeltaDiskFormat(this.diskSpecs);

      // getParentVmDiskProfileId is evaluated here, so a prime spec with no OS_PERSISTENT disk
      // makes this method, build and therefore the constructor throw.
      final CreateCloneAction createParentAction =
            new CreateCloneAction(this,
                                  this.vcSubsystem,
                                  parentVmName,
                                  datastoreMoId,
                                  resourcePoolMoId,
                                  hostMoId,
                                  //Always clone-NC to do VMFork from a replica VM and on replica VM snapshot
                                  RelocateDiskMoveOptions.createNewChildDiskBacking,
                                  diskFormat,
                                  diskInfo != null ? diskInfo.grainSize : 4, parentVmProfileId,
                                  getParentVmDiskProfileId(),
                                  null,
                                  null,
                                  null,
                                  null);

      ActionLink actionLink = new ActionLink(createParentAction,
            new PreActionExecute(){
               @Override
               public ActionInParam invoke() throws CPException {

                  // Starts from the seeded clone-prep extra config and marks the clone with the
                  // parent flag set to 1 and the IT and replica flags set to 0.
                  Map<ExtraConfigKey, String> xconfig = VcUtil.seedClonePrepExtraConfig();
                  xconfig.put(ExtraConfigKey.GUESTINFO_NGAFORK, "1");
                  xconfig.put(ExtraConfigKey.GUESTINFO_IT, "0");
                  xconfig.put(ExtraConfigKey.GUESTINFO_REPLICA, "0");
                  xconfig.put(ExtraConfigKey.GUESTINFO_PARENT, "1");

                  // replicaVm is only known at execution time, so this assert fails the action
                  // when setReplicaVm was never called.
                  Assert.notNull(replicaVm, "Replica VM is null.");
                  xconfig.put(ExtraConfigKey.CP_REPLICA_UUID, replicaVm.getInstanceUuid());

                  xconfig.put(ExtraConfigKey.CP_PRIMED, "");
                  xconfig.put(ExtraConfigKey.INTERNAL_VM_DEBUG_STATE, "");
                  // Records the placement host so the parent carries the host it was created on.
                  xconfig.put(ExtraConfigKey.CP_ORIGINATION_HOST, hostMoId);
                  // The parent's customization state starts as pending; the replica and IT
                  // customization states are written as empty values.
                  xconfig.put(ExtraConfigKey.GUESTINFO_PARENT_CUSTOMIZE_STATE, GUEST_CUSTOMIZATION_STATE.pending.name());
                  xconfig.put(ExtraConfigKey.GUESTINFO_REPLICA_CUSTOMIZE_STATE, "");
                  xconfig.put(ExtraConfigKey.GUESTINFO_IT_CUSTOMIZE_STATE, "");
                  xconfig.put(ExtraConfigKey.CP_CLONE_UUID, "");

                  xconfig.put(ExtraConfigKey.CTK_ENABLED, "");
                  xconfig.put(ExtraConfigKey.SCSI_0_CTK_ENABLED, "");

                  VcVersion vcVersion = vcSubsystem.getVcVersion();
                  // A null VC version skips the GEN3 marker instead of failing; only versions
                  // compatible with 6.6.0 receive it.
                  if (vcVersion != null && vcVersion.isCompatibleWith_6_6_0()) {
                     if (logger.isDebugEnabled()) {
                        logger.debug("Populating instant clone version: gen3 on parent vm.");
                     }
                     xconfig.put(ExtraConfigKey.GUESTINFO_INSTANT_CLONE_VERSION, "GEN3");
                  }

                  // Master VM properties are looked up for a PARENT internal VM from the priming
                  // spec and stored flattened as one extra-config value.
                  InternalVmLookupUtil.MasterVmProperties masterProps = InternalVmLookupUtil.getMasterVmProperties(
                        vcSubsystem, InternalVmLookupUtil.fromPrimingSpec(primeSpec), InternalVmType.PARENT);
                  xconfig.put(ExtraConfigKey.CP_MASTER_META_DATA, masterProps.flattenBasic());

                  // The target folder moid is null when no folder with the parent folder name
                  // exists under the resource pool, and that null is passed on as is.
                  return new CreateCloneAction.ExecuteParam(
                        replicaVmMoId,
                        replicaVmSnapshotMoId,
                        getInternalVmFolderMoId(Util.getParentVmFolderName()),
                        /*extraConfig*/
                        xconfig);
               }
            },
            new PostActionExecute(){
               @Override
               public void invoke(Action inheritAction) throws CPException {
                  // The cast assumes the effective action is a CreateCloneAction; its result moid
                  // becomes parentVmMoId for every later link.
                  CreateCloneAction effectiveAction = (CreateCloneAction)
                        createParentAction.getEffectiveAction(inheritAction);
                  parentVmMoId = effectiveAction.getResultCloneVmMoId();
               }
            },
            null);

      return actionLink;
   }

   /**
    * Builds the link that snapshots the new parent, with a fixed name and description.
    */
   private ActionLink constructActionLinkForParentVmSnapshotCreation() throws CPException {

      final CreateSnapshotAction createSnapshotAction =
            new CreateSnapshotAction(this, this.vcSubsystem,
                                     "parentVm-snapshot",
                                     "parentVm-snapshot",
                                     this.rpMoid);

      ActionLink actionLink = new ActionLink(
            createSnapshotAction,
            new PreActionExecute(){
               @Override
               public ActionInParam invoke() throws CPException {
                  // parentVmMoId is read here at execution time, after the clone callback has set
                  // it.
                  return new CreateSnapshotAction.ExecuteParam(parentVmMoId);
               }
            },
            new PostActionExecute(){
               @Override
               public void invoke(Action inheritAction) throws CPException {
                  CreateSnapshotAction effectiveAction = (CreateSnapshotAction)
                        createSnapshotAction.getEffectiveAction(inheritAction);
                  // Stores the new snapshot moid in the same field build fills for an existing
                  // parent.
                  parentVmSnapshotMoId = effectiveAction.getResultSnapshotMoId();
               }
            },
            null);

      return actionLink;
   }

   /**
    * Builds the fork-parent enabling link, which build uses instead of the DRS/HA link when the VC
    * version is not gen3.
    */
   private ActionLink constructActionLinkForEnableForkParent() {

      // The name comes from the proposal's placement spec, not from the generated name given to
      // the clone.
      String parentVmName = this.parentVmProposal.placementSpec.getProposedVmName();

      final EnableForkParentAction enableForkParentAction = new EnableForkParentAction(this,
                                                                                       this.vcSubsystem,
                                                                                       parentVmName,
                                                                                       this.rpMoid);

      ActionLink actionLink = new ActionLink(
            enableForkParentAction,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  return new EnableForkParentAction.ExecuteParam(parentVmMoId);
               }
            },
            null,
            null);

      return actionLink;
   }

   /**
    * Builds the link that powers on the parent on the host chosen in the placement spec; the moid
    * is resolved only when the action runs.
    */
   private ActionLink constructActionLinkForPowerOnParent() {

      String parentVmName = this.parentVmProposal.placementSpec.getProposedVmName();
      final String hostMoId = this.parentVmProposal.placementSpec.getHostMoid();
      final PowerOnVmAction powerOnAction = new PowerOnVmAction(this, this.vcSubsystem, parentVmName, false, this.rpMoid);

      ActionLink actionLink = new ActionLink(
            powerOnAction,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  return new PowerOnVmAction.ExecuteParam(parentVmMoId, hostMoId);
               }
            },
            null,
            null);

      return actionLink;
    }

    private ActionLink constructActionLinkForWaitForParentTemplate(VcVersion version) {

      // A VC version compatible with 6.6.0 gets the 66 variant of the wait action; older versions
      // get the base class, and both take the same ExecuteParam.
      final WaitForParentTemplateAction waitParentAction = version.isCompatibleWith_6_6_0() ?
             new WaitForParentTemplateAction66(this, this.vcSubsystem,this.rpMoid) :
             new WaitForParentTemplateAction(this, this.vcSubsystem, this.rpMoid);

      ActionLink actionLink = new ActionLink(
            waitParentAction,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  return new WaitForParentTemplateAction.ExecuteParam(parentVmMoId);
               }
            },
            null,
            null);

      return actionLink;
    }

   /**
    * Returns the profile id of the first OS_PERSISTENT disk in the clone disk specs; any other
    * disk types are skipped, and a list without one ends in a CPException.
    */
   private String getParentVmDiskProfileId() throws CPException {
      ProvisioningDiskSpec[] disks = this.primeSpec.cloneDiskSpecs;
      Assert.notNull(disks, "Provisioning Disk Spec is null");

      for (ProvisioningDiskSpec spec : disks) {
         if (spec.diskType == DiskType.OS_PERSISTENT) {
            return spec.diskProfileId;
         }
      }
      throw new CPException("Failed to find delta disk format info for OS disk");
   }

   /**
    * Returns null instead of throwing when no folder with that name exists for the resource pool.
    */
   private String getInternalVmFolderMoId(String folderName) throws CPException {
      CPFolder folder = vcSubsystem.getFolderForRPByName(folderName, rpMoid);
      return folder != null ? folder.getMoid() : null;
   }

   /**
    * Caches the moid next to the VM so the clone callback can pass the moid and write the instance
    * UUID without another lookup.
    */
   public void setReplicaVm(CPVirtualMachine replicaVm) {
       Assert.notNull(replicaVm, "replicaVm is null");
       this.replicaVm = replicaVm;
       this.replicaVmMoId = replicaVm.getMoid();
   }

   /**
    * No null check; whatever is set here is passed unchanged as the clone's source snapshot.
    */
   public void setReplicaVmSnapshot(String replicaSsMoId) {
       this.replicaVmSnapshotMoId = replicaSsMoId;
   }

   public ProposedInternalVmSpec getParentVmProposal() {
      return this.parentVmProposal;
   }


   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {

      List<ActionLink> links = new ArrayList<>();
      String clusterMoId = null;

      // Rejects VC versions without VM fork support, naming 6.0.0 as the required version.
      if (!version.isVmForkSupported()) {
         throw new CPUnsupportedVcVersionException(VcVersion.VERSION_6_0_0, version);
      }

      // Methods are enabled on the parent only when the effective debug input is ON; any other
      // state disables them.
      boolean enableMethods = debugSetting.getEffectiveInput() == INTERNAL_VM_DEBUG_STATE.ON;
      boolean useGen3api = version.isGen3();

      // Policy links need both the compute policy feature and enabled compute policies; if either
      // check fails no policy link is added.
      boolean isVapiEnabled =  Feature.COMPUTE_POLICY.isSupported(this.vcSubsystem.getFeatureSet()) &&
            ComputePolicy.isEnabled(this.vcSubsystem.getComputePolicies());

      if (foundExistingVM) {
         if (logger.isDebugEnabled()) {
            logger.debug("Prepare parent template task for existing parent VM: " + this.parentVmMoId);
         }
         // For a reused parent the VM and its snapshots must already exist, and either being
         // absent fails build.
         CPVirtualMachine parentVm = vcSubsystem.getVirtualMachineByMoid(this.parentVmMoId);
         if (parentVm == null) {
            throw new CPException("Failed to retrieve Parent VM with moid: " + this.parentVmMoId);
         }

         List<SnapshotTree> vmSnapshots = parentVm.getVmSnapshots();

         if (vmSnapshots == null || vmSnapshots.isEmpty()) {
            throw new CPException("Failed to retrieve snapshot from parent VM with moid: " + this.parentVmMoId);
         }

         // Use the first snapshot as the parent VM snapshot
         this.parentVmSnapshotMoId = vmSnapshots.get(0).getMoid();

         // Protection is toggled only when the debug state needs checking; otherwise a no-op link
         // is added and the existing parent is left unchanged.
         if (debugSetting.isCheckNeededForDebugState()) {
            if (logger.isDebugEnabled()) {
               logger.debug("Found existing parent VM: " + this.parentVmMoId +
                                  (enableMethods ? ". Enable" : " Disable") + " methods for it");
            }
            links.add(constructProtectParentVmAction(this.parentVmMoId, enableMethods));
         } else {
            //Avoid reconfiguring a parent VM to turn off vm methods
            links.add(constructNoOpAction());
         }

      } else {
         // The steps below are added in the order they must run: clone, cluster or fork setup,
         // policies, snapshot, CTK change, power-on, wait, alarm, protection.
         if(createParents) {
            CPComputeResource computeResource = vcSubsystem.getClusterForResourcePool(this.rpMoid);
            // clusterMoId stays null when the resource pool is not under a cluster, and that null
            // is passed to the DRS/HA action.
            if (computeResource != null && computeResource.IsCluster()) {
               clusterMoId = computeResource.getMoid();
            }

            // Instantiate a new parent VM
            links.add(constructActionLinkForParentVmCreation());

            // With the HA/DRS feature, gen3 versions get the cluster-property link and older
            // versions the fork-parent link; without the feature neither is added.
            if (Feature.DISABLE_HA_DRS.isSupported(this.vcSubsystem.getFeatureSet())) {
               if (useGen3api) {
                  links.add(constructActionLinkForClusterProperties(clusterMoId));
               } else {
                  links.add(constructActionLinkForEnableForkParent());
               }
            }

            // Each enabled capability adds its own link, so this block adds zero, one or two
            // policy links.
            if(isVapiEnabled){

               if(ComputePolicy.isDisableVmotionEnabled(this.vcSubsystem.getComputePolicies())){
                     links.add(constructActionLinkForAttachPolicy("com.vmware.vcenter.compute.policies.capabilities.disable_drs_vmotion"));
               }
               if(ComputePolicy.isScaleInEnabled(this.vcSubsystem.getComputePolicies())){
                  links.add(constructActionLinkForAttachPolicy("com.vmware.vcenter.compute.policies.capabilities.cluster_scale_in_ignore_vm_capabilities"));
               }
            }

            // The snapshot is taken after the clone has been configured and before it is powered
            // on.
            links.add(constructActionLinkForParentVmSnapshotCreation());

            // The CTK reconfiguration link is added only for gen3 VC versions.
            if (useGen3api) {
               links.add(constructActionLinkForDisableCtk());
            }

            // Power on the parent VM, then wait for the parent template to be ready
            links.add(constructActionLinkForPowerOnParent());

            // The wait action is chosen by the same version passed to build.
            links.add(constructActionLinkForWaitForParentTemplate(version));

            // Disable VM memory usage alarm
            if (Feature.DISABLE_ALARM.isSupported(this.vcSubsystem.getFeatureSet()) && vcSubsystem.getVcVersion()
                  .isCompatibleWith_7_0_0()) {
               // Added only when the alarm feature is supported and the VC version is compatible
               // with 7.0.0.
               links.add(constructActionLinkForDisableVmMemoryUsageAlarm());
            }

            if (logger.isDebugEnabled()) {
               logger.debug("Create a new parent VM. " + (enableMethods ? "Enable" : "Disable") + " methods");
            }

            // this.parentVmMoId is still null here, so the protect link resolves the new parent's
            // moid only when it runs.
            links.add(constructProtectParentVmAction(this.parentVmMoId, enableMethods));
         } else {
            if (logger.isDebugEnabled()) {
               logger.debug("Do not need to create a new parent VM. " + (enableMethods ? "Enable" : "Disable") + " methods");
            }
            // With neither an existing parent nor createParents, the task does nothing beyond this
            // placeholder.
            links.add(constructNoOpAction());
         }
      }
      // Every branch adds at least one link, so the returned list is never empty unless an
      // exception was thrown.
      return links;
   }

   /**
    * Builds the gen3-only link that reconfigures CTK on the new parent, resolving its moid at
    * execution time.
    */
   private ActionLink constructActionLinkForDisableCtk() {
      final ReconfigParentVmCtkAction reconfigParentAction = new ReconfigParentVmCtkAction(this,
            this.vcSubsystem, this.rpMoid);

      ActionLink actionLink = new ActionLink(
            reconfigParentAction,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  return new ReconfigParentVmCtkAction.ExecuteParam(parentVmMoId);
               }
            },
            null,
            null);

      return actionLink;
   }

   /**
    * Builds one policy-attach link per capability; the action constructor gets parentVmMoId as it
    * stands during build, while its ExecuteParam carries the value read at execution time.
    */
   private ActionLink constructActionLinkForAttachPolicy(String capabilityName){

      final AttachVmPolicyAction attachVmPolicyAction = new AttachVmPolicyAction(this,
                                                                                 this.vcSubsystem, this.vapiSubsystem,
                                                                                 this.rpMoid, this.parentVmMoId);

      ActionLink actionLink = new ActionLink(
            attachVmPolicyAction,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  return new AttachVmPolicyAction.ExecuteParam(parentVmMoId, capabilityName);
               }
            },
            new PostActionExecute(){
               @Override
               public void invoke(Action inheritAction) throws CPException {
                  AttachVmPolicyAction effectiveAction = (AttachVmPolicyAction)
                        attachVmPolicyAction.getEffectiveAction(inheritAction);

               }
            },
            null);

      return actionLink;
   }

   /**
    * Builds the DRS/HA link for gen3 versions; the cluster moid is fixed during build and may be
    * null, while the parent moid is resolved at execution time.
    */
   private ActionLink constructActionLinkForClusterProperties(final String clusterMoId){
      
      final DisableDrsHaAction setClusterPropertyAction =
            new DisableDrsHaAction(this, this.vcSubsystem, this.rpMoid);

      ActionLink actionLink = new ActionLink(
            setClusterPropertyAction,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  return new DisableDrsHaAction.ExecuteParam(parentVmMoId, clusterMoId);
               }
            },
            new PostActionExecute(){
               @Override
               public void invoke(Action inheritAction) throws CPException {
                  DisableDrsHaAction effectiveAction = (DisableDrsHaAction)
                        setClusterPropertyAction.getEffectiveAction(inheritAction);

               }
            },
            null);

      return actionLink;
   }

   /**
    * Builds the link that disables the VM memory usage alarm for the new parent, resolving its
    * moid only when the action runs.
    */
   private ActionLink constructActionLinkForDisableVmMemoryUsageAlarm() {
      final DisableVmMemoryUsageAlarmAction disableVmMemUsageAlarmAction =
            new DisableVmMemoryUsageAlarmAction(this, vcSubsystem, this.rpMoid);

      ActionLink actionLink = new ActionLink(disableVmMemUsageAlarmAction, new PreActionExecute() {
         @Override public ActionInParam invoke() throws CPException {
            return new DisableVmMemoryUsageAlarmAction.ExecuteParam(parentVmMoId);
         }
      }, null, null);

      return actionLink;
   }

}
