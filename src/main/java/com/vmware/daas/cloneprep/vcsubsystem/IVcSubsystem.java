package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.cache.CPDatacenter;
import com.vmware.daas.cloneprep.cache.CPDatastore;
import com.vmware.daas.cloneprep.cache.CPDatastoreCluster;
import com.vmware.daas.cloneprep.cache.CPDvs;
import com.vmware.daas.cloneprep.cache.CPDvsPortGroup;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.cache.CPNetwork;
import com.vmware.daas.cloneprep.cache.CPOpaqueNetwork;
import com.vmware.daas.cloneprep.cache.CPResourcePool;
import com.vmware.daas.cloneprep.cache.CPSnapshot;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.CPInvalidParameterException;
import com.vmware.daas.cloneprep.common.CPInvalidParentVmException;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.CPVirtualDiskException;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.service.ComputePolicy;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.vim25hic.CbrcDeviceSpec;
import com.vmware.vim25hic.CbrcDigestInfoResult;
import com.vmware.vim25hic.ClusterConfigInfo;
import com.vmware.vim25hic.ClusterConfigSpecEx;
import com.vmware.vim25hic.CustomFieldDef;
import com.vmware.vim25hic.MethodFault;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.RuntimeFaultFaultMsg;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualMachineConfigSpec;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as an interface from clone prep to Vcenter
 */
public interface IVcSubsystem {
   /**
    * Vc Subsystem can refer to a Vc
    * @return web service url of the Vc
    */
   String getServiceUrl();

   // operations

   /**
    * Creates a linked clone from the specified source. The source can a VM or
    * Snapshot
    * @param moId base vm/snapshot moId
    * @param name new vm name
    * @param resourcePoolMoId vc resource pool moid
    * @param vcTaskCallback callback to to be invoked asynchronously after task completion
    */
   @Deprecated
   void createLinkedClone( String moId, String name, String resourcePoolMoId,
                            VcTaskCompletionCallback vcTaskCallback);

   /**
    * Creates regular VM Clone
    * @param moId base vm/snapshot moId
    * @param name new vm name
    * @param folderMoId folder mo id
    * @param resourcePoolMoId resource pool mo id
    * @param datastoreMoId datastore mo id
    * @param makeLinked whether the clone should be a linked clone or not
    * @param vcTaskCallback vcTask callback
    */
   @Deprecated
   void createClone( String moId, String name, String folderMoId, String resourcePoolMoId,
                           String datastoreMoId,
                           boolean makeLinked,
                           VcTaskCompletionCallback vcTaskCallback);

   /**
    * Creates regular VM Clone
    * @param moId base vm/snapshot moId
    * @param name new vm name
    * @param folderMoId folder mo id
    * @param resourcePoolMoId resource pool mo id
    * @param datastoreMoId datastore mo id
    * @param vcTaskCallback vcTask callback
    */
   @Deprecated
   void createClone( String moId, String name, String folderMoId, String resourcePoolMoId, String hostMoId,
                           String datastoreMoId, String diskProvisionType,
                           boolean makeLinked,
                           VirtualDisk.RelocateDiskMoveOptions mo, VcTaskCompletionCallback vcTaskCallback);

   /**
    * Creates regular VM Clone but sets Virtual Disk mode to appendOnly (automatic commit) in relocate spec.
    * Supported on Vc versions 5.0 or greater. Will throw an exception for Vc versions < 5.0
    * @param moId base vm/snapshot moId
    * @param name new vm name
    * @param folderMoId folder mo id
    * @param resourcePoolMoId resource pool mo id
    * @param datastoreMoId datastore mo id
    */
   @Deprecated
   void createClone50( String moId, String name, String folderMoId, String resourcePoolMoId, String hostMoId,
                       String datastoreMoId, String diskProvisionType,
                       boolean makeLinked,
                       VirtualDisk.RelocateDiskMoveOptions mo,
                       VirtualDisk.DeltaDiskFormat  deltaDiskFormat,
                       int vCpu,
                       VcTaskCompletionCallback vcTaskCallback);

   /**
    * Creates regular VM Clone but sets Virtual Disk mode to appendOnly (automatic commit) in relocate spec.
    * Supported on Vc versions 5.0 or greater. Will throw an exception for Vc versions < 5.0
    *
    * Same as createClone50 except adds more optional configuration options
    *
    * @param moId base vm/snapshot moId
    * @param name new vm name
    * @param folderMoId folder mo id
    * @param resourcePoolMoId resource pool mo id
    * @param datastoreMoId datastore mo id
    * @param diskProvisionType disk provision type(e.g. Thin) for the clone
    * @param makeLinked whether the clone should be a linked clone or not
    * @param mo disk move option.movedAllDiskBacking should be used in most cases.
    *        refer to comments in VirtualDisk.RelocateDiskMoveOptions for more details
    * @param deltaDiskFormat default is DDtb.
    * @param vCpu number of vCups to be allocated for the clone
    * @param newVMName The new VM name (optional)
    * @param annotation The annotation for the new VM (optional)
    * @param extraOptions Additional config options for the new VM (optional)
    * @param memSize Memory sized to be allocated for the clone (optional)
    * @param cpuReservation CPU clock speed to be assigned to clone (optional)
    * @param numCoresPerSocket Number of cores per socket (optional)
    * @param vcTaskCallback VC task callback
    * @param deviceSpec The device spec for additional hardware devices (optional)
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   void createClone55( String moId, String name, String folderMoId, String resourcePoolMoId, String hostMoId,
                       String datastoreMoId,
                       String diskProvisionType,
                       boolean makeLinked,
                       VirtualDisk.RelocateDiskMoveOptions diskMoveOptions,
                       VirtualDisk.DeltaDiskFormat  deltaDiskFormat,
                       int vCpu, String newVMName, String annotation,
                       List<OptionValue> extraOptions, Integer memSize,
                       Integer cpuReservation, Integer numCoresPerSocket,
                       VcTaskCompletionCallback vcTaskCallback,
                       VirtualDeviceConfigSpec deviceSpec)
                                         throws CPVcSubsystemException, CPVcException;

   /**
    * Registers an existing VM with the vCenter.
    * @param datastorePath The path to the VM vmx file on the datastore.
    * @param vmName The name to give the VM.
    * @param folderMoId The folder into which to register the VM.
    * @param resourcePoolMoId The resource pool into which to register the VM.
    * @param hostMoId The host onto which to register the VM.
    * @param vcTaskCallback Callback to be invoked on completion.
    */
   @Deprecated
   void registerVm(
      String datastorePath,
      String vmName,
      String folderMoId,
      String resourcePoolMoId,
      String hostMoId,
      VcTaskCompletionCallback vcTaskCallback);

