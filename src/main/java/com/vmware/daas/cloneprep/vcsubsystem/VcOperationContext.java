/*
 * Pairs a VcOperation, which names a higher-level action, with the managed object reference it
 * acts on. Each VcOperation maps to exactly one VcMethodName, and getVcMethodName returns that
 * enum's name() as the vCenter method string. As a result, several operations report the same
 * method, for example AddDisk, RemoveDisk, SetMachineId and ReconfigVm all give reconfigVM_Task.
 * The constructors take a reference directly, take none (a null target), or build one from a MoId
 * and MoType; after construction, the fields are only read through the getters.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.vim25hic.ManagedObjectReference;

/**
 * This class represents the context under which a vcOperation is performed:
 * the operation and the VC object it acts on.
 */
public class VcOperationContext {

   // The overall operation this context represents.
   private VcOperation mOperation;

   // ================================
   // VC method names
   // ================================
   private static enum VcMethodName {
      /**
       * The name() of each constant is passed on unchanged as the method string, so its exact
       * spelling and case matter. That is why the list mixes lower-case starts like cloneVM_Task
       * with upper-case ones like RevertToCurrentSnapshot_Task.
       */
      cloneVM_Task,
      createLinkedClone_Task,
      createSnapshot_Task,
      reconfigVM_Task,
      findByUuid,
      nfcRandomAccessOpenDisk,
      destroy_Task,
      retrieveProperties,
      registerVM_Task,
      findByInventoryPath,
      queryConfigOption,
      powerOnVM_Task,
      powerOffVM_Task,
      makeDirectory,
      searchDatastore_Task,
      delete_Task,
      upgradeVM_Task,
      reload,
      enableMethods,
      disableMethods,
      createFolder,
      moveIntoFolder_Task,
      findChild,
      copy_Task,
      createFilter,
      createListView,
      destroyView,
      destroyPropertyFilter,
      resetListView,
      modifyListView,
      checkForUpdates,
      addTag,
      configureDigest_Task,
      unregisterVM,
      removeSnapshot_Task,
      customizeVM_Task,
      createForkChild_Task,
      enableForkParent_Task,
      waitForUpdateEx,
      RevertToCurrentSnapshot_Task,
      RevertToSnapshot_Task,
      ShutdownGuest,
      EnterMaintenanceMode_Task,
      PowerDownHostToStandBy_Task,
      ReconfigureComputeResource_Task,
      QueryDigestInfo,
      relocateVM_Task,
      RetrieveKmipServersStatus_Task,
      waitForPowerOffVm,
   }

   /** Operations and the VC methods they map to. */
   public static enum VcOperation {
      /**
       * CloneFullVm and CloneLinkedVm share cloneVM_Task, so only the operation, not the method
       * name, tells a full clone from a linked one.
       */
      CloneFullVm(VcMethodName.cloneVM_Task),
      CloneLinkedVm(VcMethodName.cloneVM_Task),
      CreateLinkedClone25(VcMethodName.createLinkedClone_Task),
      CreateSnapshot(VcMethodName.createSnapshot_Task),
      AddDisk(VcMethodName.reconfigVM_Task),
      RemoveDisk(VcMethodName.reconfigVM_Task),
      FindVmMoId(VcMethodName.findByUuid),
      GetNfcTicket(VcMethodName.nfcRandomAccessOpenDisk),
      DestroyEntity(VcMethodName.destroy_Task),
      SetMachineId(VcMethodName.reconfigVM_Task),
      /**
       * GetFileLayout, GetContents and RetrieveProperties all resolve to retrieveProperties;
       * GetConfigOptions and QueryConfigOption likewise both give queryConfigOption.
       */
      GetFileLayout(VcMethodName.retrieveProperties),
      ReconfigVm(VcMethodName.reconfigVM_Task),
      RegisterVm(VcMethodName.registerVM_Task),
      GetContents(VcMethodName.retrieveProperties),
      GetMoId(VcMethodName.findByInventoryPath),
      GetConfigOptions(VcMethodName.queryConfigOption),
      PowerOn(VcMethodName.powerOnVM_Task),
      PowerOff(VcMethodName.powerOffVM_Task),
      MakeDirectory(VcMethodName.makeDirectory),
      SearchDatastore(VcMethodName.searchDatastore_Task),
      DeleteFile(VcMethodName.delete_Task),
      UpgradeVm(VcMethodName.upgradeVM_Task),
      ReloadVm(VcMethodName.reload),
      EnableMethods(VcMethodName.enableMethods),
      DisableMethods(VcMethodName.disableMethods),
      CreateFolder(VcMethodName.createFolder),
      MoveIntoFolder(VcMethodName.moveIntoFolder_Task),
      FindChild(VcMethodName.findChild),
      QueryConfigOption(VcMethodName.queryConfigOption),
      RetrieveProperties(VcMethodName.retrieveProperties),
      CopyFile(VcMethodName.copy_Task),
      AddTag(VcMethodName.addTag),
      ConfigureDigest(VcMethodName.configureDigest_Task),
      CreateFilter(VcMethodName.createFilter),
      CreateListView(VcMethodName.createListView),
      DestroyView(VcMethodName.destroyView),
      DestroyPropertyFilter(VcMethodName.destroyPropertyFilter),
      ResetListView(VcMethodName.resetListView),
      ModifyListView(VcMethodName.modifyListView),
      CheckForUpdates(VcMethodName.checkForUpdates),

