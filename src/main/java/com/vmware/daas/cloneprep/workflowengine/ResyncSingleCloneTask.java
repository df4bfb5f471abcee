/*
 * Builds the ordered list of actions that resyncs one clone onto a new master image. The old
 * (recompose) clone's identity is preserved, a surrogate clone is created or reused, reconfigured
 * and put in its place, and the old clone is removed or, for a fast refresh, reverted to its root
 * snapshot. The constructor looks up the existing surrogate and recompose VMs and merges advanced
 * config. It then has a factory pick one of four builders by VC version, clone type and snapshot
 * state. Each builder appends ActionLinks whose pre-execute callbacks read shared task fields when
 * they run, so values produced by earlier links, such as a new surrogate's moid, reach later ones.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.AddVgpuDeviceAction;
import com.vmware.daas.cloneprep.action.AddVtpmDeviceAction;
import com.vmware.daas.cloneprep.action.CheckKMServerAction;
import com.vmware.daas.cloneprep.action.CreateDesktopAction;
import com.vmware.daas.cloneprep.action.CreateForkCloneAction60;
import com.vmware.daas.cloneprep.action.CreateInstantCloneAction;
import com.vmware.daas.cloneprep.action.CreateLinkedCloneAction;
import com.vmware.daas.cloneprep.action.CreateSnapshotAction;
import com.vmware.daas.cloneprep.action.DestroyEntityAction;
import com.vmware.daas.cloneprep.action.MoveVmFolderAction;
import com.vmware.daas.cloneprep.action.PowerOnVmAction;
import com.vmware.daas.cloneprep.action.ReconfigRecomposeCloneAction;
import com.vmware.daas.cloneprep.action.ReconfigSurrogateCloneAction;
import com.vmware.daas.cloneprep.action.ReconfigSurrogateCloneAction66;
import com.vmware.daas.cloneprep.action.ResetAdDomainAction;
import com.vmware.daas.cloneprep.action.RevertToSnapshotAction;
import com.vmware.daas.cloneprep.action.ShutdownVmAction;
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
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcObjectNotFoundException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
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
import com.vmware.daas.cloneprep.service.CloneResyncSpec;
import com.vmware.daas.cloneprep.service.SingleCloneResyncSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.VirtualEthernetCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * build(VcVersion) is the ActionListGenerator entry point; the constructor calls it once and
 * registers the returned links.
 */
public class ResyncSingleCloneTask extends SingleCloneTask implements ActionListGenerator {
  private static final Logger logger = Logger.getLogger(ResyncSingleCloneTask.class);

  /**
   * Template for one resync strategy. build() derives the preserved data from the recompose clone
   * and calls doWork. Each subclass implements doWork by calling the helpers below in the order
   * its flow needs. Every helper appends its links to actionList, so call order is execution
   * order. A helper whose precondition fails, such as a missing recompose clone, adds nothing.
   */
  private abstract class ActionLinkBuilder {
    /*
     * Members & methods that should be supplied by derived classes and used by base class.
     */
    final protected Task task;
    final protected IVcSubsystem vc;
    final protected boolean activate;
    /**
     * The new or reused surrogate VM. It starts as the surrogate the task found, is replaced by
     * createSurrogateClone's post-execute and is cleared when the old surrogate is destroyed.
     * Callbacks must therefore read it at run time, not copy it at build time.
     */
    protected CPVirtualMachine surrogateClone;
    /**
     * The old clone being replaced; it may be null when only a surrogate exists, and several
     * helpers then add no link.
     */
    protected CPVirtualMachine recomposeClone;
    protected AdConfig.AdConnectionSpec adSpec;
    protected boolean reuseAcct;
    /**
     * Links in execution order; doWork returns this same list.
     */
    final protected List<ActionLink> actionList = new ArrayList<ActionLink>();

    /**
     * Appends the whole flow and returns actionList; resyncData is null when there is no recompose
     * clone.
     */
    protected abstract List<ActionLink> doWork(ResyncPreservedData resyncData) throws CPException;
    protected abstract CreateDesktopAction getCreateDesktopActionForSurrogate(
       ResyncPreservedData resyncData)throws CPException;
    protected abstract void reconfigSurrogate() throws CPException;
    /**
     * Decides whether the recompose clone itself gets reconfigured; the 6.6 builder's
     * reconfigRecomposeClone consults it.
     */
    protected abstract boolean isWorkNeededForRecomposeClone();

    protected void shutdownRecomposeClone() throws CPException {
      // A recompose clone already flagged as a surrogate is left running; only a separate,
      // ordinary old clone is shut down.
      if (recomposeClone == null || recomposeClone.isSurrogateClone()) {
        return;
      }

      ShutdownVmAction shutdownAction = new ShutdownVmAction(task, vc, rpMoid);

      // Building the parameter inside invoke() defers reading recomposeClone until the link runs;
      // the callbacks below use the same pattern so they see VMs created or cleared by earlier
      // links.
      ActionLink actionLink = new ActionLink(shutdownAction, new PreActionExecute() {
        @Override
        public ActionInParam invoke() throws CPException {
          return new ShutdownVmAction.ExecuteParam(recomposeClone.getMoid());
        }
      }, null, null);

      actionList.add(actionLink);
    }

    protected void waitForRecomposeClonePowerOff(boolean fastRefresh) {
      if (recomposeClone == null || recomposeClone.isSurrogateClone()) {
        return;
      }

      // Defaults to a 2-minute wait; a value under cloneprep.resync.shutdown.wait.timeout replaces
      // it, so "10" gives 10 minutes. A non-numeric value makes Integer.valueOf throw
      // NumberFormatException while the links are still being built.
      int shutdownWaitTimeInMin = 2;
      if (advConfig != null) {
        String timeout = advConfig.get("cloneprep.resync.shutdown.wait.timeout");
        if (StringUtils.isNotEmpty(timeout)) {
          shutdownWaitTimeInMin = Integer.valueOf(timeout);
        }
      }
      // fastRefresh is passed through so the fast-refresh builder can pass true; the other
      // builders pass false.
      WaitThenPowerOffCloneAction waitForPowerOff =
         new WaitThenPowerOffCloneAction(task, vc, rpMoid, false, shutdownWaitTimeInMin,
                                         fastRefresh);

      ActionLink actionLink = new ActionLink(waitForPowerOff, new PreActionExecute() {
        @Override
        public ActionInParam invoke() throws CPException {
          return new WaitThenPowerOffCloneAction.ExecuteParam(recomposeClone.getMoid());
        }
      }, null, null);

      actionList.add(actionLink);
    }

    protected void destroyRecomposeClone(boolean skipUnreserveNetworks) {
      // Unlike shutdown and wait, destruction is added even when the recompose clone is flagged as
      // a surrogate; only a null clone skips it.
      if (recomposeClone == null) {
        return;
      }

      // skipUnreserveNetworks is true only from the 6.6 builder; the 6.0 and linked-clone flows
      // pass false.
      DestroyEntityAction deleteAction = new DestroyEntityAction(task, vc, rpMoid, skipUnreserveNetworks);

      ActionLink actionLink = new ActionLink(deleteAction, new PreActionExecute() {
        @Override
        public ActionInParam invoke() throws CPException {
          return new DestroyEntityAction.ExecuteParam(recomposeClone.getMoid(), MoType.VIRTUAL_MACHINE);
        }
      }, null, null);

      actionList.add(actionLink);
    }

    /**
     * Waits on surrogateClone, so in the linked-clone sysprep flow it must follow the power-on
     * that starts the clone.
     */
    protected void WaitForSysprepOnClone() {
      WaitForSysprepOnCloneAction waitForSysprepOnCloneAction =
         new WaitForSysprepOnCloneAction(task, vc, rpMoid);

      ActionLink actionLink =
         new ActionLink(waitForSysprepOnCloneAction, new PreActionExecute() {
           @Override
           public ActionInParam invoke() throws CPException {
             return new WaitForSysprepOnCloneAction.ExecuteParam(surrogateClone.getMoid());
           }
         }, null, null);
      actionList.add(actionLink);
    }


    /**
     * Sets the task-wide computerAcctPassword at build time. It must be called before resetAdAcct,
     * which copies the password into its action when the link is built. Callbacks that read the
     * password at run time, such as surrogate creation, see it whatever the build order.
     */
    protected void handleMachinePassword() {
      // With AD handled out of band, the password must arrive in the single-clone spec and nothing
      // is generated; a null value fails the assertion.
      if (ClonePrepContext.get().isOutOfBandAdOperation()) {
        computerAcctPassword = singleResyncSpec.machinePassword;
        Assert.notNull(computerAcctPassword, "Machine password must be supplied if AD is done out of band.");
        return;
      }
      // Otherwise a fresh password is generated, with the Linux choice taken from the single-clone
      // advanced config.
      boolean isLinux = Util.isLinuxVm(singleResyncSpec.advConfig);
      if (logger.isDebugEnabled()) {
        logger.debug("Create Instant Clone for linux VM? " + isLinux);
      }
      computerAcctPassword = AdOperation.generateComputerAccountDomainPassword(isLinux);
    }