   /**
    * Creates a snapshot of a vm
    * @param vmMoId vm
    * @param snapshotName
    * @param snapshotDescription
    * @param vcTaskCallback
    */
   void createSnapshot(String vmMoId, String snapshotName,
                       String snapshotDescription,
                       VcTaskCompletionCallback vcTaskCallback);

   /**
    * Revert to a snapshot
    * @param snapshotMoId snapshot mo id
    * @param vcTaskCallback
    */
   void revertToSnapshot(String snapshotMoId,
                       VcTaskCompletionCallback vcTaskCallback);

   /**
    * Revert a vm to current snapshot
    * @param vmMoId
    * @param vcTaskCallback
    */
   void revertToCurrentSnapshot(String vmMoId,
                       VcTaskCompletionCallback vcTaskCallback);

   /**
    * Adds disks to a VM
    * @param vmMoId vm to add disks to
    * @param disks array of disks
    * @param vcTaskCallback
    */
   void addDisks(String vmMoId, VirtualDisk[] disks,
                 VcTaskCompletionCallback vcTaskCallback);

   /**
    * Find the vc moId for vm with "name"
    *
    * @param name
    * @return vmMoId for the vm with specified name, null if none found
    * @throws CPVcException
    * @throws CPVcSubsystemException
    * @throws CPInvalidParameterException (multiple vms with same name)
    */
   String getVmMoId(String name)
              throws CPVcSubsystemException,
                     CPVcException,
                     CPInvalidParameterException;

   /**
    * Get the bios uuid of a Vm
    * @param vmMoId
    * @param refresh should the vm property be forced to refresh from vc again
    * @return BiosUuid of vm
    * @throws CPVcUnexpectedResultException
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   String getVmBiosUuid(String vmMoId, boolean refresh)
      throws CPVcUnexpectedResultException,
             CPVcSubsystemException,
             CPVcException;

   /**
    * Get a VirtualMachine object from vmMoId
    * @param vmMoId
    *        {@link VirtualMachine}
    * @return vm vdal persistence object {@link VirtualMachine}
    * @throws CPInvalidParentVmException
    * @throws CPVcUnexpectedResultException
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   VirtualMachine getVirtualMachine(String vmMoId)
      throws CPInvalidParentVmException,
             CPVcUnexpectedResultException,
             CPVcSubsystemException,
             CPVcException;

   /**
    * Removes disk with "diskKey" on vm "vmMoId"
    * @param vmMoId
    * @param diskKeys
    * @param destroyPhysical
    * @param vcTaskCallback
    */
   void removeDisks( String vmMoId, Collection<Integer> diskKeys,
                     boolean destroyPhysical,
                     VcTaskCompletionCallback vcTaskCallback );

   /**
    * powers on a VM
    * @param vmMoId
    * @param vcTaskCallback
    */
   void powerOn(String vmMoId,
                String hostMoId,
                VcTaskCompletionCallback vcTaskCallback);

   /**
    * powers off a VM
    * @param vmMoId
    * @param vcTaskCallback
    */
   void powerOff(String vmMoId,
                 VcTaskCompletionCallback vcTaskCallback);

   /**
    * Shuts down the guest operating system running in a virtual machine.
    * @param vmMoId
    * @throws CPVcException
    * @throws CPVcSubsystemException
    */
   void shutdownGuest(String vmMoId) throws CPVcSubsystemException, CPVcException;

   /**
    * Returns true if the virtual machine is powered off, false otherwise.
    * @param vmMoId
    * @return true if powered off, false otherwise.
    * @throws CPVcException
    * @throws CPVcSubsystemException
    */
   boolean isVmPoweredOff(String vmMoId) throws CPVcSubsystemException, CPVcException;
   
   /**
    * Asynchronously waits for a given virtual machine to power off.
    * @param vmMoId The virtual machine moid
    * @param callback Callback to be invoked on completion
    * @param timeoutMillis Maximum timeou in ms.
    */
   void waitForPowerOff(
            String vmMoId,
            VcTaskCompletionCallback callback,
            long timeoutMillis);
   
   /**
    * Returns the run-time properties associated with a list of virtual machines.
    * @param vmMoIds The virtual machine moids
    * @return Run-time properties keyed by moid.
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   Map<String, CPVirtualMachine.VmRuntimeProperties> getVmsRuntimeProperitesMap(
            Set<String> vmMoIds)
            throws CPVcSubsystemException, CPVcException;

   /**
    * Destroys an entity by moid
    * @param moId
    * @param vcTaskCallback
    */
   void destroyEntity( String moId, VcTaskCompletionCallback vcTaskCallback );


   /**
    * Modifies VM configuration to include machine.id property.
    * 
    * @param vmMoId The virtual machine moid.
    * @param machineDotId The device id. <b>Please exclude the <i>machine.id</i> prefix</b>
    * @param vcTaskCallback
    */
   @Deprecated
   void setMachineDotId(String vmMoId,
                        String machineDotId,
                        VcTaskCompletionCallback vcTaskCallback);

