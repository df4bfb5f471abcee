/*
 * Checks request specs before the clone-prep service acts on them, throwing
 * ClonePrepInvalidParamFault with a message naming the offending field. Each public validate
 * overload takes one top-level spec and delegates to private overloads for its nested parts. Those
 * overloads in turn use the small validateXxx helpers, so the first failed check ends the call.
 * Whether AD connection data or domain-join data and machine passwords are required depends on
 * whether ClonePrepContext reports an out-of-band AD operation. ProvisioningLimitsSpec is the one
 * spec that is corrected in place instead of being rejected.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.calc.ProvisioningLimitsCalculator;
import com.vmware.daas.cloneprep.common.ClonePrepContext;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * All members are static and keep no state; each check throws as soon as it fails, so one call
 * reports at most one problem, named by a dotted field path.
 */
public class ClonePrepInputValidator {

   /**
    * A null list yields the "is missing" fault through validateNotNull before isEmpty is reached,
    * so an empty list and a null list give different messages.
    */
   protected static void validateListNotEmpty(List<?> objToValidate, String fieldName)
         throws ClonePrepInvalidParamFault {
      validateNotNull(objToValidate, fieldName);
      if (objToValidate.isEmpty()) {
         throw new ClonePrepInvalidParamFault(fieldName + " is an empty list.");
      }
   }

   /**
    * Always passes required=true, so a null value always throws.
    */
   protected static void validateNotNull(Object objToValidate, String fieldName)
         throws ClonePrepInvalidParamFault {
      validateNotNullIfRequired(objToValidate, fieldName, true);
   }

   /**
    * With required false nothing is checked and even null passes, so callers that pass false guard
    * any later dereference with the same flag, as the AD and domain-join validators do.
    */
   protected static void validateNotNullIfRequired(Object objToValidate, String fieldName,
                                                   boolean required)
         throws ClonePrepInvalidParamFault {
      if (!required) {
         return;
      }
      if (objToValidate == null) {
         throw new ClonePrepInvalidParamFault(fieldName + " is missing.");
      }
   }

   /**
    * base must be nonzero or the modulo throws ArithmeticException; the only caller checks
    * coresPerSocket > 0 first. Example: 6 CPUs with base 4 leaves remainder 2 and throws, while 8
    * with base 4 passes.
    */
   protected static void validateMultiple(int toValidate, int base, String fieldName)
         throws ClonePrepInvalidParamFault {
      int remainder = toValidate % base;
      if (remainder != 0) {
         throw new ClonePrepInvalidParamFault(fieldName +
                                                    " has an invalid value: " + toValidate +
                                                    ". It must be a multiple of " + base);
      }
   }

   /**
    * The bound is inclusive: a value equal to min passes, so memoryInMB = 1 is accepted.
    */
   protected static void validateMin(long toValidate, long min, String fieldName)
         throws ClonePrepInvalidParamFault {
      if (toValidate < min) {
         throw new ClonePrepInvalidParamFault(fieldName +
                                                    " has an invalid value: " + toValidate +
                                                    ". Minimum value = " + min);
      }
   }

   /**
    * The bound is inclusive: with max 15, a 15-character computer name passes and a 16-character
    * one throws.
    */
   protected static void validateMax(long toValidate, long max, String fieldName)
         throws ClonePrepInvalidParamFault {
      if (toValidate > max) {
         throw new ClonePrepInvalidParamFault(fieldName +
                                                    " has an invalid value: " + toValidate +
                                                    ". Maximum value = " + max);
      }
   }

   /**
    * StringUtils.isBlank is true for null, empty and whitespace-only strings, so this check also
    * rejects null without a separate null test.
    */
   protected static void validateNotBlank(String toValidate, String fieldName)
         throws ClonePrepInvalidParamFault {
      if (StringUtils.isBlank(toValidate)) {
         throw new ClonePrepInvalidParamFault(fieldName + " is blank.");
      }
   }

