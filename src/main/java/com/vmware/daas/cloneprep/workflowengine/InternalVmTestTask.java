/*
 * Builds an ordered chain of vCenter actions that runs three internal VM kinds (internal template,
 * replica, parent) through a full lifecycle against a snapshot of a master VM: create folders,
 * clone VMs, snapshot them, toggle method protection, then destroy the VMs and their folders. The
 * constructor resolves the master VM and its snapshot, synchronously purges leftover VMs from any
 * existing internal folders, then queues the action links. Links share state only through this
 * object's moid fields: post-execute hooks store the moids of created folders and VMs, and
 * pre-execute hooks of later links read them when they run, so the links depend on running in the
 * order they are added. With isForQaCleanup set, only the folder creation and the folder
 * protection-off links are queued.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.CreateCloneAction;
import com.vmware.daas.cloneprep.action.CreateFolderAction;
import com.vmware.daas.cloneprep.action.CreateSnapshotAction;
import com.vmware.daas.cloneprep.action.DestroyEntityAction;
import com.vmware.daas.cloneprep.action.ToggleProtectEntityAction;
import com.vmware.daas.cloneprep.action.VcAction;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.profiling.VcProfileEntry;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.VcConfig;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcSubsystemFactory;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskCompletionCallback;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Each ActionLink built here takes the action, a pre-execute hook that builds its input from
 * current field values, a post-execute hook that reads its result, and a fourth argument that is
 * null in every link this class builds.
 */
public class InternalVmTestTask extends ProgressRegisterableTask implements ProgressUpdateable {

   /**
    * Obtained from the factory for this task's connection; used directly by the synchronous
    * cleanup in the constructor and handed to every action.
    */
   private IVcSubsystem vcSubsystem;
   private VcConfig.VcConnectionSpec vcSpec;
   /**
    * Master VM identity resolved once in the constructor; every clone is taken from sourceVmMoId
    * at sourceVmSnapshotMoId.
    */
   private String sourceVmInstanceUuid;
   private String sourceVmMoId;
   private String sourceVmSnapshotId;
   private String sourceVmSnapshotMoId;
   /**
    * Folder moids are set either at build time in constructCreateFolderAction when the folder
    * already exists, or by the create-folder post hook once that action runs; the clone, protect
    * and destroy pre hooks read them.
    */
   private String internalTemplateFolderMoId;
   private String replicaVmFolderMoId;
   private String parentVmFolderMoId;
   /**
    * VM moids are written only by the clone post hooks, so a snapshot, protect or destroy hook for
    * a type reads null unless that type's clone link has already run.
    */
   private String internalTemplateMoId;
   private String replicaVmMoId;
   private String parentVmMoId;
   /**
    * Only element 0 is used, as the datastore for every clone.
    */
   private String[] dsMoids;
   private ResourcePrimingSpec unprimeSpec;
   /**
    * Resource pool moid that scopes folder lookups and is passed to each action.
    */
   private String rpMoid;