      UnregisterVm(VcMethodName.unregisterVM),
      RemoveSnapshot(VcMethodName.removeSnapshot_Task),
      CustomizeVm(VcMethodName.customizeVM_Task),
      CreateForkVm(VcMethodName.createForkChild_Task),
      EnableForkParent(VcMethodName.enableForkParent_Task),
      WaitForUpdateEx(VcMethodName.waitForUpdateEx),
      RevertToCurrentSnapshot(VcMethodName.RevertToCurrentSnapshot_Task),
      RevertToSnapshot(VcMethodName.RevertToSnapshot_Task),
      ShutdownGuest(VcMethodName.ShutdownGuest),
      EnterMaintenanceMode(VcMethodName.EnterMaintenanceMode_Task),
      EnterStandbyMode(VcMethodName.PowerDownHostToStandBy_Task),
      ReconfigureCluster(VcMethodName.ReconfigureComputeResource_Task),
      QueryDigestInfo(VcMethodName.QueryDigestInfo),
      RelocateVm(VcMethodName.relocateVM_Task),

      // Keystore
      RetrieveKmipServersStatus(VcMethodName.RetrieveKmipServersStatus_Task),

      // VC Extended Ops
      WaitForPowerOffVm(VcMethodName.waitForPowerOffVm),;

      /**
       * Set once in the constructor; it is the only state an operation holds.
       */
      private final VcMethodName
      vcMethod;

      private VcOperation(VcMethodName vcMethodname) {
         vcMethod = vcMethodname;
      }

      /**
       * Returns the mapped method's name(), not this operation's name. For example,
       * AddDisk.getVcMethodName() gives "reconfigVM_Task", while AddDisk.name() is "AddDisk".
       */
      public String getVcMethodName() {
         return vcMethod.name();
      }
   }

   // The VC object the operation acts on
   private ManagedObjectReference
   mVcMor = new ManagedObjectReference();

   public VcOperationContext(VcOperation vcOperation) {
      // The context has no target object, and getVcMor returns null.
      this(vcOperation, null);
   }

   public VcOperationContext(VcOperation vcOperation, ManagedObjectReference vcMor) {
      mOperation = vcOperation;
      // Overwrites the field initializer's empty reference, so a context made with the
      // one-argument constructor holds null, not an empty ManagedObjectReference.
      mVcMor = vcMor;
   }

   public VcOperationContext(VcOperation vcOperation, String entityMoId, MoType vcMoType) {
      // The reference comes from vcMoType.getMoRef(entityMoId); a null vcMoType throws
      // NullPointerException here.
      this(vcOperation, vcMoType.getMoRef(entityMoId));
   }

   /** Getter. */
   public VcOperation getOperation() {
      return mOperation;
   }

   /** Getter. */
   public ManagedObjectReference getVcMor() {
      return
            mVcMor;
   }
}
