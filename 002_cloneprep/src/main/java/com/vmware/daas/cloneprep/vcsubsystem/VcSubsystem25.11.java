package com.vmware.daas.cloneprep.vcsubsystem;
import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.cache.CPDatacenter;
import com.vmware.daas.cloneprep.cache.CPDatastore;
import com.vmware.daas.cloneprep.cache.CPDvsPortGroup;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPResourcePool;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.cache.CacheManager;
import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.CPInvalidParameterException;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.service.ComputePolicy;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.ArrayOfCustomFieldDef;
import com.vmware.vim25hic.ArrayOfString;
import com.vmware.vim25hic.ClusterConfigInfo;
import com.vmware.vim25hic.ClusterConfigSpecEx;
import com.vmware.vim25hic.CustomFieldDef;
import com.vmware.vim25hic.DistributedVirtualSwitchPortCriteria;
import com.vmware.vim25hic.DuplicateNameFaultMsg;
import com.vmware.vim25hic.InvalidPrivilegeFaultMsg;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.RuntimeFaultFaultMsg;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualMachineInstantCloneSpec;
import com.vmware.vim25hic.VirtualMachineRelocateSpec;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.xml.ws.WebServiceException;
import org.apache.commons.lang3.StringUtils;

public class VcSubsystem25 implements IVcSubsystem {
    private static final Logger log = Logger.getLogger(VcSubsystem25.class);

    /**
     * Interface to call a method on VC
     *
     * @param <T> result type of the call
     */
    public interface IVcMethodCall<T> {
        T invoke() throws Exception;
    }

    private VimClientConfig vimConfig;
    private final CacheManager cm;