    protected void resetAdAcct() {
      // Out-of-band AD means no reset link is added at all.
      if (ClonePrepContext.get().isOutOfBandAdOperation()) {
        return;
      }

      Assert.notNull(adSpec, "Ad spec is null");
      Assert.notNull(adSpec.containerPath, "Ad spec contains null container path");

      String computerName = null;
      // The host name comes from the old clone when present, because that identity is being kept;
      // the surrogate's name is the fallback. Both are read now, at build time.
      if (recomposeClone != null) {
        computerName = recomposeClone.getComputerHostName();
      } else if (surrogateClone != null) {
        computerName = surrogateClone.getComputerHostName();
      }
      Assert.notNull(computerName, "computerName is null");
      ResetAdDomainAction resetAdAcctAction =
         new ResetAdDomainAction(task, adSpec, adSpec.containerPath, computerName, computerAcctPassword);

      ActionLink actionLink = new ActionLink(resetAdAcctAction, null, null, null);

      actionList.add(actionLink);
    }

    /**
     * Uses the constructor without a resource pool moid or fast-refresh flag, unlike the
     * recompose-clone wait.
     */
    protected void waitForSurrogatePowerOff(int waitShutdownTimeoutInMin) {
      WaitThenPowerOffCloneAction waitForPowerOff =
         new WaitThenPowerOffCloneAction(task, vc, null, false, waitShutdownTimeoutInMin);

      ActionLink actionLink = new ActionLink(waitForPowerOff, new PreActionExecute() {
        @Override
        public ActionInParam invoke() throws CPException {
          return new WaitThenPowerOffCloneAction.ExecuteParam(surrogateClone.getMoid());
        }
      }, null, null);

      actionList.add(actionLink);
    }

    protected void powerOnSurrogate(final ResyncPreservedData resyncData, final
      boolean useVgpu) {
      // The clone name given to the action is fixed at build time: the known surrogate's name, or
      // else the old clone's UUID from the preserved data. The VM moid is resolved later in the
      // callback.
      String cloneName = null;
      if (surrogateClone != null) {
        cloneName = surrogateClone.getName();
      } else if (resyncData != null) {
        cloneName = resyncData.cloneUuid;
      }

      PowerOnVmAction powerOnAction = new PowerOnVmAction(task, vc, cloneName, false, rpMoid);

      ActionLink actionLink = new ActionLink(powerOnAction, new PreActionExecute() {
        @Override
        public ActionInParam invoke() throws CPException {
          // useVgpu, fullLinks and filter go to the power-on; the last flag is true when the
          // datastore is not shared by multiple hosts. datastore, fullLinks and filter come from
          // the task setters and must be set before this link runs.
          return new PowerOnVmAction.ExecuteParam(surrogateClone.getMoid(),
             useVgpu, fullLinks, filter, !datastore.isMultipleHostAccess());
        }
      }, null, null);

      actionList.add(actionLink);
    }

    protected void createSnapshotForSurrogateClone() throws CPException {
      // Snapshot name and description are both base-snapshot; the linked-clone flow takes it after
      // reconfiguring the surrogate and, with sysprep, after sysprep finishes.
      CreateSnapshotAction createSnapshotAction = new CreateSnapshotAction(task,
         vc, "base-snapshot", "base-snapshot", rpMoid);
      ActionLink actionLink = new ActionLink(createSnapshotAction, new PreActionExecute() {
        @Override
        public ActionInParam invoke() throws CPException {
          return new CreateSnapshotAction.ExecuteParam(surrogateClone.getMoid());
        }
      }, null, null);
      actionList.add(actionLink);
    }

    protected void createSurrogateClone(final ResyncPreservedData resyncData)
       throws CPException {
      // Both asserts run at build time, so a flow that needs a new surrogate but has no recompose
      // clone fails here rather than during execution.
      Assert.notNull(recomposeClone, "Recompose clone is null");
      Assert.notNull(resyncData, "ResyncPreservedData is null");
      // The subclass picks the creation action: a fork clone, an instant clone or a linked clone.
      final CreateDesktopAction createDesktopAction = getCreateDesktopActionForSurrogate(resyncData);

      ActionLink actionLink =
         new ActionLink(createDesktopAction,
            new PreActionExecute() {
              @Override
              public ActionInParam invoke() throws CPException {

                // Only a warning: creation proceeds even if a surrogate is already known.
                if (surrogateClone != null) {
                  logger.warn("Surrogate clone already exists for the recomposeClone={}, surrogateCloneName={}",
                     resyncData.cloneName, surrogateClone.getName());
                }

                // Preserved identity goes in first and the merged advanced config is layered over
                // it, so an advanced entry with the same key wins.
                Map<VcConstants.ExtraConfigKey, String> xConfigs = resyncData.toExtraConfigs();
                xConfigs.putAll(Util.toExtraConfigs(advConfig));
                // The surrogate marker is written only for 6.6-compatible, non-linked clones; the
                // 6.6 builder's removeSurrogateTag later targets this key.
                if (vcSubsystem.getVcVersion().isCompatibleWith_6_6_0() && !isLC) {
                  xConfigs.put(VcConstants.ExtraConfigKey.GUESTINFO_SURROGATE, "1");
                }

                // Linked clones carry the parent master's basic metadata; other clone types carry
                // the agent customization flags computed from the replica and the feature
                // settings.
                if (isLC) {
                  InternalVmLookupUtil.MasterVmProperties masterProps =
                     InternalVmLookupUtil.getMasterVmProperties(vcSubsystem,
                        InternalVmLookupUtil.fromResyncSpec(resyncSpec),
                        InternalVmType.PARENT);
                  xConfigs.put(VcConstants.ExtraConfigKey.CP_MASTER_META_DATA, masterProps.flattenBasic());
                } else {
                  xConfigs.put(VcConstants.ExtraConfigKey.GUESTINFO_AGENT_CUSTOMIZATION_FLAGS, String
                     .valueOf(getAgentCustomizationFlagValues(resyncData)));
                }

                // replicaVm, parentVm, datastore and selectedHost come from the task setters; a
                // null parentVm is passed as a null moid. vGPU is requested only when it is
                // enabled and the datastore is not multi-host.
                return new CreateDesktopAction.CreateDesktopExecuteParam(
                   replicaVm, parentVm != null ? parentVm.getMoid() : null, datastore.getMoid(),
                   surrogateFolderMoId, selectedHost, computerAcctPassword, xConfigs,
                   isVgpuEnabled && !datastore.isMultipleHostAccess());
              }
            },
            new PostActionExecute() {
              @Override
              public void invoke(Action inheritAction) throws CPException {
                // getEffectiveAction resolves the action that actually ran. Its result moid is
                // stored as the task-wide surrogateCloneMoId and, after a synchronous cache add,
                // as surrogateClone for every later callback.
                CreateDesktopAction effectiveAction = (CreateDesktopAction) createDesktopAction.getEffectiveAction(inheritAction);
                surrogateCloneMoId = effectiveAction.getResultCloneMoId();
                surrogateClone = vc.addVmsToCacheSync(surrogateCloneMoId);
              }
            }
           ,
            null /* rollbackAction */);

      actionList.add(actionLink);
    }

    protected void shutdownSurrogateClone() throws CPException {
      ShutdownVmAction shutdownAction = new ShutdownVmAction(task, vc, rpMoid);

      ActionLink actionLink = new ActionLink(shutdownAction, new PreActionExecute() {
        @Override
        public ActionInParam invoke() throws CPException {
          // Reads the task field surrogate, the surrogate found at construction, rather than
          // surrogateClone.
          return new ShutdownVmAction.ExecuteParam(surrogate.getMoid());
        }
      }, null, null);

      actionList.add(actionLink);
    }

    protected void waitForSurrogatePowerOff() {
      // Fixed 2-minute timeout for the surrogate's shutdown, against 5 minutes in
      // handleGuestRebootForIC.
      waitForSurrogatePowerOff(2);
    }

