/*
 * Exposes the inventory service over HTTP: every operation is a POST under inventory/service/, and
 * each handler forwards its JSON-decoded spec unchanged to the InventoryService obtained from
 * ServiceFactory, returning that service's result as JSON through the Jackson feature ServerMain
 * registers. The class keeps no state of its own. Faults thrown by the delegate are not caught
 * here; they propagate to the registered ClonePrepFaultExceptionMapper, which turns them into JSON
 * error responses. Implementing InventoryService itself keeps the endpoint signatures in step with
 * the service interface.
 */
package com.vmware.daas.cloneprep.rest.resource;

import com.vmware.daas.cloneprep.service.InitializationFault;
import com.vmware.daas.cloneprep.service.InventoryComputeResourceSpec;
import com.vmware.daas.cloneprep.service.InventoryDatacenterSpec;
import com.vmware.daas.cloneprep.service.InventoryDatastoreSpec;
import com.vmware.daas.cloneprep.service.InventoryNetworkSpec;
import com.vmware.daas.cloneprep.service.InventoryRootSpec;
import com.vmware.daas.cloneprep.service.InventoryService;
import com.vmware.daas.cloneprep.service.InventoryServiceFault;
import com.vmware.daas.cloneprep.service.InventoryVmFolderCreateSpec;
import com.vmware.daas.cloneprep.service.InventoryVmFolderDeleteSpec;
import com.vmware.daas.cloneprep.service.InventoryVmFolderSpec;
import com.vmware.daas.cloneprep.service.InventoryVmSpec;
import com.vmware.daas.cloneprep.service.ServiceFactory;
import com.vmware.daas.cloneprep.service.vcobject.VcComputeResourceList;
import com.vmware.daas.cloneprep.service.vcobject.VcDataCenterList;
import com.vmware.daas.cloneprep.service.vcobject.VcDatastoreList;
import com.vmware.daas.cloneprep.service.vcobject.VcInventoryRoot;
import com.vmware.daas.cloneprep.service.vcobject.VcNetworkList;
import com.vmware.daas.cloneprep.service.vcobject.VcVmFolder;
import com.vmware.daas.cloneprep.service.vcobject.VcVmFolderList;
import com.vmware.daas.cloneprep.service.vcobject.VcVmList;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Combined with the method paths, the full routes read inventory/service/root,
 * inventory/service/vmfolder/create and so on; the class sits under the package that
 * ServerMain.createApp scans, which is how Jersey finds it.
 */
@Path("inventory")
public class InventoryResource implements InventoryService {

    /**
     * Looked up on every request instead of being held in a field, so each call goes to whatever
     * service the factory hands out at that moment.
     */
    private InventoryService getInventoryService() {
        return ServiceFactory.getInstance().getInventoryService();
    }

    /**
     * Takes no request body and returns nothing, so a successful call gives an empty response; an
     * InitializationFault goes to the exception mapper, which picks the status from the fault's
     * type.
     */
    @Override
    @Path("service/initialize")
    @POST
    public void initialize() throws InitializationFault {
        getInventoryService().initialize();
    }

    /**
     * Reads use POST rather than GET so the query spec can travel as a JSON request body.
     */
    @Override
    @Path("service/root")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public VcInventoryRoot getRootFolder(InventoryRootSpec rootSpec) throws InventoryServiceFault {
        return getInventoryService().getRootFolder(rootSpec);
    }

    @Override
    @Path("service/datacenter")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public VcDataCenterList getDataCenters(InventoryDatacenterSpec datacenterSpec)
            throws InventoryServiceFault {
        return getInventoryService().getDataCenters(datacenterSpec);
    }

    @Override
    @Path("service/vmfolder")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public VcVmFolderList getVmFolders(InventoryVmFolderSpec vmFolderSpec)
            throws InventoryServiceFault {
        return getInventoryService().getVmFolders(vmFolderSpec);
    }

    @Override
    @Path("service/vm")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public VcVmList getVms(InventoryVmSpec vmSpec) throws InventoryServiceFault {
        return getInventoryService().getVms(vmSpec);
    }

    @Override
    @Path("service/datastore")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public VcDatastoreList getDatastores(InventoryDatastoreSpec dsSpec)
            throws InventoryServiceFault {
        return getInventoryService().getDatastores(dsSpec);
    }

    @Override
    @Path("service/network")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public VcNetworkList getNetworks(InventoryNetworkSpec nwSpec) throws InventoryServiceFault {
        return getInventoryService().getNetworks(nwSpec);
    }

    @Override
    @Path("service/compute")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public VcComputeResourceList getComputeResources(InventoryComputeResourceSpec crSpec)
            throws InventoryServiceFault {
        return getInventoryService().getComputeResources(crSpec);
    }

    /**
     * Creation and deletion share the vmfolder prefix with the folder listing but have their own
     * sub-paths, so the three routes stay distinct.
     */
    @Override
    @Path("service/vmfolder/create")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public VcVmFolder createVmFolder(InventoryVmFolderCreateSpec vmFolderCreateSpec)
            throws InventoryServiceFault {
        return getInventoryService().createVmFolder(vmFolderCreateSpec);
    }

    @Override
    @Path("service/vmfolder/delete")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public void deleteVmFolder(InventoryVmFolderDeleteSpec vmFolderDeleteSpec)
            throws InventoryServiceFault {
        getInventoryService().deleteVmFolder(vmFolderDeleteSpec);
    }
}