   /**
    * Does remote work before any action runs: it queries vCenter for the master VM and folders and
    * may power off and destroy VMs. The spec, its masterVmSpec and a snapshot with the given id on
    * the master VM are required, each enforced by an assertion.
    */
   public InternalVmTestTask(Request request, ResourcePrimingSpec unprimeSpec, boolean isForQaCleanup)
      throws CPException {
      super(request);

      Assert.notNull(unprimeSpec, "ResourceUnprimeSpec is null");

      this.unprimeSpec = unprimeSpec;
      this.vcSpec = unprimeSpec.vcConnSpec;

      // A null parentsDisabled is treated as false through Boolean.TRUE.equals.
      VimClientConfig vcConfig =
         new VimClientConfig(vcSpec.vcConnId.urlEndPoint, vcSpec.vcConnId.userName,
                             vcSpec.password, true, vcSpec.sslCertThumbprint,
                             vcSpec.sslCertThumbprintAlgo, vcSpec.computePolicies,
                             vcSpec.featureSet, Boolean.TRUE.equals(vcSpec.parentsDisabled));

      this.vcSubsystem = VcSubsystemFactory.getInstance().getVcSubsystem(vcConfig);

      Assert.notNull(unprimeSpec.masterVmSpec, "Master VM spec is null");
      this.sourceVmInstanceUuid = unprimeSpec.masterVmSpec.vmInstanceUuid;

      // Looked up by instance UUID; later actions need the moid, not the UUID.
      CPVirtualMachine masterVm =
         vcSubsystem.getVirtualMachineByInstanceUUID(this.sourceVmInstanceUuid);
      this.sourceVmMoId = masterVm.getMoid();
      this.sourceVmSnapshotId = unprimeSpec.masterVmSpec.snapshotId;
      // The snapshot's moid, not its id, is what the clone input carries, so the id must resolve
      // on the master VM.
      SnapshotTree ss = masterVm.findSnapshotById(this.sourceVmSnapshotId);
      Assert.notNull(ss, "Failed to retrieve snapshot id: " + this.sourceVmSnapshotId
         + " fro master vm: " + this.sourceVmMoId);
      this.sourceVmSnapshotMoId = ss.getMoid();

      this.dsMoids = unprimeSpec.storageSpec.cloneDatastoreMoIds;
      this.rpMoid = unprimeSpec.computeSpec.resourcePoolMoId;

      // Runs before any link is built, so leftover VMs from an earlier run are removed while their
      // folders are kept and later reused by constructCreateFolderAction.
      destroyAllInternalVms();

      // create internal template folder
      addActionLink(constructCreateFolderAction(InternalVmType.INTERNAL_TEMPLATE));

      // create replica vm folder
      addActionLink(constructCreateFolderAction(InternalVmType.REPLICA));

      // create parent vm folder
      addActionLink(constructCreateFolderAction(InternalVmType.PARENT));

      // toggle folder protection off
      addActionLink(constructProtectFolderAction(InternalVmType.INTERNAL_TEMPLATE, false));
      // Protection is turned off on all three folders before any VM is created in them.
      addActionLink(constructProtectFolderAction(InternalVmType.REPLICA, false));
      addActionLink(constructProtectFolderAction(InternalVmType.PARENT, false));

      // The VM lifecycle below is queued only outside QA cleanup mode; clones must come before
      // snapshots, protection toggles and destroys because those hooks read the VM moids the clone
      // hooks record.
      if (!isForQaCleanup) {
         // create internal template
         addActionLink(constructCreateVmAction(InternalVmType.INTERNAL_TEMPLATE));

         // create replica vm
         addActionLink(constructCreateVmAction(InternalVmType.REPLICA));

         // create parent vm
         addActionLink(constructCreateVmAction(InternalVmType.PARENT));

         // add snapshot to internal template
         addActionLink(constructSnapshotAction(InternalVmType.INTERNAL_TEMPLATE));

         // add snapshot to replica vm
         addActionLink(constructSnapshotAction(InternalVmType.REPLICA));

         // add snapshot to parent vm
         addActionLink(constructSnapshotAction(InternalVmType.PARENT));

         // toggle vm protection off, then on
         addActionLink(constructProtectVmAction(InternalVmType.INTERNAL_TEMPLATE, false));
         addActionLink(constructProtectVmAction(InternalVmType.REPLICA, false));
         addActionLink(constructProtectVmAction(InternalVmType.PARENT, false));

         addActionLink(constructProtectVmAction(InternalVmType.INTERNAL_TEMPLATE, true));
         addActionLink(constructProtectVmAction(InternalVmType.REPLICA, true));
         addActionLink(constructProtectVmAction(InternalVmType.PARENT, true));

         // toggle folder protection on
         addActionLink(constructProtectFolderAction(InternalVmType.INTERNAL_TEMPLATE, true));
         addActionLink(constructProtectFolderAction(InternalVmType.REPLICA, true));
         addActionLink(constructProtectFolderAction(InternalVmType.PARENT, true));

         // destroy vm
         addActionLink(constructDestroyVmAction(InternalVmType.INTERNAL_TEMPLATE));
         // VMs are destroyed before their folders; the parent VM is destroyed before the replica.
         addActionLink(constructDestroyVmAction(InternalVmType.PARENT));
         addActionLink(constructDestroyVmAction(InternalVmType.REPLICA));

         // destroy folder
         addActionLink(constructDestroyFolderAction(InternalVmType.INTERNAL_TEMPLATE));
         addActionLink(constructDestroyFolderAction(InternalVmType.PARENT));
         addActionLink(constructDestroyFolderAction(InternalVmType.REPLICA));
      }

      // Total shares are summed over the actions queued so far, so this must follow the last
      // addActionLink; a new random UUID identifies each task instance.
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      setTaskState(taskDo);

   }

