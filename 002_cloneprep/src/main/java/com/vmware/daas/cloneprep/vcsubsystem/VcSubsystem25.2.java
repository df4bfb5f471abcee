package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.action.VcAction;
import com.vmware.daas.cloneprep.common.CPInvalidParameterException;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.ObjectSpec;
import com.vmware.vim25hic.PropertyFilterSpec;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.SelectionSpec;
import com.vmware.vim25hic.TraversalSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.apache.commons.lang3.StringUtils;

public class VcSubsystem25 implements IVcSubsystem {
   private final static Logger log = Logger.getLogger(VcSubsystem25.class);

   public interface IVcMethodCall<T> {
      T invoke() throws Exception;
   }

   private VimClientConfig vimConfig;

   protected VimClientConnection vimConnection;

   private static class RevertToSnapshotMethod implements IVcMethodCall<ManagedObjectReference> {
      private final ManagedObjectReference snapshotMoRef;
      private final VcSubsystem25 vcSubsystem;

      public RevertToSnapshotMethod(VcSubsystem25 vcSubsystem, ManagedObjectReference snapshotMoRef) {
         Assert.notNull(vcSubsystem, "VcSubsystem cannot be null.");
         Assert.notNull(snapshotMoRef, "snapshotMoRef cannot be null.");
         this.vcSubsystem = vcSubsystem;
         this.snapshotMoRef = snapshotMoRef;
      }

      @Override
      public ManagedObjectReference invoke() throws Exception {
         return this.vcSubsystem.getService()
               .revertToSnapshotTask(this.snapshotMoRef, /*hostMoRef*/null, /*suppressPowerOn*/false);
      }
   }

   private static class RevertToCurrentSnapshotMethod implements IVcMethodCall<ManagedObjectReference> {
      private final ManagedObjectReference vmMoRef;
      private final VcSubsystem25 vcSubsystem;

      public RevertToCurrentSnapshotMethod(VcSubsystem25 vcSubsystem, ManagedObjectReference vmMoRef) {
         Assert.notNull(vcSubsystem, "VcSubsystem cannot be null.");
         Assert.notNull(vmMoRef, "VmMoRef cannot be null.");
         this.vcSubsystem = vcSubsystem;
         this.vmMoRef = vmMoRef;
      }

      @Override
      public ManagedObjectReference invoke() throws Exception {
         return this.vcSubsystem.getService()
               .revertToCurrentSnapshotTask(this.vmMoRef, /*hostMoRef*/null, /*suppressPowerOn*/false);
      }
   }

