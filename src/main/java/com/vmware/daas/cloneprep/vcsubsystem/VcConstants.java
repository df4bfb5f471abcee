/*
 * Gathers the shared constants of the vCenter subsystem: customization bit flags, VM extra-config
 * keys, role and state enums, vCenter fault and method names, lists of methods disabled on
 * protected objects, retry limits and version thresholds. Nearly all of it is static data; the
 * only logic is in ExtraConfigKey and INTERNAL_VM_DEBUG_STATE. ExtraConfigKey carries each key's
 * raw string and whether it belongs only on the replica. INTERNAL_VM_DEBUG_STATE.fromString turns
 * free text into ON, OFF or NA without throwing.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.vdi.logger.Logger;

import org.apache.commons.lang3.StringUtils;

public final class VcConstants {
   /**
    * Used only by INTERNAL_VM_DEBUG_STATE.fromString, to log rejected input at error level and the
    * final result at debug level.
    */
   private static final Logger logger = Logger.getLogger(VcConstants.class);

   // Customization flags
   public static final int CUSTOMIZATION_FLAG_RESYNC = 0x40;
   /**
    * Each flag is a distinct single bit (0x1, 0x8, 0x40, 0x80, 0x200), so they can be OR-ed into
    * one mask and tested with AND. For example, SHUTDOWN | SYSPREP gives 0x81, and 0x81 & REBOOT
    * is 0.
    */
   public static final int CUSTOMIZATION_FLAG_SHUTDOWN = 0x1;
   public static final int CUSTOMIZATION_FLAG_REBOOT = 0x8;
   public static final int CUSTOMIZATION_FLAG_SYSPREP = 0x80;
   public static final int CUSTOMIZATION_FLAG_FAST_REFRESH = 0x200;
   /**
    * Same spelling as the sysprep constant of CUSTOMIZATION_TYPE, so
    * CUSTOMIZATION_TYPE.sysprep.name() equals this string.
    */
   public static final String CUSTOMIZATION_TYPE_SYSPREP = "sysprep";

   /**
    * Each constant wraps the literal key used in a VM's extra config. Because toString returns
    * that key, string concatenation and String.valueOf produce the raw key, while name() still
    * returns the Java constant name.
    */
   public enum ExtraConfigKey {
      CP_CLIENT_UUID("cloneprep.client.uuid"),
      CP_INTERNAL_TEMPLATE_UUID("cloneprep.internal.template.uuid"),
      CP_REPLICA_UUID("cloneprep.replica.uuid"),
      CP_MASTER_META_DATA("cloneprep.master.metadata"),
      CP_PRIMED("cloneprep.primed"),
      /**
       * Unlike the other CP_ keys, this raw key carries the guestinfo. prefix.
       */
      CP_CLONE_UUID("guestinfo.cloneprep.clone.uuid"),
      CP_RESYNC_TO_NAME("cloneprep.resync.to.name"),
      CP_RESYNC_TO_FOLDER("cloneprep.resync.to.folder"),
      CP_RESYNC_TO_BIOS_UUID("cloneprep.resync.to.bios.uuid"),
      CP_ORIGINATION_HOST("cloneprep.origination.host"),
      CP_IT_PRIMING_COMPUTER_ACCOUNT("cloneprep.it.priming.computer.account"),

      GUESTINFO_PRIMED_DOMAIN("guestinfo.primed.fqdn"),
      GUESTINFO_RESYNC_MAC_ADDR("guestinfo.resync.mac.addr"),
      GUESTINFO_MAC_ADDR("guestInfo.fork.ethernet0.address"),
      GUESTINFO_IT("guestinfo.it"),
      GUESTINFO_IT_ERROR_CATEGORY("guestinfo.it.CustomizationErrorCategory"),
      GUESTINFO_IT_ERROR_CODE("guestinfo.it.CustomizationErrorCode"),
      GUESTINFO_IT_ERROR_DESCRIPTION("guestinfo.it.CustomizationErrorDesc"),
      GUESTINFO_NGAFORK("guestinfo.ngaFork"),
      GUESTINFO_PARENT("guestinfo.parent"),
      GUESTINFO_REPLICA("guestinfo.replica"),
      GUESTINFO_FORKED("guestinfo.forked"),
      GUESTINFO_SURROGATE("guestinfo.surrogate"),
      GUESTINFO_INSTANT_CLONE_VERSION("guestinfo.ic.version"),
      GUESTINFO_MACHINE_PW("guestinfo.machinePasswd"),
      GUESTINFO_MACHINE_PW_CHKSUM("guestinfo.machinePasswdChecksum"),
      GUESTINFO_ACTIVATE_KMS("guestinfo.activateKms"),
      GUESTINFO_HOSTNAME("guestinfo.hostName"),
      GUESTINFO_DAAS_TENANT_ENDPOINTS("guestinfo.inter-agent.daas.tenant-endpoints"),
      GUESTINFO_AV_MGR_ENDPOINTS("guestinfo.inter-agent.av.avmgr-endpoints"),
      GUESTINFO_VIEW_MANAGED("guestinfo.inter-agent.view.managed"),
      GUESTINFO_VM_PATH("guestinfo.inter-agent.vmpath"),
      GUESTINFO_IT_CUSTOMIZE_STATE("guestinfo.it.customizationState"),
      GUESTINFO_PARENT_CUSTOMIZE_STATE("guestinfo.parent.customizationState"),
      GUESTINFO_REPLICA_CUSTOMIZE_STATE("guestinfo.replica.customizationState"),
      GUESTINFO_CLONE_CUSTOMIZE_STATE("guestinfo.clone.customizationState"),
      GUESTINFO_SHUTDOWN_CLEANUP("guestinfo.shutdown.cleanup"),
      GUESTINFO_AGENT_CUSTOMIZATION_FLAGS("guestinfo.AgentCustomizationFlags"),

      MACHINE_ID("machine.id"),

      GUESTINFO_POST_SYNC_SCRIPT("guestinfo.scripts.PostCustomization"),
      GUESTINFO_POWER_OFF_SCRIPT("guestinfo.scripts.PreShutdown"),

      WRITABLE_DISK_NO_DELETE("disk.writableNonDeletable"),
      // Citrix Surround
      CITRIX_SURROUND_PROPERTIES("ctrx.prop"),

      // Debug
      INTERNAL_VM_DEBUG_STATE("cloneprep.debug.state"),

      // Master properties
      MASTER_VM_DEBUG_MODE("cloneprep.debug.mode"), // Master VM customization log mode
      MASTER_VM_VGPU_PROFILE_ID("cloneprep.master.vgpu.profile"),

      // OS properties

      GUESTINFO_PREFERRED_DC("guestinfo.preferredDC"),
      DEVICES_HOTPLUG("devices.hotplug"),
      DEVICES_OSDISKKEYS("devices.osDiskKeys"),
      CTK_ENABLED("ctkEnabled"),
      SCSI_0_CTK_ENABLED("scsi0:0.ctkEnabled"),
      LINUX_VM("cloneprep.os.linux"),
      /**
       * This constant and the seven after it, through MKS_USE_3D_RENDERER, are the only ones built
       * with true, so isReplicaProp() returns true for exactly these eight; every other constant
       * goes through the one-argument constructor and gets false.
       */
      HPET0_PRESENT("hpet0.present", true),
      SVGA_ENABLE_SCREEN_DMA("svga.enableScreenDMA", true),
      SVGA_NUM_DISPLAYS("svga.numDisplays", true),
      SVGA_VRAM_SIZE("svga.vramSize", true),
      SVGA_GRAPHICS_MEMORY_KB("svga.graphicsMemoryKB", true),
      SVGA_AUTO_DETECT("svga.autodetect", true),
      MKS_ENABLE_3D("mks.enable3d", true),
      MKS_USE_3D_RENDERER("mks.use3dRenderer", true),
      GUESTINFO_IS_LC("guestinfo.linkedclone");

      /**
       * The literal extra-config key, fixed at construction and returned by toString.
       */
      private final String rawKey;
      // Indicates whether the key should be only set on replica VM.
      private final boolean isReplicaProp;

      /**
       * Delegates with false, making replica-only an opt-in that must be passed explicitly.
       */
      private ExtraConfigKey(String key) {
         this(key, false);
      }

      private ExtraConfigKey(String key, boolean isReplicaProp) {
         this.rawKey = key;
         this.isReplicaProp = isReplicaProp;
      }

      public boolean isReplicaProp() {
         return isReplicaProp;
      }

      /**
       * Static and independent of any constant, so every key shares the same "-1" string.
       */
      public static String getDefaultErrorValue() {
         return "-1";
      }

      @Override
      public String toString() {
         return rawKey;
      }
   }

   public enum VM_TYPE {
      InternalTemplate, Replica, Parent, Clone;
   }

   /**
    * The constants are lower camel case, and valueOf is case-sensitive, so parsing a stored state
    * needs these exact spellings ("success" works, "SUCCESS" does not).
    */
   public enum GUEST_CUSTOMIZATION_STATE {
      pending, running, error, success, customizationBegin, customizingSysprep, snapshotting;
   }

   // Source of a customization request.
   public enum CUSTOMIZATION_TYPE {
      cloneprep, sysprep;
   }

   /**
    * For helping control VM's debug behavior.
    */
   public enum INTERNAL_VM_DEBUG_STATE {
      // ON is enabled and OFF is disabled. NA is used when debug state is not
      // provided.
      ON, OFF, NA;

      // Extract INTERNAL_VM_DEBUG_STATE from debugStr. NA is returned when the
      // debugStr is not valid.
      public static INTERNAL_VM_DEBUG_STATE fromString(String debugStr) {
         // Starting from NA means null, blank and unparseable input all end as NA without a
         // separate branch.
         INTERNAL_VM_DEBUG_STATE state = NA;
         try {
            // isBlank is true for null, empty and whitespace-only text, so toUpperCase is never
            // called on null. Input is not trimmed: "on" becomes "ON" and yields ON, but " on"
            // becomes " ON", which valueOf rejects, so the result is NA.
            if (!StringUtils.isBlank(debugStr)) {
               state = INTERNAL_VM_DEBUG_STATE.valueOf(debugStr.toUpperCase());
            }
         } catch (IllegalArgumentException e) {
            // The exception is swallowed and state stays NA, so callers never see
            // IllegalArgumentException from this method.
            logger.error("Invalid debug input: " + debugStr
                  + ". Use NA as debug input");
         }
         // The guard avoids building the concatenated message when debug logging is off.
         if (logger.isDebugEnabled()) {
            logger.debug("debug input is " + debugStr + ". Returning " + state);
         }
         return state;
      }
   }

   // For VC<->ESX compatibility
   public enum VcApiLevel {
      VC25, VC40;
   }

   public enum VMForkChildType {
      PERSISTENT, NONPERSISTENT;
   }

   // ==============================
   // VC File Extensions
   // ==============================
   public static final String VIRTUAL_DISK_FILE_EXTENSION = ".vmdk";
   public static final String VIRTUAL_MACHINE_FILE_EXTENSION = ".vmx";
   public static final String VM_SNAPSHOT_DESCRIPTION_EXTENSTION = ".vmsd";

   // ==============================
   // VC File System Values
   // ==============================
   public static final String VMFS_PATH_SEPARATOR = "/";
   // ==============================
   // VC Prop Names
   // ==============================
   public static final String DATASTORE_BROWSER = "browser";
   public static final String DATASTORE_MULTIPLE_HOST_ACCESS = "summary.multipleHostAccess";
   public static final String INFO = "info";
   public static final String DATASTORE_FILESYSTEM_VOL_TYPE = "summary.type";

   // ==============================
   // VC Error message substrings
   // ==============================
   public static final String DATASTORE_NAME_END = "]";

   // ==============================
   // VC Faults
   // ==============================
   public static final String FILE_NOT_FOUND_FAULT = "FileNotFound";
   public static final String INVALID_LOGIN_FAULT = "InvalidLoginFault";
   public static final String MO_NOT_FOUND_FAULT = "ManagedObjectNotFoundFault";
   public static final String CBRC_DEVICE_BACKING_NOT_SUPPORTED_FAULT = "CbrcDeviceBackingNotSupported";
   public static final String DEVICE_NOT_FOUND_FAULT = "DeviceNotFound";
   public static final String HOST_NOT_SUPPORTED_FAULT = "NotSupported";
   public static final String INVALID_POWER_STATE_FAULT = "InvalidPowerState";
   public static final String CBRC_VMDK_LOCK_FAIL_FAULT = "CbrcVmdkLockFailure";
   public static final String METHOD_ALREADY_DIABLED_FAULT = "MethodAlreadyDisabledFaultFault";
   public static final String CANNOT_CREATE_FILE_FAULT = "CannotCreateFileFault";

   // Some VC methods
   public static final String CANCEL_WAIT_FOR_UPDATES = "CancelWaitForUpdates";
   public static final String CREATE_FILTER = "CreateFilter";
   public static final String DESTROY_PROPERTY_FILTER = "DestroyPropertyFilter";
   public static final String WAIT_FOR_UPDATES = "WaitForUpdates";

   public static final String QUERY_CONFIG_OPTION = "QueryConfigOption";

   // Disable Methods Source Ids
   public static final String DISABLE_METHODS_SOURCE_ID = "horizon.daas";

   // Protect VM reason
   public static final String PROTECT_VM_REASON = "ClonePrepInternalVm";

   // Create disk constants
   public static final int NTFS_MIN_DISKSIZE_IN_MB = 10;
   /**
    * A multiplier between size units. For example, NTFS_MIN_DISKSIZE_IN_MB in kilobytes is 10 *
    * 1024 = 10240.
    */
   public static final int KILOBYTES = 1024;
   public static final String IC_VERSION_GEN_3 = "GEN3";

   // Disable DAS Restart Priority
   public static final String DISABLE_DAS_RESTART_PRIORITY = "disabled";

   /**
    * Forms a key/value pair with DAS_REREGISTER_RESTART_VALUE_FALSE; the value is the string
    * "false", not a boolean.
    */
   public static final String DAS_REREGISTER_RESTART_KEY = "das.reregisterRestartDisabledVMs";
   public static final String DAS_REREGISTER_RESTART_VALUE_FALSE = "false";

   // Disabled VC methods taken from the master template.
   public static final String[] PROTECT_INTERNAL_TEMPLATE_DISABLED_METHODS = {
         "Destroy_Task", "RelocateVM_Task", "RemoveAllSnapshots_Task",
         "ReconfigVM_Task", "MarkAsTemplate", "Rename_Task",
         "CreateSnapshot_Task", "CustomizeVM_Task", "Reload",
         "reloadVirtualMachineFromPath_Task", "UnregisterVM",
         "PowerOnVM_Task", "RevertToCurrentSnapshot_Task" };

   // Disabled VC methods taken from the replica vm.
   public static final String[] PROTECT_REPLICA_VM_DISABLED_METHODS = {
         "Destroy_Task", "RelocateVM_Task", "RemoveAllSnapshots_Task",
         "ReconfigVM_Task", "UnregisterVM", "PowerOnVM_Task",
         "MarkAsTemplate", "Rename_Task", "CreateSnapshot_Task",
         "CustomizeVM_Task", "Reload", "reloadVirtualMachineFromPath_Task",
         "RevertToCurrentSnapshot_Task" };

   // Disabled VC methods taken from the Parent vm.
   public static final String[] PROTECT_PARENT_VM_DISABLED_METHODS = {
         "Destroy_Task", "RelocateVM_Task", "MigrateVM_Task",
         "RemoveAllSnapshots_Task", "ReconfigVM_Task", "UnregisterVM",
         "PowerOffVM_Task", "MarkAsTemplate", "Rename_Task",
         "CreateSnapshot_Task", "CustomizeVM_Task", "Reload",
         "reloadVirtualMachineFromPath_Task", "PromoteDisks_Task",
         "RebootGuest", "ResetVM_Task", "ShutdownGuest", "StandbyGuest",
         "SuspendVM_Task", "TerminateVM", "RevertToCurrentSnapshot_Task" };

   // Disabled VC methods taken from the folder meta information.
   public static final String[] FOLDER_DISABLED_METHODS = {
         "Destroy_Task", "UnregisterAndDestroy_Task", "Rename_Task" };
   // Methods enabled to delete empty folder.
   public static final String[] EMPTY_FOLDER_ENABLED_METHODS = {
         "Destroy_Task", "UnregisterAndDestroy_Task" };

   // basic constants
   public static final int MAX_RETRIES = 5;
   /**
    * A separate constant from MAX_RETRIES even though both are 5, so changing one leaves the
    * other's retry count unchanged.
    */
   public static final int MAX_VC_ACTION_RETRIES = 5;

   // Retry step in seconds.
   public static final int VC_RETRY_STEP_SEC = 7;

   // Max Hosts Per Base Disk
   public static final int MAX_HOSTS_PER_BASE_DISK = 8;

   // Max Hosts Per VMFS5 Base Disk
   public static final int MAX_HOSTS_PER_VMFS5_BASE_DISK = 32;

   // Special tags used in our vsphere code
   public static final String VIM_REPLICA_FOLDER_TAG = "system/com.vmware.vim.svimanagedobject";
   public static final String SIM_REPLICA_FOLDER_TAG = "system/com.vmware.sim.svimanagedobject";
   /**
    * The replica and linked-clone tags share the system/com.vmware.sim. prefix with
    * SIM_REPLICA_FOLDER_TAG; the VIM folder tag differs only in the vim segment.
    */
   public static final String SIM_REPLICA_TAG = "system/com.vmware.sim.svireplica";
   public static final String SIM_CLONE_TAG = "system/com.vmware.sim.svilinkedclone";

   // if the host version is higher than MIN_HARDWARE_VER_FOR_ADD_CONTROLLER,
   // we add the controller
   public static final int MIN_HARDWARE_VER_FOR_ADD_CONTROLLER = 7;
   // MIN allowed hardware version
   public static final int HW_VERSION_IN_VC40 = 7;

   // VC versions
   public static final VcVersion VMFS_5_VERSION = new VcVersion(5, 0, 0);
   public static final VcVersion ESX_4_1_VERSION = new VcVersion(4, 1, 0);
   /**
    * Built once as shared static VcVersion instances, to be compared against rather than
    * re-created.
    */
   public static final VcVersion ESX_5_1_VERSION = new VcVersion(5, 1, 0);

   // Alarm names
   public static final String VM_MEMORY_USAGE_ALARM = "alarm.VmMemoryUsageAlarm";

   // Thread data slot key for the request id
   public static final String THREAD_DATA_SLOT_REQUEST_ID = "RequestId";

   // Max sesparse grain size.
   public static final int MAX_SESPARSE_GRAIN_SIZE = 1000;

}