    /**
     * @see com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem#isReplicaUnused(java.lang.String)
     */
    @Override
    public boolean isReplicaUnused(String replicaVmMoid) throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        List<CPFolder> rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
        List<CPFolder> pFolders = cm.getFStore().getAllFoldersByName(Util.getParentVmFolderName());
        List<CPFolder> itFolders = cm.getFStore().getAllFoldersByName(Util.getInternalTemplateFolderName());
        if (rFolders == null) {
            return false;
        }
        Set<String> rFolderMoids = new HashSet<>();
        Set<String> pFolderMoids = new HashSet<>();
        Set<String> itFolderMoids = new HashSet<>();
        for (CPFolder rFolder : rFolders) {
            rFolderMoids.add(rFolder.getMoid());
        }
        if (pFolders != null) {
            for (CPFolder pFolder : pFolders) {
                pFolderMoids.add(pFolder.getMoid());
            }
        }
        if (itFolders != null) {
            for (CPFolder itFolder : itFolders) {
                itFolderMoids.add(itFolder.getMoid());
            }
        }
        return cm.getVmStore().isReplicaUnused(replicaVmMoid, rFolderMoids, pFolderMoids, itFolderMoids);
    }

    /**
     * @see com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem#isParentUnused(java.lang.String, java.lang.String)
     * @param parentVmMoid
     * @param replicaVmMoid
     * @return
     * @throws CPVcSubsystemException
     * @throws CPVcException
     */
    @Override
    public boolean isParentUnused(String parentVmMoid, String replicaVmMoid)
            throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        List<CPFolder> rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
        List<CPFolder> pFolders = cm.getFStore().getAllFoldersByName(Util.getParentVmFolderName());
        List<CPFolder> itFolders = cm.getFStore().getAllFoldersByName(Util.getInternalTemplateFolderName());
        if (rFolders == null) {
            return false;
        }
        Set<String> rFolderMoids = new HashSet<>();
        Set<String> pFolderMoids = new HashSet<>();
        Set<String> itFolderMoids = new HashSet<>();
        for (CPFolder rFolder : rFolders) {
            rFolderMoids.add(rFolder.getMoid());
        }
        if (pFolders != null) {
            for (CPFolder pFolder : pFolders) {
                pFolderMoids.add(pFolder.getMoid());
            }
        }
        if (itFolders != null) {
            for (CPFolder itFolder : itFolders) {
                itFolderMoids.add(itFolder.getMoid());
            }
        }
        return cm.getVmStore().isParentUnused(parentVmMoid, replicaVmMoid, rFolderMoids, pFolderMoids, itFolderMoids);
    }

    /**
     * @param internalTemplateMoid
     * @return
     * @throws CPVcSubsystemException
     * @throws CPVcException
     * @see com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem#isInternalTemplateUnused(java.lang.String)
     */
    @Override
    public boolean isInternalTemplateUnused(String internalTemplateMoid)
            throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        List<CPFolder> rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
        List<CPFolder> itFolders = cm.getFStore().getAllFoldersByName(Util.getInternalTemplateFolderName());
        if (itFolders == null) {
            return false;
        }
        Set<String> rFolderMoids = new HashSet<>();
        Set<String> itFolderMoids = new HashSet<>();
        if (rFolders != null) {
            for (CPFolder rFolder : rFolders) {
                rFolderMoids.add(rFolder.getMoid());
            }
        }
        for (CPFolder itFolder : itFolders) {
            itFolderMoids.add(itFolder.getMoid());
        }
        return cm.getVmStore().isInternalTemplateUnused(internalTemplateMoid, rFolderMoids, itFolderMoids);
    }

    @Override
    public Set<String> findMatchingReplicasForIT(String clientUuid, String itMoid)
            throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        List<CPFolder> rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
        if (rFolders == null) {
            return null;
        }
        Set<String> rFolderMoids = new HashSet<>();
        for (CPFolder rFolder : rFolders) {
            rFolderMoids.add(rFolder.getMoid());
        }
        return cm.getVmStore().findMatchingReplicasForIT(clientUuid, rFolderMoids, itMoid);
    }

    /**
     * Create the custom field with the given 'name' for {@link com.vmware.vim25hic.ManagedObjectReference#type}
     * 'HostSystem' on vCenter if there is no such field defined.
     * @param name The name for the custom field
     * @return The {@link CustomFieldDef} for the field created.
     * @throws CPVcException
     * @throws CPVcSubsystemException
     * @throws DuplicateNameFaultMsg
     * @throws InvalidPrivilegeFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @see com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem#createCustomFieldForHostIfNeeded(String) 
     */
    @Override
    public CustomFieldDef createCustomFieldForHostIfNeeded(String name)
               throws CPVcException, CPVcSubsystemException, DuplicateNameFaultMsg,
               InvalidPrivilegeFaultMsg, RuntimeFaultFaultMsg, WebServiceException {
        // Check if the host field is already exists.
        CustomFieldDef existingField = getExistingCustomField(name);
        if (existingField != null) {
           return existingField;
        }

        // Create filed for host because it is not in the list
        return getService().addCustomFieldDef(getCustomFieldsManager(), name, MoType.HOST.toString(), null, null);
    }

    /**
     * Create the custom field with the given 'name' for {@link com.vmware.vim25hic.ManagedObjectReference#type}
     * 'cluster compute resource' on vCenter if there is no such field defined.
     * @param name name The name for the custom field
     * @return The {@link CustomFieldDef} for the field created.
     * @throws CPVcException
     * @throws CPVcSubsystemException
     * @throws DuplicateNameFaultMsg
     * @throws InvalidPrivilegeFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @see com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem#createCustomFieldForClusterIfNeeded(String) 
     */
    @Override
    public CustomFieldDef createCustomFieldForClusterIfNeeded(String name)
               throws CPVcException, CPVcSubsystemException, DuplicateNameFaultMsg,
               InvalidPrivilegeFaultMsg, RuntimeFaultFaultMsg, WebServiceException {
        // Check if the field is already exists.
        CustomFieldDef existingField = getExistingCustomField(name);
        if (existingField != null) {
           return existingField;
        }

        // Create field for cluster because it is not in the list
        return getService().addCustomFieldDef(getCustomFieldsManager(), name,
                                              MoType.CLUSTER_COMPUTE_RESOURCE.toString(), null, null);
    }
    /**
     * @param vcTaskCb
     * @throws CPVcConnectionException
     * @see com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem#getKmipClustersCheckStatus(VcTaskCompletionCallback)
     */
    @Override
    public void getKmipClustersCheckStatus(VcTaskCompletionCallback vcTaskCb)
               throws CPVcConnectionException {   
        callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
           @Override
           public ManagedObjectReference invoke() throws Exception {
              return getKmipClustersCheckStatus();
           }
        }, vcTaskCb, true, new VcOperationContext(VcOperationContext.VcOperation.RetrieveKmipServersStatus, null));
    }

    private CustomFieldDef getExistingCustomField(String name)
               throws CPVcSubsystemException, CPVcException  {
        // Retrieve the custom field name array with 'field' property
        // from the custom field manager.
        ArrayOfCustomFieldDef customFieldArray = getSingleProperty
                    (getCustomFieldsManager(), "field", ArrayOfCustomFieldDef.class);
        if (customFieldArray == null) {
           return null;
        }
        List<CustomFieldDef> fields = customFieldArray.getCustomFieldDef();
        if (fields == null || fields.isEmpty()) {
           return null;
        }
        for (CustomFieldDef field : fields) {
           if (name.equals(field.getName())) {
              return field;
           }
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem#setCustomField(java.lang.String, int, java.lang.String)
     */
    @Override
    public void setCustomField(String hostMoid, int key, String value) throws Exception {
        ManagedObjectReference hostMor = MoType.HOST.getMoRef(hostMoid);
        getService().setField(getCustomFieldsManager(), hostMor, key, value);
    }

    /**
     * Refreshes the given datastores; a failure on one datastore is logged and skipped.
     */
    public void refreshDatastore(Set<String> dsMoids) {
        long startTime = System.currentTimeMillis();

        for (String dsMoid : dsMoids) {
            ManagedObjectReference dsMor = MoType.DATASTORE.getMoRef(dsMoid);
            try {
                getService().refreshDatastore(dsMor);
            } catch (Exception e) {
                log.warn("Failed to refresh datastore " + dsMoid + ". Might use old free space stats " + e.getMessage());
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Refreshed all datastores in "
                      + (System.currentTimeMillis() - startTime) + "msecs");
        }
    }

    /**
     * Reconfigures a cluster.
     *@param clusterMoid  MoId of the cluster to be reconfigured.
     * @param spec  spec with the new configuration.
     */

    @Override
    public void reconfigureClusterTask(String clusterMoid, ClusterConfigSpecEx spec) {
        try {
            getService().reconfigureComputeResourceTask(MoType.COMPUTE_RESOURCE.getMoRef(clusterMoid), spec, true);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
               log.debug("Error reconfiguring the cluster" + clusterMoid, e);
            }
        }
    }

    /**
     * VC task call to reconfigure the compute resource
     * @param clusterMoid
     * @param spec
     * @param vcTaskCb
     */
    @Override
    public void reconfigureClusterTask(String clusterMoid, final ClusterConfigSpecEx spec,
                                       VcTaskCompletionCallback vcTaskCb) {
        try {
           final ManagedObjectReference clusterMor =
                         MoType.CLUSTER_COMPUTE_RESOURCE.getMoRef(clusterMoid);
           callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
              @Override
              public ManagedObjectReference invoke() throws Exception {
                  return getService().reconfigureComputeResourceTask(clusterMor, spec, true);
              }
           }, vcTaskCb, true, new VcOperationContext(VcOperationContext.VcOperation.ReconfigureCluster, clusterMor));
        } catch (Exception e) {
           if (log.isDebugEnabled()) {
              log.debug("Error reconfiguring the cluster " + clusterMoid, e);
           }
        }
    }

    /**
     * Returns the number of free ports in a given PortGroup
     * @param dvsMoid Moid of Distributed virtual switch.
     * @param portGroupKey Key of distributed Virtual PortGroup.
     * @return number of free ports
     */
    @Override
    public int getFreePortCount(String dvsMoid, String portGroupKey) throws CPVcConnectionException,
                                          RuntimeFaultFaultMsg, WebServiceException {
        Assert.notNullOrEmpty(dvsMoid, "Dvs Moid cannot be null");
        Assert.notNullOrEmpty(portGroupKey, "portGroupKey cannot be null");

        ManagedObjectReference dvs = MoType.DVS.getMoRef(dvsMoid);
        DistributedVirtualSwitchPortCriteria filter = new DistributedVirtualSwitchPortCriteria();
        filter.setConnected(false);
        filter.setActive(false);
        filter.setUplinkPort(false);
        filter.setScope(dvs);
        filter.setInside(true);
        filter.getPortgroupKey().add(portGroupKey);

        List<String> freePorts = getService().fetchDVPortKeys(dvs, filter);

        return (freePorts == null)? 0 : freePorts.size();
    }

    /*
     * (non-Javadoc)
     * @see com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem#getDisabledMethodsByMoid(com.vmware.daas.cloneprep.vcsubsystem.MoType, java.lang.String, boolean)
     */
    @Override
    public String[] getDisabledMethodsByMoid(MoType type, String moId, boolean isForNewVm)
               throws CPVcSubsystemException, CPVcException, CPInvalidParameterException {

       Assert.notNull(type, "Type cannot be null for updating disabled methods cache.");
       Assert.that(StringUtils.isNotEmpty(moId), "Moid cannot be null.");

       String[] alreadyDisabled = null;
       if (type == MoType.FOLDER) {
          CPFolder folder = getFolderByMoid(moId);
          alreadyDisabled = folder.getDisabledMethod();
       } else if (type == MoType.VIRTUAL_MACHINE) {
          if (isForNewVm) {
             ArrayOfString disabled = getSingleProperty(moId, type, "disabledMethod", ArrayOfString.class);
             alreadyDisabled = (disabled == null) ? null : disabled.getString().toArray(new String[0]);
          } else {
             CPVirtualMachine vm = getVirtualMachineByMoid(moId);
             alreadyDisabled = vm.getDisabledMethod();
          }
       } else {
          throw new CPInvalidParameterException("Invalid type: " + type.toString()
                      + "only support get disabled methods for type: "
                      + MoType.FOLDER.toString() + " "
                      + MoType.VIRTUAL_MACHINE.toString(),
                      CPInvalidParameterException.Reason.ValidationFailure);
       }
       return alreadyDisabled;
    }

    /* (non-Javadoc)
     * @see com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem#updateDisabledMethodsInCache(com.vmware.daas.cloneprep.vcsubsystem.MoType, java.lang.String, java.lang.String[])
     */
    @Override
    public void updateDisabledMethodsInCache(MoType type, String moid, String[] disableMethods) {
       Assert.notNull(type, "Type cannot be null for updating disabled methods cache.");
       Assert.that(StringUtils.isNotEmpty(moid), "Vm moid cannot be null for updating disabled methods cache.");
       if (log.isDebugEnabled()) {
          log.debug("Updating cache for " + type + " moid = " + moid
                    + " with diabled methods: " + disableMethods);
       }
       cm.updateDisabledMethods(type, moid, disableMethods);
    }
    /**
     * Update Vm debug state in cache
     * @param vmMoid
     * @param debugState
     */

    @Override
    public void updateVmDebugStateInCache(String vmMoid, String debugState) {
       Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null for updating debug state cache.");
       Assert.that(StringUtils.isNotEmpty(debugState), "Debug state cannot be null for updating debug state cache.");
       if (log.isDebugEnabled()) {
          log.debug("Updating debug state for vm: " + vmMoid + " with debug state: " + debugState);
       }
       cm.updateDebugState(vmMoid, debugState);
    }

    @Override
    public VcVersion getVcVersion() {
        return cm.getVcVersion();
    }

    @Override
    public CPFolder getInventoryRoot()
           throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        ManagedObjectReference rootMor = getRoot();
        Assert.notNull(rootMor, "Failed to retrieve vSphere Inventory Root");
        return getFolderByMoid(rootMor.getValue());
    }

    @Override
    public CPDatacenter getDatacenterByMoid(String dcMoid)
           throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getDcStore().getDatacenter(dcMoid);
    }

    @Override
    public List<CPResourcePool> getResourcePoolsByDatacenter(String dcMoid)
           throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getRpStore().getResourcePoolsByDatacenter(dcMoid);
    }

    @Override
    public List<CPDatastore> getDatastoresByDatacenter(String dcMoid)
           throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getDSStore().getDatastoresByDatacenter(dcMoid);
    }

    @Override
    public List<CPDvsPortGroup> getDvsPortGroupsByDatacenter(String dcMoid)
           throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getDvsPortGroupStore().getDvsPortGroupByDatacenter(dcMoid);
    }

    @Override
    public CPResourcePool getResourcePoolByMoid(String rpMoid)
           throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getRpStore().getResourcePool(rpMoid);
    }

    /**
     * returns if the vm with vmMoId is frozen.or not.
     *
     * @param vmMoId
     * @return
     * @throws CPVcSubsystemException
     */
    @Override
    public boolean isVmFrozen(String vmMoId) throws CPVcSubsystemException, CPVcException {
        if (StringUtils.isEmpty(vmMoId)) {
           throw new CPInternalErrorException("Unexpected vm mo-id value for isVmFrozen: empty");
        }

        if (log.isDebugEnabled()) {
           log.debug("Checking instant clone fronzen for vm " + vmMoId);
        }

        try {
           return getSingleProperty(vmMoId, MoType.VIRTUAL_MACHINE,
                              "runtime.instantCloneFrozen", Boolean.class).booleanValue();
        } catch (CPVcUnexpectedResultException ex) {
           if (log.isDebugEnabled()) {
              log.debug(ex.getMessage() + ". Returning false");
           }
           return false;
        }
    }

    /**
     * Create instant clone of vmMoId into folderMoid, datastoreMoid, rpMoid
     * using vcTaskCb
     *
     * @param vmName
     * @param vmMoId
     * @param folderMoId
     * @param datastoreMoId
     * @param rpMoid
     * @param extraConfigs
     * @param deviceSpec
     * @param biosUuid
     * @param vcTaskCb
     */
    @Override
    public void createInstantClone(String vmName,
                                   String vmMoId,
                                   String folderMoId,
                                   String datastoreMoId,
                                   String rpMoid,
                                   List<OptionValue> extraConfigs,
                                   VirtualDeviceConfigSpec deviceSpec,
                                   String biosUuid,
                                   VcTaskCompletionCallback vcTaskCb) {
        if (StringUtils.isEmpty(vmName)) {
            throw new CPInternalErrorException("Unexpected vm name value for createInstantClone: empty");
        }

        if (StringUtils.isEmpty(vmMoId)) {
           throw new CPInternalErrorException("Unexpected vm mo-id value for createInstantClone: empty");
        }

        if (StringUtils.isEmpty(folderMoId)) {
           throw new CPInternalErrorException("Unexpected folder mo-id value for createInstantClone: empty");
        }

        if (vcTaskCb == null) {
           throw new CPInternalErrorException("Unexpected callback value for createInstantClone: null");
        }

        if (log.isDebugEnabled()) {
           log.debug("CreateInstantClone: source vm moid: " + vmMoId + ", child vm name: " + vmName);
        }

        final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
        final ManagedObjectReference folderMor = MoType.FOLDER.getMoRef(folderMoId);
        ManagedObjectReference dsMoRef = null;
        if (!StringUtils.isEmpty(datastoreMoId)) {
           dsMoRef =  MoType.DATASTORE.getMoRef(datastoreMoId);
        }
        ManagedObjectReference rpMoRef = null;
        if (!StringUtils.isEmpty(rpMoid)) {
           rpMoRef = MoType.RESOURCE_POOL.getMoRef(rpMoid);
        }

        VirtualMachineInstantCloneSpec icSpec = new VirtualMachineInstantCloneSpec();
        if (biosUuid != null) {
            icSpec.setBiosUuid(biosUuid);
        }
        icSpec.setName(vmName);
        VirtualMachineRelocateSpec relocateSpec = new VirtualMachineRelocateSpec();
        relocateSpec.setDatastore(dsMoRef);
        relocateSpec.setFolder(folderMor);
        relocateSpec.setPool(rpMoRef);
        if (deviceSpec != null) {
           relocateSpec.getDeviceChange().add(deviceSpec);
        }
        icSpec.setLocation(relocateSpec);
        icSpec.getConfig().addAll(extraConfigs);
        final VirtualMachineInstantCloneSpec spec = icSpec;

        callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
           @Override
           public ManagedObjectReference invoke() throws Exception {
              return getService().instantCloneTask(vmMor, spec);
           }
        }, vcTaskCb, true, new VcOperationContext(VcOperationContext.VcOperation.CreateForkVm, vmMor));
    }

    /**
     * Get cluster config info.
     *
     * @param clusterMoid
     * @return
     * @throws CPVcSubsystemException, CPVcException
     */
    @Override
    public ClusterConfigInfo getClusterConfigInfo(String clusterMoid) throws CPVcSubsystemException, CPVcException {
        final ManagedObjectReference clusterMor = MoType.CLUSTER_COMPUTE_RESOURCE.getMoRef(clusterMoid);
        ClusterConfigInfo clusterConfigInfo = getSingleProperty(clusterMor, "configuration", ClusterConfigInfo.class);

        return clusterConfigInfo;
    }

    /*
     * (non-Javadoc)
     * @see com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem#commitVGpuSlotsForPowerOn(java.lang.String, java.lang.String, java.lang.String,
     * java.lang.String, boolean)
     */
    @Override
    public void commitVGpuSlotsForPowerOn(String hostMoid, String vmMoid, String cloneName, String profileId,
                                          boolean isTaskSuccess) {
       ensureCacheInitialized();
       cm.commitVGpuSlotsForPowerOn(hostMoid, vmMoid, cloneName, profileId, isTaskSuccess);
    }

    /*
     * (non-Javadoc)
     * @see com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem#commitVGpuSlotsForPowerOff(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void commitVGpuSlotsForPowerOff(String hostMoid, String vmMoid, String profileId) {
       ensureCacheInitialized();
       cm.commitVGpuSlotsForPowerOff(hostMoid, vmMoid, profileId);
    }

    /*
     * (non-Javadoc)
     * @see com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem#updateEnteringMaintenaceModeStatus(java.lang.String, boolean, boolean)
     */
    @Override
    public void updateEnteringMaintenaceModeStatus(String hostMoid, boolean isEntering, boolean updateInMaintenance) {
       ensureCacheInitialized();
       cm.updateEnteringMaintenaceModeStatus(hostMoid, isEntering, updateInMaintenance);
    }

    /*
     * (non-Javadoc)
     * @see com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem#getAllClusterComputeResources()
     */
    @Override
    public Set<CPComputeResource> getAllClusterComputeResources() {
        ensureCacheInitialized();
        return cm.getAllClusterComputeResources();
    }

    /*
     * The following APIs get/set the information from VimClientConfig
     */

    @Override
    public BigInteger getFeatureSet() {
        return vimConfig.getFeatureSet();
    }

    @Override
    public void setFeatureSet(BigInteger featureSet) {
        vimConfig.setFeatureSet(featureSet);
    }

    @Override
    public VimClientConfig getVcConfig() {
        return vimConfig;
    }

    @Override
    public void setComputePolicies(Set<ComputePolicy> computePolicies) {
        vimConfig.setComputePolicies(computePolicies);
    }

    @Override
    public Set<ComputePolicy> getComputePolicies() {
        return vimConfig.getComputePolicies();
    }
}