    protected boolean isDestroySurrogateRequired() {
      // Returns false when no surrogate exists; callers then create a fresh one through their
      // surrogate == null check.
      if (surrogate == null) {
        return false;
      }
      // Starts true, so a missing replica or any lookup error counts as outdated and the surrogate
      // is rebuilt.
      boolean isSurrogateUpdateRequired = true;
      CPVirtualMachine surReplicaVm = null;
      String replicaUuid = surrogate.getReplicaUuid();
      try {
        surReplicaVm = vc.getVirtualMachineByInstanceUUID(replicaUuid);
        if (surReplicaVm != null) {
          // The surrogate is reusable only when its replica's master UUID and snapshot id match
          // the new master spec; see isImageChanged.
          isSurrogateUpdateRequired = isImageChanged(surReplicaVm);
        }
      } catch (Exception e) {
        // The surrogate's replica could not be validated; treat the surrogate as outdated.
        logger.warn("Failed to validate the surrogate replica vm for existing surrogate VMName={} and cloneUUID={}",
           surrogate.getName(), surrogate.getCloneUuid());
      }
      if (!isSurrogateUpdateRequired) {
        logger.debug("The existing surrogate clone is already referring to new image and just perform reconfig " +
           "surrogateName={}", surrogate.getName());
        // Side effect at build time: the 6.0 builder's reconfigSurrogate, built later, then passes
        // advConfig instead of null. doWork must therefore call this before reconfigSurrogate.
        isFirstResync = false;
      }
      return isSurrogateUpdateRequired;
    }

    protected void poweroffDestroySurrogateClone(boolean skipUnreserveNetworks) throws CPException {
      // Adds three links, shutdown, a wait of up to 2 minutes and destroy, and only when a
      // surrogate already exists.
      if (surrogate != null) {
        logger.debug("The surrogate clone is already present and it doesn't match with new spec, so " +
           "creating action link for removing the existing surrogate clone. surrogateName={}, surrogateMoid={}, " +
           "targetCloneName={}", surrogate.getName(), surrogate.getMoid(), surrogate.getResyncTargetName());
        shutdownSurrogateClone();
        waitForSurrogatePowerOff();
        final DestroyEntityAction deleteAction = new DestroyEntityAction(task, vc, rpMoid, skipUnreserveNetworks);

        ActionLink actionLink = new ActionLink(deleteAction, new PreActionExecute() {
          @Override
          public ActionInParam invoke() throws CPException {
            return new DestroyEntityAction.ExecuteParam(surrogate.getMoid(), MoType.VIRTUAL_MACHINE);
          }
        }, new PostActionExecute() {
          @Override
          public void invoke(Action inheritAction) throws CPException {
            DestroyEntityAction effectiveAction = (DestroyEntityAction) deleteAction.getEffectiveAction(inheritAction);
            // On success both surrogate references are cleared at run time. doWork's build-time
            // checks still see the old surrogate, which is why they also test
            // isSurrogateDestroyRequired before creating a new one. A failed destroy throws and
            // stops the flow.
            if (effectiveAction.getVcResult()) {
              surrogate = null;
              surrogateClone = null;
            } else {
              logger.error("Destroy surrogate clone operation failed, surrogateCloneUUID={}, moid={}", surrogateClone
                 .getCloneUuid(), surrogateClone.getMoid());
              throw new CPException("Destroy surrogate clone operation failed");
            }
          }
        }, null);

        actionList.add(actionLink);
      }
    }

    protected void moveToTargetFolder(final ResyncPreservedData resyncData) throws CPException {
      // The destination is chosen at build time: the resync target folder recorded on a known
      // surrogate, or else the old clone's parent folder from the preserved data. With no existing
      // surrogate the second branch is taken, so the new clone lands where the old one lived.
      String folderMoId = null;
      if (surrogateClone != null) {
        folderMoId = surrogateClone.getResyncTargetFolderMoId();
      } else if (resyncData != null) {
        folderMoId = resyncData.folderMoId;
      }
      MoveVmFolderAction moveFolderAction = new MoveVmFolderAction(task, vc, folderMoId, rpMoid);

      ActionLink actionLink = new ActionLink(moveFolderAction, new PreActionExecute() {
        @Override
        public ActionInParam invoke() throws CPException {
          return new MoveVmFolderAction.ExecuteParam(new String[]{surrogateClone.getMoid()});
        }
      }, null, null);

      actionList.add(actionLink);
    }

    protected void moveToResyncFolder(final ResyncPreservedData resyncData) throws CPException {
      // Same skip rule as shutdownRecomposeClone: no link for a missing or surrogate-flagged
      // recompose clone.
      if (recomposeClone == null || recomposeClone.isSurrogateClone()) {
        return;
      }

      // Moves the old clone out of its folder into the resync folder, using the task's VC
      // subsystem.
      MoveVmFolderAction moveFolderAction = new MoveVmFolderAction(task, vcSubsystem, resyncFolderMoId, rpMoid);

      ActionLink actionLink = new ActionLink(moveFolderAction, new PreActionExecute() {
        @Override
        public ActionInParam invoke() throws CPException {
          return new MoveVmFolderAction.ExecuteParam(new String[]{recomposeClone.getMoid()});
        }
      }, null, null);

      actionList.add(actionLink);
    }

    protected void handleGuestRebootForIC(final ResyncPreservedData resyncData) {
      // Any of vGPU, a flipped hotplug setting or vTPM requires the surrogate to power off on its
      // own within 5 minutes, have devices added while off, and be powered on again. With none
      // set, no links are added. For example, hotplug alone gives a wait and then a power-on, with
      // no device link.
      if (isVgpuEnabled || isHotplugFlipped || isVtpmEnabled) {
        waitForSurrogatePowerOff(5);
      }

      if (isVgpuEnabled) {
        addvGpuDeviceToSurrogate();
      }

      // Check KMS status before adding the vTPM device
      if (isVtpmEnabled) {
        checkKMServerStatus();
        addVtpmDeviceToSurrogate();
      }

      if (isVgpuEnabled || isHotplugFlipped || isVtpmEnabled) {
        powerOnSurrogate(resyncData, isVgpuEnabled);
      }
    }

    /**
     * Waits on surrogateClone at run time; builders add it only when the spec asks for
     * waitForCustomization.
     */
    protected void waitForCloneCustomization() {
      WaitForCloneCustomizationAction waitForCustomizationAction =
         new WaitForCloneCustomizationAction(task, vc, rpMoid);
      ActionLink actionLink =
         new ActionLink(waitForCustomizationAction, new PreActionExecute() {
           @Override
           public ActionInParam invoke() throws CPException {
             return new WaitForCloneCustomizationAction.ExecuteParam(surrogateClone.getMoid());
           }
         }, null, null);
      actionList.add(actionLink);
    }

    protected void addvGpuDeviceToSurrogate() {
      // The vGPU profile is read from advConfig at build time. This is reached only when vGPU is
      // enabled, which also requires advConfig to be non-null.
      AddVgpuDeviceAction addVgpuAction = new AddVgpuDeviceAction(
         task, vc, null, advConfig.get("cloneprep.vgpu.profile.id"));
      ActionLink actionLink =
         new ActionLink(addVgpuAction, new PreActionExecute() {
           @Override
           public ActionInParam invoke() throws CPException {
             return new AddVgpuDeviceAction.ExecuteParam(surrogateClone.getMoid());
           }
         }, null, null);
      actionList.add(actionLink);
    }

    protected int getAgentCustomizationFlagValues(final ResyncPreservedData resyncData) {
      // Starts from 64 and ORs in bits, so flags accumulate and are never cleared. Example:
      // replica flags 2 give 66, a flipped hotplug or vTPM adds 1 for 67, and sysprep adds 0x80
      // (128) for 195. A failed replica read is logged and the value so far is kept. This is
      // called from the surrogate creation callback, so replicaVm and parentVm must be set by
      // then.
      int agentCustomizationFlagValue = 64;

      try {
        agentCustomizationFlagValue |= replicaVm.getAgentCustomizationFlags();
      } catch (CPException e) {
        logger.warn("Failed to get agent customization flags from replica {}",
           replicaVm.getMoid(), e);
      }

      if (isVgpuEnabled) {
        String vGpuProfileId = getVgpuProfileId();
        // The vGPU bits depend on the requested profile, the parent master's profile and the
        // preserved clone name.
        int vGpuCustomizationFlags = VGpuUtil.calculateAgentCustomizationFlags(
           vGpuProfileId, parentVm.getmMasterVmVgpuProfileId(), resyncData.cloneName);
        agentCustomizationFlagValue |= vGpuCustomizationFlags;
      }

      // Bit 1 is set for the hotplug and vTPM cases that handleGuestRebootForIC power-cycles; vGPU
      // contributes its own bits above.
      if (isHotplugFlipped || isVtpmEnabled) {
        agentCustomizationFlagValue |= 1;
      }

      if (isSysprep) {
        agentCustomizationFlagValue |= 0x80;
      }

      return agentCustomizationFlagValue;
    }

    private void checkKMServerStatus() {
      // Has no pre-execute callback and so takes no VM parameter; it is added just before the vTPM
      // device link.
      CheckKMServerAction checkKMSStatusAction = new CheckKMServerAction(
         task, vcSubsystem, rpMoid);
      ActionLink actionLink = new ActionLink(checkKMSStatusAction, null, null, null);
      actionList.add(actionLink);
    }

