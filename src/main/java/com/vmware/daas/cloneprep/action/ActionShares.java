/*
 * Defines fixed integer share values, one per kind of action, plus placeholder values used in
 * computation. Actions copy one of these into their mSharesNum field, sometimes scaled:
 * AddDiskAction multiplies ADD_DISK by its disk count, while AddVgpuDeviceAction and
 * AddVtpmDeviceAction both use RECONFIG_VM. The values only make sense relative to each other.
 * CLONE at 5000 is the largest, and COMPLEX_ACTION at 0 is the smallest. Changing one value shifts
 * its action's weight against every other action that reads these constants.
 */
package com.vmware.daas.cloneprep.action;

public class ActionShares {
    /**
     * Assigned unscaled by AddToAdDomainAction, so each domain join counts 5.
     */
    public static final int ADD_TO_ADDOMAIN            = 5;
    public static final int RESET_ADD_ACCOUNT          = 5;
    public static final int RESET_ADD_ACCOUNT_PASSWORD = 5;
    public static final int REMOVE_FROM_DOMAIN         = 5;
    public static final int CREATE_LINKED_CLONE        = 10;
    public static final int CREATE_FULL_CLONE          = 240;
    public static final int DESTROY_VM                 = 10;
    public static final int POWERON_VM                 = 12;
    public static final int POWEROFF_VM                = 12;
    public static final int SHUTDOWN_GUEST             = 20;
    public static final int COMPLEX_ACTION             = 0;  //normally a complex action contains several sub-actions, the complex action itself does nothing
    public static final int REGISTER_VM                = 40;
    /**
     * At 5000 this is the largest value here, more than twenty times CREATE_FULL_CLONE's 240.
     */
    public static final int CLONE                      = 5000;
    public static final int SNAPSHOT                   = 40;
    public static final int SET_MACHINE_ID             = 30;
    public static final int GET_FILE_LIST              = 10;
    public static final int COPY_FILE                  = 20;
    public static final int COPY_DISK                  = 100;
    public static final int DELETE_FILE                = 10;
    /**
     * This is a per-disk value. AddDiskAction multiplies it by the number of disks to attach, so 2
     * new disks and 1 existing disk give 3 × 2 = 6.
     */
    public static final int ADD_DISK                   = 2;
    public static final int UFA_INITIALIZE_DISK        = 300;
    public static final int UFA_CLEANUP_DISK           = 30;
    public static final int DETACH_DISK                = 30;
    public static final int CONTROL_ENTITY_METHODS     = 2;
    /**
     * Shared by AddVgpuDeviceAction and AddVtpmDeviceAction, so a change here reweights both
     * device reconfigurations at once.
     */
    public static final int RECONFIG_VM                = 5;
    public static final int CHECK_KMSERVER             = 50;
    public static final int UPGRADE_VM                 = 50;
    public static final int CLEANUP_ACTION             = 1;
    public static final int INVOKE_CREATE_CLEANUP_WRAPUP_ACTION = 1 ;
    public static final int NO_OP                      = 1;
    public static final int CREATE_FOLDER              = 5;
    public static final int MOVE_TO_FOLDER             = 5;
    public static final int GET_DISKCONTROLLER_TYPE    = 50;
    public static final int RECONCILE_BASE_DISK        = 20;
    public static final int GET_VIRTUAL_MACHINE        = 10;
    public static final int GET_SINGLE_PROPERTY        = 5;
    public static final int DB_ACTION                  = 5;
    public static final int VALIDATE_RESYNC_HARDWARE_VERSION = 10;
    public static final int ADD_TAG                    = 2;
    //This value should be greater than PARENT_PLACEHOLDER_SHARES
    public static final int ENABLE_CBRC                = 500;
    public static final int WAIT_FOR_TEMPLATE_READY    = 260;
    public static final int WAIT_FOR_REPLICA_READY     = 240;
    public static final int WAIT_FOR_REPLICA_SYSPREP_CUSTOMIZATION = 150;
    public static final int CUSTOMIZE_VM_ACTION        = 5;
    public static final int WAIT_FOR_PARENT_TEMPLATE   = 100;
    public static final int WAIT_FOR_CLONE_CUSTOMIZATION = 120;
    public static final int WAIT_FOR_CLONE_SYSPREP_CUSTOMIZATION = 360;
    public static final int WAIT_FOR_CLONE_SHUTDOWN    = 50;
    public static final int ENABLE_FORK_PARENT         = 5;
    public static final int CREATE_FORKED_CLONE        = 10;
    public static final int LOOKUP_INTERNAL_VMS        = 1;
    public static final int CHECK_INTERNAL_VM_SWEEPABLE= 1;
    public static final int RELOCATE_VM                = 10;

    // These are placeholder shares for the purpose of computation.
    public static final int IT_PLACEHOLDER_SHARES       = 332;

    /**
     * At 540 this placeholder is higher than ENABLE_CBRC's 500.
     */
    public static final int REPLICA_PLACEHOLDER_SHARES = 540;

    /**
     * ENABLE_CBRC is 500, so raising this value to 500 or more would break the ordering that
     * ENABLE_CBRC's own comment requires.
     */
    public static final int PARENT_PLACEHOLDER_SHARES  = 165;

}