   /**
    * Only presence of clientUUID is required; its content is not inspected.
    */
   public static void validate(ClonePrepServiceInitSpec initSpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(initSpec, "ClonePrepServiceInitSpec");
      validateNotNull(initSpec.clientUUID, "clientUUID");
   }

   /**
    * Priming and unpriming share every check except domain-join data, which is validated only when
    * priming. computeOrideSpecs may be null, but cloneDiskSpecs must not be.
    */
   public static void validate(ResourcePrimingSpec primeSpec, boolean isUnprime)
         throws ClonePrepInvalidParamFault {
      validateNotNull(primeSpec, "ResourcePrimingSpec");
      validate(primeSpec.vcConnSpec);
      validate(primeSpec.adConnSpec);
      if (!isUnprime) {
         // Inside this branch isUnprime is always false, so the full domain-join check, including
         // computerName and machinePassword, runs.
         validate(primeSpec.parentDjoinInfo, isUnprime);
      }
      validate(primeSpec.masterVmSpec);
      validate(primeSpec.storageSpec);
      validate(primeSpec.computeSpec);
      validate(primeSpec.computeOrideSpecs);
      validate(primeSpec.cloneDiskSpecs);
   }

   /**
    * Provisioning checks only the domain-join FQDN (onlyCheckFqdn = true). Network and
    * compute-override specs are optional, disks and per-clone specs are mandatory, and the folder
    * rule is checked last.
    */
   public static void validate(CloneProvisioningSpec cloneSpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(cloneSpec, "CloneProvisioningSpec");
      validate(cloneSpec.vcConnSpec);
      validate(cloneSpec.adConnSpec);
      validate(cloneSpec.parentDjoinInfo, true);
      validate(cloneSpec.masterVmSpec);
      validate(cloneSpec.storageSpec);
      validate(cloneSpec.computeSpec);
      validate(cloneSpec.computeOrideSpec);
      validate(cloneSpec.networkSpecs);
      validate(cloneSpec.cloneDiskSpecs);
      validate(cloneSpec.singleCloneSpecs);
      validateFolder(cloneSpec);
   }

   /**
    * Mirrors provisioning but checks the new master VM and the disk specs under their resync
    * names, and applies no folder rule.
    */
   public static void validate(CloneResyncSpec resyncSpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(resyncSpec, "CloneResyncSpec");
      validate(resyncSpec.vcConnSpec);
      validate(resyncSpec.adConnSpec);
      validate(resyncSpec.parentDjoinInfo, true);
      validate(resyncSpec.newMasterVmSpec);
      validate(resyncSpec.storageSpec);
      validate(resyncSpec.computeSpec);
      validate(resyncSpec.computeOrideSpec);
      validate(resyncSpec.networkSpecs);
      validate(resyncSpec.diskSpecs);
      validate(resyncSpec.singleCloneSpecs);
   }

   /**
    * Activation needs no AD connection spec. A null cloneUUIDs throws, while an empty collection
    * passes because the loop never runs.
    */
   public static void validate(CloneActivationSpec activateSpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(activateSpec, "CloneActivationSpec");
      validate(activateSpec.vcConnSpec);
      validateNotNull(activateSpec.cloneUUIDs, "cloneUUIDs");
      for (String uuid : activateSpec.cloneUUIDs) {
         validateNotBlank(uuid, "CloneActivationSpec.cloneUUID");
      }
   }

   /**
    * Same UUID rule as activation, plus the AD connection check.
    */
   public static void validate(CloneDeleteSpec deleteSpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(deleteSpec, "CloneDeleteSpec");
      validate(deleteSpec.vcConnSpec);
      validate(deleteSpec.adConnSpec);
      validateNotNull(deleteSpec.cloneUUIDs, "cloneUUIDs");
      for (String uuid : deleteSpec.cloneUUIDs) {
         validateNotBlank(uuid, "CloneDeleteSpec.cloneUUID");
      }
   }