    private void addVtpmDeviceToSurrogate() {
      AddVtpmDeviceAction addVtpmAction = new AddVtpmDeviceAction(task, vc, rpMoid);

      ActionLink actionLink =
         new ActionLink(addVtpmAction, new PreActionExecute() {
           @Override
           public ActionInParam invoke() throws CPException {
             return new AddVtpmDeviceAction.ExecuteParam(surrogateClone.getMoid());
           }
         }, null, null);
      actionList.add(actionLink);
    }

    /*
     * Methods that should be used by base class.
     */

    private void addAdInfo(AdConfig.AdConnectionSpec spec, boolean reuseAdAcct) {
      // Called by the task's build() before builder.build(); resetAdAcct relies on adSpec being
      // set.
      adSpec = spec;
      reuseAcct = reuseAdAcct;
    }

    private void addSurrogateClone(CPVirtualMachine clone) {
      surrogateClone = clone;
    }

    private void addRecomposeClone(CPVirtualMachine clone) {
      recomposeClone = clone;
    }

    final List<ActionLink> build() throws CPException {
      // Entry point called by the task's build() after the add methods; at least one of the two
      // VMs must be known.
      Assert.that(surrogateClone != null || recomposeClone != null,
         "Unable to find VM with CloneUUID = " + cloneUuid + " Recompose stopped.");

      ResyncPreservedData resyncData = null;
      if (recomposeClone != null) {
        // Preserved data is captured from the old clone now, at build time, before any link
        // destroys it. configMap becomes the 6.0 builder's extra config for the surrogate
        // reconfig.
        resyncData = ResyncPreservedData.fromRecomposeClone(recomposeClone);
        configMap = resyncData.toExtraConfigs();
      }

      return doWork(resyncData);
    }

    private ActionLinkBuilder(Task task, IVcSubsystem vc, boolean activate) {
      this.task = task;
      this.vc = vc;
      this.activate = activate;
    }
  }

  /**
   * Flow for VCs that support VM fork but are not 6.6-compatible; the linked-clone builders extend
   * it to reuse its reconfig and activateResyncedClone.
   */
  private class ActionLinkBuilder60 extends ActionLinkBuilder {
    @Override
    protected boolean isWorkNeededForRecomposeClone() {
      // Any recompose clone qualifies here, surrogate-flagged or not.
      return recomposeClone != null;
    }

    @Override
    protected CreateDesktopAction getCreateDesktopActionForSurrogate(
       ResyncPreservedData resyncData) throws CPException {
      // Fork-clone creation, given the old clone's UUID, the preserved computer name and the
      // resync folder.
      return new CreateForkCloneAction60(task, vc, null, recomposeClone.getCloneUuid(),
         resyncData.computerName, resyncFolderMoId, VcConstants.VMForkChildType.PERSISTENT, true, rpMoid);
    }

    @Override
    protected void reconfigSurrogate() throws CPException {
      // configMap and the advConfig choice are fixed at build time; advConfig is passed only when
      // isDestroySurrogateRequired found a reusable surrogate. Linked clones get a null password
      // in the callback.
      final ReconfigSurrogateCloneAction reconfigSurrogateAction = new ReconfigSurrogateCloneAction(task, vc,
         rpMoid, configMap, networkMoIds, isFirstResync ? null : advConfig);

      ActionLink actionLink = new ActionLink(reconfigSurrogateAction, new PreActionExecute() {
        @Override
        public ActionInParam invoke() throws CPException {
          return new ReconfigSurrogateCloneAction.ExecuteParam(
             replicaVm, surrogateClone, isLC ? null : computerAcctPassword);
        }
      }, null, null);

      actionList.add(actionLink);
    }

    @Override
    protected List<ActionLink> doWork(ResyncPreservedData resyncData)
       throws CPException {
      // Order matters. The old clone is shut down and the surrogate is created before the old
      // clone is awaited and destroyed, so the surrogate exists before its source disappears. The
      // password is set before resetAdAcct, and the clone is moved and powered on before any
      // device reboot.
      shutdownRecomposeClone();
      boolean isSurrogateDestroyRequired = isDestroySurrogateRequired();
      if (isSurrogateDestroyRequired) {
        poweroffDestroySurrogateClone(false);
      }
      // surrogate is still the build-time value even when the destroy links will null it, hence
      // the second condition.
      if (surrogate == null || isSurrogateDestroyRequired) {
        createSurrogateClone(resyncData);
      }

      waitForRecomposeClonePowerOff(false);
      destroyRecomposeClone(false);

      handleMachinePassword();

      reconfigSurrogate();

      resetAdAcct();

      moveToTargetFolder(resyncData);

      activateResyncedClone(resyncData);

      handleGuestRebootForIC(resyncData);

      if (waitCustomization) {
        waitForCloneCustomization();
      }
      return actionList;
    }

    protected void activateResyncedClone(final ResyncPreservedData resyncData) {
      // Adds a power-on only when the spec asked for activation.
      if (!activate) {
        return;
      }

      String cloneName = null;
      if (surrogateClone != null) {
        cloneName = surrogateClone.getName();
      } else if (resyncData != null) {
        cloneName = resyncData.cloneUuid;
      }

      PowerOnVmAction powerOnAction = new PowerOnVmAction(task, vc, cloneName, false, rpMoid);

      ActionLink actionLink = new ActionLink(powerOnAction, new PreActionExecute() {
        @Override
        public ActionInParam invoke() throws CPException {
          // Passes only the moid and false, without the vGPU, link and host-filter arguments that
          // powerOnSurrogate supplies.
          return new PowerOnVmAction.ExecuteParam(surrogateClone.getMoid(), false);
        }
      }, null, null);

      actionList.add(actionLink);
    }

    private ActionLinkBuilder60(Task task, IVcSubsystem vc, boolean activate) {
      super(task, vc, activate);
    }
  }

  /**
   * Flow for 6.6-compatible VCs and non-linked clones. The old clone is reconfigured and parked in
   * the resync folder, then an instant clone of it becomes the surrogate. After that the old clone
   * is destroyed and the surrogate marker removed.
   */
  private class ActionLinkBuilder66 extends ActionLinkBuilder {
    /*
     * Conditions to do work on recompose clone:
     * 1. There is a recompose clone
     * 2. its clone UUID has no '$' suffix
     * 3. it's not a surrogate clone
     */
    @Override
    protected boolean isWorkNeededForRecomposeClone() {
      return (
         recomposeClone != null && !recomposeClone.getCloneUuid().endsWith("$")
            && !recomposeClone.isSurrogateClone());
    }

    @Override
    protected CreateDesktopAction getCreateDesktopActionForSurrogate(
       final ResyncPreservedData resyncData) throws CPException {
      // The UUID handed to the instant clone has any trailing '$' removed, so "abc$" becomes
      // "abc".
      String recomposeCloneUuid = recomposeClone.getCloneUuid();
      Assert.notNull(recomposeCloneUuid, "recomposeCloneUuid is null");
      if (recomposeCloneUuid.endsWith("$")) {
        recomposeCloneUuid =
           recomposeCloneUuid.substring(0, recomposeCloneUuid.length() - 1);
      }
      String vmPath = null;
      // A failure to resolve the folder path is only logged; the assertion below then stops the
      // build.
      try {
        vmPath = getRecomposeClonePath(resyncData);
      } catch (Exception e) {
        logger.warn("Could not get VM path for Recompose clone: " + resyncData.cloneUuid);
      }
      Assert.notNull(vmPath, "vmPath is null");

      // The preserved MAC address and BIOS UUID are passed so the surrogate keeps the old clone's
      // identity. It is placed in the surrogate folder, which for this builder is the spec's
      // target folder.
      return new CreateInstantCloneAction(task, vcSubsystem, recomposeCloneUuid,
         recomposeClone.getName(), resyncData.computerName, surrogateFolderMoId, networkMoIds,
         resyncData.macAddress, resyncData.biosUuid, true, rpMoid, vmPath);
    }

    @Override
    protected void reconfigSurrogate() throws CPException {
      // advConfig is always passed here, unlike in the 6.0 reconfig.
      ReconfigSurrogateCloneAction66 reconfigSurrogateAction =
         new ReconfigSurrogateCloneAction66(task, vc, rpMoid, advConfig);

      ActionLink actionLink =
         new ActionLink(reconfigSurrogateAction, new PreActionExecute() {
           @Override
           public ActionInParam invoke() throws CPException {
             return new ReconfigSurrogateCloneAction66.ExecuteParam(surrogateClone);
           }
         }, null, null);

      actionList.add(actionLink);
    }