   /**
    * Get the vm file layout of the vm from vc.
    * Returned object is not persisted to vdal
    * @param vmMoId
    * @return vm file layout
    * @throws CPVcUnexpectedResultException
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   VcType.VmFileLayout getVmFileLayout(String vmMoId)
                           throws CPVcUnexpectedResultException,
                                  CPVcSubsystemException,
                                  CPVcException;

   /**
    * Get the backing file ticket for a disk
    * @param vmMoId
    * @param diskKey
    * @return backing file ticket
    * @throws CPVcUnexpectedResultException
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   @Deprecated
   VcType.HostServiceTicket getNfcTicketByDiskKey( String vmMoId, int diskKey)
   throws CPVcUnexpectedResultException,
          CPVcSubsystemException,
          CPVcException;

   /**
    * Converts Datastore ds-xxx to ds name
    * @param datastoreMoId
    * @return datastore name
    * @throws CPVcUnexpectedResultException
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   String datastoreMoIdToName( String datastoreMoId )
                                          throws CPVcUnexpectedResultException,
                                                 CPVcSubsystemException,
                                                 CPVcException;
    
   /**
    * Gets moid for given entity name and moType. Works with all entities except vm
    *
    * @param name
    * @param moType
    * @return moId
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   String getMoId(
      String name,MoType moType)
      throws CPVcSubsystemException, CPVcException;

   /**
    * Gets an array of moid for given entity name in a given folder
    *
    * @param folderId folder moid
    * @param name object name
    * @param moType object type
    * @return array of moId
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   String[] getMoIdsInAFolder(String folderId, String name, MoType moType)
      throws CPVcSubsystemException, CPVcException;

   /**
    * Return the MoId and type from an enity Name
    * @param name
    * @return
    * @throws CPInvalidParameterException
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   VcType.MOR getMoIdAndType(
      String name) throws CPInvalidParameterException, CPVcSubsystemException, CPVcException;

   /**
    * Get datacenter name for a container moid
    *
    * @return dcName
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   String getDatacenter(
      String moName) throws CPVcSubsystemException, CPVcException;

   /**
    * For a given datacenter moid, returns data center object if it exists
    * @param moId
    * @return CPDatacenter {@link CPDatacenter}
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   CPDatacenter getDatacenterByMoid(String moId)
                  throws CPVcSubsystemException, CPVcException;

   /**
    * Returns a list of resource pools in a given datacenter
    * @param datacenterMoId
    * @return List<CPResourcePool> {@link CPResourcePool}
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   List<CPResourcePool> getResourcePoolsByDatacenter(String datacenterMoId)
                             throws CPVcSubsystemException, CPVcException;

   /**
    * For a resource pool moid, returns the {@link CPResourcePool} if it exists
    * @param moId
    * @return CPResourcePool {@link CPResourcePool}
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   CPResourcePool getResourcePoolByMoid(String moId)
                              throws CPVcSubsystemException, CPVcException;

   /**
    * Given a datacenterMoId, return all the accessible datastores
    * @param datacenterMoId
    * @return List<CPDatastore> {@link CPDatastore}
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   List<CPDatastore> getDatastoresByDatacenter(String datacenterMoId)
                                  throws CPVcSubsystemException, CPVcException;
   
   /**
    * Returns a list of distributive virtual switch port groups within a datacenter.
    * @param datacenterMoId The datacenter identifier.
    * @return A list of port groups. It may be an empty list if no port groups have been
    * found. Never <code>null</code>.
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   List<CPDvsPortGroup> getDvsPortGroupsByDatacenter(String datacenterMoId)
            throws CPVcSubsystemException, CPVcException;
   
   /**
    * Creates a directory in the specified datastore.
    * @param datastoreName Name of the datastore
    * @param directoryPath The directory path with-in the datastore (ex: [datastoreName] dirPath/new)
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   void makeDirectory(String datastoreName, String directoryPath)
                      throws CPVcSubsystemException, CPVcException;

   /**
    * Copies a source file to destination file.
    * @param sourceFile The source file path (ex: [datastoreName] dirPath/source.txt).
    * @param destinationFile The destination file path (ex: [datastoreName] dirPath/target.txt).
    * @param datacenterName Name of the data center in which the two files reside.
    * @param hostName Name of the host onto which the operation is to be executed.
    * @param overwrite Whether to overwrite the destination file or not.
    * @param vcTaskCallback Callback to be invoked upon completion
    * @throws CPVcConnectionException
    */
   @Deprecated
   void copyFile(String sourceFile, String destinationFile, String datacenterName,
                 String hostName, boolean overwrite,
                 VcTaskCompletionCallback vcTaskCallback) throws CPVcConnectionException;

   /**
    * Copies a source disk to destination disk.
    * @param sourceDisk The source disk path (ex: [datastoreName] dirPath/source.vmdk).
    * @param destinationDisk The destination disk path (ex: [datastoreName] dirPath/source.vmdk).
    * @param datacenterName Name of the data center in which the two disks reside.
    * @param hostName Name of the host onto which the operation is to be executed.
    * @param overwrite Whether to overwrite the destination file or not.
    * @param vcTaskCallback Callback to be invoked upon completion
    * @throws CPVcConnectionException
    */
   @Deprecated
   void copyDisk(String sourceDisk, String destinationDisk, String datacenterName,
                 String hostName, boolean overwrite,
                 VcTaskCompletionCallback vcTaskCallback) throws CPVcConnectionException;

   /**
    * Deletes a file from the specified datastore.
    * @param filePath The path to be deleted (ex: [datastoreName] dirPath/filename.txt).
    * @param datacenterName Name of the data center in which the datastore resides.
    * @param vcTaskCallback Callback to be invoked upon completion
    * @throws CPVcConnectionException
    */
   @Deprecated
   void deleteFile(String filePath, String datacenterName,
                   VcTaskCompletionCallback vcTaskCallback) throws CPVcConnectionException;
   
   /**
    * Searches the datastore for file matching the given search spec
    * @param datastoreMoId
    * @param searchFolderPath
    * @param searchPattern
    * @param vcTaskCallback
    */
   void searchDatastore(String datastoreMoId, String searchFolderPath,
                        String searchPattern, VcTaskCompletionCallback vcTaskCallback);