   /**
    * Only a missing spec or a bad VC connection can throw here; the limit fields never cause a
    * fault.
    */
   public static void validate(ProvisioningLimitsSpec requestSpec)
           throws ClonePrepInvalidParamFault {
      validateNotNull(requestSpec, "ClonePrepProvisionLimitRequestSpec");
      validate(requestSpec.vcConnectionSpec);

      // Parameters that are out of range are adjusted here rather than rejected.
      validateLimits(requestSpec);
   }

   /**
    * Rewrites fields of the caller's spec object. Example: maxVCProvLimit 0 becomes 20, and
    * minClusterProvLimit -3 becomes 1.
    */
   private static void validateLimits(ProvisioningLimitsSpec requestSpec) {
      if (requestSpec.maxVCProvLimit < 1) {
         requestSpec.maxVCProvLimit = 20;
      }
      if (requestSpec.minClusterProvLimit < 1) {
         requestSpec.minClusterProvLimit = 1;
      }

      // Runs after both floors are applied. Example: min 30 with max 20 is reset to 1, not clamped
      // to 20.
      if (requestSpec.minClusterProvLimit > requestSpec.maxVCProvLimit) {
         requestSpec.minClusterProvLimit = 1;
      }

      // A low threshold must lie in 0..99 and a high one in 0..100; if any bound is outside, the
      // spec is handed to ProvisioningLimitsCalculator.ignoreCPU instead of being adjusted.
      if (requestSpec.cpuThresholdLo < 0 || requestSpec.cpuThresholdLo > 99 ||
              requestSpec.cpuThresholdHi < 0 || requestSpec.cpuThresholdHi > 100) {
         ProvisioningLimitsCalculator.ignoreCPU(requestSpec);
      } else if ((requestSpec.cpuThresholdHi - requestSpec.cpuThresholdLo) < 1) {
         requestSpec.cpuThresholdHi = requestSpec.cpuThresholdLo + 1;
      }

      // Same range and gap rules as the CPU thresholds, applied independently, with
      // ProvisioningLimitsCalculator.ignoreMemory for out-of-range values.
      if (requestSpec.memThresholdLo < 0 || requestSpec.memThresholdLo > 99 ||
              requestSpec.memThresholdHi < 0 || requestSpec.memThresholdHi > 100) {
         ProvisioningLimitsCalculator.ignoreMemory(requestSpec);
      } else if ((requestSpec.memThresholdHi - requestSpec.memThresholdLo) < 1) {
         requestSpec.memThresholdHi = requestSpec.memThresholdLo + 1;
      }
   }

   /**
    * Required only for in-band operations. When the operation is out-of-band, even a non-null spec
    * is not inspected.
    */
   private static void validate(AdConfig.AdConnectionSpec adSpec)
         throws ClonePrepInvalidParamFault {
      boolean required = !ClonePrepContext.get().isOutOfBandAdOperation(); // required
      validateNotNullIfRequired(adSpec, "AdConnectionSpec", required);
      if (required) { // optional for out of band operations.
         validateNotNull(adSpec.adConnId, "AdConnectionSpec.adConnId");
         validateNotBlank(adSpec.adConnId.fqdn, "AdConnectionSpec.adConnId.fqdn");
         validateNotBlank(adSpec.adConnId.userName, "AdConnectionSpec.adConnId.userName");
         validateNotBlank(adSpec.containerPath, "AdConnectionSpec.containerPath");
         validateNotBlank(adSpec.password, "AdConnectionSpec.password");
      }
   }