   /**
    * Minimal callback used only by the synchronous cleanup; it carries a fixed profile entry and
    * no action.
    */
   public class TestTaskCompletionCallback implements VcTaskCompletionCallback {

      ProfileEntry pe = new VcProfileEntry("https://203.0.113.10/sdk", null);

      /**
       * Written by invoke and read by the polling loop in destroyAllVmMoIdsInFolder; volatile
       * makes the write visible across threads.
       */
      volatile boolean completed;

      @Override
      public void invoke(VcTaskStatus status, Object result) {
         // Status and result are ignored, so a failed power-off also ends the wait.
         completed = true;
      }

      @Override
      public ProfileEntry getProfileEntry() {
         return pe;
      }

      @Override
      public VcAction getAction() {
         return null;
      }

   }

   /**
    * Looks up each of the three internal folders under rpMoid and empties those that exist, in the
    * order template, parent, replica; a folder that is not found is skipped.
    */
   private void destroyAllInternalVms() throws CPException {

      String folderName =
         getFolderNameByType(InternalVmType.INTERNAL_TEMPLATE);
      String folderMoId = getFolderMoIdByName(folderName);
      if (folderMoId != null) {
         destroyAllVmMoIdsInFolder(folderMoId);
      }

      folderName = getFolderNameByType(InternalVmType.PARENT);
      folderMoId = getFolderMoIdByName(folderName);
      if (folderMoId != null) {
         destroyAllVmMoIdsInFolder(folderMoId);
      }

      folderName = getFolderNameByType(InternalVmType.REPLICA);
      folderMoId = getFolderMoIdByName(folderName);
      if (folderMoId != null) {
         destroyAllVmMoIdsInFolder(folderMoId);
      }

   }

   /**
    * Which internal kind a VM is cannot be told here, so all three protection method sets are
    * re-enabled on each VM before it is powered off and destroyed. A null moid array from the
    * folder query means there is nothing to do.
    */
   private void destroyAllVmMoIdsInFolder(String folderMoId) throws CPException {
      String[] vmMoIds = vcSubsystem.getMoIdsInAFolder(folderMoId, null, MoType.VIRTUAL_MACHINE);
      if (vmMoIds == null) {
         return;
      }
      for (String vmMoId : vmMoIds) {
         // enable destroy on VM
         vcSubsystem.enableEntityMethods(vmMoId, VcConstants.PROTECT_INTERNAL_TEMPLATE_DISABLED_METHODS);
         vcSubsystem.enableEntityMethods(vmMoId, VcConstants.PROTECT_PARENT_VM_DISABLED_METHODS);
         vcSubsystem.enableEntityMethods(vmMoId, VcConstants.PROTECT_REPLICA_VM_DISABLED_METHODS);

         // Power-off is requested only for a VM that is not already off, then the loop polls every
         // 100 ms until the callback fires or vCenter reports the VM powered off.
         if (!vcSubsystem.isVmPoweredOff(vmMoId)) {
            TestTaskCompletionCallback callback = new TestTaskCompletionCallback();
            vcSubsystem.powerOff(vmMoId, callback);

            while (!callback.completed && !vcSubsystem.isVmPoweredOff(vmMoId)) {
               try {
                  Thread.sleep(100);
               } catch (InterruptedException e) {
                  // Restores the interrupt flag and stops waiting; the destroy below is still
                  // requested.
                  Thread.currentThread().interrupt();
                  break;
               }
            }
         }

         // Destroy is requested without waiting on its callback, so the constructor can return
         // before the VM is gone.
         vcSubsystem.destroyEntity(vmMoId, new TestTaskCompletionCallback());
      }
   }

