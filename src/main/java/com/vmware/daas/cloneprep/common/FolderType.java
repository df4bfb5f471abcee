/*
 * Enumerates folder kinds, plus an UNKNOWN constant as a separate value.
 */
package com.vmware.daas.cloneprep.common;

public enum FolderType {
   DATACENTER_FOLDER,
   VM_FOLDER,
   DATASTORE_FOLDER,
   NETWORK_FOLDER,
   HOST_FOLDER,
   UNKNOWN;
}