   /**
    * The method uses a traversal spec to traverse a folder, a compute resource
    * (cluster) or a resource pool recursively and return the content as per
    * the property spec.
    *
    * @param folder
    *           folder mor, or computeResource mor, or resourcePool mor, cannot
    *           be null.
    * @param propSpec
    *           property spec, cannot be null or empty.
    * @return contents(object of objectContent) of the traversal-spec specified
    *         folder.
    * @throws CPVcSubsystemException
    *            on a Vc exception encountered.
    * @throws CPVcException
    *            on a VC error.
    */
   private ObjectContent[] getContentsRecursively(
      ManagedObjectReference folder,
      final List<PropertySpec> propSpec)
      throws CPVcSubsystemException, CPVcException
   {
      Assert.notNull(folder, "Folder moref cannot be null.");
      Assert.that(
         (propSpec != null && !propSpec.isEmpty()),
         "Invalid typeinfo.");

      final String TRAVERSE_CHILD = "traverseChild";
      final String CHILD_RESOURCE_POOL = "ResourcePoolToResourcePool";

      // Selection specs referring to the recursive traversal specs by name
      SelectionSpec travChdSpec = new SelectionSpec();
      SelectionSpec chdResSpec = new SelectionSpec();

      travChdSpec.setName(TRAVERSE_CHILD);
      chdResSpec.setName(CHILD_RESOURCE_POOL);

      // create a Traversal Spec from Datacenter to Folder
      TraversalSpec datacenterToFolder = new TraversalSpec();
      datacenterToFolder.setType(MoType.DATACENTER.toString());
      datacenterToFolder.setPath("vmFolder");
      datacenterToFolder.setSkip(false);
      datacenterToFolder.getSelectSet().add(travChdSpec);

      // create a Traversal Spec from Cluster to Resource Pool
      TraversalSpec computeResourceToResourcePool = new TraversalSpec();
      computeResourceToResourcePool.setType(MoType.COMPUTE_RESOURCE.toString());
      computeResourceToResourcePool.setPath("resourcePool");
      computeResourceToResourcePool.setSkip(false);
      computeResourceToResourcePool.getSelectSet().add(chdResSpec);

      // create a Traversal Spec from Resource Pool to Child Resource Pool
      TraversalSpec resourcePoolToResourcePool = new TraversalSpec();
      resourcePoolToResourcePool.setType(MoType.RESOURCE_POOL.toString());
      resourcePoolToResourcePool.setName(CHILD_RESOURCE_POOL);
      resourcePoolToResourcePool.setPath("resourcePool");
      resourcePoolToResourcePool.setSkip(false);
      resourcePoolToResourcePool.getSelectSet().add(chdResSpec);

      // Create a Traversal Spec from compute resource to host
      TraversalSpec computeResourceToHostSystem = new TraversalSpec();
      computeResourceToHostSystem.setType(MoType.COMPUTE_RESOURCE.toString());
      computeResourceToHostSystem.setPath("host");
      computeResourceToHostSystem.setSkip(false);

      // Create a Traversal Spec from compute resource to datastore
      TraversalSpec computeResourceToDatastore = new TraversalSpec();
      computeResourceToDatastore.setType(MoType.COMPUTE_RESOURCE.toString());
      computeResourceToDatastore.setPath("datastore");
      computeResourceToDatastore.setSkip(false);

      // Create a Traversal Spec from datacenter to host
      TraversalSpec datacenterToHostFolder = new TraversalSpec();
      datacenterToHostFolder.setType(MoType.DATACENTER.toString());
      datacenterToHostFolder.setPath("hostFolder");
      datacenterToHostFolder.setSkip(false);
      datacenterToHostFolder.getSelectSet().add(travChdSpec);

      // Create a Traversal Spec from datacenter to datastore
      TraversalSpec datacenterToDatastore = new TraversalSpec();
      datacenterToDatastore.setType(MoType.DATACENTER.toString());
      datacenterToDatastore.setPath("datastore");
      datacenterToDatastore.setSkip(false);

      // Recurse through all Child Folder
      TraversalSpec traversalSpec = new TraversalSpec();
      traversalSpec.setType(MoType.FOLDER.toString());
      traversalSpec.setName(TRAVERSE_CHILD);
      traversalSpec.setPath("childEntity");
      traversalSpec.setSkip(false);

      SelectionSpec newSelSpec = new SelectionSpec();
      newSelSpec.setName(traversalSpec.getName());
      traversalSpec.getSelectSet().addAll(Arrays.asList(
         newSelSpec,
         datacenterToFolder,
         datacenterToHostFolder,
         datacenterToDatastore,
         computeResourceToResourcePool,
         resourcePoolToResourcePool,
         computeResourceToHostSystem,
         computeResourceToDatastore));

      // Now add the traversal spec to the object spec
      ObjectSpec objectSpec = new ObjectSpec();
      objectSpec.setObj(folder);
      objectSpec.setSkip(false);
      objectSpec.getSelectSet().addAll(Arrays.asList(traversalSpec));

      // Create a Property Filter Spec
      final PropertyFilterSpec spec = new PropertyFilterSpec();
      spec.getPropSet().addAll(propSpec);
      spec.getObjectSet().add(objectSpec);

      ObjectContent[] ret = callVcMethod(
         new IVcMethodCall<ObjectContent[]>() {
            @Override
            public ObjectContent[] invoke() throws Exception {
               return retrieveProperties(Arrays.asList(spec));
            }
         },
         new VcOperationContext(VcOperationContext.VcOperation.GetContents, folder));
      return ret;
   }

   protected void checkVcConnection() throws CPVcConnectionException {
      if (this.vimConnection == null) {
         // Give reconnect a last chance to try.
         try {
            reconnect();
         } catch (CPVcException e1) {
            CPVcConnectionException e = new CPVcConnectionException(
               "Vc connection is lost. " + e1.getMessage(),
               this.vimConfig.getServiceUrl(),
               this.vimConfig.getUsername());
            throw e;
         }
      }
   }

