/*
 * Builds, and then holds, the ordered list of action links that the workflow engine runs either to
 * create a replica VM from a source VM snapshot or to adjust an existing replica VM. The
 * constructor checks its inputs and decides between the two cases by whether the modification spec
 * carries a VM moid. It then calls build() and records the total progress shares of the resulting
 * actions. Each link pairs an action with a PreActionExecute that reads this task's fields only
 * when the link runs, and some links add a PostActionExecute that writes results (replicaVmMoId,
 * replicaVm, replicaMONF, replicaVmSnapshotMoId) back into fields that later links read. For that
 * reason the order of the links matters. The source VM and snapshot setters must be called before
 * the clone link runs.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.CreateCloneAction;
import com.vmware.daas.cloneprep.action.CreateSnapshotAction;
import com.vmware.daas.cloneprep.action.CustomizeVmAction;
import com.vmware.daas.cloneprep.action.EnableCBRCAction;
import com.vmware.daas.cloneprep.action.NoOpAction;
import com.vmware.daas.cloneprep.action.PowerOnVmAction;
import com.vmware.daas.cloneprep.action.ReconfigureCBRCDigestAction;
import com.vmware.daas.cloneprep.action.RemoveVtpmDeviceAction;
import com.vmware.daas.cloneprep.action.ToggleProtectEntityAction;
import com.vmware.daas.cloneprep.action.UpdateExtraConfigAction;
import com.vmware.daas.cloneprep.action.WaitForInternalVmAction;
import com.vmware.daas.cloneprep.action.WaitForPowerOffVmAction;
import com.vmware.daas.cloneprep.action.WaitForReplicaVmAction;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil.MasterVmProperties;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.PRIME_BEHAVIOR;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.ProposedInternalVmView.InternalVmModificationSpec;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.ProposedInternalVmView.InternalVmPlacementSpec;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.ComputeOverrideSpec;
import com.vmware.daas.cloneprep.service.Feature;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants.ExtraConfigKey;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants.GUEST_CUSTOMIZATION_STATE;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants.INTERNAL_VM_DEBUG_STATE;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants.VM_TYPE;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * A unit of work to execute for the WorkFlowEngine. This task handles
 * {@link ProposedInternalVmSpec} for a Replica VM.
 */
public class PrepareReplicaTask extends Task implements ProgressUpdateable, ActionListGenerator {

   private static final Logger logger = Logger.getLogger(PrepareInternalTemplateTask.class);

   // Worker to interact with VCenter
   private IVcSubsystem vcSubsystem;

   // Input Specifications
   private final ProposedInternalVmSpec replicaSpec;
   /**
    * Supplies the compute, network, master VM and advanced config settings; the constructor
    * requires cloneDiskSpecs, computeSpec and its resourcePoolMoId to be non-null.
    */
   private ResourcePrimingSpec primeSpec;
   // This one needs to be set since only newly created Replica VM will get
   // Primed. An existing Replica VM may not have the "Primed" tag to begin with
   // so we can't use presence of the tag to determine Primed.
   // For an existing Replica VM, this flag say if we want to mark it with the
   // "Primed" tag or not.
   private final boolean tagAsPrimed;

   /**
    * Not set by the constructor; the clone link reads this and sourceVmSnapshotMoId only when it
    * executes, so both setters must be called before then.
    */
   private String sourceVmMoId;
   private String sourceVmSnapshotMoId;

   // Resulting Replica Vm MoId
   private String replicaVmMoId;
   /**
    * For a new replica this is filled in by the clone link's post-execute; for an existing
    * replica, build() looks it up. The extra-config and CBRC links dereference it, so for a new
    * replica they must come after the clone link.
    */
   private CPVirtualMachine replicaVm;
   // Resulting Replica VM Snapshot MoId
   private String replicaVmSnapshotMoId;

   // Resource Pool MoId
   private String rpMoid;

   /**
    * May be null, in which case the CPU, memory and cores-per-socket overrides are all passed to
    * the clone action as null.
    */
   private ComputeOverrideSpec overrideSpec;

