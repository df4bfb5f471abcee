/*
 * Works out which internal debug state applies to a VM and carries that state alongside a VM.
 * getEffectiveDebugInput reads an optional "cloneprep.debug.mode" advanced-config value and looks
 * up the master VM, by moid when one is given and otherwise by instance UUID. A master VM that
 * cannot be found counts as OFF. Both strings then go to calculateEffectiveDebugInput, where a
 * usable advanced-config value takes priority over the master VM's own mode.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcObjectNotFoundException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.vdi.logger.Logger;

public class DebugSettingHelper {
   private final VcConstants.INTERNAL_VM_DEBUG_STATE effectiveInput;

   private final CPVirtualMachine vm;

   private static final Logger logger = Logger.getLogger(DebugSettingHelper.class);

   public DebugSettingHelper(final VcConstants.INTERNAL_VM_DEBUG_STATE effectiveInput,
      final CPVirtualMachine vm) {
      Assert.notNull(effectiveInput, "effectiveInput is null");
      this.effectiveInput = effectiveInput;
      // Only effectiveInput is checked here, so vm may be null.
      this.vm = vm;
   }

   public VcConstants.INTERNAL_VM_DEBUG_STATE getEffectiveInput() {
      return this.effectiveInput;
   }

   public CPVirtualMachine getVm() {
      return this.vm;
   }

   public boolean isCheckNeededForDebugState() {
      // Any state except NA means the debug state must be checked, so NA is the only value that
      // turns the check off.
      return effectiveInput != null && effectiveInput != VcConstants.INTERNAL_VM_DEBUG_STATE.NA;
   }

   public static VcConstants.INTERNAL_VM_DEBUG_STATE getEffectiveDebugInput(
      final ResourcePrimingSpec spec, final IVcSubsystem vcSubsystem) throws CPException {
      Assert.notNull(spec, "Resource Priming spec should not be null");
      Assert.notNull(spec.masterVmSpec, "Resource Priming spec's masterVmSpec should not be null");
      Assert.notNull(vcSubsystem, "vcSubsystem should not be null");

      String advanceConfigDebugMode = null;
      // If either the advanced config or its map is absent, the advanced value stays null and the
      // master VM's state decides.
      if (spec.advancedConfig != null && spec.advancedConfig.configMap != null) {
         advanceConfigDebugMode =
            (String) spec.advancedConfig.configMap.get("cloneprep.debug.mode");
      }

      String masterVmMoId = spec.masterVmSpec.vmMoId;
      String masterVmInstanceUuid = spec.masterVmSpec.vmInstanceUuid;
      CPVirtualMachine masterVm = null;
      try {
         // The instance UUID is used only when no moid was supplied.
         masterVm = (masterVmMoId != null ? vcSubsystem.getVirtualMachineByMoid(masterVmMoId)
            : vcSubsystem.getVirtualMachineByInstanceUUID(masterVmInstanceUuid));
      } catch (CPException e) {
         // Only a not-found error is swallowed, which leaves masterVm null; every other
         // CPException propagates to the caller.
         if (!(e instanceof CPVcObjectNotFoundException)) {
            throw e;
         }
         DebugSettingHelper.logger.debug(
            "Failed to track the master vm {}, it might be deleted already.",
            new Object[] { masterVmInstanceUuid });
      }

      String masterVmDebugState = null;
      // A missing master VM forces OFF, so a deleted master never leaves debug mode on.
      if (masterVm == null) {
         DebugSettingHelper.logger.debug("Master vm is null. Turn the debug mode off.");
         masterVmDebugState = VcConstants.INTERNAL_VM_DEBUG_STATE.OFF.name();
      } else {
         masterVmDebugState = masterVm.getMasterVmDebugMode();
      }

      return DebugSettingHelper.calculateEffectiveDebugInput(advanceConfigDebugMode,
         masterVmDebugState);
   }

   /**
    * This function priory is advanceConfigDebugMode > masterVmDebugMode
    */
   public static VcConstants.INTERNAL_VM_DEBUG_STATE calculateEffectiveDebugInput(
      String advanceConfigDebugMode, final String masterVmDebugState) {

      // The advanced value counts as unset when it is null, blank or NA in any letter case. In
      // that case the master VM's state wins if it is present. For example, advanced "na" with
      // master "OFF" resolves via fromString("OFF"). Any other advanced value is passed to
      // fromString unchanged, without trimming or case change.
      if (advanceConfigDebugMode == null || advanceConfigDebugMode.trim().equals("")
         || VcConstants.INTERNAL_VM_DEBUG_STATE.NA.name()
            .equals(advanceConfigDebugMode.toUpperCase())) {
         if (masterVmDebugState != null) {
            return VcConstants.INTERNAL_VM_DEBUG_STATE.fromString(masterVmDebugState);
         } else {
            // Both inputs are unset here, so fromString receives null.
            advanceConfigDebugMode = null;
         }
      }

      return VcConstants.INTERNAL_VM_DEBUG_STATE.fromString(advanceConfigDebugMode);
   }
}