   @Override
   public String getMoId(String name, MoType type)
      throws CPVcSubsystemException, CPVcException
   {
      // Argument checks.
      Assert.that(
         StringUtils.isNotEmpty(name),
         "MO name cannot be null.");
      Assert.notNull(type, "MO type cannot be null.");

      if (log.isDebugEnabled()) {
         log.debug("Getting moid for object with name " + name + " and type " + type.toString());
      }
      String ret = null;

      // Build a spec
      PropertySpec propertySpec = new PropertySpec();
      propertySpec.setAll(false);
      propertySpec.getPathSet().add(type.getNameProperty());
      propertySpec.setType(type.toString());

      ObjectContent[] content = getContentsRecursively(
            getRoot(),
            Arrays.asList(propertySpec));
      Assert.notNullOrEmpty(content, "No property value found!!");

      // Take the moid of the first object of the type with the given name
      for (int contentIdx = 0; contentIdx < content.length; contentIdx++) {
         ManagedObjectReference mor = content[contentIdx].getObj();
         if (type.toString().equalsIgnoreCase(mor.getType())) {
            List<DynamicProperty> properties = content[contentIdx].getPropSet();
            if (properties.size() > 0 && StringUtils.equals(name, properties.get(0).getVal().toString())) {
               ret = mor.getValue();
               break;
            }
         }
      }
      return ret;
   }

   @Override
   public String[] getMoIdsInAFolder(String folderMoId, String name, MoType type)
      throws CPVcSubsystemException, CPVcException
   {
      // Argument checks. Folder moid can be null.
      Assert.notNull(type, "MO type cannot be null.");

      if (log.isDebugEnabled()) {
         log.debug("Getting moid for objects in the folder "
            + (folderMoId == null ? "root" : folderMoId)
            + " and type " + type.toString());
      }

      // Build a spec
      PropertySpec propertySpec = new PropertySpec();
      propertySpec.setAll(false);
      propertySpec.getPathSet().add(type.getNameProperty());
      propertySpec.setType(type.toString());

      ManagedObjectReference folderMoRef =
            (folderMoId == null)
               ? (getRoot())
               : (MoType.FOLDER.getMoRef(folderMoId));
      String[] result = null;
      if (folderMoRef != null) {
         ObjectContent[] contents = getContentsRecursively(
               folderMoRef,
               Arrays.asList(propertySpec));

         if (contents != null) {
            ArrayList<String> resultList = new ArrayList<String>();

            for (ObjectContent content : contents) {
               ManagedObjectReference mor = content.getObj();
               List<DynamicProperty> properties = content.getPropSet();
               if (StringUtils.equals(type.toString(), mor.getType())
                     && properties.size() > 0
                     && (name == null
                           || StringUtils.equals(name, properties.get(0).getVal().toString()))
               ) {
                  resultList.add(content.getObj().getValue());
               }
            }
            result = resultList.toArray(new String[resultList.size()]);
         }
      }
      return result;
   }

   @Override
   public VcType.MOR getMoIdAndType(String inventoryPath)
         throws CPInvalidParameterException, CPVcSubsystemException, CPVcException {
      // Argument checks
      if (StringUtils.isEmpty(inventoryPath)) {
         throw new CPInvalidParameterException("Invalid inventory path.",
               "inventoryPath", CPInvalidParameterException.Reason.NullOrEmpty);
      }
      if (log.isDebugEnabled()) {
         log.debug("Getting moid for object with inventory path " + inventoryPath);
      }

      ManagedObjectReference ret = callVcMethod(
         new IVcMethodCall<ManagedObjectReference>() {
            @Override
            public ManagedObjectReference invoke() throws Exception {
               return getService()
                     .findByInventoryPath(getSearchIndex(), inventoryPath);
            }
         },
         new VcOperationContext(VcOperationContext.VcOperation.GetMoId));
      VcType.MOR ref = null;
      if (ret != null) {
         ref = new VcType.MOR(ret.getValue(), ret.getType());
      }
      return ref;
   }

   @Override
   public String getServiceUrl() {
      return this.vimConfig.getServiceUrl();
   }

   public String getServiceUsername() {
      return this.vimConfig.getUsername();
   }

   @Override
   @Deprecated
   public void createLinkedClone(
      String vmName,
      String ssMoId,
      String dsPath,
      VcTaskCompletionCallback vcTaskCb)
   {
      // Argument checks.
      Assert.that(
         StringUtils.isNotEmpty(vmName),
         "The vmName argument should not be null.");
      Assert.that(
         StringUtils.isNotEmpty(ssMoId),
         "The MoId of the snapshot should not be null.");
      Assert.that(
         StringUtils.isNotEmpty(dsPath),
         "The datastore path for the linked clone should be specified.");
      Assert.notNull(vcTaskCb, "The VC task completion callback should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Creating a linked clone with vm name " + vmName
            + ", snapshot mo id: " + ssMoId
            + " and datastore path: " + dsPath);
      }