   // Internal use only
   private String replicaVmName;
   /**
    * Holds the requested debug state; its effective input decides the debug extra config, the log
    * text and whether methods stay enabled on the replica.
    */
   private DebugSettingHelper debugSetting;
   // Once the link is compiled into an action list, whether this action list
   // is for a new Replica VM or modifying an existing Replica VM is clear.
   private boolean createNewReplica;

   /**
    * Written by the EnableCBRC link's post-execute and read by the digest link that build() places
    * after it.
    */
   private boolean replicaMONF;

   /**
    * Chooses between two paths in build(): a plain wait for success, or the sysprep path with a
    * customization spec and a second power-on.
    */
   private boolean isSysprep;

   /**
    * @param request
    * @param vc
    * @param primeSpec
    * @param replicaSpec
    * @param computeOride
    * @param  debugSetting
    * @throws CPException
    */
   public PrepareReplicaTask(Request request, IVcSubsystem vc, ResourcePrimingSpec primeSpec,
                     ProposedInternalVmSpec replicaSpec, ComputeOverrideSpec computeOride,
                     DebugSettingHelper debugSetting) throws CPException {
      // requestId is an inherited field, so it is only checked after the superclass constructor
      // has run.
      super(request);
      Assert.notNull(this.requestId, "Request Id is null");
      Assert.notNull(vc, "VC subsystem is null");
      Assert.notNull(replicaSpec, "ProposedInternalVmSpec for replica is null");
      Assert.notNull(primeSpec, "PrimeSpec is null");
      Assert.notNull(primeSpec.cloneDiskSpecs, "ProvisioningDiskSpec is null");
      Assert.notNull(primeSpec.computeSpec, "ComputSpec is null");
      Assert.notNull(primeSpec.computeSpec.resourcePoolMoId, "ResourcePoolMoId is null");

      this.vcSubsystem = vc;
      this.primeSpec = primeSpec;
      this.replicaSpec = replicaSpec;
      this.rpMoid = primeSpec.computeSpec.resourcePoolMoId;
      this.overrideSpec = computeOride;

      Assert.notNull(debugSetting, "debugSetting is null");
      Assert.notNull(debugSetting.getEffectiveInput(), "debugSetting effectiveInput is null");
      this.debugSetting = debugSetting;

      // The comparison ignores case, and a null customizationType counts as not sysprep; for
      // example, "SYSPREP" gives true.
      this.isSysprep = (primeSpec.masterVmSpec.customizationType != null &&
              primeSpec.masterVmSpec.customizationType.equalsIgnoreCase("sysprep"));

      InternalVmModificationSpec replicaModSpec = replicaSpec.modSpec;
      Assert.notNull(replicaModSpec, "Proposed link is missing Replica modification spec");
      this.replicaVmMoId = replicaModSpec.getVmMoid();
      // A missing moid means no replica exists yet, so build() emits the creation sequence instead
      // of the modification sequence.
      this.createNewReplica = (this.replicaVmMoId == null);

      PRIME_BEHAVIOR needPriming = replicaModSpec.getDoPrime();
      // Only PRIME sets the flag; every other PRIME_BEHAVIOR value leaves the replica untagged.
      this.tagAsPrimed = (needPriming == PRIME_BEHAVIOR.PRIME);

      VcVersion version = vcSubsystem.getVcVersion();
      // build() runs inside the constructor. It reads createNewReplica, isSysprep, tagAsPrimed and
      // debugSetting, so those must be assigned above this line. For a VC version not compatible
      // with 6.0.0 it throws, and construction fails.
      addActionLinks(build(version));

      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      // The share total comes from the links that build() just added, so the progress total
      // matches the actions that will run.
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      this.setTaskState(taskDo);
   }

   //----------------------------------------------------------------------------------------
   //------------------------------- Action link builders -----------------------------------
   //----------------------------------------------------------------------------------------

   /**
    * Constructs a no op action link.
    * @return
    */
   private ActionLink constructNoOpAction() {
      // Used when an existing replica needs no change, so that the task still has one action that
      // reports progress.
      return NoOpAction.constructSimpleNoOpAction(this);
   }