   /**
    * Gets a single property
    * @param moId
    * @param type
    * @param propertyPathName
    * @param classType
    * @return
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   <T> T getSingleProperty(
                           String moId, MoType type, String propertyPathName,
                           Class<T> classType)
                           throws CPVcSubsystemException, CPVcException;

   /**
    * Gets object contents and retrieve multiple properties
    * @param moIds
    * @param type
    * @param propertyPathNames
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   ObjectContent[] getObjectContents(
                                     Set<String> moIds, MoType type,
                                     String[] propertyPathNames)
                                     throws CPVcSubsystemException, CPVcException;

   /**
    * Gets a Mo ref for a single property
    * @param moId
    * @param type
    * @param propertyPathName
    * @return Mo ref
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   String getMoRefProperty(
                           String moId, MoType type, String propertyPathName)
                           throws CPVcSubsystemException, CPVcException;

   /**
    * Gets the virtual disk descriptor files of a vm
    * @param vmMoId
    * @return descriptor file paths
    * @throws CPVcUnexpectedResultException
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   Collection<String> getVirtualDiskDescrFiles(String vmMoId)
                           throws CPVcUnexpectedResultException,
                                  CPVcSubsystemException,
                                  CPVcException;

   /**
    * Enables disabled methods
    * @param moId
    * @param methodNames
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   void enableEntityMethods(String moId, String[] methodNames)
                           throws CPVcSubsystemException, CPVcException;

   /**
    * Disables entity methods
    * @param moId
    * @param methodName
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   void disableEntityMethods(String moId, String[] methodName)
                             throws CPVcSubsystemException, CPVcException;

   /**
    * Create host or vm folder
    * @param parentFolderMoId
    * @param folderName
    * @return mo id of newly created folder, null if not success
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   String createFolder(String parentFolderMoId, String folderName)
                       throws CPVcSubsystemException, CPVcException;

   /**
    * moves entities into a folder
    * @param folderMoId
    * @param entityMoIds
    * @param vcTaskCallback
    */

    void moveIntoFolder(String folderMoId, String[] entityMoIds,
                       VcTaskCompletionCallback vcTaskCallback);

   /**
    * Find a moId based child with given name in a parent Mo ref
    * @param parentMoId
    * @param childName
    * @return moRef for the child
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   VcType.MOR findChild(
                 String parentMoId, String childName)
      throws CPVcSubsystemException, CPVcException;

   /**
    * shutdown
    */
   void shutdown();

   /**
    * Reconfigures a virtual machine
    * @param vmMoId The virtual machine moid.
    * @param vmCfg The new configuration.
    * @param taskCallback The callback to be invoked upon task completion.
    */
   void reconfigVm(
            String vmMoId, VirtualMachineConfigSpec vmCfg,
            VcTaskCompletionCallback taskCallback);
   
   /**
    * Upgrades vm hardware to new version
    * @param vm
    * @param version
    * @param taskCallback
    */
   void upgradeVm(VirtualMachine vm, String version,
                 VcTaskCompletionCallback taskCallback);

   /**
    * Relocates vm onto an existing VM
    * @param targetMoId target vm Mo Id
    * @param sourceMoId source vm Mo Id
    * @param taskCallback VC task callback
    */
   void relocateVm(String targetMoId,
                   String sourceMoId,
                   VcTaskCompletionCallback taskCallback);

   /**
    * Query config options for a specific host and guest operating system instance
    * supported by the host.
    * @param hostMoId host mo id
    * @param guestId guest os id
    * @return vm config options
    * @throws CPVcUnexpectedResultException
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   VmConfigOptions queryConfigOption(String hostMoId, String guestId)
                                     throws CPVcUnexpectedResultException,
                                            CPVcSubsystemException,
                                            CPVcException;
   /**
    * Create a map of (ResourcePool, Host) -> DatastoreId
    * @return poolHostDsMap
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   VcType.PoolHostDatastoreMap getPoolHostDatastoreMap(Collection<String> capableDatastoreMoIds)
                                        throws CPVcSubsystemException, CPVcException;

   /**
    * Reloads a vm
    * @param vmMoId
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   void reloadVm(String vmMoId) throws CPVcSubsystemException, CPVcException;

   /**
    * Get vm folder from vm's mo id
    * @param vmMoId
    * @return vm folder mo id
    * @throws CPVcUnexpectedResultException
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   String getVmFolder(String vmMoId)
                                     throws CPVcUnexpectedResultException,
                                            CPVcSubsystemException,
                                            CPVcException;
   /**
    * Gets virtual disk's IDE, SCSI or AHCI type
    * @param vmMoId
    * @param vDiskPath
    * @param vcTaskCallback
    */
   void getDiskControllerType(String vmMoId, String vDiskPath, VcTaskCompletionCallback vcTaskCallback);

   /**
    * Find the number of hard disks in a vm snapshot
    * @param vmMoId
    * @param snapshotMoId
    * @return number of hard disks
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   int getNumVirtualDisksOfSnapshot(String vmMoId, String snapshotMoId) throws CPVcSubsystemException, CPVcException;

   /**
    * Gets a Vc version object for the vc that this subsystem refers to
    * @return vcVersion a Vc version object
    */
   VcVersion getVcVersion();

   /**
    * Given a snapshot moId return the snapshot item
    * @param snapshotMoId
    * @return
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   CPSnapshot getSnapshotByMoid(String snapshotMoId)
                                               throws CPVcSubsystemException,
                                                      CPVcException;

   /**
    * Add tags to vc entity
    * @param moId
    * @param tags
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   void addTag(String moId, String[] tags)
                                   throws CPVcSubsystemException, CPVcException;
   
   /**
    * Gets all the virtual disks attached to a virtual machine.
    * @param vmMoId The virtual machine moid
    * @return All the virtual disks attached to the virtual machine
    * @throws CPVcSubsystemException
    * @throws CPVcException
    * @throws CPVirtualDiskException Thrown if cannot retrieve VM disks.
    */
   com.vmware.vim25hic.VirtualDisk[] getVMDisks( String vmMoId)
                                   throws CPVcSubsystemException, CPVcException, CPVirtualDiskException;
   
   /**
    * Enables Cbrc filters on a virtual machine.
    * @param vmMoId The virtual machine moid.
    * @param vcTaskCallback The callback to be invoked upon completion.
    * @throws CPVcSubsystemException
    * @throws CPVcException
    * @throws CPInvalidParentVmException
    */
   void enableCbrcOnVm(
            String vmMoId,
            VcTaskCompletionCallback vcTaskCallback)
            throws CPVcSubsystemException,
                   CPVcException,
                   CPInvalidParentVmException;