    @Override
    protected List<ActionLink> doWork(ResyncPreservedData resyncData)
       throws CPException {
      // Unlike the 6.0 flow, all work on the old clone comes before the surrogate is touched: it
      // is powered off, has its AD account reset, and is reconfigured and moved aside.
      shutdownRecomposeClone();
      waitForRecomposeClonePowerOff(false);
      handleMachinePassword();
      // Reset the AD account and reconfig the recompose clone
      resetAdAcct();
      reconfigRecomposeClone(resyncData);
      moveToResyncFolder(resyncData);
      boolean isSurrogateDestroyRequired = isDestroySurrogateRequired();
      if(isSurrogateDestroyRequired){
        poweroffDestroySurrogateClone(false);
      }
      if (surrogate == null || (surrogate != null && isSurrogateDestroyRequired)) {
        // No usable surrogate clone, create a new one
        createSurrogateClone(resyncData);
      } else {
        // The existing surrogate already refers to the new image, just reconfig it
        shutdownSurrogateClone();
        waitForSurrogatePowerOff();
        reconfigSurrogate();
        powerOnSurrogate(resyncData, false);
      }

      // Destroyed with skipUnreserveNetworks true, and only after the surrogate exists.
      destroyRecomposeClone(true);

      handleGuestRebootForIC(resyncData);

      if (waitCustomization) {
        waitForCloneCustomization();
      }

      // Runs last, so the marker stays on the surrogate until every earlier step has finished.
      removeSurrogateTag();

      return actionList;
    }

    private String getRecomposeClonePath(ResyncPreservedData resyncData)
       throws CPException {
      // Returns null without preserved data, which makes the caller's assertion fail.
      if (resyncData == null) {
        return null;
      }
      String folderMoId = resyncData.folderMoId;
      Assert.notNull(folderMoId, "folderMoId is null");
      CPFolder folder = vcSubsystem.getFolderByMoid(folderMoId);
      // The path of the old clone's parent folder is handed to CreateInstantCloneAction as vmPath.
      Assert.notNull(folder, "Failed to find composed parent folder: " + folder);
      return folder.getPath();
    }

    /*
     * Reconfig a recompose clone only if it's a valid recompose clone
     * (the condition checks against isWorkNeededForRecomposeClone()).
     */
    private void reconfigRecomposeClone(final ResyncPreservedData resyncData) {
      if (!isWorkNeededForRecomposeClone()) {
        return;
      }
      // Without preserved data both identity values are passed as null.
      String macAddress = null;
      String recomposeCloneBiosUuid = null;
      if (resyncData != null) {
        macAddress = resyncData.macAddress;
        recomposeCloneBiosUuid = resyncData.biosUuid;
      }
      ReconfigRecomposeCloneAction reconfigRecomposeCloneAction =
         new ReconfigRecomposeCloneAction(task, vc, rpMoid, macAddress, recomposeCloneBiosUuid, null);

      ActionLink actionLink =
         new ActionLink(reconfigRecomposeCloneAction, new PreActionExecute() {
           @Override
           public ActionInParam invoke() throws CPException {
             return new ReconfigRecomposeCloneAction.ExecuteParam(recomposeClone);
           }
         }, null, null);

      actionList.add(actionLink);
    }

    private void removeSurrogateTag() {
      UpdateExtraConfigAction removeSurrogateTagAction =
         new UpdateExtraConfigAction(task, vcSubsystem, rpMoid);

      ActionLink actionLink =
         new ActionLink(removeSurrogateTagAction, new PreActionExecute() {
           @Override
           public ActionInParam invoke() throws CPException {
             // surrogateCloneMoId is read at run time. It holds either the pre-existing
             // surrogate's moid from the constructor or the moid stored by createSurrogateClone's
             // post-execute.
             CPVirtualMachine vm = vcSubsystem.getVirtualMachineByMoid(surrogateCloneMoId);
             List<VcConstants.ExtraConfigKey> xConfig = new ArrayList<VcConstants.ExtraConfigKey>();
             xConfig.add(
                VcConstants.ExtraConfigKey.GUESTINFO_SURROGATE);
             // Only the GUESTINFO_SURROGATE key is passed, in the key-list position with no values
             // map; reconfigVm uses the opposite positions to set values.
             return new UpdateExtraConfigAction.ExecuteParam(vm, null, xConfig);
           }
         }, null, null);

      actionList.add(actionLink);
    }

    private ActionLinkBuilder66(Task task, IVcSubsystem vc, boolean activate) {
      super(task, vc, activate);
    }

  }

  /**
   * Linked-clone full resync. It follows the 6.0 surrogate-first order and reconfig, but creates a
   * linked clone and takes a base snapshot before handing the clone over.
   */
  private class ActionLinkBuilderLC extends ActionLinkBuilder60 {
    @Override
    protected CreateDesktopAction getCreateDesktopActionForSurrogate(
       ResyncPreservedData resyncData) throws CPException {
      // The delta disk format and disk profile come from the spec's disk specs; the preserved
      // clone UUID and computer name are carried over.
      VirtualDisk.DeltaDiskFormat diskFormat = Util.getOsDeltaDiskFormat(resyncSpec.diskSpecs);
      return new CreateLinkedCloneAction(
         task, vc, null, resyncData.cloneUuid, resyncData.computerName,
         resyncFolderMoId, networkMoIds, null, null, true, rpMoid,
         null, diskFormat, resyncSpec.cloneProfileId, getDesktopDiskProfileId(resyncSpec.diskSpecs));
    }

    private void updateCustomizationValue(Map<VcConstants.ExtraConfigKey, String> xconfig, final CPVirtualMachine
       targetVm) {
      // Starts from 512 and ORs in the replica's flags, so replica flags 4 give 516 and sysprep
      // then adds 0x80 for 644. If replicaVm is unset it is looked up from the target VM's replica
      // UUID and stored in the task field for later callbacks. A CPException is logged and the
      // value so far is kept.
      int cutomizationFlag = 512;

      try {
        if (replicaVm == null) {
          replicaVm = vcSubsystem.getVirtualMachineByInstanceUUID(targetVm.getReplicaUuid());
        }

        // If customization flag is present in replica, set it in GuestInfo.dds.agent.customization.flags
        cutomizationFlag |= replicaVm.getAgentCustomizationFlags();
      } catch (CPException e) {
        logger.warn("Failed to get agent customization flags from replica {}",
           replicaVm != null ? replicaVm.getMoid() : null, e);
      }

      if (isSysprep) {
        cutomizationFlag |= 0x80;
      }

      xconfig.put(
         VcConstants.ExtraConfigKey.GUESTINFO_AGENT_CUSTOMIZATION_FLAGS,
         String.valueOf(cutomizationFlag));
    }

    protected void reconfigVm(final boolean isFastRefresh) throws CPException {
      // For fast refresh the map starts from machine-id entries derived from advConfig, otherwise
      // it starts empty. The map is created at build time and filled by the callback.
      final Map<VcConstants.ExtraConfigKey, String> xconfig = isFastRefresh
         ? Util.getMachineIdXConfig(advConfig) : (new HashMap<VcConstants.ExtraConfigKey, String>());

      UpdateExtraConfigAction configMachinePassword =
         new UpdateExtraConfigAction(task, vc, rpMoid);
      final ActionLink actionLink =
         new ActionLink(configMachinePassword, new PreActionExecute() {
           @Override
           public ActionInParam invoke() throws CPException {
             // Resolve the target VM at execution time
             CPVirtualMachine targetVm = isFastRefresh ? recomposeVm : surrogateClone;
             // Writes the machine password entries for the target's host name and the clone UUID
             // into the same map, so the password and any flags go out in one update.
             Util.constructMachinePassword(computerAcctPassword, targetVm.getComputerHostName(),
                cloneUuid, xconfig);

             // Fast refresh also updates the agent customization flags
             if (isFastRefresh) {
               updateCustomizationValue(xconfig, targetVm);
             }

             return new UpdateExtraConfigAction.ExecuteParam(targetVm, xconfig, null);
           }
         }, null, null);

      actionList.add(actionLink);
    }