   /**
    * adConnId-style fields are checked in order: connection id, then endpoint, user and password.
    * Content is not validated, so any non-blank URL passes.
    */
   public static void validate(VcConfig.VcConnectionSpec vcSpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(vcSpec, "VcConnectionSpec");
      validateNotNull(vcSpec.vcConnId, "VcConnectionSpec.vcConnId");
      validateNotBlank(vcSpec.vcConnId.urlEndPoint, "VcConnectionSpec.vcConnId.urlEndPoint");
      validateNotBlank(vcSpec.vcConnId.userName, "VcConnectionSpec.vcConnId.userName");
      validateNotBlank(vcSpec.password, "VcConnectionSpec.password");
   }

   /**
    * Needs at least one VM identifier and at least one snapshot reference. Supplied VM identifiers
    * are only null-checked, while a supplied snapshotId must also be non-blank.
    */
   private static void validate(SourceTemplateSpec masterVmSpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(masterVmSpec, "SourceTemplateSpec");

      boolean isVmMoIdSupplied = masterVmSpec.vmMoId != null;
      boolean isVmInstanceUuidSupplied = masterVmSpec.vmInstanceUuid != null;
      if (!isVmMoIdSupplied && !isVmInstanceUuidSupplied) {
         throw new ClonePrepInvalidParamFault(
               "SourceTemplateSpec vmMoId or vmInstanceUuid must be supplied.");
      }
      // TODO: Validate vmMoId exists and is VM. Also verify with UUID if supplied.

      boolean isSsSnapshotIdSupplied = masterVmSpec.snapshotId != null;
      // A creation time of 0 or below counts as not supplied, so the snapshotId then becomes
      // mandatory.
      boolean isSsCreationTimeSupplied = masterVmSpec.snapshotCreateTime > 0;
      if (!isSsSnapshotIdSupplied && !isSsCreationTimeSupplied) {
         throw new ClonePrepInvalidParamFault(
               "SourceTemplateSpec snapshotMoId or creation time must be supplied.");
      }
      // Runs even when a creation time is given, so a blank snapshotId fails even though the time
      // alone would have satisfied the rule above.
      if (isSsSnapshotIdSupplied) {
         validateNotBlank(masterVmSpec.snapshotId, "SourceTemplateSpec.snapshotId");
      }
      // TODO: Validate if snapshotMoId exists on the VM supplied. Also verify creation time

      boolean isCustTypeSysprep = "sysprep".equalsIgnoreCase(masterVmSpec.customizationType);
      // The customization type is matched case-insensitively, so "SysPrep" also requires a spec
      // name. Any other type, or null, skips this requirement, and the name is only null-checked.
      boolean isCustSpecSupplied = masterVmSpec.customizationSpecName != null;
      if (isCustTypeSysprep && !isCustSpecSupplied) {
         throw new ClonePrepInvalidParamFault(
               "SourceTemplateSpec CustomizationSpec must be supplied for sysprep.");
      }
      // TODO: Validate supplied customization type and spec against the VC supplied.

      // Not requiring userAccount, password and workgroup.
   }

   /**
    * Only the resource pool reference is required; any non-blank string passes.
    */
   private static void validate(ResourceInfo.ComputeSpec computeSpec) throws ClonePrepInvalidParamFault {
      validateNotNull(computeSpec, "ComputeSpec");
      validateNotBlank(computeSpec.resourcePoolMoId, "ComputeSpec.resourcePoolMoId");
   }

   /**
    * A null datastore array throws, but an empty array passes, since the loop then checks nothing.
    */
   private static void validate(ResourceInfo.StorageSpec storageSpec) throws ClonePrepInvalidParamFault {
      validateNotNull(storageSpec, "StorageSpec");
      validateNotNull(storageSpec.cloneDatastoreMoIds, "StorageSpec.cloneDatastoreMoIds");

      for (String dsMoId : storageSpec.cloneDatastoreMoIds) {
         validateNotBlank(dsMoId, "StorageSpec.cloneDatastoreMoId");
      }
   }

   /**
    * Both a null array and null entries are skipped, so compute overrides are fully optional.
    */
   private static void validate(ComputeOverrideSpec[] computeOrideSpecs)
         throws ClonePrepInvalidParamFault {
      if (computeOrideSpecs != null) {
         for (ComputeOverrideSpec computeOrideSpec: computeOrideSpecs) {
            validate(computeOrideSpec);
         }
      }
   }