   /**
    * Queries DiskInfo of a vCenter host
    * @param deviceSpecs
    * @return CbrcDigestInfoResult
    * @throws CPVcConnectionException
    * @throws CPInternalErrorException
    * @throws RuntimeFaultFaultMsg
    */
   List<CbrcDigestInfoResult> queryDigestInfo(List<CbrcDeviceSpec> deviceSpecs)
                             throws CPVcConnectionException,
                             CPInternalErrorException, RuntimeFaultFaultMsg;
   
   /**
    * Creates a VM fork (parent or child) from the given parent vm moid.
    * A wrapper over the vc earlyboot fork APIs.
    * 
    * @param parentVmMoId The mother vm moid.
    * @param cloneName The fork name.
    * @param folderMoId The folder into which to place the fork.
    * @param resourcePoolMoId The resource pool to use.
    * @param hostMoId The host to use.
    * @param extraOptions extra configuration options to be applied e.g. vmx options
    * @param childType fork child type
    * @param vcTaskCallback The callback to be invoked upon completion.
    * @param deviceSpec additional options for fork child
    * 
    */
   void createForkClone(
      String parentVmMoId,
      String cloneName,
      String folderMoId,
      String resourcePoolMoId,
      String hostMoId,
      List<OptionValue> extraOptions, 
      VcConstants.VMForkChildType childType,
      VcTaskCompletionCallback vcTaskCallback,
      VirtualDeviceConfigSpec deviceSpec);
   
   /**
    * Replicates the configuration and disk image of the Parent VM
    * to the Destination Host.
    * 
    * @param vmMoId
    * @param snapshotMoId The parent vm moid.
    * @param vcTaskCallback The vc task callback.
    */
   void enableForkParent(
      String vmMoId,
      String snapshotMoId, 
      VcTaskCompletionCallback vcTaskCallback);

   /**
    * Checks if a snapshot's template property has been set
    * to true. VM template marking is different from primeId
    * marking.
    * @param snapshotMoId
    * @return
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   boolean isParentVmTemplate(String snapshotMoId)
                                               throws CPVcSubsystemException,
                                                      CPVcException;

   /**
    * For a given VM moid, returns CPVirtualMachine object from vdal cache
    * @param vmMoId
    * @return CPVirtualMachine {@link CPVirtualMachine}
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   CPVirtualMachine getVirtualMachineByMoid(String vmMoId)
                              throws CPVcSubsystemException, CPVcException;

   /**
    * For a given opaque network moid, returns CPOpaqueNetwork object from vdal cache
    * @param networkMoId
    * @return {@link CPOpaqueNetwork}
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   CPOpaqueNetwork getOpaqueNetworkByMoid(String networkMoId)
         throws CPVcSubsystemException, CPVcException;

   /**
    * For a given opaque networkId, returns CPOpaqueNetwork object from vdal cache
    * @param networkId
    * @return {@link CPOpaqueNetwork}
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   CPOpaqueNetwork getOpaqueNetworkByNetworkId(String networkId)
      throws CPVcSubsystemException, CPVcException;

   /**
    * Given a vm cloneUUID, return the CPVirtualMachine object from vdal cache
    * @param cloneUUID
    * @return {@link CPVirtualMachine}
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   CPVirtualMachine getVirtualMachineByCloneUUID(String cloneUUID)
                       throws CPVcSubsystemException, CPVcException;

   /**
    * Given a vm instanceUUID, return the CPVirtualMachine object from vdal cache
    * @param instanceUUID
    * @return {@link CPVirtualMachine}
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   CPVirtualMachine getVirtualMachineByInstanceUUID(String instanceUUID)
                         throws CPVcSubsystemException, CPVcException;

   /**
    * Return all the virtual machines in a folder. This requires the vm folder
    * to be part of the folder hierarchy under the datacenter in scope
    * @param folderMoId
    * @return list of virtual machines
    */
   List<CPVirtualMachine> getAllVirtualMachinesByFolder(String folderMoId);

   /**
    * Gets a list of all VMs that match the given key, bios uuid or instance uuid, in the given folder
    * @param folderMoId
    * @param type
    * @param matchKey
    * @return List<CPVirtualMachine> {@link CPVirtualMachine}
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   List<CPVirtualMachine> getMatchingInternalVirtualMachines(
      String folderMoId,
      InternalVmType type,
      String matchKey)
      throws CPVcSubsystemException, CPVcException;

   /**
    * For a given folder moid return CPFolder object
    * @param folderMoId
    * @return CPFolder object {@link CPFolder}
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   CPFolder getFolderByMoid(String folderMoId)
                 throws CPVcSubsystemException, CPVcException;

   /**
    * Refreshes a stale folder in cache and then returns it
    * @param folderMoId
    * @return CPFolder object {@link CPFolder}
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   CPFolder refreshAndGetFolderByMoid(String folderMoId)
         throws CPVcSubsystemException, CPVcException;

   /**
    * For a given folder name, return all the folders with that name
    * @param folderName
    * @return CPFolder object {@link CPFolder}
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   List<CPFolder> getAllFoldersByName(String folderName)
               throws CPVcSubsystemException, CPVcException;

   /**
    * For a given Rp and folder name, returns the folder, if there is any
    * @param rpMoId
    * @param folderName
    * @return CPFolder object {@link CPFolder}
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   CPFolder getFolderForRPByName(String rpMoId, String folderName)
                                             throws CPVcSubsystemException,
                                                    CPVcException;

   /**
    * For a given vcm name, returns the root folder
    * @param vcmName
    * @return folder mo id
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   String getRootFolderForVMC(String vcmName)
         throws CPVcSubsystemException, CPVcException;

   /**
    * Removes a VM and its children from cache
    * @param vmMoId this will do the actual removal from cache
    */
   void removeVMFromCache(String vmMoId);
   
   /**
    * Updates the VM bios/instance UUIDs of the cache entry
    * @param vmMoId This is to identify the VM
    * @param biosUuid new value
    * @param instanceUuid new value
    * @param vmName vm name
    */
   void updateVmUuidsAndNameInCache(String vmMoId, String biosUuid, String instanceUuid, String vmName);

   /**
    * Updates the VM Networks of the cache entry
    * @param vmMoId This is to identify the VM
    * @param networkMoIds The network mo Ids for update
    */
   void updateVmNetworksInCache(String vmMoId, String[] networkMoIds);