    @Override
    protected List<ActionLink> doWork(ResyncPreservedData resyncData) throws CPException {
      if (logger.isDebugEnabled()) {
        logger.debug("Full Resync for Linked Clone {} started.",
           singleResyncSpec.cloneName);
      }
      // Same surrogate-first order as the 6.0 flow up to the folder move. The password and AD
      // reset come after, and reconfigVm then writes the password onto the surrogate.
      shutdownRecomposeClone();

      boolean isSurrogateDestroyRequired = isDestroySurrogateRequired();
      if (isSurrogateDestroyRequired) {
        poweroffDestroySurrogateClone(false);
      }

      if (surrogate == null || isSurrogateDestroyRequired) {
        createSurrogateClone(resyncData);
      }

      waitForRecomposeClonePowerOff(false);
      destroyRecomposeClone(false);

      reconfigSurrogate();

      moveToTargetFolder(resyncData);

      handleMachinePassword();

      resetAdAcct();

      // With sysprep, the password is written and the clone is started and awaited before the
      // snapshot, so the snapshot holds the sysprepped state. Without sysprep, the snapshot is
      // taken first and the password is written after it.
      if (isSysprep) {
        reconfigVm(false);
        //powered ON after machine password reconfig
        activateResyncedClone(resyncData);
        WaitForSysprepOnClone();
      }

      if (isVgpuEnabled) {
        addvGpuDeviceToSurrogate();
      }

      createSnapshotForSurrogateClone();

      if (!isSysprep) {
        reconfigVm(false);
      }

      if (activate) {
        // Final power-on with vGPU placement, added only when activation was requested.
        powerOnSurrogate(resyncData, isVgpuEnabled);
      }

      if (waitCustomization) {
        waitForCloneCustomization();
      }

      return actionList;
    }

    private ActionLinkBuilderLC(Task task, IVcSubsystem vc, boolean activate) {
      super(task, vc, activate);
    }
  }

  /**
   * Fast refresh keeps the old clone and reverts it to its root snapshot instead of building a
   * surrogate. The factory picks it only when that snapshot exists and the replica's image matches
   * the new master spec.
   */
  private class ActionLinkBuilderFR extends ActionLinkBuilderLC {
    @Override
    protected List<ActionLink> doWork(ResyncPreservedData resyncData) throws CPException {
      if (logger.isDebugEnabled()) {
        logger.debug("Fast Refresh for Linked Clone {} started.",
           singleResyncSpec.cloneName);
      }
      shutdownRecomposeClone();
      // Make sure the recompose clone is powered off before reverting to its root snapshot.
      waitForRecomposeClonePowerOff(true);

      revertToRootSnapshot();

      handleMachinePassword();

      resetAdAcct();

      // reconfigVm(true) targets the recompose VM and adds machine-id and customization flag
      // entries next to the password.
      reconfigVm(true);

      if (activate) {
        activateClone();
      }

      return actionList;
    }

    private void revertToRootSnapshot() throws CPException {
      RevertToSnapshotAction revertToRootSnapshotAction =
         new RevertToSnapshotAction(task, vc, recomposeClone.getRootSnapshotMoid());

      ActionLink actionLink =
         new ActionLink(revertToRootSnapshotAction, null, null, null);

      actionList.add(actionLink);
    }

    private void activateClone() throws CPException {
      // Powers on the recompose clone itself, with an extra true argument and the host set through
      // setHost.
      PowerOnVmAction powerOnAction =
         new PowerOnVmAction(task, vc, recomposeClone.getName(), false, rpMoid, true);

      ActionLink actionLink = new ActionLink(powerOnAction, new PreActionExecute() {
        @Override
        public ActionInParam invoke() throws CPException {
          return new PowerOnVmAction.ExecuteParam(recomposeClone.getMoid(),
             isVgpuEnabled, fullLinks, filter, false, host);
        }
      }, null, null);

      actionList.add(actionLink);
    }

    private ActionLinkBuilderFR(Task task, IVcSubsystem vc, boolean activate) {
      super(task, vc, activate);
    }
  }

  /**
   * Creates an ActionLinkBuilder based on the VC version, the clone type and
   * whether the recompose VM can be fast refreshed.
   */
  private class ActionLinkBuilderFactory {
    private ActionLinkBuilder getActionLinkBuilder(VcVersion vcVersion) {
      // Returns null for a missing or fork-incapable version; build() already throws for the
      // latter before calling here.
      if (vcVersion == null || !vcVersion.isVmForkSupported()) {
        // error case for way too old VCs
        return null;
      }
      if (isLC) {
        // Fast refresh needs a root snapshot on the recompose VM and a replica matching the new
        // master. A missing recompose VM or replica fails this test and yields a full linked-clone
        // resync.
        if (isSnapshotted() && !isImageChanged(getReplicaFromRecomposeVm())) {
          return new ActionLinkBuilderFR(ResyncSingleCloneTask.this, vcSubsystem, resyncSpec.activate);
        }
        return new ActionLinkBuilderLC(ResyncSingleCloneTask.this, vcSubsystem, resyncSpec.activate);
      }
      // Non-linked clones use the 6.6 flow on compatible VCs and the 6.0 flow otherwise.
      if (vcVersion.isCompatibleWith_6_6_0()) {
        return new ActionLinkBuilder66(ResyncSingleCloneTask.this, vcSubsystem, resyncSpec.activate);
      }

      return new ActionLinkBuilder60(ResyncSingleCloneTask.this, vcSubsystem, resyncSpec.activate);
    }
  }

  /**
   * Check whether the recomposeVm is snapshotted.
   * @return true if recompose Vm is snapshotted.
   */
  private boolean isSnapshotted() {
    // A missing recompose VM counts as not snapshotted, which steers the factory away from fast
    // refresh.
    if (recomposeVm == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("Try to find the snapshot of recompose vm {} but it's not found.",
           singleResyncSpec.cloneName);
      }
      return false;
    }