   /**
    * Returns null when no folder of that name exists under the resource pool, which callers use to
    * decide whether to create it.
    */
   private String getFolderMoIdByName(String folderName) throws CPException {
      CPFolder folder = vcSubsystem.getFolderForRPByName(folderName, rpMoid);
      return folder != null ? folder.getMoid() : null;
   }

   /**
    * Maps each internal type to its configured folder name; any other value leaves the name null
    * and the assertion fails with the type's name.
    */
   private String getFolderNameByType(InternalVmType type) {
      String folderName = null;
      switch (type) {
         case INTERNAL_TEMPLATE:
            folderName = Util.getInternalTemplateFolderName();
            break;
         case REPLICA:
            folderName = Util.getReplicaVmFolderName();
            break;
         case PARENT:
            folderName = Util.getParentVmFolderName();
            break;
         default:
      }

      Assert.notNull(folderName, "Failed to get folder name for folder type: " + type.name());
      return folderName;
   }

   /**
    * If the folder already exists, its moid is recorded now and null is returned instead of a
    * link. Otherwise a CreateFolderAction is built and its post hook records the new moid in the
    * field for this type.
    */
   private ActionLink constructCreateFolderAction(final InternalVmType type) throws CPException {

      Assert.notNull(type, "InternalVmType is null");
      String folderName = getFolderNameByType(type);
      String folderMoId = getFolderMoIdByName(folderName);
      if (folderMoId == null) {
         final CreateFolderAction createInternalTeamplateFolderAction =
            new CreateFolderAction(this, vcSubsystem, sourceVmMoId, type, null, rpMoid);

         ActionLink actionLink = new ActionLink(createInternalTeamplateFolderAction,
                                                null, new PostActionExecute() {

            @Override
            public void invoke(Action inheritAction) throws CPException {
               // The result is read from the action getEffectiveAction returns for inheritAction,
               // not from the constructed instance.
               CreateFolderAction effectiveAction =
                  (CreateFolderAction) createInternalTeamplateFolderAction.getEffectiveAction(inheritAction);
               String folderMoId = effectiveAction.getResultFolderMoId();
               switch (type) {
                  case INTERNAL_TEMPLATE:
                     internalTemplateFolderMoId = folderMoId;
                     break;
                  case REPLICA:
                     replicaVmFolderMoId = folderMoId;
                     break;
                  case PARENT:
                     parentVmFolderMoId = folderMoId;
                     break;
                  default:
                     break;
               }
            }

         }, null);
         return actionLink;
      } else {
         switch (type) {
            case INTERNAL_TEMPLATE:
               internalTemplateFolderMoId = folderMoId;
               break;
            case REPLICA:
               replicaVmFolderMoId = folderMoId;
               break;
            case PARENT:
               parentVmFolderMoId = folderMoId;
               break;
            default:
               break;
         }
         return null;
      }
   }

