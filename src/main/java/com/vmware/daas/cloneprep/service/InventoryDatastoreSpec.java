/*
 * Request for InventoryService.getDatastores: the VC connection spec plus the list of datastore
 * moids to fetch.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

import java.util.List;

@VmodlDataClass
public class InventoryDatastoreSpec {
    public VcConfig.VcConnectionSpec vcConnSpec;
    public List<String>              vcDatastoreMoids;
}