    String rootSnapshotMoid = recomposeVm.getRootSnapshotMoid();
    // Any non-empty root snapshot moid means a snapshot exists.
    return StringUtils.isNotEmpty(rootSnapshotMoid);
  }

  /**
   * Check whether the replica's snapshot has changed.
   * @param replicaVm replica Vm
   * @return true if the image has changed. false otherwise.
   */
  private boolean isImageChanged(CPVirtualMachine replicaVm) {
    // The new master spec is required even when replicaVm is null.
    Assert.notNull(resyncSpec.newMasterVmSpec, "New master vm spec should not be null.");
    if (replicaVm == null) {
      // A null replica counts as changed, which forces a rebuild.
      return true;
    }
    try {
      InternalVmLookupUtil.MasterVmProperties replicaMasterVmCoreProps =
         InternalVmLookupUtil.parseMasterVmCoreProperties(replicaVm.getMasterMetaData());

      String rMasterUuid = replicaMasterVmCoreProps.getMasterUuid();
      String rSsid = replicaMasterVmCoreProps.getSnapshotId();

      String newMasterUuid = resyncSpec.newMasterVmSpec.vmInstanceUuid;
      String newSsid = resyncSpec.newMasterVmSpec.snapshotId;

      // populate current master uuid
      CPVirtualMachine masterVm = null;
      // When the spec lacks the master's instance UUID, it is resolved from the master moid. If
      // the cached VM has a blank UUID, the VM is re-added to the cache synchronously to refresh
      // it. A VM that is not found throws, and the catch turns that into true.
      if (StringUtils.isBlank(newMasterUuid)) {
        masterVm = vcSubsystem.getVirtualMachineByMoid(resyncSpec.newMasterVmSpec.vmMoId);
        if (masterVm == null) {
          throw new CPException("ResyncSpec does not contain vmInstanceUuid,and "
             + "failed to retrieve master VM with moid: " + resyncSpec.newMasterVmSpec.vmMoId);
        }
        if (StringUtils.isBlank(masterVm.getInstanceUuid())) {
          masterVm = vcSubsystem.addVmsToCacheSync(resyncSpec.newMasterVmSpec.vmMoId);
        }
        newMasterUuid = masterVm.getInstanceUuid();
      }

      // Both master UUID and snapshot id must match. Example: replica metadata with master A and
      // snapshot s1, against a spec with A and s2, gives true.
      if (!newMasterUuid.equals(rMasterUuid) || !newSsid.equals(rSsid)) {
        return true;
      }
    } catch (CPException e) {
      // e.g., there is no master metadata
      logger.debug("Failed to parse master metadata of Vm: " + recomposeVm.getName());
      // Any CPException, including missing or unparsable metadata, is treated as a changed image.
      return true;
    }

    return false;
  }

  /**
   * Cleared by isDestroySurrogateRequired when an existing surrogate is reusable; read by the 6.0
   * reconfig at build time.
   */
  private boolean isFirstResync = true;
  private final IVcSubsystem vcSubsystem;
  private final CloneResyncSpec resyncSpec;
  private final SingleCloneResyncSpec singleResyncSpec;
  private final boolean isLC;
  /**
   * datastore, selectedHost, replicaVm, parentVm, fullLinks, filter and host are set through the
   * public setters after construction. Link callbacks read them at run time, so they must be set
   * before the links run; replicaVm can also be filled by updateCustomizationValue.
   */
  private CPDatastore datastore;
  private CPHost selectedHost;
  private CPVirtualMachine replicaVm;
  private CPVirtualMachine parentVm;
  private String computerAcctPassword;
  /**
   * Surrogate VM found at construction; cleared by the destroy link's post-execute.
   */
  private CPVirtualMachine surrogate;
  /**
   * Moid of the current surrogate: set from the pre-existing surrogate, then overwritten when a
   * new one is created.
   */
  private String surrogateCloneMoId;
  private boolean staleSurrogate = false;
  /*
   * The surrogate VM may live in a different folder than the resync folder, so both are kept.
   */
  private String resyncFolderMoId;
  private String surrogateFolderMoId;
  /**
   * Old clone to replace, looked up at construction; may be null.
   */
  private CPVirtualMachine recomposeVm;
  private String[] networkMoIds;
  private String rpMoid;
  private boolean waitCustomization;
  private Map<String, String> advConfig;
  /**
   * Preserved-data extra config, assigned by ActionLinkBuilder.build().
   */
  private Map<VcConstants.ExtraConfigKey, String> configMap;
  private List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks;
  private InternalVmViewGenerator.LinkFilter filter;
  private String host;

  private boolean isVgpuEnabled;
  private boolean isHotplugFlipped;
  private boolean isVtpmEnabled;
  private boolean isSysprep;

  /**
   * The builder chosen by build(); isFastRefresh inspects its type.
   */
  private ActionLinkBuilder builder;

  public static CPVirtualMachine getSurrogate(IVcSubsystem vcSubsystem, String recomposeCloneUuid,
                                              String surrogateFolderMoId, boolean isLC) throws CPException {
    // Without a surrogate folder no search is made.
    if (surrogateFolderMoId == null) {
      return null;
    }
    // On 6.6-compatible VCs for non-linked clones, the surrogate is looked up by the clone UUID
    // and is accepted only if it is flagged as a surrogate.
    if (vcSubsystem.getVcVersion().isCompatibleWith_6_6_0() && !isLC) {
      CPVirtualMachine possibleSurrogate = vcSubsystem.getVirtualMachineByCloneUUID(recomposeCloneUuid);
      if (possibleSurrogate != null && possibleSurrogate.isSurrogateClone()) {
        logger.info("Found a surrogate VM :" + possibleSurrogate.getName());
        return possibleSurrogate;
      }
    } else {
      // Otherwise the internal resync-surrogate VMs in the folder, filtered by this service's
      // ClonePrep UUID, are scanned. The first one whose name or clone UUID equals the requested
      // UUID is returned.
      List<CPVirtualMachine> surrogates =
         vcSubsystem.getMatchingInternalVirtualMachines(surrogateFolderMoId,
            InternalVmType.RESYNC_SURROGATE, ClonePrepContext.get().getClonePrepUuid());
      if (surrogates == null || surrogates.isEmpty()) {
        return null;
      }
      for (CPVirtualMachine vm : surrogates) {
        // For each VM the name match is checked before the clone UUID match.
        if (recomposeCloneUuid.equals(vm.getName())) {
          return vm;
        }

        if (recomposeCloneUuid.equals(vm.getCloneUuid())) {
          logger.info("Found a surrogate VM :" + vm.getName() + " that appears to have gone "
             + "through reconfig but did not get moved to target folder");
          return vm;
        }
      }
    }
    return null;
  }

  public static CPVirtualMachine getRecomposeClone(IVcSubsystem vc, String recomposeCloneUuid,
                                                   String surrogateFolderMoId, boolean isLC) throws CPException {
    CPVirtualMachine vm;
    // 6.6-compatible non-linked clones use the '$'-suffix lookup; all other cases exclude any VM
    // found in the surrogate folder.
    if (vc.getVcVersion().isCompatibleWith_6_6_0() && !isLC) {
      vm = getRecomposeClone66(vc, recomposeCloneUuid, surrogateFolderMoId);
    } else {
      vm = getRecomposeCloneNonGen3(vc, recomposeCloneUuid, surrogateFolderMoId);
    }
    return vm;
  }

  private CPVirtualMachine getReplicaFromRecomposeVm() {
    if (recomposeVm == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("Try to get replica from the recompose vm {} but it's not found.",
           singleResyncSpec.cloneName);
      }
      return null;
    }

    CPVirtualMachine replicaVm = null;
    String replicaUuid = this.recomposeVm.getReplicaUuid();
    try {
      // Subsystem lookup errors are logged and give null, which isImageChanged treats as changed.
      replicaVm = vcSubsystem.getVirtualMachineByInstanceUUID(replicaUuid);
    } catch (CPVcSubsystemException | CPVcException e) {
      logger.warn("Failed to retrieve the replica vm for recompose VM {}.", recomposeVm.getName());
    }

    return replicaVm;
   }

  private static CPVirtualMachine getRecomposeCloneNonGen3(IVcSubsystem vc, String recomposeCloneUuid,
                                                           String surrogateFolderMoId)
     throws CPException {
    CPVirtualMachine vm;
    try {
      vm = vc.getVirtualMachineByCloneUUID(recomposeCloneUuid);

      // For pre-6.6.0 vcenter, since surrogate vm is located in resync folder,
      //  in case it can confused with recompose vm, null is returned.
      // For post-6.6.0, surrogate vm is located in target folder, so the recompose
      //  vm will be the one with '$' suffix in cloneuuid.
      if (vm == null) {
        return null;
      }
      if (vm.getParent().equals(surrogateFolderMoId)) {
        vm = null;
      }
    } catch (CPVcObjectNotFoundException e) {
      logger.warn("Looking up Recompose clone based on clone UUID: "
         + recomposeCloneUuid + " failed. Assuming non-existing.");
      // A not-found exception is treated as no recompose clone.
      vm = null;
    }
    return vm;
  }

  private static CPVirtualMachine getRecomposeClone66(IVcSubsystem vc, String recomposeCloneUuid,
                                                      String surrogateFolderMoId) throws CPException {
    CPVirtualMachine vm;
    try {
      vm = vc.getVirtualMachineByCloneUUID(recomposeCloneUuid);
      if (vm != null) {
        // BUGBUG, if here is a recompose clone that has the same
        // clone uuid as the surrogate vm, there will be a problem
        if (vm.getParent().equals(surrogateFolderMoId) && vm.isSurrogateClone()) {
          // When the UUID match is the surrogate itself, the old clone is looked up under the UUID
          // with '$' appended, so "abc" becomes "abc$".
          vm = vc.getVirtualMachineByCloneUUID(recomposeCloneUuid + "$");
        }
      } else {
        // With no plain match the '$' form is tried too, so an old clone that carries only the
        // suffixed UUID is still found.
        vm = vc.getVirtualMachineByCloneUUID(recomposeCloneUuid + "$");
      }
    } catch (CPVcObjectNotFoundException e) {
      logger.warn("Looking up Recompose clone based on clone UUID: "
         + recomposeCloneUuid + " failed. Assuming non-existing.");
      vm = null;
    }
    return vm;
  }

  public ResyncSingleCloneTask(Request request, IVcSubsystem vc,
                               CloneResyncSpec resyncSpec, SingleCloneResyncSpec singleCloneResyncSpec,
                               boolean isLC) throws CPException {
    super(request, singleCloneResyncSpec.cloneUUID);

    Assert.notNull(resyncSpec, "CloneResyncSpec is null");
    Assert.notNull(singleCloneResyncSpec, "SingleCloneResyncSpec is null");
    Assert.notNull(vc, "VC subsystem is null");
    this.vcSubsystem = vc;
    this.resyncSpec = resyncSpec;
    this.singleResyncSpec = singleCloneResyncSpec;
    this.isLC = isLC;
    this.rpMoid = resyncSpec.computeSpec.resourcePoolMoId;
    this.waitCustomization = resyncSpec.waitForCustomization;

    // The resync folder is derived from the resource pool.
    this.resyncFolderMoId = Util.getResyncFolderMoId(vcSubsystem, rpMoid);

    // networkMoIds stays null when the spec has no network specs; otherwise it keeps their order.
    if (resyncSpec.networkSpecs != null) {
      this.networkMoIds = new String[resyncSpec.networkSpecs.length];
      for (int i = 0; i < this.networkMoIds.length; i++) {
        this.networkMoIds[i] = resyncSpec.networkSpecs[i].networkMoId;
      }
    }

    // Pre-6.6.0 surrogate vm is in resync folder
    // Post-6.6.0 surrogate vm is in target folder
    if (vcSubsystem.getVcVersion().isCompatibleWith_6_6_0() && !isLC) {
      this.surrogateFolderMoId = resyncSpec.folderMoid;
    } else {
      // To keep the logic same for LC, we set it to
      //   be resync folder
      this.surrogateFolderMoId = this.resyncFolderMoId;
    }

    // Both VM lookups run before build(), which hands their results to the builder.
    this.surrogate = getSurrogate(vcSubsystem, singleCloneResyncSpec.cloneUUID, this.surrogateFolderMoId, isLC);
    if (this.surrogate != null) {
      this.surrogateCloneMoId = surrogate.getMoid();
      this.staleSurrogate = true;
    }

    this.recomposeVm =
       getRecomposeClone(vcSubsystem, singleCloneResyncSpec.cloneUUID, this.surrogateFolderMoId,
          isLC);
    if (this.recomposeVm == null) {
      logger.info("Attempting to resync clone " + singleResyncSpec.cloneUUID
                   + " but the recompose VM is not found.");
    }
    advConfig = Util.mergeMaps(
       resyncSpec.advancedConfig == null ? null : resyncSpec.advancedConfig.configMap,
       singleCloneResyncSpec.advConfig == null ? null : singleCloneResyncSpec.advConfig.configMap);

    // The vGPU flag stays false when advConfig is null.
    if (advConfig != null) {
      String isvGpuEnabled = advConfig.get("cloneprep.vgpu.enabled");
      // Boolean.valueOf is true only for "true" in any letter case; a missing key gives false.
      this.isVgpuEnabled = Boolean.valueOf(isvGpuEnabled);
    }

    this.isHotplugFlipped = Util.isHotplugFlipped(advConfig);
    this.isVtpmEnabled = isVtpmEnabled(vcSubsystem.getVcVersion());
    // Sysprep is detected by a case-insensitive match on the new master's customization type.
    this.isSysprep = "sysprep"
       .equalsIgnoreCase(resyncSpec.newMasterVmSpec.customizationType);

    // Links are built inside the constructor, after every field they read at build time is set;
    // values from the setters are read only when the links run.
    addActionLinks(build(vcSubsystem.getVcVersion()));
    // The lock is keyed on the clone UUID.
    setInterTaskLock(getResyncSingleCloneLock(singleCloneResyncSpec.cloneUUID));

    TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
    // Total shares are computed from the actions just added, so this must follow addActionLinks.
    taskDo.setTotalShares(Util.getTotalShares(getActions()));
    setTaskState(taskDo);
  }

  private boolean isVtpmEnabled(VcVersion vcVersion) {
    // vTPM is honoured only on 6.6-compatible VCs, and only when advConfig holds "true" for the
    // key.
    if (advConfig != null && vcVersion.isCompatibleWith_6_6_0()) {
      return Boolean.valueOf(advConfig.get("cloneprep.vtpm.enabled"));
    } else {
      return false;
    }
  }

  private String getVgpuProfileId() {
    if (!isVgpuEnabled) {
      return null;
    }
    return advConfig.get("cloneprep.vgpu.profile.id");
  }

  public void setParentVm(CPVirtualMachine vm) {
    Assert.notNull(vm, "Parent Vm is null");
    this.parentVm = vm;
  }

  public void setSelectedHost(CPHost host) {
    Assert.notNull(host, "Selected host is null");
    this.selectedHost = host;
  }

  public void setReplicaVm(CPVirtualMachine vm) {
    Assert.notNull(vm, "Replica Vm is null");
    this.replicaVm = vm;
  }

  public void setCloneDatastore(CPDatastore ds) {
    Assert.notNull(ds, "Clone Datastore is null");
    this.datastore = ds;
  }

  public void setFullLinks(List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks) {
    this.fullLinks = fullLinks;
  }

  public void setFilter(InternalVmViewGenerator.LinkFilter filter) {
    this.filter = filter;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getCloneName() {
    if (recomposeVm == null) {
      return null;
    }
    return recomposeVm.getName();
  }

  public CPVirtualMachine getRecomposeVm() {
    return recomposeVm;
  }

  public boolean isFastRefresh() {
    // True only when the factory chose the fast-refresh builder.
    return builder instanceof ActionLinkBuilderFR;
  }

  private static LockManager.InterTaskLock getResyncSingleCloneLock(String cloneUUID)
     throws CPException {
    LockManager.InterTaskLock cloneLock =
       new LockManager.InterTaskLock(cloneUUID, LockManager.InterTaskLock.LOCK_TYPE.WRITE, ResyncSingleCloneTask.class) {

      @Override
      protected boolean contendsOn(LockManager.InterTaskLock otherLock) {
        // Contends with resync, create, delete and power-on single-clone tasks; any other task
        // class is reported as non-contending.
        if (otherLock.taskClz == ResyncSingleCloneTask.class
               || otherLock.taskClz == CreateSingleCloneTask.class
               || otherLock.taskClz == DeleteSingleCloneTask.class
               || otherLock.taskClz == PowerOnSingleCloneTask.class) {
          return true;
        }
        return false;
      }

      @Override
      protected UNLOCKING_RESULT unblockedBy(LockManager.InterTaskLock otherLock) {
        // Returns RESUME for every releasing lock.
        return UNLOCKING_RESULT.RESUME;
      }
    };
    return cloneLock;
  }

  @Override
  public List<ActionLink> build(VcVersion version) throws CPException {
    // Versions without VM fork are rejected with an exception that names 6.0.0 as the requirement.
    if (!version.isVmForkSupported()) {
      throw new CPUnsupportedVcVersionException(VcVersion.VERSION_6_0_0, version);
    }
    List<ActionLink> links = new ArrayList<ActionLink>();

    builder = new ActionLinkBuilderFactory().getActionLinkBuilder(version);
    Assert.notNull(builder, "builder should not be null");
    // These add calls must precede builder.build(), which asserts that one of the two VMs is
    // present.
    builder.addAdInfo(this.resyncSpec.adConnSpec, this.resyncSpec.reuseAdAccount);
    builder.addSurrogateClone(this.surrogate);
    builder.addRecomposeClone(this.recomposeVm);

    links.addAll(builder.build());

    return links;
  }

  public Map<String, String> getAdvConfig() {
    return this.advConfig;
  }

  /**
   * Identity of the old clone, captured before it is destroyed so the replacement can take its
   * name, folder, BIOS UUID and MAC address.
   */
  private static class ResyncPreservedData {
    private String cloneName;
    private String computerName;
    private String cloneUuid;
    private String biosUuid;
    private String folderMoId;
    private String macAddress;

    private static ResyncPreservedData fromRecomposeClone(CPVirtualMachine clone)
       throws CPException {
      Assert.notNull(clone, "Clone is null");
      ResyncPreservedData ret = new ResyncPreservedData();
      ret.cloneName = clone.getName();
      ret.computerName = clone.getComputerHostName();
      ret.cloneUuid = clone.getCloneUuid();
      ret.folderMoId = clone.getParent();
      // A recorded resync-target BIOS UUID takes precedence over the VM's own.
      ret.biosUuid = clone.getResyncTargetBiosUuid() != null ?
                        clone.getResyncTargetBiosUuid() : clone.getBiosUuid();

      // populate macAddress
      ret.macAddress = clone.getResyncTargetMacAddress() != null ?
                          clone.getResyncTargetMacAddress() : clone.getForkedCloneMacAddress();
      // The MAC is taken from the recorded resync target, then the forked clone MAC, then the
      // first DVS-backed card, then getFirstEthernetCard(false). With no card it stays null and
      // only a warning is logged.
      if (ret.macAddress == null) {
        // no preserved MAC address, take it from the clone's network card
        VirtualEthernetCard networkCard = clone.getFirstEthernetCardWithDVSBacking();
        if (networkCard != null) {
          ret.macAddress = networkCard.getMacAddress();
        } else {
          if (logger.isDebugEnabled()) {
            logger.debug("Unable to find a DVS backing network card from recompose clone: "
               + clone.getName() + ". Fall back to non DVS network card.");
          }
          networkCard = clone.getFirstEthernetCard(false);
          if (networkCard != null) {
            ret.macAddress = networkCard.getMacAddress();
          } else {
            logger.warn("Unable to find ethernet card from recompose clone: " + clone.getName());
          }
        }
      }
      return ret;
    }

    private Map<VcConstants.ExtraConfigKey, String> toExtraConfigs() {
      // Null fields are stored as null values, which HashMap allows; callers merge further entries
      // into this fresh map.
      Map<VcConstants.ExtraConfigKey, String> xConfigs = new HashMap<VcConstants.ExtraConfigKey, String>();
      xConfigs
         .put(VcConstants.ExtraConfigKey.CP_RESYNC_TO_NAME, this.cloneName);
      xConfigs
         .put(VcConstants.ExtraConfigKey.CP_RESYNC_TO_FOLDER, this.folderMoId);
      xConfigs
         .put(VcConstants.ExtraConfigKey.CP_RESYNC_TO_BIOS_UUID, this.biosUuid);
      xConfigs.put(VcConstants.ExtraConfigKey.GUESTINFO_RESYNC_MAC_ADDR, this.macAddress);
      return xConfigs;
    }
  }
}
