/*
 * Answers inventory queries and VM folder create and delete requests against a vCenter connection,
 * turning the subsystem's CP* inventory objects into the Vc* result types returned to callers.
 * Every request method follows the same path. It validates the spec with InventoryInputValidator,
 * builds a VimClientConfig from the spec's connection fields, obtains an IVcSubsystem from
 * VcSubsystemFactory, then looks up each requested moid, transforms it and fills in related names
 * or child lists. Any exception on that path, including validation and assertion failures, is
 * rethrown as an InventoryServiceFault. The only state shared across calls is the static
 * initialization flag and its lock, used only by initialize().
 */
package com.vmware.daas.cloneprep.invsrv;

import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.cache.CPDatacenter;
import com.vmware.daas.cloneprep.cache.CPDatastore;
import com.vmware.daas.cloneprep.cache.CPDvs;
import com.vmware.daas.cloneprep.cache.CPDvsPortGroup;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.cache.CPNetwork;
import com.vmware.daas.cloneprep.cache.CPResourcePool;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.FaultUtil;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.service.InitializationFault;
import com.vmware.daas.cloneprep.service.InventoryComputeResourceSpec;
import com.vmware.daas.cloneprep.service.InventoryDatacenterSpec;
import com.vmware.daas.cloneprep.service.InventoryDatastoreSpec;
import com.vmware.daas.cloneprep.service.InventoryInputValidator;
import com.vmware.daas.cloneprep.service.InventoryNetworkSpec;
import com.vmware.daas.cloneprep.service.InventoryRootSpec;
import com.vmware.daas.cloneprep.service.InventoryService;
import com.vmware.daas.cloneprep.service.InventoryServiceFault;
import com.vmware.daas.cloneprep.service.InventoryVmFolderCreateSpec;
import com.vmware.daas.cloneprep.service.InventoryVmFolderDeleteSpec;
import com.vmware.daas.cloneprep.service.InventoryVmFolderSpec;
import com.vmware.daas.cloneprep.service.InventoryVmSpec;
import com.vmware.daas.cloneprep.service.VcConfig;
import com.vmware.daas.cloneprep.service.vcobject.VcBasicInfo;
import com.vmware.daas.cloneprep.service.vcobject.VcComputeResource;
import com.vmware.daas.cloneprep.service.vcobject.VcComputeResourceList;
import com.vmware.daas.cloneprep.service.vcobject.VcDataCenter;
import com.vmware.daas.cloneprep.service.vcobject.VcDataCenterList;
import com.vmware.daas.cloneprep.service.vcobject.VcDatastore;
import com.vmware.daas.cloneprep.service.vcobject.VcDatastoreList;
import com.vmware.daas.cloneprep.service.vcobject.VcInventoryRoot;
import com.vmware.daas.cloneprep.service.vcobject.VcNetwork;
import com.vmware.daas.cloneprep.service.vcobject.VcNetworkList;
import com.vmware.daas.cloneprep.service.vcobject.VcSnapshot;
import com.vmware.daas.cloneprep.service.vcobject.VcVm;
import com.vmware.daas.cloneprep.service.vcobject.VcVmFolder;
import com.vmware.daas.cloneprep.service.vcobject.VcVmFolderList;
import com.vmware.daas.cloneprep.service.vcobject.VcVmList;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.vmware.daas.cloneprep.vcsubsystem.VcOperationContext;
import com.vmware.daas.cloneprep.vcsubsystem.VcSubsystemFactory;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides the implementation of the Inventory Service interface
 */
public class InventoryServiceImpl implements InventoryService {
   private static final Logger logger = Logger.getLogger(InventoryServiceImpl.class);

   /**
    * Monitor held by initialize() so that only one thread at a time can run ConfigManager
    * initialization.
    */
   private static final Object lock = new Object();
   /**
    * Becomes true only after ConfigManager.initialize returns normally, and is never reset. It is
    * volatile so that the unlocked first check in initialize() sees a write made under the lock by
    * another thread.
    */
   private static volatile Boolean serviceInited = new Boolean(false);

   /*
    * Helper to obtain a VcSubsystem instance given the Vc Connection Spec
    * @param vcSpec contains all the information required to create a VC connection
    */
   private static IVcSubsystem getVcSubsystem(VcConfig.VcConnectionSpec vcSpec) throws CPException {
      // A new config is built on every call from the spec's endpoint, user, password, thumbprint,
      // policy and feature fields. parentsDisabled may be null; Boolean.TRUE.equals turns null
      // into false, so only an explicit TRUE is passed on as true.
      VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
                                                     vcSpec.vcConnId.userName,
                                                     vcSpec.password,
                                                     true,
                                                     vcSpec.sslCertThumbprint,
                                                     vcSpec.sslCertThumbprintAlgo,
                                                     vcSpec.computePolicies,
                                                     vcSpec.featureSet,
                                                     Boolean.TRUE.equals(vcSpec.parentsDisabled));