   /**
    * Updates the VM cloneUUID of the cache entry
    * @param vmMoId This is to identify the VM
    * @param uuid to be updated in the cache
    */
   void updateVmUuidInCache(String vmMoId, String uuid);
   
   /**
    * Updates the VM folder in the cache
    * @param vmMoId This is to identify the VM
    * @param folderMoId
    */
   void updateVmFolderInCache(String vmMoId, String folderMoId);
   
   /**
    * Updates the VM primeId in the cache
    * @param vmMoId The virtual machine moid.
    * @param primeId Can be null.
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   void updatePrimeIdInCache(String vmMoId, String primeId)
      throws CPVcSubsystemException, CPVcException;

   /**
    * For a given host moid, returns CPHost object from vdal cache
    * @param hostMoId
    * @return CPHost {@link CPHost}
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   CPHost getHostByMoid(String hostMoId)
                       throws CPVcSubsystemException, CPVcException;

   /**
    * For a given resource pool, returns a list of host obejcts
    * @param rpMoId
    * @return List<CPHost> {@link CPHost}
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   List<CPHost> getAllHostsInResourcePool(String rpMoId)
               throws CPVcSubsystemException, CPVcException;

   /**
    * Given a cluster (compute resource), return a list of hosts
    * @param cluster
    * @return List<CPHost> {@link CPHost}
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   List<CPHost> getAllHostsInCluster(CPComputeResource cluster)
                                         throws CPVcSubsystemException,
                                                CPVcException;

   /**
    * Get a list of all CPHost objects from cache
    * @return List<CPHost> {@link CPHost}
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   List<CPHost> getAllHosts()
                                         throws CPVcSubsystemException,
                                                CPVcException;

   /**
    * Given a resource pool, return all the hosts that are not in maintenance mode
    * @param rpMoId
    * @return List<CPHost> {@link CPHost}
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   List<CPHost> getAllNonMaintenanceHostsInResourcePool(String rpMoId)
                     throws CPVcSubsystemException, CPVcException;

   /**
    * For a given Rpool, return the parent cluster
    * @param rpMoId
    * @return CPComputeResource {@link CPComputeResource}, null if none is found
    */
   CPComputeResource getClusterForResourcePool(String rpMoId);

   /**
    * Given a host moid, return parent cluster
    * @param hostMoId
    * @return CPComputeResource {@link CPComputeResource}, null if none is found
    */
   CPComputeResource getClusterForHost(String hostMoId);

   /**
    * Find the datastore cache item using given moId and refresh the cache if needed
    * @param datastoreMoId
    * @return {@link CPDatastore}
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   CPDatastore getDatastoreByMoid(String datastoreMoId)
                                                throws CPVcSubsystemException,
                                                       CPVcException;

   /**
    * Find the datastore cluster cache item using given moId and refresh the cache if needed
    * @param datastoreClusterMoId
    * @return {@link CPDatastoreCluster}
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   CPDatastoreCluster getDatastoreClusterByMoid(String datastoreClusterMoId)
          throws CPVcSubsystemException, CPVcException;

   /**
    * Return network cache object given the network moId
    * @param networkMoId
    * @return {@link CPNetwork}
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   CPNetwork getNetworkByMoid(String networkMoId) 
                             throws CPVcSubsystemException, CPVcException;

   /**
    * Return a cache item for the given Dvs Moid
    * @param dvsMoId
    * @return {@link CPDvs}
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   CPDvs getDvsByMoid( String dvsMoId)
                                               throws CPVcSubsystemException,
                                                      CPVcException;

   /**
    * Reserves a cloneUUID entry in the cache if the given UUID doesn't already exist.
    * Refrain from updating the uuid of existing internal VMs in the
    * event of simulatenous publish requests, since it can cause corruption in the VDAL caches
    *
    * @param uuid
    * @return boolean
    */
   boolean reserveVmUuid(String uuid);

   /**
    * Remove the existing placeholder entry of UUID from cache, leaving the UUID cache
    * as it was previously.
    *
    * @param uuid
    * @return boolean
    */
   boolean unreserveVmUuid(String uuid);

   /**
    * Start an asynchronous refresh of the physical virtualmachine in the vc subsystem's cache
    * @param moId
    * @return boolean
    */
   boolean addVmsToCacheAsync(String moId, String callerUri);

   /**
    * Perform a synchronous refresh of the physical virtualmachine in the vc subsystem's cache,
    * and return the virtualmachine
    * @param vm
    * @return CPVirtualMachine
    */
   CPVirtualMachine addVmsToCacheSync(String vm);

   /**
    * Get the best host and datastore link from the list of links.
    *
    * @param links The list of links
    * @param datastoreMoId The datastoreMoId
    * @param filter The filter being used to filter the list of links
    * @param futureGPUReservation Whether the virtual machine needs hardware 3D capability
    * @return InternalVmLink the best link which satisfies all the criteria in the filter
    * @throws CPException
    */
   InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink getBestLink(
      List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> links, String datastoreMoId,
      InternalVmViewGenerator.LinkFilter filter, boolean futureGPUReservation)
      throws CPException;

   /**
    * Find the best datastore for creating a replica virtual machine based on the
    * compute resource's replica datastore links, the parent virtual machine's
    * snapshot replica datastore links, and the ideal datastore. The datastore
    * links from the compute resource and parent snapshot are used to check if the
    * datastore is allowed (i.e. whitelist) and the compute resource replica link is
    * given preference over parent snapshot replica link. If the datastore is not specified
    * the best datastore is selected from the compute resource replica datastore links
    *
    * @param datastoreLinks
    * @param parentVm
    * @param computeResourceHostLink
    * @param datastoreMoId
    * @param strictMode
    * @return DatastoreLinkEnd
    */
   InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd getBestDSLinkForReplicaTiering(
      List<InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd> datastoreLinks,
      CPVirtualMachine parentVm,
      InternalVmViewGenerator.ExistingInternalVmView.HostLinkEnd computeResourceHostLink,
      String datastoreMoId, boolean strictMode);

   /**
    * Get the best network from the list of networks.
    *
    * @param networks The list of network links
    * @return CPNetwork The best network that should be used for the virtual machine
    */
   CPNetwork getBestNetwork(List<CPNetwork> networks);