   /**
    * Builds a clone of the master VM's snapshot for one internal type, with a generated name and
    * the first clone datastore. The disk move option createNewChildDiskBacking gives the clone
    * child disks on top of the snapshot rather than full copies.
    */
   private ActionLink constructCreateVmAction(final InternalVmType type) {
      String vmName = null;
      switch (type) {
         case INTERNAL_TEMPLATE:
            vmName = Util.generateInternalTemplateName();
            break;
         case REPLICA:
            vmName = Util.generateNameByPrefix(Util.getReplicaVmPrefix());
            break;
         case PARENT:
            vmName = Util.generateNameByPrefix(Util.getParentVmPrefix());
            break;
         default:
            break;
      }

      Assert.that(StringUtils.isNotEmpty(vmName), "Internal Vm Proposed Name is missing.");
      Assert.notNullOrEmpty(this.dsMoids, "Datastore Moid is empty");

      final String datastoreMoId = this.dsMoids[0];
      Assert.notNull(datastoreMoId, "Parent Vm datastore MoId is missing.");

      Assert.notNull(this.unprimeSpec.computeSpec, "ComputSpec is null");

      // createCloneAction for creating the vm.
      final CreateCloneAction createCloneAction =
         new CreateCloneAction(this, vcSubsystem, vmName, datastoreMoId, this.rpMoid, null,
                               VirtualDisk.RelocateDiskMoveOptions.createNewChildDiskBacking,
                               null, 4,
                               null, null, null, null, null, null);

      ActionLink actionLink = new ActionLink(createCloneAction,
                                             new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            // The folder moid is read when the action executes, not when the link is built,
            // because the create-folder hook that sets it may not have run yet at build time.
            String folderMoId = null;
            switch (type) {
               case INTERNAL_TEMPLATE:
                  folderMoId = InternalVmTestTask.this.internalTemplateFolderMoId;
                  break;
               case REPLICA:
                  folderMoId = InternalVmTestTask.this.replicaVmFolderMoId;
                  break;
               case PARENT:
                  folderMoId = InternalVmTestTask.this.parentVmFolderMoId;
                  break;
               default:
                  break;
            }
            return new CreateCloneAction.ExecuteParam(InternalVmTestTask.this.sourceVmMoId,
                                                      InternalVmTestTask.this.sourceVmSnapshotMoId,
                                                      folderMoId, null);
         }
      }, new PostActionExecute() {
         @Override
         public void invoke(Action inheritAction) throws CPException {
            // The new VM's moid is stored for this type so the snapshot, protect and destroy links
            // queued later can target it.
            CreateCloneAction effectiveAction = (CreateCloneAction) createCloneAction.getEffectiveAction(inheritAction);
            String vmMoId = effectiveAction.getResultCloneVmMoId();
            switch (type) {
               case INTERNAL_TEMPLATE:
                  InternalVmTestTask.this.internalTemplateMoId = vmMoId;
                  break;
               case REPLICA:
                  InternalVmTestTask.this.replicaVmMoId = vmMoId;
                  break;
               case PARENT:
                  InternalVmTestTask.this.parentVmMoId = vmMoId;
                  break;
               default:
                  break;
            }
         }
      }, null);
      return actionLink;
   }

   /**
    * The target VM moid is resolved at execution time from the field the clone hook for this type
    * fills.
    */
   private ActionLink constructSnapshotAction(final InternalVmType type) {
      final CreateSnapshotAction createSnapshotAction =
         new CreateSnapshotAction(this, vcSubsystem, "snapshot", "snapshot",
                                  this.rpMoid);
      ActionLink actionLink =
         new ActionLink(createSnapshotAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
               String vmMoId = null;
               switch (type) {
                  case INTERNAL_TEMPLATE:
                     vmMoId = InternalVmTestTask.this.internalTemplateMoId;
                     break;
                  case REPLICA:
                     vmMoId = InternalVmTestTask.this.replicaVmMoId;
                     break;
                  case PARENT:
                     vmMoId = InternalVmTestTask.this.parentVmMoId;
                     break;
                  default:
                     break;
               }
               return new CreateSnapshotAction.ExecuteParam(vmMoId);
            }
         }, null, null);
      return actionLink;
   }

   /**
    * Folder protection toggles FOLDER_DISABLED_METHODS on or off according to enable, which is
    * fixed when the link is built; the folder moid is read at execution time and passed with a
    * 10-second span.
    */
   private ActionLink constructProtectFolderAction(final InternalVmType type, boolean enable) {
      final ToggleProtectEntityAction protectFolderAction =
         new ToggleProtectEntityAction(this, vcSubsystem, MoType.FOLDER, enable,
                                       VcConstants.FOLDER_DISABLED_METHODS, this.rpMoid);
      ActionLink actionLink =
         new ActionLink(protectFolderAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
               String folderMoId = null;
               switch (type) {
                  case INTERNAL_TEMPLATE:
                     folderMoId = InternalVmTestTask.this.internalTemplateFolderMoId;
                     break;
                  case REPLICA:
                     folderMoId = InternalVmTestTask.this.replicaVmFolderMoId;
                     break;
                  case PARENT:
                     folderMoId = InternalVmTestTask.this.parentVmFolderMoId;
                     break;
                  default:
                     break;
               }
               return new ToggleProtectEntityAction.ExecuteParam(folderMoId,
                                                                 TimeSpan.fromSeconds(10));
            }
         }, null, null);
      return actionLink;
   }

   /**
    * Picks the method set that matches the VM's kind; the same sets are re-enabled by
    * destroyAllVmMoIdsInFolder. An unknown type leaves the set null.
    */
   private ActionLink constructProtectVmAction(final InternalVmType type, boolean enable) {
      String[] disabledMethods = null;
      switch (type) {
         case INTERNAL_TEMPLATE:
            disabledMethods = VcConstants.PROTECT_INTERNAL_TEMPLATE_DISABLED_METHODS;
            break;
         case REPLICA:
            disabledMethods = VcConstants.PROTECT_REPLICA_VM_DISABLED_METHODS;
            break;
         case PARENT:
            disabledMethods = VcConstants.PROTECT_PARENT_VM_DISABLED_METHODS;
            break;
         default:
            break;
      }

      final ToggleProtectEntityAction protectVmAction =
         new ToggleProtectEntityAction(this, vcSubsystem, MoType.VIRTUAL_MACHINE, enable,
                                       disabledMethods, this.rpMoid);
      ActionLink actionLink =
         new ActionLink(protectVmAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
               String vmMoId = null;
               switch (type) {
                  case INTERNAL_TEMPLATE:
                     vmMoId = InternalVmTestTask.this.internalTemplateMoId;
                     break;
                  case REPLICA:
                     vmMoId = InternalVmTestTask.this.replicaVmMoId;
                     break;
                  case PARENT:
                     vmMoId = InternalVmTestTask.this.parentVmMoId;
                     break;
                  default:
                     break;
               }
               // VM toggles pass a 5-second span, shorter than the 10 seconds used for folders.
               return new ToggleProtectEntityAction.ExecuteParam(vmMoId, TimeSpan.fromSeconds(5));
            }
         }, null, null);


      return actionLink;
   }

   /**
    * Destroys the VM recorded by this type's clone hook; the moid is null if that clone never ran.
    */
   private ActionLink constructDestroyVmAction(final InternalVmType type) {
      final DestroyEntityAction deleteVmAction =
         new DestroyEntityAction(this, vcSubsystem, this.rpMoid);
      ActionLink actionLink =
         new ActionLink(deleteVmAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
               String vmMoId = null;
               switch (type) {
                  case INTERNAL_TEMPLATE:
                     vmMoId = InternalVmTestTask.this.internalTemplateMoId;
                     break;
                  case REPLICA:
                     vmMoId = InternalVmTestTask.this.replicaVmMoId;
                     break;
                  case PARENT:
                     vmMoId = InternalVmTestTask.this.parentVmMoId;
                     break;
                  default:
                     break;
               }
               return new DestroyEntityAction.ExecuteParam(vmMoId,
                                                           MoType.VIRTUAL_MACHINE);
            }
         }, null, null);
      return actionLink;
   }

   /**
    * Destroys the folder whose moid came either from the existing-folder lookup or from the
    * create-folder hook; queued after all VM destroys so the folders are emptied first.
    */
   private ActionLink constructDestroyFolderAction(final InternalVmType type) {
      final DestroyEntityAction deleteFolderAction =
         new DestroyEntityAction(this, vcSubsystem, this.rpMoid);
      ActionLink actionLink =
         new ActionLink(deleteFolderAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke()
               throws CPException {
               String folderMoId = null;
               switch (type) {
                  case INTERNAL_TEMPLATE:
                     folderMoId = InternalVmTestTask.this.internalTemplateFolderMoId;
                     break;
                  case REPLICA:
                     folderMoId = InternalVmTestTask.this.replicaVmFolderMoId;
                     break;
                  case PARENT:
                     folderMoId = InternalVmTestTask.this.parentVmFolderMoId;
                     break;
                  default:
                     break;
               }
               return new DestroyEntityAction.ExecuteParam(folderMoId,
                                                           MoType.FOLDER);
            }
         }, null, null);
      return actionLink;
   }

}