      // The factory singleton receives the config and chooses which subsystem instance to return
      // for it; the callers below assert that the result is not null.
      IVcSubsystem vcSubsystem = VcSubsystemFactory.getInstance().getVcSubsystem(vcConfig);
      return vcSubsystem;
   }

   /**
    * Initializes the service. Has no effect if despatched more than once
    *
    * @throws InitializationFault
    */
   @Override
   public void initialize() throws InitializationFault {
      logger.info("initialize() invoked");
      // Fast path that takes no lock: once any thread has finished initializing, later calls log
      // and return here.
      if (serviceInited) {
         logger.info("Inventory Service is already initialized.");
         return;
      }

      try {
         synchronized (lock) {
            // Checked again under the lock because another thread may have completed
            // initialization between the unlocked check and acquiring the lock.
            if (serviceInited) {
               logger.info("Inventory Service is already initialized.");
               return;
            }

            // If this throws, the flag stays false and the exception is wrapped below, so a later
            // call will attempt initialization again.
            ConfigManager.initialize(null);

            serviceInited = true;
         }
      } catch (Exception e) {
         // Any failure inside the try, including one from ConfigManager, reaches the caller as an
         // InitializationFault built from the caught exception.
         throw FaultUtil.toInitializationFault("Failed to initialize AD service", e);
      }

      return;
   }

   /**
    * Obtain the inventory root folder. The purpose of this method is simply to check the Vc connectivity
    * and the connection info provided in {@link InventoryRootSpec}.
    *
    * @param rootSpec Specification of input params. See {@link InventoryRootSpec}.
    * @return Inventory root folder info. See {@link VcInventoryRoot}.
    * @throws InventoryServiceFault
    */
   @Override
   public VcInventoryRoot getRootFolder(InventoryRootSpec rootSpec)
      throws InventoryServiceFault {
      try {
         // Validation runs before any connection is built, so a malformed spec fails without
         // contacting VC; its exception is wrapped by the catch like any other.
         InventoryInputValidator.validate(rootSpec);
         IVcSubsystem vcSubsystem = getVcSubsystem(rootSpec.vcConnSpec);
         // An assertion failure here is caught by the catch below and reaches the caller as an
         // InventoryServiceFault, the same as a VC error.
         Assert.notNull(vcSubsystem, "Unable to retrieve VcSubsystem from factory.");

         // now get the inventory root folder
         CPFolder root = vcSubsystem.getInventoryRoot();
         if (root == null) {
            // This fault is thrown inside the try, so the catch below wraps it in a further
            // InventoryServiceFault.
            throw new InventoryServiceFault("Failed to retrieve Inventory Root Folder from VC: " +
                                            rootSpec.vcConnSpec.vcConnId.urlEndPoint);
         }

         VcInventoryRoot ret = new VcInventoryRoot();
         ret.moid = root.getMoid();
         ret.name = root.getName();
         ret.parentType = root.getParentType();
         ret.parentMoid = root.getParent();

         List<String> dataCenterList = new ArrayList<>();
         // The helper is given an accumulator list and returns the list of datacenter moids found
         // under the root folder. The returned reference is the one kept and iterated.
         dataCenterList = Util.getDataCentersUnderFolder(vcSubsystem, root, dataCenterList);

         List<VcBasicInfo> datacenters = new ArrayList<>();
         // Only the moid and name of each datacenter are copied into the result, in the order the
         // helper returned them.
         for (String datacenterId : dataCenterList) {
            CPDatacenter datacenter = vcSubsystem.getDatacenterByMoid(datacenterId);
            VcBasicInfo dcData = new VcBasicInfo();
            dcData.moId = datacenter.getMoid();
            dcData.name = datacenter.getName();
            datacenters.add(dcData);
         }
         ret.datacenters = datacenters;

         return ret;
      } catch (Exception e) {
         throw new InventoryServiceFault(e);
      }
   }

   /**
    * Obtains the datacenter objects
    *
    * @param datacenterSpec The specification of the datacenters
    * @return The object describing all of the datacenters
    */
   @Override
   public VcDataCenterList getDataCenters(InventoryDatacenterSpec datacenterSpec)
      throws InventoryServiceFault {
      try {
         InventoryInputValidator.validate(datacenterSpec);
         IVcSubsystem vcSubsystem = getVcSubsystem(datacenterSpec.vcConnSpec);
         Assert.notNull(vcSubsystem, "Unable to retrieve VcSubsystem from factory.");

         // list of datacenters to return
         VcDataCenterList ret = new VcDataCenterList();
         List<VcDataCenter> retDcs = new ArrayList<VcDataCenter>();

         // now traverse all the datacenters and populate the tree
         for (String dcMoid : datacenterSpec.vcDatacenterMoids) {
            CPDatacenter cpdc = vcSubsystem.getDatacenterByMoid(dcMoid);
            // transform() gives the base datacenter object; the steps below then set its vmFolders
            // and, when the subsystem returns a list, its resourcePools, datastores and networks.
            VcDataCenter vcdc = cpdc.transform();

            // now get vmfolders recursively
            String vmRootFolder = cpdc.getVmFolder();
            // The datacenter's vmFolder moid names its root VM folder. Only that folder's
            // subFolders are kept, so the root folder itself does not appear in vcdc.vmFolders.
            CPFolder cpDcRootFolder = vcSubsystem.getFolderByMoid(vmRootFolder);
            VcVmFolder vcVmf = cpDcRootFolder.transform();
            vcdc.vmFolders = vcVmf.subFolders;

            // resource pools under the datacenter
            List<CPResourcePool> rps =
               vcSubsystem.getResourcePoolsByDatacenter(dcMoid);
            // A null list leaves resourcePools as transform() produced it, while an empty list
            // sets it to an empty list. The datastore and network steps below follow the same
            // rule.
            if (rps != null) {
               List<VcBasicInfo> pools = new ArrayList<VcBasicInfo>();
               for (CPResourcePool rp : rps) {
                  VcBasicInfo pool = new VcBasicInfo();
                  pool.moId = rp.getMoid();
                  pool.name = rp.getName();
                  pools.add(pool);
               }
               vcdc.resourcePools = pools;
            }

            // datastores under the datacenter
            List<CPDatastore> dses =
               vcSubsystem.getDatastoresByDatacenter(dcMoid);
            // Each datastore contributes only its moid and name; full datastore details come from
            // getDatastores.
            if (dses != null) {
               List<VcBasicInfo> datastores = new ArrayList<VcBasicInfo>();
               for (CPDatastore ds : dses) {
                  VcBasicInfo datastore = new VcBasicInfo();
                  datastore.moId = ds.getMoid();
                  datastore.name = ds.getName();
                  datastores.add(datastore);
               }
               vcdc.datastores = datastores;
            }

            // networks under the datacenter
            List<CPDvsPortGroup> pgs =
               vcSubsystem.getDvsPortGroupsByDatacenter(dcMoid);
            // Only DVS port groups are reported as the datacenter's networks, each with just its
            // moid and name.
            if (pgs != null) {
               List<VcBasicInfo> networks = new ArrayList<VcBasicInfo>();
               for (CPDvsPortGroup pg : pgs) {
                  VcBasicInfo portData = new VcBasicInfo();
                  portData.moId = pg.getMoid();
                  portData.name = pg.getName();
                  networks.add(portData);
               }
               vcdc.networks = networks;
            }
            // all done
            retDcs.add(vcdc);
         }

         ret.dcList = retDcs;
         return ret;
      } catch (Exception e) {
         throw new InventoryServiceFault(e);
      }
   }

   /**
    * Obtains the vmfolder objects
    *
    * @param vmFolderSpec The specification of the VmFolders
    * @return The object describing all of the Vm Folders
    */
   @Override
   public VcVmFolderList getVmFolders(InventoryVmFolderSpec vmFolderSpec)
      throws InventoryServiceFault {
      try {
         InventoryInputValidator.validate(vmFolderSpec);
         IVcSubsystem vcSubsystem = getVcSubsystem(vmFolderSpec.vcConnSpec);
         Assert.notNull(vcSubsystem, "Unable to retrieve VcSubsystem from factory.");

         // list of vmfolders to return
         VcVmFolderList ret = new VcVmFolderList();
         List<VcVmFolder> retFolders = new ArrayList<VcVmFolder>();
         for (String folderMoid : vmFolderSpec.vcFolderMoids) {
            // This call uses refreshAndGetFolderByMoid, while getDataCenters reads its root folder
            // with getFolderByMoid. The transformed folder is returned whole, not only its
            // subfolders.
            CPFolder cpf = vcSubsystem.refreshAndGetFolderByMoid(folderMoid);
            VcVmFolder vcf = cpf.transform();
            retFolders.add(vcf);
         }

         ret.folderList = retFolders;
         return ret;
      } catch (Exception e) {
         throw new InventoryServiceFault(e);
      }
   }


   /**
    * Get vms list
    *
    * @param vmSpec
    * @return vm list
    * @throws InventoryServiceFault
    */
   @Override
   public VcVmList getVms(InventoryVmSpec vmSpec)
      throws InventoryServiceFault {
      try {
         InventoryInputValidator.validate(vmSpec);
         IVcSubsystem vcSubsystem = getVcSubsystem(vmSpec.vcConnSpec);
         Assert.notNull(vcSubsystem, "Unable to retrieve VcSubsystem from factory.");

         // list of vms to return
         VcVmList ret = new VcVmList();
         List<VcVm> retVms = new ArrayList<VcVm>();
         // VMs are returned in the order of vcVmMoids; one failing lookup fails the whole request.
         for (String vmMoid : vmSpec.vcVmMoids) {
            CPVirtualMachine cpvm = vcSubsystem.getVirtualMachineByMoid(vmMoid);
            VcVm vcvm = cpvm.transform();

            List<SnapshotTree> snapshots = cpvm.getVmSnapshots();
            List<VcSnapshot> flattenedList = new ArrayList<>();

            if (snapshots != null && snapshots.size() > 0) {
               for (SnapshotTree st : snapshots) {
                  // The accumulator is passed into each call and replaced by the returned list, so
                  // entries from every root snapshot tree end up in a single list.
                  flattenedList = Util.flattenSnapshotTree(st, flattenedList);
               }
            }

            // A VM with null or empty snapshot data gets an empty list rather than null.
            vcvm.snapshots = flattenedList;
            retVms.add(vcvm);
         }
         ret.vmList = retVms;
         return ret;
      } catch (Exception e) {
         throw new InventoryServiceFault(e);
      }
   }

   /**
    * Get datastore list
    *
    * @param dsSpec
    * @return datastore list
    * @throws InventoryServiceFault
    */
   @Override
   public VcDatastoreList getDatastores(InventoryDatastoreSpec dsSpec)
      throws InventoryServiceFault {
      try {
         InventoryInputValidator.validate(dsSpec);
         IVcSubsystem vcSubsystem = getVcSubsystem(dsSpec.vcConnSpec);
         Assert.notNull(vcSubsystem, "Unable to retrieve VcSubsystem from factory.");

         // list of datastores to return
         VcDatastoreList ret = new VcDatastoreList();
         List<VcDatastore> retDses = new ArrayList<VcDatastore>();

         for (String dsMoid : dsSpec.vcDatastoreMoids) {
            CPDatastore cpds = vcSubsystem.getDatastoreByMoid(dsMoid);
            VcDatastore vcds = cpds.transform();
            retDses.add(vcds);
         }

         ret.dsList = retDses;
         return ret;
      } catch (Exception e) {
         throw new InventoryServiceFault(e);
      }
   }

   /**
    * Get network list (DVS port groups only)
    *
    * @param nwSpec
    * @return network list
    * @throws InventoryServiceFault
    */
   @Override
   public VcNetworkList getNetworks(InventoryNetworkSpec nwSpec)
      throws InventoryServiceFault {
      try {
         InventoryInputValidator.validate(nwSpec);
         IVcSubsystem vcSubsystem = getVcSubsystem(nwSpec.vcConnSpec);
         Assert.notNull(vcSubsystem, "Unable to retrieve VcSubsystem from factory.");

         // list of networks to return
         VcNetworkList ret = new VcNetworkList();
         List<VcNetwork> retNws = new ArrayList<VcNetwork>();

         for (String nwMoid : nwSpec.vcNetworkMoids) {
            CPNetwork network = vcSubsystem.getNetworkByMoid(nwMoid);
            // A network that is not a DVS port group is skipped without error, so the result can
            // hold fewer entries than the moids requested.
            if (network instanceof CPDvsPortGroup) {
               CPDvsPortGroup cpgp = (CPDvsPortGroup) network;
               VcNetwork vcnw = cpgp.transform();
               // vSwitchName is filled from the switch looked up by the port group's DVS moid,
               // which costs one extra lookup for each network.
               CPDvs cpdvs = vcSubsystem.getDvsByMoid(cpgp.getDvsMoid());
               vcnw.vSwitchName = cpdvs.getName();
               retNws.add(vcnw);
            }
         }

         ret.nwList = retNws;
         return ret;
      } catch (Exception e) {
         throw new InventoryServiceFault(e);
      }
   }

   /**
    * Get compute resource list
    *
    * @param crSpec
    * @return compute resource list
    * @throws InventoryServiceFault
    */
   @Override
   public VcComputeResourceList getComputeResources(InventoryComputeResourceSpec crSpec)
      throws InventoryServiceFault {
      try {
         InventoryInputValidator.validate(crSpec);
         IVcSubsystem vcSubsystem = getVcSubsystem(crSpec.vcConnSpec);
         Assert.notNull(vcSubsystem, "Unable to retrieve VcSubsystem from factory.");

         // list of compute resources to return
         VcComputeResourceList ret = new VcComputeResourceList();
         List<VcComputeResource> retcrs = new ArrayList<VcComputeResource>();

         for (String crMoid : crSpec.vcComputeResourceMoids) {
            // The requested moids are resource pool moids. The pool gives the base object, and the
            // cluster found for that same pool moid supplies clusterName and the host list.
            CPResourcePool cprp = vcSubsystem.getResourcePoolByMoid(crMoid);
            VcComputeResource vccr = cprp.transform();

            CPComputeResource cpcr = vcSubsystem.getClusterForResourcePool(crMoid);
            vccr.clusterName = cpcr.getName();

            List<VcBasicInfo> hosts = new ArrayList<VcBasicInfo>();
            // Each host moid of the cluster is resolved to copy its moid and name. The list covers
            // every host of the cluster, not a subset chosen by the pool.
            for (String hostId : cpcr.getHosts()) {
               VcBasicInfo hostData = new VcBasicInfo();
               CPHost host =  vcSubsystem.getHostByMoid(hostId);
               hostData.moId = host.getMoid();
               hostData.name = host.getName();
               hosts.add(hostData);
            }
            vccr.hosts = hosts;
            retcrs.add(vccr);
         }

         ret.crList = retcrs;
         return ret;
      } catch (Exception e) {
         throw new InventoryServiceFault(e);
      }
   }

   /**
    * create vm folder
    *
    * @param vmFolderCreateSpec
    * @return VcVmFolder
    * @throws InventoryServiceFault
    */
   @Override
   public VcVmFolder createVmFolder(InventoryVmFolderCreateSpec vmFolderCreateSpec)
      throws InventoryServiceFault {

      try {

         InventoryInputValidator.validate(vmFolderCreateSpec);
         IVcSubsystem vcSubsystem = getVcSubsystem(vmFolderCreateSpec.vcConnSpec);
         Assert.notNull(vcSubsystem, "Unable to retrieve VcSubsystem from factory.");

         // createFolder returns the new folder's moid. The folder is then read back by that moid
         // so that the caller receives a transformed VcVmFolder rather than a bare id.
         String folderMoid = vcSubsystem.createFolder(vmFolderCreateSpec.parentFolderMoid, vmFolderCreateSpec.folderName);

         CPFolder cpf = vcSubsystem.getFolderByMoid(folderMoid);

         return cpf.transform();

      } catch (Exception e) {
         throw new InventoryServiceFault(e);
      }

   }


   /**
    * delete vm folder
    *
    * @param vmFolderDeleteSpec
    */
   @Override
   public void deleteVmFolder(InventoryVmFolderDeleteSpec vmFolderDeleteSpec)
      throws InventoryServiceFault {

      try {

         InventoryInputValidator.validate(vmFolderDeleteSpec);
         IVcSubsystem vcSubsystem = getVcSubsystem(vmFolderDeleteSpec.vcConnSpec);
         Assert.notNull(vcSubsystem, "Unable to retrieve VcSubsystem from factory.");

         // The callback is created before destroyEntity because it is passed to the task. It
         // records the outcome and, for DestroyEntity, treats an object that is already missing as
         // deleted.
         InventoryVcTaskCompletionCallback vcTaskCb =
            new InventoryVcTaskCompletionCallback(vcSubsystem, vmFolderDeleteSpec.folderMoid,
                                                  VcOperationContext.VcOperation.DestroyEntity);
         vcSubsystem.destroyEntity(vmFolderDeleteSpec.folderMoid, vcTaskCb);
         // Blocks the calling thread until the callback's invoke has run. A false result, from a
         // task error or from an interrupted wait, becomes a fault that the catch below wraps once
         // more.
         if (! vcTaskCb.waitForTaskResult()) {
            throw new InventoryServiceFault("Failed to delete vmFolder: " + vmFolderDeleteSpec.folderMoid);
         }

      } catch (Exception e) {
         throw new InventoryServiceFault(e);
      }

   }

}