   /**
    * Get the best datastore from the list of datastoreMoIds.
    *
    * @param datastoreMoIds The list of datastoreMoIds
    * @return CPDatastore The best datastore that should be used for the virtual machine
    */
   CPDatastore getBestDatastore(String[] datastoreMoIds);

   /**
    * Get the best host with capacity on which to power on the virtual machine.
    *
    * @param links The candidate host and datastore links
    * @param vm The VM in question
    * @param filter Filter to be used to select the link
    * @param excludedHostMoIds The hosts which are not part of the candidate
    *                          host list for the upcoming reconfiguration
    * @return the moid of the host with capacity on it
    * @throws CPException if no host with capacity is found
    */
   String getBestGPUHostForPowerOn(
      List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> links,
      CPVirtualMachine vm,
      InternalVmViewGenerator.LinkFilter filter,
      Set<String> excludedHostMoIds)
      throws CPException;

   /**
    * Reserves a port on dvs or opaque network cache object as the case may be.
    *
    * @param networkCacheItem
    * @return True if port is reserved
    */
   boolean reservePortOnCache(CPNetwork networkCacheItem);

   /**
    * Unreserves a port on dvs or opaque network cache object as the case may be.
    *
    * @param networkCacheItem
    * @return True if port is unreserved
    */
   boolean unreservePortOnCache(CPNetwork networkCacheItem);

   /**
    * For a given parent vm export all the unused internal vms and built-in templates
    * @param parentVmMoId
    * @return Map<CPVirtualMachine, Set<CPVirtualMachine>> {@link CPVirtualMachine}
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   Map<CPVirtualMachine, Set<CPVirtualMachine>>
      findAllUnusedInternalVms(String parentVmMoId)
      throws CPVcSubsystemException, CPVcException;


   /**
    * Takes one parent vm moid and returns a flat list of strings. By contrast,
    * findAllUnusedInternalVms returns cache objects grouped in a map.
    */
   List<String> findAllUnusedInternalTemplates(String parentVmMoId)
                 throws CPVcSubsystemException, CPVcException;

   /**
    * Takes a host or resource pool moid and returns a two-level map: outer key to inner key to a
    * set of strings. Unlike most lookups here, it declares only the general CPException.
    */
   Map<String, Map<String, Set<String>>> findAllMovedInternalVms(String hostOrPoolMoid) throws CPException;

   /**
    * Check whether a replica vm is unused
    * @param replicaMoId
    * @return true if replica is unsed
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   boolean isReplicaUnused(String replicaMoId)
                                        throws CPVcSubsystemException,
                                               CPVcException;

   /**
    * Check whether a parent vm is unused on a specific host
    * @param parentVmMoId
    * @param hostMoId
    * @return true if parent vm is unused
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   boolean isParentUnused(String parentVmMoId, String hostMoId)
                                        throws CPVcSubsystemException,
                                               CPVcException;

   /**
    * Check whether a built-in template is unused
    * @param itMoId
    * @return true if built-in template is unused
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   boolean isInternalTemplateUnused(String itMoId)
                                        throws CPVcSubsystemException,
                                               CPVcException;

   /**
    * Check for all parent VMs of a lock machine which are built
    * from a given primeId
    * @param primeId
    * @param lockMoId
    * @return Set<String> of parent vm moids for reuse
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   Set<String> findMatchingReplicasForIT(String primeId,
                                         String lockMoId)
                                         throws CPVcSubsystemException, CPVcException;

    /**
    * Check for all parent VMs built from a given primeId OR in another entity
    * @param datastoreMoId
    * @param hostMoId
    * @return Set<String> of parent vm moids for reuse
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   Set<String> findAllParentVmsForHost(String datastoreMoId, String hostMoId)
                                      throws CPVcSubsystemException, CPVcException;
    /**
     * Check for all parent VMs built from a given primeId OR in way that is orthogonal to the lock machines
     * @param datastoreMoId
     * @param hostMoIds
     * @return Set<String> of parent vm moids for reuse
     * @throws CPVcSubsystemException
     * @throws CPVcException
     */
    Set<String> findAllParentVmsForHosts(String datastoreMoId, Set<String> hostMoIds)
                                        throws CPVcSubsystemException, CPVcException;

   /**
    * Create custom field definition for Host entity
    * @param fieldName
    * @return CustomFieldDef {@link CustomFieldDef}
    * @throws Exception
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   CustomFieldDef createCustomFieldForHostIfNeeded(String fieldName)
                                       throws Exception,
                                              CPVcSubsystemException,
                                              CPVcException;

   /**
    * Create custom field definition for Cluster entity
    * @param fieldName
    * @return CustomFieldDef {@link CustomFieldDef}
    * @throws Exception
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   CustomFieldDef createCustomFieldForClusterIfNeeded(String fieldName)
                                      throws Exception,
                                             CPVcSubsystemException,
                                             CPVcException;

    /**
    * Sets a custom field on a VC entity
    * @param moId
    * @param keyId
    * @param strValue
    * @throws Exception
    * @throws CPVcException
    */
   void setCustomField(
                       String moId, int keyId, String strValue)
                       throws Exception,
                              CPVcException;
   
   /**
    * Gets a count of the available ports on a dvs portgroup. If
    * the network's total port count easily exceeds 2147483647,
    * this can return an errorneous result.
    * @param hostMoId Host 
    * @param name Portgroup name
    * @return The available port count in the portgroup.
    * @throws CPVcConnectionException
    * @throws Exception
    */
   int getFreePortCount(String hostMoId, String name)
      throws CPVcConnectionException, Exception;

   /**
    * Updates disabled methods in the cache
    * @param moType vm or host
    * @param moId entity Mo id
    * @param disabledMethods array of disabled method strings
    */
   void updateDisabledMethodsInCache(MoType moType, String moId, String[] disabledMethods);

   /**
    * Returns the disabled methods from the cache
    * @param moType vm or host
    * @param moId entity Mo id
    * @return disabled methods strings
    * @throws CPVcSubsystemException
    * @throws CPVcException
    * @throws CPInvalidParameterException
    */
   String[] getDisabledMethodsByMoid(MoType moType,
                                     String moId,
                                     boolean forceRefresh)
         throws CPVcSubsystemException,CPVcException,CPInvalidParameterException;