      // Decorate the callback so that the result is passed on after a
      // delay of two seconds.
      VcTaskCompletionCallback delayedCb =
          new AbstractVcTaskCompletionCallback(vcTaskCb) {
            @Override
            public void invoke(VcTaskStatus status, Object result) {
               try {
                  TimeUnit.SECONDS.sleep(2);
               } catch (InterruptedException e) {
                  log.debug("Interrupted in delayed callback. Continuing");
                  Thread.currentThread().interrupt();
               }
               this.vcTaskCb.invoke(status, result);
            }

            @Override
            public ProfileEntry getProfileEntry() {
               return this.vcTaskCb.getProfileEntry();
            }

            /**
             * Get Action
             */
            @Override
            public VcAction getAction() {
               return null;
            }
         };

      ManagedObjectReference ssMor = MoType.SNAPSHOT.getMoRef(ssMoId);
      CreateLinkedCloneMethod clcMethod =
            new CreateLinkedCloneMethod(
               this,
               vmName,
               ssMor,
               dsPath);
      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
            new VcExceptionHandler<ManagedObjectReference>(
               this,
               clcMethod,
               new VcOperationContext(VcOperationContext.VcOperation.CreateLinkedClone25, ssMor));
      AsynchronousVcMethod asyncMethod =
            new AsynchronousVcMethod(this, exceptionHandlerMethod, true, delayedCb);
      asyncMethod.invoke();
   }

   @Override
   @Deprecated
   public void createClone(
      String vmName,
      String vmMoId,
      String folderMoId,
      String datastoreMoId,
      String resourcePoolMoId,
      boolean isSparse,
      VcTaskCompletionCallback vcTaskCb)
   {
      // Argument checks.
      Assert.that(StringUtils.isNotEmpty(vmName), "New vm name cannot be null.");
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Master vm moid cannot be null.");
      Assert.that(
            StringUtils.isNotEmpty(folderMoId),
            "Destination folder moid cannot be null.");
      Assert.that(vcTaskCb != null, "A callback is needed to pass result back.");

      if (log.isDebugEnabled()) {
         log.debug("Creating full clone with vm name " + vmName
               + " from vm " + vmMoId + " in folder " + folderMoId
               + " and sparse flag " + isSparse);
         log.debug("Clone will be created in datastore " + (StringUtils.isEmpty(datastoreMoId) ? "(unset)" : datastoreMoId)
               + " , resourcePool " + (StringUtils.isEmpty(resourcePoolMoId) ? "(unset)" : resourcePoolMoId));
      }

      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      ManagedObjectReference folderMor = MoType.FOLDER.getMoRef(folderMoId);

      ManagedObjectReference datastoreMoRef = null;
      if (StringUtils.isNotEmpty(datastoreMoId)) {
         datastoreMoRef = MoType.DATASTORE.getMoRef(datastoreMoId);
      }

      ManagedObjectReference resourcePoolMoRef = null;
      if (StringUtils.isNotEmpty(resourcePoolMoId)) {
         resourcePoolMoRef = MoType.RESOURCE_POOL.getMoRef(resourcePoolMoId);
      }

      CreateCloneMethod createCloneMethod =
         new CreateCloneMethod(
            this, vmName, vmMor, folderMor, datastoreMoRef, resourcePoolMoRef, isSparse);
      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
         new VcExceptionHandler<ManagedObjectReference>(
            this,
            createCloneMethod,
            new VcOperationContext(VcOperationContext.VcOperation.CloneLinkedVm, vmMor));
      AsynchronousVcMethod asyncMethod =
         new AsynchronousVcMethod(this, exceptionHandlerMethod, true, vcTaskCb);
      asyncMethod.invoke();
   }

   @Override
   @Deprecated
   public void registerVm(
      String folderMoId,
      String vmName,
      String dsPath,
      String resourcePoolMoId,
      String hostMoId,
      VcTaskCompletionCallback vcTaskCb)
   {
      // Argument checks.
      Assert.that(
         StringUtils.isNotEmpty(folderMoId),
         "The folder where to register the VM should be specified.");
      Assert.that(
         StringUtils.isNotEmpty(vmName),
         "The vmName argument should not be null.");
      Assert.that(
         StringUtils.isNotEmpty(dsPath),
         "The datastore path for the linked clone should be specified.");
      Assert.that(
         StringUtils.isNotEmpty(resourcePoolMoId),
         "The resourcePoolMoId argument should not be null.");
      Assert.that(vcTaskCb != null , "The VC task completion callback should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Registring a vm in folder " + folderMoId
            + " with name " + vmName + " and dsPath " + dsPath
            + " and resource pool moid " + resourcePoolMoId);
      }
      ManagedObjectReference folderMoRef = MoType.FOLDER.getMoRef(folderMoId);
      ManagedObjectReference resPoolMoRef = MoType.RESOURCE_POOL.getMoRef(resourcePoolMoId);
      ManagedObjectReference hostMoRef = null;
      if (StringUtils.isNotEmpty(hostMoId)) {
         hostMoRef = MoType.HOST.getMoRef(hostMoId);
      }

      RegisterVmMethod registerVmMethod =
         new RegisterVmMethod(this, folderMoRef, vmName, dsPath, resPoolMoRef, hostMoRef);
      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
         new VcExceptionHandler<ManagedObjectReference>(
            this,
            registerVmMethod,
            new VcOperationContext(VcOperationContext.VcOperation.RegisterVm, folderMoRef));

      AsynchronousVcMethod asyncMethod =
         new AsynchronousVcMethod(this, exceptionHandlerMethod, true, vcTaskCb);
      asyncMethod.invoke();
   }

   @Override
   public void createSnapshot(
         String vmMoId,
         String snapshotName,
         String description,
         VcTaskCompletionCallback vcTaskCb) {
      // Argument checks.
      Assert.that(StringUtils.isNotEmpty(snapshotName), "Snapshot name cannot be null.");
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Vm moid cannot be null.");
      Assert.that(
         StringUtils.isNotEmpty(description),
         "Snapshot description cannot be null.");
      Assert.that(vcTaskCb != null, "A callback is needed to pass result back.");

      if (log.isDebugEnabled()) {
         log.debug("Creating a snapshot " + snapshotName + " for vm " + vmMoId
               + " and ss description " + description);
      }

      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      CreateSnapshotMethod createSsMethod =
         new CreateSnapshotMethod(
            this, vmMor, snapshotName, description);
      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
         new VcExceptionHandler<ManagedObjectReference>(
            this,
            createSsMethod,
            new VcOperationContext(VcOperationContext.VcOperation.CreateSnapshot, vmMor));

      AsynchronousVcMethod asyncMethod =
         new AsynchronousVcMethod(this, exceptionHandlerMethod, true, vcTaskCb);
      asyncMethod.invoke();
   }

   @Override
   public void revertToSnapshot(String snapshotMoId, VcTaskCompletionCallback vcTaskCb) {
      Assert.notNull(snapshotMoId, "Snapshot Moid cannot be null.");
      Assert.notNull(vcTaskCb, "A callback is needed to pass result back.");

      if (log.isDebugEnabled()) {
         log.debug("Reverting to snapshot: " + snapshotMoId);
      }

      ManagedObjectReference snapshotMor = MoType.SNAPSHOT.getMoRef(snapshotMoId);
      RevertToSnapshotMethod revertToSnapshot = new RevertToSnapshotMethod(this, snapshotMor);
      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
         new VcExceptionHandler<ManagedObjectReference>(
            this,
            revertToSnapshot,
            new VcOperationContext(VcOperationContext.VcOperation.RevertToSnapshot, snapshotMor));
      AsynchronousVcMethod asyncMethod =
         new AsynchronousVcMethod(this, exceptionHandlerMethod, true, vcTaskCb);
      asyncMethod.invoke();
   }

   @Override
   public void revertToCurrentSnapshot(String vmMoId, VcTaskCompletionCallback vcTaskCb) {
      Assert.notNull(vmMoId, "Vm moid cannot be null.");
      Assert.notNull(vcTaskCb, "A callback is needed to pass result back.");

      if (log.isDebugEnabled()) {
         log.debug("Reverting VM: " + vmMoId + " to current snapshot");
      }

      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      RevertToCurrentSnapshotMethod revertToCurrentSnapshot =
         new RevertToCurrentSnapshotMethod(this, vmMor);
      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
         new VcExceptionHandler<ManagedObjectReference>(
            this,
            revertToCurrentSnapshot,
            new VcOperationContext(
               VcOperationContext.VcOperation.RevertToCurrentSnapshot,
               vmMor));
      AsynchronousVcMethod asyncMethod =
         new AsynchronousVcMethod(this, exceptionHandlerMethod, true, vcTaskCb);
      asyncMethod.invoke();
   }
}