   /**
    * Memory and CPU count must each be at least 1. The multiple check runs only for a positive
    * coresPerSocket, which also keeps the modulo from dividing by zero. Example: 8 CPUs with 3
    * cores per socket throws.
    */
   private static void validate(ComputeOverrideSpec computeOrideSpec)
         throws ClonePrepInvalidParamFault {
      if (computeOrideSpec != null) {
         validateMin(computeOrideSpec.memoryInMB, 1, "ComputeOverrideSpec.memoryInMB");
         validateMin(computeOrideSpec.numCPU, 1, "ComputeOverrideSpec.numCPU");
         if (computeOrideSpec.coresPerSocket > 0) {
            validateMultiple(computeOrideSpec.numCPU, computeOrideSpec.coresPerSocket,
                  "ComputeOverrideSpec.numCPU");
         }
      }
   }

   /**
    * Unlike the network and compute-override arrays, a null disk array throws, and so does any
    * null entry.
    */
   private static void validate(ProvisioningDiskSpec[] diskSpecs)
         throws ClonePrepInvalidParamFault {
      validateNotNull(diskSpecs, "ProvisioningDiskSpec array");
      for (ProvisioningDiskSpec diskSpec: diskSpecs) {
         validate(diskSpec);
      }
   }

   private static void validate(ProvisioningDiskSpec diskSpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(diskSpec, "ProvisioningDiskSpec");
      validateNotNull(diskSpec.diskType, "ProvisioningDiskSpec.diskType");
      validate(diskSpec.deltaDiskFormat);
   }

   private static void validate(DiskInfo.DeltaDiskFormatInfo disFormat)
         throws ClonePrepInvalidParamFault {
      validateNotNull(disFormat, "DeltaDiskFormatInfo");
      validateNotNull(disFormat.deltaDiskFormat, "DeltaDiskFormatInfo.diskType.deltaDiskFormat");
   }

   private static void validate(ResourceInfo.NetworkSpec[] networkSpecs) throws ClonePrepInvalidParamFault {
      if (networkSpecs != null) {
         for (ResourceInfo.NetworkSpec networkSpec : networkSpecs) {
            validate(networkSpec);
         }
      }
   }

   /**
    * At least one of networkMoId or nic is needed, and whichever is present must be non-blank.
    * Example: networkMoId set with nic null passes.
    */
   private static void validate(ResourceInfo.NetworkSpec networkSpec) throws ClonePrepInvalidParamFault {
      if (networkSpec != null) {
         boolean isMoIdSupplied = networkSpec.networkMoId != null;
         boolean isNicSupplied = networkSpec.nic != null;
         if (!isMoIdSupplied && !isNicSupplied) {
            throw new ClonePrepInvalidParamFault(
                  "NetworkSpec networkMoId or nic time must be supplied.");
         }
         if (isMoIdSupplied) {
            validateNotBlank(networkSpec.networkMoId, "NetworkSpec.networkMoId");
         }
         if (isNicSupplied) {
            validateNotBlank(networkSpec.nic, "NetworkSpec.nic");
         }
      }
   }

   /**
    * Required only for out-of-band operations, the opposite of the AD connection spec. When
    * onlyCheckFqdn is true, computerName and machinePassword are not checked.
    */
   private static void validate(ParentDomainJoinInfo djoinInfo, boolean onlyCheckFqdn)
         throws ClonePrepInvalidParamFault {
      boolean required = ClonePrepContext.get().isOutOfBandAdOperation();
      // optional for in band operations.
      validateNotNullIfRequired(djoinInfo, "ParentDomainJoinInfo", required);
      if (required) {
         validateNotBlank(djoinInfo.fqdn, "ParentDomainJoinInfo.fqdn");
         if (!onlyCheckFqdn) {
            validateNotBlank(djoinInfo.computerName, "ParentDomainJoinInfo.computerName");
            // length() cannot hit null here because the blank check just above rejects null first.
            validateMax(djoinInfo.computerName.length(), 15, "ParentDomainJoinInfo.computerName length");
            validateNotBlank(djoinInfo.machinePassword, "ParentDomainJoinInfo.machinePassword");
         }
      }
   }