   /**
    * Returns inventory root
    * @return folder obj from cache
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   CPFolder getInventoryRoot()
         throws CPVcSubsystemException, CPVcException;


   /**
    * Update a VM's debug state in cache
    * @param vmMoId
    * @param debugState
    *        debug state
    */
   void updateVmDebugStateInCache(String vmMoId, String debugState);

   /**
    * Removes a folder from cache
    * @param folderMoId
    */
   void removeFolderFromCache(String folderMoId);
   
   /**
    * Create an instant clone from a given parent VM.
    * @param parentVmMoId The moid of the parent VM.
    * @param newVMName The new VM name (optional)
    * @param folderMoId The folder into which to place the fork.
    * @param resourcePoolMoId The resource pool in which to place the fork.
    * @param hostMoId The host on which to place the fork.
    * @param extraOptions Additional form configuration options to be applied.
    * @param deviceSpec The device spec for additional hardware devices.
    * @param bios_uuid The biosUuid to assign to the child.
    * @param vcTaskCallback The callback to handle completion of the asynchronous task.
    */
   void createInstantClone(
            String parentVmMoId, String newVMName,
            String folderMoId, String resourcePoolMoId, String hostMoId,
            List<OptionValue> extraOptions,
            VirtualDeviceConfigSpec deviceSpec,
            final String bios_uuid,
            VcTaskCompletionCallback vcTaskCallback);

   /**
    * Checks if a VM is in frozen state
    * @param vmMoId
    * @return true if frozen, false otherwise. 
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   boolean isVmFrozen(String vmMoId) throws CPVcSubsystemException, CPVcException;
   
   /**
    * Asynchronously reconfigures the cluster.
    * @param clusterComputeResourceMoId The cluster identifier.
    * @param spec The configuration update.
    * @param callback The callback to be invoked upon completion.
    */
   void reconfigureClusterTask(
            String clusterComputeResourceMoId,
            ClusterConfigSpecEx spec,
            VcTaskCompletionCallback callback);
   
   /**
    * Reconfigures the cluster.
    * @param clusterComputeResourceMoId The cluster identifier.
    * @param spec The configuration update.
    */
   void reconfigureClusterTask(
            String clusterComputeResourceMoId,
            ClusterConfigSpecEx spec);
   
   /**
    * Returns the cluster configuration.
    * @param clusterMoId The cluster moid.
    * @return The cluster configuration.
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   ClusterConfigInfo getClusterConfigInfo(String clusterMoId)
            throws CPVcSubsystemException,
            CPVcException;

   /**
    * Commits the allocation of vGPU profile slots to vm
    * @param vmMoId target vm moid
    * @param hostMoId target host moid
    * @param vGPURequestKey request key, unique to each vm
    * @param hardwareConfigName vgpu profile name
    */
   void commitVGpuSlotsForPowerOn(final String vmMoId, final String hostMoId, final String vGPURequestKey,
                                 String hardwareConfigName, boolean futureGPUReservation);

   /**
    * Commits the release of vGPU profile slots to vm
    * @param vmMoId target vm moid
    * @param hostMoId target host moid
    * @param vGPURequestKey request key, unique to each vm
    */
   void commitVGpuSlotsForPowerOff(final String vmMoId, final String hostMoId, final String vGPURequestKey);
   
   /**
    * Commits the host run-time state as being in maintenance mode for the current request.
    * @param hostMoId The host identifier.
    * @param enterMm Indicates if the request is entering maintenance mode.
    * @param evacuateVms Indicates if VMs must be evacuated from the host.
    */
   void updateEnteringMaintenaceModeStatus(String hostMoId, boolean enterMm, boolean evacuateVms);
   
   /**
    * Retrieves all the clusters within the datacenter for which this 
    * {@link IVcSubsystem} instance is scoped.
    */
   Set<CPComputeResource> getAllClusterComputeResources();
   
   /**
    * Retrieves the VDIS feature set.
    * @return The feature set.
    */
   BigInteger getFeatureSet();
   
   /**
    * Sets the VDIS feature set.
    * @param featureSet The feature set.
    */
   void setFeatureSet(BigInteger featureSet);
   
   /**
    * Responds to an MethodNotFound fault from the VC.
    * @param faultDetail The method fault.
    */
   void handleMONF(MethodFault faultDetail);
   
   /**
    * Resets replica prime id.
    * 
    * @param replicaMoId Replica moid.
    * @param primeId The new value.
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   void reconfigReplicaForIT(String replicaMoId, String primeId) 
         throws CPVcSubsystemException, CPVcException;
   
   /**
    * Retrieves the cluster list with kmip servers information state
    * for host encryption.
    * 
    * @param vcTaskCallback The callback to handle completion.
    */
   void getKmipClustersCheckStatus(VcTaskCompletionCallback vcTaskCallback)
      throws CPVcConnectionException;
   
   /**
    * Gets the VC config used to initialize this subsystem.
    * @return The VC config used to initialize this subsystem.
    */
   VimClientConfig getVcConfig();

    /**
     * Sets a list of compute policies to associate with this vcenter
     * @param computePolicies the compute policies
     */
   void setComputePolicies(Set<ComputePolicy> computePolicies);

    /**
     * Returns the list of compute policies associated with this vcenter
     * @return the compute policies
     */
   Set<ComputePolicy> getComputePolicies();

    /**
     * Updates the VMRootSnapshot in cache
     * @param vmMoId
     * @param snapshotMoId
     */
   void updateVmRootSnapshot(String vmMoId, String snapshotMoId);

  /**
   * Customize the VM after linked clone creation
   * @param vmMoId
   * @param customizationName
   * @param vCTaskCompletionCallback
   */
   void customizeVm(String vmMoId, String customizationName, VcTaskCompletionCallback vCTaskCompletionCallback)
           throws CPVcSubsystemException, CPVcException;

   /**
   * Disable Memory Alarm on the VM.
    * @param vmMoId
   */
   void disableMemoryAlarm(String vmMoId)
           throws CPVcConnectionException, RuntimeFaultFaultMsg;
}
