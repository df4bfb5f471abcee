/*
 * Base for data objects, each of which reports one fixed lock ordinal from the nested enum.
 */
package com.vmware.daas.cloneprep.dataobject;

public abstract class DataObject {

    /**
     * Equals the number of enum constants, 13 counting Invalid.
     */
    public static final int LOCK_ORDINAL_NUM = DataObjectLockOrdinal.values().length;
    public enum DataObjectLockOrdinal {
        Invalid,
        RequestDo,
        TaskStateDo,
        SimCloneDo,
        ReplicaDo,
        DeploymentGroupDo,
        AdConfigEntryDo,
        VcConfigEntryDo,
        AuthorizedUserDo,
        GuestComputerNameDo,
        VmNameDo,
        SequenceNumDo,
        SimDbVersionDo
    }

    public abstract DataObjectLockOrdinal getLockOrdinal();
}
