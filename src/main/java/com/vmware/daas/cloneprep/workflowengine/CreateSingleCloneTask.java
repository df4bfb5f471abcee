/*
 * Builds and holds the ordered list of actions that provision one clone VM. The steps are chosen
 * when the task is constructed, from the provisioning spec, the per-clone spec, the merged
 * advanced config map and the VcVersion. Each step is an ActionLink whose PreActionExecute
 * callback reads task fields only when that step runs. This is why the replica, parent VM, host
 * and datastore can be supplied through setters after construction, as long as it happens before
 * execution. The create-desktop step's post callback stores the new clone's moid in forkCloneMoId,
 * and every later step reads that field to find the VM it works on. The task also takes a write
 * inter-task lock keyed by the clone UUID and records total shares for progress.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.AdAction;
import com.vmware.daas.cloneprep.action.AddToAdDomainAction;
import com.vmware.daas.cloneprep.action.AddVgpuDeviceAction;
import com.vmware.daas.cloneprep.action.AddVtpmDeviceAction;
import com.vmware.daas.cloneprep.action.CheckKMServerAction;
import com.vmware.daas.cloneprep.action.CreateDesktopAction;
import com.vmware.daas.cloneprep.action.CreateFolderAction;
import com.vmware.daas.cloneprep.action.CreateForkCloneAction60;
import com.vmware.daas.cloneprep.action.CreateForkCloneAction65;
import com.vmware.daas.cloneprep.action.CreateInstantCloneAction;
import com.vmware.daas.cloneprep.action.CreateLinkedCloneAction;
import com.vmware.daas.cloneprep.action.CreateSnapshotAction;
import com.vmware.daas.cloneprep.action.PowerOnVmAction;
import com.vmware.daas.cloneprep.action.ReconfigNetworkAction;
import com.vmware.daas.cloneprep.action.ResetAdDomainAction;
import com.vmware.daas.cloneprep.action.SetVmUuidAction;
import com.vmware.daas.cloneprep.action.UpdateExtraConfigAction;
import com.vmware.daas.cloneprep.action.WaitForCloneCustomizationAction;
import com.vmware.daas.cloneprep.action.WaitForSysprepOnCloneAction;
import com.vmware.daas.cloneprep.action.WaitThenPowerOffCloneAction;
import com.vmware.daas.cloneprep.ad.AdOperation;
import com.vmware.daas.cloneprep.cache.CPDatastore;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.common.util.VGpuUtil;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.ResourceInfo;
import com.vmware.daas.cloneprep.service.SingleCloneCreationSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class CreateSingleCloneTask extends SingleCloneTask implements ActionListGenerator
{

   private final static Logger logger = Logger.getLogger(CreateSingleCloneTask.class);
   private IVcSubsystem vcSubsystem;

   /**
    * The constructor never sets replicaVm, parentVm, selectedHost or datastore. The setters fill
    * them, and the create-desktop, network and power-on callbacks read them when those steps
    * execute.
    */
   private CPVirtualMachine replicaVm;
   private CPVirtualMachine parentVm;

   private CPDatastore datastore;

   /**
    * May start null. build fills it from an existing folder found by name, or the create-folder
    * step's post callback fills it at run time.
    */
   private String folderMoId;
   private final String folderName;

   private String cloneName;
   // Guest computer name, also used for AD operations.
   private String computerName;
   private String computerAcctPassword; // the computer account password
   private boolean persistentClone;

   /**
    * Moid of the created clone. It is null until the create-desktop step's post callback runs, so
    * every step that passes it to its action must be ordered after that step.
    */
   private String forkCloneMoId;

   private String forkCloneSnapshotMoid;
   private String resultingCloneUuid;

   private CPHost selectedHost;
   private String rpMoid;

   private ResourceInfo.NetworkSpec[] networkSpecs;
   /**
    * Merged advanced config from the provisioning spec and the per-clone spec. It can be null when
    * neither spec has a map, so the vGPU and vTPM reads either check it or sit behind a flag that
    * is only true when it is present.
    */
   private Map<String, String> advConfig;
   private final boolean reuseAdAcct;
   private final boolean activate;
   private final AdConfig.AdConnectionSpec adSpec;
   /**
    * True unless the context marks AD work as out of band. It decides both where the computer
    * password comes from and whether build adds an AD step at all.
    */
   private final boolean doAd;

   /**
    * Null when the spec has no network specs; otherwise it holds one moid per spec, in spec order.
    */
   private String[] networkMoIds; // network MoIds passed to the clone creation actions
   private boolean waitCustomization;
   private final CloneProvisioningSpec provSpec;

   private List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks;
   private InternalVmViewGenerator.LinkFilter filter;
   private boolean isVtpmEnabled;
   private boolean isVgpuEnabled;
   private boolean isHotplugFlipped;
   private final boolean isLC;
   private boolean isSysprep;

   /**
    * Validates the inputs, copies the spec values, derives the feature flags, then builds the
    * action list. The flags must all be set before build runs, because build reads them to pick
    * the steps. Any failed assertion or CPException from build aborts construction.
    */
   public CreateSingleCloneTask(Request request, IVcSubsystem vc, boolean isLC,
         CloneProvisioningSpec provSpec,
         SingleCloneCreationSpec singleCloneSpec
         ) throws CPException
   {
      super(request, singleCloneSpec.cloneUUID);
      Assert.notNull(request, "Request is null.");
      Assert.notNull(vc, "VcSubsystem is null");
      this.vcSubsystem = vc;
      Assert.notNull(provSpec, "CloneProvisioningSpec is null");
      this.provSpec = provSpec;
      Assert.notNull(singleCloneSpec, "SingleCloneSpec is null");
      this.reuseAdAcct = this.provSpec.reuseAdAccount;
      this.activate = this.provSpec.activate;
      this.adSpec = this.provSpec.adConnSpec;

      this.waitCustomization = this.provSpec.waitForCustomization;

      this.folderMoId = this.provSpec.folderMoid;
      this.folderName = this.provSpec.folderName;

      Assert.that(StringUtils.isNotEmpty(singleCloneSpec.cloneUUID), "CloneUUID is empty.");

      Assert.that(StringUtils.isNotEmpty(singleCloneSpec.cloneName), "Clone Name is empty.");
      this.cloneName = singleCloneSpec.cloneName;
      Assert.that(StringUtils.isNotEmpty(singleCloneSpec.guestComputerName), "Guest Computer Name is empty.");
      this.computerName = singleCloneSpec.guestComputerName;

      this.persistentClone = this.provSpec.persistentClone;
      this.rpMoid = this.provSpec.computeSpec.resourcePoolMoId;
      this.isLC = isLC;
      // Either side may be null; the per-clone map is merged with the provisioning-level map
      // through Util.mergeMaps.
      this.advConfig = Util.mergeMaps(provSpec.advancedConfig == null
                     ? null : provSpec.advancedConfig.configMap,
                  singleCloneSpec.advConfig == null
                     ? null : singleCloneSpec.advConfig.configMap);
      this.networkSpecs = provSpec.networkSpecs;
      if (provSpec.networkSpecs != null) {
         networkMoIds = new String[provSpec.networkSpecs.length];
         for (int i =0; i < networkMoIds.length; i ++) {
            networkMoIds[i] = provSpec.networkSpecs[i].networkMoId;
         }
      }

      String machinePassword = singleCloneSpec.machinePassword;
      // The out-of-band setting is read from the thread's ClonePrepContext once here, and the
      // resulting doAd value is fixed for the task's lifetime.
      doAd = !ClonePrepContext.get().isOutOfBandAdOperation();
      // generate the computer account password, or take the supplied one for out of band AD
      if (doAd) {

         Assert.notNull(adSpec, "AdConnectionSpec must be present as ad operation is not out of band");
         // The Linux check here reads the per-clone advanced config, and it decides the kind of
         // generated computer password.
         boolean isLinuxVm = Util.isLinuxVm(singleCloneSpec.advConfig);
         if (logger.isDebugEnabled()){
            logger.debug("Create Instant Clone for linux VM? " + isLinuxVm);
         }
         computerAcctPassword = AdOperation.generateComputerAccountDomainPassword(isLinuxVm);

      } else { // Assert the machine password is present and set it
         if (logger.isDebugEnabled()){
            logger.debug("Ad operation is not out of band");
         }
         // For out-of-band AD no password is generated, so the caller must supply one in the
         // per-clone spec.
         Assert.notNull(machinePassword, "machine password must be supplied for Out of band AD");
         computerAcctPassword = machinePassword;
      }

      if (advConfig != null) {
         String isvGpuEnabled = advConfig.get("cloneprep.vgpu.enabled");
         // Boolean.valueOf is true only for "true" in any case. A missing key yields null and
         // therefore false.
         this.isVgpuEnabled = Boolean.valueOf(isvGpuEnabled);
      }
      this.isHotplugFlipped = Util.isHotplugFlipped(advConfig);

      // The version is read once and used both for the vTPM check and for choosing steps in build.
      VcVersion version = vcSubsystem.getVcVersion();
      this.isVtpmEnabled = isVtpmEnabled(version);

      // Calling equalsIgnoreCase on the literal means a null customization type simply gives
      // false.
      this.isSysprep = "sysprep".equalsIgnoreCase(provSpec.masterVmSpec.customizationType);
      List<ActionLink> actionLinks = build(version);
      addActionLinks(actionLinks);
      // Installs the clone-UUID write lock described in getCreateSingleCloneLock, so conflicting
      // tasks on the same clone contend.
      setInterTaskLock(getCreateSingleCloneLock(singleCloneSpec.cloneUUID));

      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      // Total shares come from getActions() after addActionLinks, so they reflect the steps just
      // built.
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      this.setTaskState(taskDo);
   }

   /**
    * The create-desktop step passes parentVm's moid only when it is non-null. The vGPU flag
    * computation calls it without a check, so a parent VM is needed whenever vGPU is enabled.
    */
   public void setParentVm(CPVirtualMachine vm) {
      Assert.notNull(vm, "Parent Vm is null");
      this.parentVm = vm;
   }

   /**
    * Handed as-is to the create-desktop step's execute parameter.
    */
   public void setSelectedHost(CPHost host) {
      Assert.notNull(host, "Selected host is null");
      this.selectedHost = host;
   }

   /**
    * Must be set before the create-desktop step runs. Its agent customization flags seed the flag
    * value, and the network reconfiguration step also receives it.
    */
   public void setReplicaVm(CPVirtualMachine vm) {
      Assert.notNull(vm, "Replica Vm is null");
      this.replicaVm = vm;
   }

   /**
    * Read at run time by the create-desktop and power-on steps. Whether it has multiple-host
    * access changes the vGPU flag and the power-on parameter.
    */
   public void setCloneDatastore(CPDatastore ds){
      Assert.notNull(ds, "Clone Datastore is null");
      this.datastore = ds;
   }

   /**
    * There is no null check; the list goes unchanged into the power-on step's parameter.
    */
   public void setFullLinks(List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks)
   {
      this.fullLinks = fullLinks;
   }

   public void setFilter(InternalVmViewGenerator.LinkFilter filter)
   {
      this.filter = filter;
   }

   private String getVgpuProfileId()
   {
      // When isVgpuEnabled is true, advConfig is known to be non-null, since the constructor only
      // sets that flag after checking the map.
      if (!isVgpuEnabled) return null;
      return advConfig.get("cloneprep.vgpu.profile.id");
   }

   /**
    * Combines flag bits with bitwise OR from four sources: the replica's own flags, the vGPU
    * calculation, the memory-flip bit and the sysprep bit. For example, if the replica reports 0,
    * vTPM is enabled and sysprep is used, the result is 0 | 0x01 | 0x80 = 0x81, which is 129.
    */
   private int getAgentCustomizationFlagValues()
   {
      int agentCustomizationFlagValue = 0;
      try {
         agentCustomizationFlagValue |= replicaVm.getAgentCustomizationFlags();
      } catch (CPException e) {
         // Failure to read the replica's flags is only logged, and the remaining bits are still
         // applied to a base of 0.
         logger.warn("Failed to get agent customization flags from replica {}", replicaVm.getMoid(), e);
      }

      if (isVgpuEnabled) {
         String vGpuProfileId = getVgpuProfileId();
         agentCustomizationFlagValue |= VGpuUtil.calculateAgentCustomizationFlags(
               vGpuProfileId, this.parentVm.getmMasterVmVgpuProfileId(),
               this.cloneName);
      }
      // An enabled vTPM sets the same bit as a flipped hotplug setting.
      if (isHotplugFlipped || isVtpmEnabled) {
         agentCustomizationFlagValue |= 0x01; // setting Memory Flip only flag.
      }
      if (isSysprep) {
         agentCustomizationFlagValue |= 0x80;  // setting Sysprep flag
      }
      return agentCustomizationFlagValue;
   }

   public String getCloneName() {
      return cloneName;
   }

   /**
    * Everything this step needs is known at build time, so it has no pre or post callbacks.
    */
   private ActionLink constructActionLinkForAddAdAcct(AdConfig.AdConnectionSpec adConnSpec) {
      Assert.notNull(adConnSpec, "Ad spec is null");
      Assert.notNull(adConnSpec.containerPath, "Ad spec contains null container path");

      final AddToAdDomainAction createAdAcctAction =
         new AddToAdDomainAction(this, adConnSpec, adConnSpec.containerPath,
                                 computerName, computerAcctPassword,
                                 "Account created for VMware Instant Clone.");

      ActionLink actionLink = new ActionLink(
            createAdAcctAction,
            null,
            null,
            null
            );
      return actionLink;
   }

   private ActionLink constructActionLinkForResetAdAcct(final AdConfig.AdConnectionSpec adConnSpec)
   {
      Assert.notNull(adConnSpec, "Ad spec is null");
      final ResetAdDomainAction resetAdAcctAction =
         new ResetAdDomainAction(this, adSpec, adSpec.containerPath,
                                 computerName, computerAcctPassword);

      // The Linux flag is computed when the step executes, and it comes from the provisioning
      // spec's advanced config.
      ActionLink actionLink = new ActionLink(
            resetAdAcctAction,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException
               {
                  return new AdAction.ExecuteParam(
                        Util.isLinuxVm(provSpec.advancedConfig));
               }
            }, null, null);
      return actionLink;
   }

   private ActionLink constructActionLinkForCreateFolder() throws CPException {
      // build only calls this when folderMoId is null, so in practice a folder name is required.
      if (folderMoId == null && folderName == null) {
         throw new CPException("Must have folder Moid or folder Name");
      }
      final CreateFolderAction createFolderAction =
         new CreateFolderAction(this, vcSubsystem, folderName, null, rpMoid);
      ActionLink actionLink = new ActionLink(
            createFolderAction,
            null,
            new PostActionExecute() {
               @Override
               public void invoke(Action inheritAction) throws CPException
               {
                  // The result is read from the action that getEffectiveAction returns for
                  // inheritAction, not directly from createFolderAction.
                  CreateFolderAction effectiveAction =
                        (CreateFolderAction) createFolderAction.getEffectiveAction(inheritAction);
                  // This moid is stored in the shared field so the create-desktop step's
                  // parameter, built later, picks up the newly created folder.
                  folderMoId = effectiveAction.getResultFolderMoId();
               }
            }, null);
      return actionLink;
   }

   /**
    * Picks the clone action by mode and version, then wires a pre callback that assembles extra
    * config and placement at run time. The post callback records the clone's moid for all later
    * steps. The folderMoId given to the constructors is the build-time value, which is still null
    * if the folder is yet to be created.
    */
   private ActionLink constructActionLinkForCreateDesktop(VcVersion version)
                                                         throws CPException
   {
       final CreateDesktopAction createDesktopAction;
      if (isLC) {
         VirtualDisk.DeltaDiskFormat diskFormat =
            Util.getOsDeltaDiskFormat(provSpec.cloneDiskSpecs);
         String profileId = provSpec.cloneProfileId;
         String diskprofileId = getDesktopDiskProfileId(provSpec.cloneDiskSpecs);
         createDesktopAction =
           new CreateLinkedCloneAction(this, vcSubsystem, getCloneUUID(),
                                             cloneName, computerName,
                                             folderMoId, networkMoIds,
                                             null,
                                             null,
                                             false,
                                             rpMoid,
                                             null,
                                             diskFormat, profileId, diskprofileId);
      } else {

         // VC70 and VC66 use an instant clone, VC65 uses the 6.5 fork action, and any other max
         // compat version falls back to the 6.0 fork action. The 6.0 fork action takes no network
         // moids.
         switch ( version.getMaxCompatVersion()) {
            case VC70:
            case VC66:
               createDesktopAction =
                  new CreateInstantCloneAction(this, vcSubsystem, getCloneUUID(),
                                                     cloneName, computerName,
                                                     folderMoId, networkMoIds,
                                                     null,
                                                     null,
                                                     false,
                                                     rpMoid,
                                                     null
                                                     );
               break;
            case VC65:
               createDesktopAction =
                     new CreateForkCloneAction65(this, vcSubsystem, getCloneUUID(),
                                                 cloneName, computerName,
                                                 folderMoId,
                                                 persistentClone ? VcConstants.VMForkChildType.PERSISTENT : VcConstants.VMForkChildType.NONPERSISTENT,
                                                 false,
                                                 rpMoid, networkMoIds);
               break;
            default:
               createDesktopAction =
                     new CreateForkCloneAction60(this, vcSubsystem, getCloneUUID(),
                                                 cloneName, computerName,
                                                 folderMoId,
                                                 persistentClone ? VcConstants.VMForkChildType.PERSISTENT : VcConstants.VMForkChildType.NONPERSISTENT,
                                                 false,
                                                 rpMoid);
         }
      }
      ActionLink actionLink = new ActionLink(
         createDesktopAction,
         new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
               // The extra config is rebuilt from advConfig each time the step executes, so the
               // run-time state of the master VM and the replica is what gets written.
               Map<VcConstants.ExtraConfigKey, String> xconfig;
               xconfig = Util.toExtraConfigs(advConfig);
               if (isLC) {
                  // In isLC mode the parent's master VM properties are looked up and stored
                  // flattened under the master metadata key, instead of agent flags.
                  InternalVmLookupUtil.MasterVmProperties masterProps =  InternalVmLookupUtil.getMasterVmProperties(vcSubsystem
                        , InternalVmLookupUtil.fromProvisionSpec(provSpec), InternalVmType.PARENT);
                  xconfig.put(VcConstants.ExtraConfigKey.CP_MASTER_META_DATA, masterProps.flattenBasic());
               } else{
                  int agentCustomizationFlagValue = getAgentCustomizationFlagValues();
                  // A zero value is not written, so a clone with no flags set gets no flags key at
                  // all. A value such as 129 is written as the decimal string "129".
                  if(agentCustomizationFlagValue != 0){
                     xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_AGENT_CUSTOMIZATION_FLAGS,
                           String.valueOf(agentCustomizationFlagValue));
                  }

               }
               return new CreateDesktopAction.CreateDesktopExecuteParam(
                     replicaVm,
                     parentVm != null ? parentVm.getMoid() : null,
                     datastore.getMoid(),
                     folderMoId,
                     selectedHost,
                     computerAcctPassword,
                     xconfig,
                     isVgpuEnabled && !datastore.isMultipleHostAccess()
               );
            }
         },
         new PostActionExecute() {
            @Override
            public void invoke(Action inheritAction) throws CPException 
            {
               CreateDesktopAction effectiveAction = (CreateDesktopAction)
                  createDesktopAction.getEffectiveAction(inheritAction);
               // Every later step locates the clone through this field.
               forkCloneMoId = effectiveAction.getResultCloneMoId();
            }
         }, null
      );
      return actionLink;
   }

   /**
    * The clone moid is not known at build time, so null is passed here and the real moid is
    * supplied in the execute parameter.
    */
   private ActionLink constructActionLinkToWaitForClonePowerOff() {
      final WaitThenPowerOffCloneAction waitForPowerOff =
            new WaitThenPowerOffCloneAction(this, vcSubsystem,
                             null,
                               false,
                               5);

      ActionLink actionLink = new ActionLink(
            waitForPowerOff,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException
               {
                  return new WaitThenPowerOffCloneAction.ExecuteParam(
                        forkCloneMoId);
               }

            },
            null, null);
      return actionLink;
   }


   private ActionLink constructActionLinkToCheckKMSStatus() {
      // This step runs before the vTPM device is added and needs only the resource pool, so it has
      // no callbacks.
      CheckKMServerAction checkKMSStatusAction = new CheckKMServerAction(this, vcSubsystem, rpMoid);

      ActionLink actionLink = new ActionLink(
            checkKMSStatusAction,
            null,
            null, null);
      return actionLink;
   }

   /**
    * Adds the vTPM device to the clone identified at run time by forkCloneMoId.
    */
   private ActionLink constructActionLinkToAddvTPM() {
      final AddVtpmDeviceAction addVtpmAction =
         new AddVtpmDeviceAction(this, vcSubsystem, rpMoid);

      ActionLink actionLink = new ActionLink(
         addVtpmAction,
         new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException
            {
               return new AddVtpmDeviceAction.ExecuteParam(
                  forkCloneMoId);
            }
         },
         null, null
         );
      return actionLink;
   }


   /**
    * Both conditions are required. A version not compatible with 6.6.0 gives false even when
    * "cloneprep.vtpm.enabled" is "true", and a missing key also gives false.
    */
   private boolean isVtpmEnabled(VcVersion vcVersion) {
      if(advConfig != null && vcVersion.isCompatibleWith_6_6_0()){
         return Boolean.valueOf(advConfig.get("cloneprep.vtpm.enabled"));
      }
      return false;
   }

   /**
    * The profile id is read from advConfig at build time. This is only reached when isVgpuEnabled
    * is true, which guarantees the map exists.
    */
   private ActionLink constructActionLinkToAddvGPU() {
      final AddVgpuDeviceAction addVgpuAction =
         new AddVgpuDeviceAction(this, vcSubsystem, null,
               advConfig.get("cloneprep.vgpu.profile.id"));

      ActionLink actionLink = new ActionLink(
         addVgpuAction,
         new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException
            {
               return new AddVgpuDeviceAction.ExecuteParam(
                  forkCloneMoId);
            }
         },
         null, null
         );
      return actionLink;
   }

   private ActionLink constructActionLinkForReconfigNetwork() throws CPException {
      // Returns null when there are no network specs. Otherwise it rebuilds the same moid list the
      // constructor stored in the field, held in a local array that shadows it.
      if (networkSpecs == null || networkSpecs.length == 0)
         return null;

      String[] networkMoIds = new String[networkSpecs.length];
      for (int i = 0; i < networkMoIds.length; ++i) {
         networkMoIds[i] = networkSpecs[i].networkMoId;
      }

      final ReconfigNetworkAction reconfigNetworkAction =
            new ReconfigNetworkAction(this, vcSubsystem, networkMoIds, rpMoid);
      ActionLink actionLink = new ActionLink(
            reconfigNetworkAction,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException
               {
                  // Both the replica and the clone moid are read when the step runs.
                  return new ReconfigNetworkAction.ExecuteParam(
                                      replicaVm, forkCloneMoId);
               }
            },
            null, null);
      return actionLink;
   }


   private ActionLink constructActionLinkForSetVmUuid(
                        final String cloneUuid)
   {
      final SetVmUuidAction setVmUuidAction =
                  new SetVmUuidAction(this, vcSubsystem, cloneUuid, rpMoid);
      ActionLink actionLink = new ActionLink(
            setVmUuidAction,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException
               {
                  CPVirtualMachine childVm = vcSubsystem.getVirtualMachineByMoid(
                                                            forkCloneMoId);
                  if (childVm == null) {
                     throw new CPException(
                           "Failed to retrieve vmFork child VM with moid: "
                           + forkCloneMoId);
                  }
                  return new SetVmUuidAction.ExecuteParam(childVm);
               }
            },
            new PostActionExecute() {
               @Override
               public void invoke(Action inheritAction) throws CPException
               {
                  SetVmUuidAction effectiveAction =
                        (SetVmUuidAction)setVmUuidAction.getEffectiveAction(inheritAction);
                  resultingCloneUuid = effectiveAction.getResultingUuid();
               }
            }, null);
      return actionLink;
   }

   private ActionLink constructActionLinkToWaitForCloneCustomization()
   {
      // Waits on the clone found through forkCloneMoId at run time; build adds this step only when
      // waitForCustomization is set.
      final WaitForCloneCustomizationAction waitForCustomizationAction =
                        new WaitForCloneCustomizationAction(this, vcSubsystem, rpMoid);
      ActionLink actionLink = new ActionLink(
            waitForCustomizationAction,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException
               {
                  return new WaitForCloneCustomizationAction.ExecuteParam(
                        forkCloneMoId);
               }
            },
            null, null);
      return actionLink;
   }

   /**
    * Used only in isLC mode with sysprep, right after the clone is powered on.
    */
   private ActionLink constructActionLinkToWaitForSysprepOnClone(){
      WaitForSysprepOnCloneAction waitForSysprepOnCloneAction =
            new WaitForSysprepOnCloneAction(
                  this, vcSubsystem, rpMoid);
      ActionLink actionLink = new ActionLink(waitForSysprepOnCloneAction,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  return new WaitForSysprepOnCloneAction.ExecuteParam(forkCloneMoId);
               }
            }, null, null);
      return actionLink;
   }

   /**
    * The cloneName parameter shadows the field, and useVgpu is fixed when the link is built. The
    * clone moid, fullLinks, filter and datastore are all read at run time.
    */
   private ActionLink contructActionLinkForPowerOnClone(final String cloneName, final boolean useVgpu)
   {
      final PowerOnVmAction powerOnAction = new PowerOnVmAction(this, vcSubsystem, cloneName, false, rpMoid);

      ActionLink actionLink = new ActionLink(
            powerOnAction,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException
               {
                  return new PowerOnVmAction.ExecuteParam(forkCloneMoId,
                                                         useVgpu, fullLinks, filter,
                                                         !datastore.isMultipleHostAccess());
               }
            },
            null,
            null
            );
      return actionLink;
   }

   private ActionLink constructActionLinkForSnapshotCreation() throws CPException{

      // Uses "base-snapshot" as both the snapshot name and its description.
      final CreateSnapshotAction createSnapshotAction =
         new CreateSnapshotAction(
               this, vcSubsystem, "base-snapshot", "base-snapshot", rpMoid);
      ActionLink actionLink = new ActionLink(
            createSnapshotAction,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException{
                  return new CreateSnapshotAction.ExecuteParam(forkCloneMoId);
               }
            },
            null, null);
      return actionLink;
   }

   /**
    * The extra config holding the machine password is assembled at build time from the password,
    * computer name and clone UUID. Only the clone VM lookup waits until the step runs.
    */
   private ActionLink constructActionLinkForSetMachinePassword() throws CPException {
      Map<VcConstants.ExtraConfigKey, String> xconfig = new HashMap<VcConstants.ExtraConfigKey, String>();
      Util.constructMachinePassword(computerAcctPassword, computerName, cloneUuid, xconfig);
      final UpdateExtraConfigAction configMachinePassword = new UpdateExtraConfigAction(this, vcSubsystem, rpMoid);
      ActionLink actionLink = new ActionLink(
            configMachinePassword,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException
               {
                  CPVirtualMachine cloneVm = vcSubsystem.getVirtualMachineByMoid(forkCloneMoId);
                  return new UpdateExtraConfigAction.ExecuteParam(cloneVm, xconfig, null);
               }
            }, null, null);
      return actionLink;
   }

   /**
    * Builds a write lock keyed by the clone UUID for this task class.
    */
   private static LockManager.InterTaskLock getCreateSingleCloneLock(String cloneUUID) throws CPException {
      LockManager.InterTaskLock cloneLock = new LockManager.InterTaskLock(cloneUUID,
            LockManager.InterTaskLock.LOCK_TYPE.WRITE, CreateSingleCloneTask.class) {
         @Override
         protected boolean contendsOn(LockManager.InterTaskLock otherLock) {
            // The == test matches exact classes only, so only locks from these four task classes
            // report contention, and subclasses of them do not. Any other task class on the same
            // UUID does not contend.
            if (otherLock.taskClz == CreateSingleCloneTask.class
                  || otherLock.taskClz == DeleteSingleCloneTask.class
                  || otherLock.taskClz == PowerOnSingleCloneTask.class
                  || otherLock.taskClz == ResyncSingleCloneTask.class) {
               return true;
            }
            return false;
         }
      };
      return cloneLock;
   }

   /**
    * Adds steps in a fixed order: power off, then add devices, then power on again. For example,
    * with only vGPU enabled this adds power-off, add-vGPU and power-on with useVgpu true. With
    * only a flipped hotplug setting it adds just power-off and power-on.
    */
   private void handleGuestRebootForIC(List<ActionLink> actionLinks){
      if (isVgpuEnabled || isHotplugFlipped || isVtpmEnabled) {
         actionLinks.add(constructActionLinkToWaitForClonePowerOff());
      }
      if(isVgpuEnabled) {
         actionLinks.add(constructActionLinkToAddvGPU());
      }
      if(isVtpmEnabled) {
         // The key management server check is added right before the vTPM device step.
         actionLinks.add(constructActionLinkToCheckKMSStatus());
         actionLinks.add(constructActionLinkToAddvTPM());
      }
      if (isVgpuEnabled || isHotplugFlipped || isVtpmEnabled) {
         actionLinks.add(contructActionLinkForPowerOnClone(cloneName, isVgpuEnabled));
      }
   }

   /**
    * Returns the ordered steps, starting with AD, then folder creation and clone creation,
    * followed by mode-specific steps. Worked trace for a non-isLC clone at VC66, with doAd set and
    * no account reuse, a folder moid given, activate on, not Gen3, vTPM enabled and no
    * customization wait. The steps are add-to-domain, instant clone, power-on(false),
    * wait-then-power-off, KMS check, add vTPM and power-on(false).
    */
   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      List<ActionLink> actionLinks = new ArrayList<ActionLink>();
      // Fails with CPUnsupportedVcVersionException before building any step when the version has
      // no VM fork support.
      if (!version.isVmForkSupported()) {
         throw new CPUnsupportedVcVersionException(VcVersion.VERSION_6_0_0, version);
      }
      if (doAd) {
         if (reuseAdAcct) {
            actionLinks.add(constructActionLinkForResetAdAcct(adSpec));
         } else {
            actionLinks.add(constructActionLinkForAddAdAcct(adSpec));
         }
      }

      // When no folder moid was given, the folder is looked up by name now. A create-folder step
      // is added only if the lookup finds nothing.
      if (folderMoId == null) {
         CPFolder folder = vcSubsystem.getFolderForRPByName(folderName, rpMoid);
         if (folder == null) {
            actionLinks.add(constructActionLinkForCreateFolder());
         } else {
            folderMoId = folder.getMoid();
         }
      }
      actionLinks.add(constructActionLinkForCreateDesktop(version));

      if (isLC) {
         // With sysprep, the password is written first, then the clone is powered on and the step
         // waits for sysprep, before vGPU and the snapshot. Without sysprep, the password is
         // written after the snapshot.
         if (isSysprep) {
            actionLinks.add(constructActionLinkForSetMachinePassword());
            actionLinks.add(contructActionLinkForPowerOnClone(cloneName, false));
            actionLinks.add(constructActionLinkToWaitForSysprepOnClone());
         }
         if (isVgpuEnabled) {
            actionLinks.add(constructActionLinkToAddvGPU());
         }
         actionLinks.add(constructActionLinkForSnapshotCreation());
         if (!isSysprep) {
            actionLinks.add(constructActionLinkForSetMachinePassword());
         }
      }
      if (activate) {
         if (isLC) {
            actionLinks.add(contructActionLinkForPowerOnClone(cloneName, isVgpuEnabled));
         } else {
            // For non-isLC clones on Gen3 versions no power-on step is added here, and power-on is
            // never vGPU-aware on this path.
            if(!version.isGen3()){
               boolean usevGPU = false;
               actionLinks.add(contructActionLinkForPowerOnClone(cloneName,usevGPU));
            }
         }
      }
      if (!isLC) {
         // Reboot handling for devices and hotplug applies only outside isLC mode.
         handleGuestRebootForIC(actionLinks);
      }

      // Versions not compatible with 6.5.0 get a separate network reconfiguration step after the
      // clone exists.
      if (!version.isCompatibleWith_6_5_0()) {
         actionLinks.add(constructActionLinkForReconfigNetwork());
      }

      // The wait for customization, when requested, is always the last step.
      if (waitCustomization) {
         actionLinks.add(constructActionLinkToWaitForCloneCustomization());
      }

      return actionLinks;
   }

   /**
    * Returns the task's own merged map rather than a copy, and the action callbacks read this same
    * map.
    */
   public Map<String, String> getAdvConfig()
   {
      return this.advConfig;
   }

}