   /**
    * A null array or any null element throws; an empty array passes.
    */
   private static void validate(SingleCloneCreationSpec[] singleCloneCreateSpecs)
         throws ClonePrepInvalidParamFault {
      validateNotNull(singleCloneCreateSpecs, "SingleCloneCreationSpec array");
      for (SingleCloneCreationSpec singleCloneSpec : singleCloneCreateSpecs) {
         validate(singleCloneSpec);
      }
   }

   private static void validate(SingleCloneCreationSpec singleCloneCreateSpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(singleCloneCreateSpec, "SingleCloneCreationSpec");
      validateNotBlank(singleCloneCreateSpec.cloneName, "SingleCloneCreationSpec.cloneName");
      // TODO: Shall we check if folder has a vm with supplied name?
      validateNotBlank(singleCloneCreateSpec.cloneUUID, "SingleCloneCreationSpec.cloneUUID");
      // The blank check must come before the length check so that a null name throws the fault
      // rather than failing on length().
      validateNotBlank(singleCloneCreateSpec.guestComputerName,
            "SingleCloneCreationSpec.guestComputerName");
      validateMax(singleCloneCreateSpec.guestComputerName.length(), 15,
            "SingleCloneCreationSpec.guestComputerName length");
      // TODO: Check if poolMoId exists and is VM.
      // TODO: Check the name exists in folder and matches the UUID.
      boolean passwordRequired = ClonePrepContext.get().isOutOfBandAdOperation();
          // optional for in band operations.
      if (passwordRequired) {
         // The machine password is required only for out-of-band operations, matching the
         // domain-join rule.
         validateNotBlank(singleCloneCreateSpec.machinePassword,
               "SingleCloneCreationSpec.machinePassword");
      }
   }

   private static void validate(SingleCloneResyncSpec[] singleCloneResyncSpecs)
         throws ClonePrepInvalidParamFault {
      validateNotNull(singleCloneResyncSpecs, "SingleCloneResyncSpec array");
      for (SingleCloneResyncSpec singleCloneResyncSpec : singleCloneResyncSpecs) {
         validate(singleCloneResyncSpec);
      }
   }

   /**
    * cloneUUID is only null-checked here, so a blank UUID passes, unlike in creation, activation
    * and delete specs.
    */
   private static void validate(SingleCloneResyncSpec singleCloneResyncSpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(singleCloneResyncSpec, "SingleCloneResyncSpec");
      validateNotNull(singleCloneResyncSpec.cloneUUID, "SingleCloneResyncSpec.cloneUUID");
      // TODO: Check if the UUID has a VM in folder?
      boolean passwordRequired = ClonePrepContext.get().isOutOfBandAdOperation();
          // optional for in band operations.
      if (passwordRequired) {
         // Required only for out-of-band operations.
         validateNotBlank(singleCloneResyncSpec.machinePassword,
               "SingleCloneResyncSpec.machinePassword");
      }
   }

   /**
    * The two null tests compare equal when both folder fields are null or both are set, and either
    * case throws. Example: folderMoid set with folderName null passes.
    */
   private static void validateFolder(CloneSpec cloneSpec)
         throws ClonePrepInvalidParamFault {
      // Exactly one of folder Moid and folder Name must be given.
      if ((cloneSpec.folderMoid == null) == (cloneSpec.folderName == null)) {
         throw new ClonePrepInvalidParamFault("Must have either folder Moid or folder Name");
      }
   }
}