   /**
    * Constructs an action link for tagging/untagging referenced Replica Vm Mo id as 'internal Vm'.
    * @param enable
    * @return
    */
   private ActionLink constructProtectForNewReplicaVmAction(boolean enable) {
      // Takes its enable flag from build(), which passes true only when the effective debug state
      // is ON.
      String[] disabledMethods = VcConstants.PROTECT_REPLICA_VM_DISABLED_METHODS;
      ToggleProtectEntityAction protectVmAction =
         new ToggleProtectEntityAction(this, vcSubsystem, MoType.VIRTUAL_MACHINE, enable, disabledMethods, rpMoid);
      // replicaVmMoId is read when the link executes, after the clone link's post-execute has
      // filled it in for a new replica.
      ActionLink actionLink = new ActionLink(protectVmAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new ToggleProtectEntityAction.ExecuteParam(
                  replicaVmMoId, TimeSpan.fromSeconds(10), true);
         }
      }, null, null);
      return actionLink;
   }

   /**
    * Constructs an action link enabling or disabling reconfiguration of the given Vm.
    * @param vm
    * @param enable
    * @param waitTimeInSec
    * @return
    */
   private ActionLink constructActionLinkForVmReconfigEnablement(final CPVirtualMachine vm, 
                                                                 boolean enable,
                                                                 final int waitTimeInSec) {
      // The VM's moid is read only at execution time, through the captured vm reference.
      Assert.notNull(vm, "Vm passed is null");
      
      ToggleProtectEntityAction unprotectVmAction =
         new ToggleProtectEntityAction(this, vcSubsystem, MoType.VIRTUAL_MACHINE, enable, VcConstants.PROTECT_REPLICA_VM_DISABLED_METHODS, rpMoid);

      ActionLink actionLink = new ActionLink(unprotectVmAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            // build() passes 0 seconds when enabling reconfiguration before the Primed tag is
            // written, and 10 seconds when disabling it afterwards.
            return new ToggleProtectEntityAction.ExecuteParam(vm.getMoid(), TimeSpan.fromSeconds(waitTimeInSec));
         }
      }, null, null);
      return actionLink;
   }
   
   /**
    * Constructs an action link for updating a single X-Config for a Replica Vm.
    * @param key
    * @param value
    * @return
    * @throws CPException
    */
   private ActionLink constructActionLinkForExtraConfig(final ExtraConfigKey key, final String value) throws CPException {
      UpdateExtraConfigAction updateReplicaExtraConfigAction =
         new UpdateExtraConfigAction(this, vcSubsystem, rpMoid);
      ActionLink actionLink = new ActionLink(updateReplicaExtraConfigAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            // A fresh single-entry map is built on every execution, so only this one key is
            // written by this link.
            Map<ExtraConfigKey, String> xconfigToAdd = new HashMap<ExtraConfigKey, String>();
            xconfigToAdd.put(key, value);
            // replicaVm must be non-null here: for a new replica the clone post-execute sets it,
            // and for an existing one build() sets it.
            return new UpdateExtraConfigAction.ExecuteParam(replicaVm, xconfigToAdd, null);
         }
      }, null, null);

      return actionLink;
   }

   /**
    * Constructs an action link to clone the source template VM/SParse disk into the Replica VM.
    * @param placementSpec
    * @return
    * @throws CPException
    */
   private ActionLink constructActionLinkForReplicaVmCreation(final InternalVmPlacementSpec placementSpec) throws CPException {
      Assert.notNull(placementSpec, "Replica VM placement spec is null");
      // build() generates replicaVmName just before calling this method; without that step this
      // assertion fails.
      Assert.that(StringUtils.isNotEmpty(replicaVmName), "Replica Vm Proposed Name is missing.");

      String datastoreMoId = placementSpec.getDatastoreMoid();
      Assert.notNull(datastoreMoId, "Replica Vm datastore MoId is missing.");

      Assert.notNull(primeSpec.computeSpec, "ComputSpec is null");
      String resourcePoolMoId = primeSpec.computeSpec.resourcePoolMoId;
      Assert.notNull(resourcePoolMoId, "ResourcePoolMoId is null");

      String replicaProfileId = primeSpec.replicaProfileId;
      // The replica profile id is used both for the datastore profile and the VM profile of the
      // clone.
      String datastoreProfileId = replicaProfileId;

      String[] networkMoIds = null;
      // A null or empty networkSpecs array leaves networkMoIds null; otherwise each spec's network
      // moid is copied in order, so two specs give a two-element array.
      if(primeSpec.networkSpecs != null && primeSpec.networkSpecs.length != 0) {
         networkMoIds = new String[primeSpec.networkSpecs.length];
         for(int i=0; i<networkMoIds.length; i++) {
            networkMoIds[i] = primeSpec.networkSpecs[i].networkMoId;
         }
      }

      // A cores-per-socket value of 0 or less is passed as null, while a positive value passes
      // through; for example, 0 becomes null and 4 stays 4. The CPU and memory values pass through
      // unchanged whenever overrideSpec is non-null.
      final CreateCloneAction cloneReplicaVmAction = new CreateCloneAction(this, vcSubsystem,
            replicaVmName, datastoreMoId, resourcePoolMoId, null, VirtualDisk.RelocateDiskMoveOptions.moveAllDiskBackingsAndDisallowSharing,
            null, -1,
            datastoreProfileId, replicaProfileId,
                    (overrideSpec == null ? null : overrideSpec.numCPU),
                    (overrideSpec == null ? null : overrideSpec.memoryInMB),
                    (overrideSpec == null || overrideSpec.coresPerSocket <= 0 ? null : overrideSpec.coresPerSocket),
                    networkMoIds);

      ActionLink actionLink =
         new ActionLink(cloneReplicaVmAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
               // Starts from the seeded extra config and marks the clone as a replica by setting
               // GUESTINFO_IT to "0" and GUESTINFO_REPLICA to "1".
               Map<ExtraConfigKey, String> xconfig = VcUtil.seedClonePrepExtraConfig();
               xconfig.put(ExtraConfigKey.GUESTINFO_IT, "0");
               xconfig.put(ExtraConfigKey.GUESTINFO_REPLICA, "1");

               // The error, hostname, password and shutdown-cleanup keys are written as empty
               // strings, so the new replica starts with those keys present but blank.
               xconfig.put(ExtraConfigKey.GUESTINFO_IT_ERROR_CATEGORY, "");
               xconfig.put(ExtraConfigKey.GUESTINFO_IT_ERROR_CODE, "");
               xconfig.put(ExtraConfigKey.GUESTINFO_IT_ERROR_DESCRIPTION, "");

               // Master VM metadata is computed from primeSpec when the link executes, not when it
               // is built.
               MasterVmProperties masterProps =
                  InternalVmLookupUtil.getMasterVmProperties(vcSubsystem, InternalVmLookupUtil.fromPrimingSpec(primeSpec), InternalVmType.REPLICA);
               xconfig.put(ExtraConfigKey.CP_MASTER_META_DATA, masterProps.flattenBasic());
               xconfig.put(ExtraConfigKey.GUESTINFO_HOSTNAME, "");

               xconfig.put(ExtraConfigKey.GUESTINFO_MACHINE_PW, "");
               xconfig.put(ExtraConfigKey.GUESTINFO_MACHINE_PW_CHKSUM, "");
               xconfig.put(ExtraConfigKey.GUESTINFO_SHUTDOWN_CLEANUP, "");

               // The source VM is looked up at execution time, and its instance UUID is stored on
               // the replica.
               CPVirtualMachine internalTemplate = vcSubsystem.getVirtualMachineByMoid(sourceVmMoId);
               xconfig.put(ExtraConfigKey.CP_INTERNAL_TEMPLATE_UUID, internalTemplate.getInstanceUuid());

               // The replica's customize state starts as pending; the later wait link polls it for
               // success, or for customizationBegin on the sysprep path.
               xconfig.put(ExtraConfigKey.GUESTINFO_REPLICA_CUSTOMIZE_STATE, GUEST_CUSTOMIZATION_STATE.pending.name());
               xconfig.put(ExtraConfigKey.GUESTINFO_IT_CUSTOMIZE_STATE, "");
               // The debug state key is written only when the effective input is something other
               // than NA.
               if (debugSetting.getEffectiveInput() != INTERNAL_VM_DEBUG_STATE.NA) {
                  xconfig.put(ExtraConfigKey.INTERNAL_VM_DEBUG_STATE, debugSetting.getEffectiveInput().name());
               }

               // The clone UUID is the generated name with every occurrence of the replica prefix
               // removed; for a name made of the prefix followed by X, the value is X.
               String cloneUuid = replicaVmName.replace(Util.getReplicaVmPrefix(), "");
               xconfig.put(ExtraConfigKey.CP_CLONE_UUID, cloneUuid);
               
               // Advanced config entries are added last with putAll, so they override any key of
               // the same name set above.
               if(primeSpec.advancedConfig != null){
                  Map<ExtraConfigKey, String> replicaXConfig = Util.toExtraConfigsForReplica(primeSpec.advancedConfig.configMap);
                  xconfig.putAll(replicaXConfig);
               }
               
               // The target folder is looked up by the replica folder name under the resource pool
               // and is null if no such folder is found.
               return new CreateCloneAction.ExecuteParam(sourceVmMoId, sourceVmSnapshotMoId,
                     getInternalVmFolderMoId(Util.getReplicaVmFolderName()), xconfig);
            }
      }, new PostActionExecute() {
            @Override
            public void invoke(Action inheritAction) throws CPException {
               // The result is read from the effective action resolved against inheritAction, not
               // from cloneReplicaVmAction directly.
               CreateCloneAction effectiveAction =
                  (CreateCloneAction)cloneReplicaVmAction.getEffectiveAction(inheritAction);
               replicaVmMoId = effectiveAction.getResultCloneVmMoId();
               // Since above action succeeded, resultCloneVmMoId must not be null.
               replicaVm = vcSubsystem.getVirtualMachineByMoid(replicaVmMoId);
            }
      }, null);
      return actionLink;
   }

   /**
    * Constructs an action to enable Common BRC for a Replica VM
    * @return
    */
   private ActionLink constructActionLinkForEnableCBRC(final boolean failReplicaOnCbrcMonf) {
      // The flag is handed to the action; build() also uses it to decide whether the digest link
      // follows.
      final EnableCBRCAction enableCbrcAction = 
         new EnableCBRCAction(this, vcSubsystem, rpMoid, failReplicaOnCbrcMonf);
      ActionLink actionLink = new ActionLink(enableCbrcAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new EnableCBRCAction.ExecuteParam(replicaVm.getMoid());
         }
      }, new PostActionExecute() {
         @Override
         public void invoke(Action inheritAction) throws CPException {
            EnableCBRCAction effectiveAction =
               (EnableCBRCAction)enableCbrcAction.getEffectiveAction(inheritAction);
            // Stores the action's MONF result so that the following digest link can pass it on.
            replicaMONF = effectiveAction.isReplicaMONF();
         }
      }, null);
      return actionLink;
   }

   /**
    * Constructs an action to reconfigure Common BRC digest seed and algorithm for a Replica VM
    * @return
    */
   private ActionLink constructActionLinkForReconfigureCBRCDigest() {
      ReconfigureCBRCDigestAction reconfigureCbrcDigestAction = new ReconfigureCBRCDigestAction(this, vcSubsystem, rpMoid);
      ActionLink actionLink = new ActionLink(reconfigureCbrcDigestAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            // replicaMONF holds the value that the preceding EnableCBRC link recorded in its
            // post-execute.
            return new ReconfigureCBRCDigestAction.ExecuteParam(replicaVm.getMoid(), replicaMONF);
         }
      }, null, null);
      return actionLink;
   }

   /**
    * Constructs an action to remove vtpm device on replica VM.
    * @throws CPException
    */
   private ActionLink constructActionLinkForRemoveVtpmDevice() throws CPException {
      // build() adds this link only for VC versions compatible with 6.6.0, placing it between the
      // clone and the first power-on.
      RemoveVtpmDeviceAction removeVtpmDeviceAction = new RemoveVtpmDeviceAction(this, vcSubsystem, rpMoid);
      ActionLink actionLink = new ActionLink(removeVtpmDeviceAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new RemoveVtpmDeviceAction.ExecuteParam(replicaVmMoId);
         }
      }, null, null);
      return actionLink;
   }

   /**
    * Constructs an action link to power on part of post clone workflow
    * @return
    */
   private ActionLink constructActionLinkForPowerOnReplica() {
      // Each call creates a separate action; the sysprep path calls this twice, once after the
      // clone and again after the customization spec is applied.
      PowerOnVmAction powerOnAction = new PowerOnVmAction(this, vcSubsystem, replicaVmName, false, rpMoid);
      ActionLink actionLink = new ActionLink(powerOnAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new PowerOnVmAction.ExecuteParam(replicaVmMoId);
         }
      }, null, null);
      return actionLink;
   }


   /**
    * Constructs an action link to poll replica VM for guest agent for success or error
    * @param custEndState
    * @return
    */
   private ActionLink constructActionLinkForWaitForReplica(GUEST_CUSTOMIZATION_STATE custEndState) {
      // Construct Action to poll Replica state for Success/Error.
      WaitForReplicaVmAction waitIT =
         new WaitForReplicaVmAction(this, vcSubsystem, rpMoid, custEndState);
      ActionLink actionLink = new ActionLink(waitIT, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            // The parameter type comes from WaitForInternalVmAction and carries the replica moid
            // that is set once the clone has completed.
            return new WaitForInternalVmAction.ExecuteParam(replicaVmMoId);
         }
      }, null, null);
      return actionLink;
   }

   /**
    * Constructs an action link to poll for Power off of replica VM.
    * @return
    */
   private ActionLink constructActionLinkForWaitForPowerOff() {
      // The timeout comes from the sysprep customization timeout setting and is passed to the
      // action in seconds.
      TimeSpan tsPowerOff = (TimeSpan) ConfigManager.getProperty(NamedConfigKey.REPLICA_VM_SYSPREP_CUSTOMIZATION_TIMEOUT);
      WaitForPowerOffVmAction waitPowerOff = new WaitForPowerOffVmAction(
            this, this.vcSubsystem, this.rpMoid, VM_TYPE.Replica, tsPowerOff.getSeconds(),
            150);
      ActionLink actionLink = new ActionLink(waitPowerOff, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new WaitForPowerOffVmAction.ExecuteParam(replicaVmMoId);
         }
      }, null, null);
      return actionLink;
   }

   /**
    * Receives the customization spec name from the master VM spec; only the sysprep path uses this
    * link.
    */
   private ActionLink constructActionLinkForCustomizingVm(final String specName) {
      CustomizeVmAction customizeVmAction = new CustomizeVmAction(this, vcSubsystem, rpMoid, specName);
      ActionLink actionLink = new ActionLink(customizeVmAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new CustomizeVmAction.ExecuteParam(replicaVmMoId);
         }
      }, null, null);
      return actionLink;
   }

   /**
    * Constructs an action link to snapshot the new Replica VM.
    * @return
    * @throws CPException
    */
   private ActionLink constructActionLinkForReplicaSnapshotCreation() throws CPException {
      // The snapshot name and description are both the fixed string "replicaVm-snapshot".
      final CreateSnapshotAction createSnapshotAction =
         new CreateSnapshotAction(this, vcSubsystem, "replicaVm-snapshot", "replicaVm-snapshot", rpMoid);
      ActionLink actionLink =
         new ActionLink(createSnapshotAction, new PreActionExecute() {

      @Override
      public ActionInParam invoke() throws CPException {
               return new CreateSnapshotAction.ExecuteParam(replicaVmMoId);
            }
         }, new PostActionExecute() {
            @Override
            public void invoke(Action inheritAction) throws CPException {
               CreateSnapshotAction effectiveAction =
                  (CreateSnapshotAction)createSnapshotAction.getEffectiveAction(inheritAction);
               // This becomes the value returned by getResultingSnapshotMoId for a new replica.
               replicaVmSnapshotMoId = effectiveAction.getResultSnapshotMoId();

            }
      }, null);
      return actionLink;
   }

   /**
    * Obtains the Mo Id of the Internal VM folder within the resource pool.
    * @param folderName
    * @return
    * @throws CPException
    */
   private String getInternalVmFolderMoId(final String folderName) throws CPException {
      CPFolder folder = vcSubsystem.getFolderForRPByName(folderName, rpMoid);
      // Returns null when no folder with that name exists for the resource pool.
      return folder != null ? folder.getMoid() : null;
   }

   //----------------------------------------------------------------------------------------
   //--------------------------------- Getters and Setters ----------------------------------
   //----------------------------------------------------------------------------------------

   public CPVirtualMachine getResultingReplicaVm() {
      // For a new replica this stays null until the clone link's post-execute has run.
      return this.replicaVm;
   }

   public String getResultingSnapshotMoId() {
      // For a new replica this is set by the snapshot link; for an existing one, build() sets it
      // from the VM's snapshot list.
      return replicaVmSnapshotMoId;
   }

   public void setSourceVmMoId(String moid) {
      this.sourceVmMoId = moid;
   }

   public void setSourceVmSnapshotMoId(String moid) {
      this.sourceVmSnapshotMoId = moid;
   }

   //----------------------------------------------------------------------------------------
   //------------------------------------ Action List Build ---------------------------------
   //----------------------------------------------------------------------------------------
   /**
    * Builds the actions for PrepareReplica.
    */
   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      List<ActionLink> links = new ArrayList<ActionLink>();
      // Any version not compatible with 6.0.0 falls through to the exception at the end of this
      // method.
      if(version.isCompatibleWith_6_0_0()) {
         if (createNewReplica) {
            if (logger.isDebugEnabled()) {
               logger.debug("Create a new replica. " +
                  (INTERNAL_VM_DEBUG_STATE.NA.equals(debugSetting.getEffectiveInput()) ?
                  "Will not change debug state to " : "Set debug state to ") + debugSetting.getEffectiveInput());
            }
            // The generated name is used both for the clone's name and, once the prefix is
            // removed, for its clone UUID extra config.
            replicaVmName = Util.generateNameByPrefix(Util.getReplicaVmPrefix());
            links.add(constructActionLinkForReplicaVmCreation(replicaSpec.placementSpec));
            if (version.isCompatibleWith_6_6_0()) {
               links.add(constructActionLinkForRemoveVtpmDevice());
            }

            links.add(constructActionLinkForPowerOnReplica());

            // Non-sysprep replicas only wait for success. The sysprep path waits for
            // customizationBegin, sets the customizingSysprep state, applies the customization
            // spec, powers on again, waits for power-off and then writes the success state.
            if(isSysprep == false) {
               links.add(constructActionLinkForWaitForReplica(GUEST_CUSTOMIZATION_STATE.success));
            } else {
               links.add(constructActionLinkForWaitForReplica(GUEST_CUSTOMIZATION_STATE.customizationBegin));

               links.add(constructActionLinkForExtraConfig(ExtraConfigKey.GUESTINFO_REPLICA_CUSTOMIZE_STATE, GUEST_CUSTOMIZATION_STATE.customizingSysprep.name()));

               links.add(constructActionLinkForCustomizingVm(primeSpec.masterVmSpec.customizationSpecName));

               links.add(constructActionLinkForPowerOnReplica());

               links.add(constructActionLinkForWaitForPowerOff());

               links.add(constructActionLinkForExtraConfig(ExtraConfigKey.GUESTINFO_REPLICA_CUSTOMIZE_STATE, GUEST_CUSTOMIZATION_STATE.success.name()));
            }

            // The CBRC links are added only when the compute spec asks for them and the VC feature
            // set supports CBRC.
            if (primeSpec.computeSpec.enableCBRC && Feature.CBRC.isSupported(vcSubsystem.getFeatureSet())) {
               boolean failReplicaOnCbrcMonf = false;
               if (primeSpec.advancedConfig != null && primeSpec.advancedConfig.configMap != null) {
                  // Boolean.valueOf returns false for a missing key (null) and true for "true" in
                  // any letter case.
                  failReplicaOnCbrcMonf = Boolean.valueOf((String) primeSpec.advancedConfig.configMap.get("cloneprep.replica.cbrc.monf.fail"));
               }
               links.add(constructActionLinkForEnableCBRC(failReplicaOnCbrcMonf));
               // When the replica should fail on MONF, the digest reconfiguration is left out.
               if (!failReplicaOnCbrcMonf) {
                  links.add(constructActionLinkForReconfigureCBRCDigest());
               }
            }

            // The snapshot link comes after the power-on, customization and CBRC links, and before
            // the Primed tag and the protect step.
            links.add(constructActionLinkForReplicaSnapshotCreation());
            if (tagAsPrimed) {
               // Add extra config to mark as Primed
               links.add(constructActionLinkForExtraConfig(ExtraConfigKey.CP_PRIMED, ClonePrepContext.get().getClonePrepUuid()));
            }

            // Protection is the final link, and methods stay enabled only when the effective debug
            // state is ON.
            boolean enableMethods = (debugSetting.getEffectiveInput() == INTERNAL_VM_DEBUG_STATE.ON);
            links.add(constructProtectForNewReplicaVmAction(enableMethods));

         } else {
            // The existing replica is fetched while the links are being built, so every link for
            // this path can use replicaVm without waiting on a post-execute.
            replicaVm = vcSubsystem.getVirtualMachineByMoid(replicaVmMoId);
            if (replicaVm == null) {
               throw new CPException("Failed to retrieve Replica VM with moid: " + replicaVmMoId);
            }

            DebugSettingHelper debugHelper = new DebugSettingHelper(debugSetting.getEffectiveInput(), replicaVm);
            replicaVmName = replicaVm.getName();
            List<SnapshotTree> vmSnapshots = replicaVm.getVmSnapshots();
            // An existing replica must already have at least one snapshot, or the task fails
            // during construction.
            if (null == vmSnapshots || vmSnapshots.isEmpty()) {
               throw new CPException("Failed to retrieve snapshot for the vm : " + replicaVmName);
            }
            if (logger.isDebugEnabled()) {
               logger.debug("Prepare replica task for existing replica VM: " + replicaVm.getMoid());
            }
            // The first snapshot in the list is taken as the resulting snapshot.
            replicaVmSnapshotMoId = vmSnapshots.get(0).getMoid();

            boolean enableMethods = false;
            boolean addedTask = false;
            ChangeDebugStateAndDisableMethods debugUtil =
               new ChangeDebugStateAndDisableMethods(this, vcSubsystem, debugHelper, rpMoid);
            // Debug-state links are added only when the helper reports that a change is needed;
            // addedTask records that at least one real link exists.
            if (debugUtil.isChangeDebugStateAndDisabledMethodsNeeded()) {
               // enableMethods is true only when the debug state is changed to ON, and that change
               // already leaves reconfiguration enabled.
               enableMethods = (debugHelper.getEffectiveInput() == INTERNAL_VM_DEBUG_STATE.ON);
               if (logger.isDebugEnabled()) {
                  logger.debug("Change debug state for existing replica: " + replicaVm.getMoid() +
                     " from :" + replicaVm.getDebugState() + " to: " + debugHelper.getEffectiveInput());
               }
               links.addAll(debugUtil.build(version));
               addedTask = true;
            }

            // The Primed tag is written only when it is requested and the replica does not already
            // carry it.
            if (tagAsPrimed && !replicaVm.isPrimed()) {
               if (enableMethods) {
                  // Methods are already enabled, so the Primed tag can be added directly.
                  links.add(constructActionLinkForExtraConfig(ExtraConfigKey.CP_PRIMED, ClonePrepContext.get().getClonePrepUuid()));
               } else {
                  // Reconfiguration is enabled with no wait so that the extra config can be
                  // written, then disabled again with a 10-second wait.
                  links.add(constructActionLinkForVmReconfigEnablement(replicaVm, true, 0));
   
                  // Add extra config to mark as Primed
                  links.add(constructActionLinkForExtraConfig(ExtraConfigKey.CP_PRIMED, ClonePrepContext.get().getClonePrepUuid()));

                  // Disable the methods again unless the replica is left in debug state ON.
                  if (addedTask || !addedTask && !INTERNAL_VM_DEBUG_STATE.ON.name().equals(replicaVm.getDebugState())) {
                     // The disable link is added when a debug-state change link exists, or when
                     // the replica's current debug state is not ON; with no such change and a
                     // current state of ON, methods are left enabled.
                     links.add(constructActionLinkForVmReconfigEnablement(replicaVm, false, 10));
                  }
               }
               addedTask = true;
            }

            // At this point addedTask is false only when neither a debug-state change nor the
            // Primed tag was needed.
            if (!addedTask) {
               // do it any way, otherwise no child-progress for replica vm and wrong progress overall.
               links.add(constructNoOpAction());
            }
         }
      } else {
         throw new CPUnsupportedVcVersionException(VcVersion.VERSION_6_0_0, version);
      }
      // For a new replica the list always begins with the clone link; for an existing replica it
      // always has at least one link.
      return links;
      
   }
}
