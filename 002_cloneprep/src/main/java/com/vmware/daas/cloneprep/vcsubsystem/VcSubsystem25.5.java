package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.action.VcAction;
import com.vmware.daas.cloneprep.cache.CacheManager;
import com.vmware.daas.cloneprep.common.CPRuntimeException;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcInvalidCertificateException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.ssl.CPCertContext;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.ArrayOfVirtualMachineFileLayoutSnapshotLayout;
import com.vmware.vim25hic.DisabledMethodRequest;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.EntityDisabledMethodInfo;
import com.vmware.vim25hic.FileQueryFlags;
import com.vmware.vim25hic.HostDatastoreBrowserSearchResults;
import com.vmware.vim25hic.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.MethodFault;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.PropertyFilterSpec;
import com.vmware.vim25hic.VirtualMachineConfigOption;
import com.vmware.vim25hic.VirtualMachineFileLayoutSnapshotLayout;
import com.vmware.vim25hic.VirtualSCSIController;
import com.vmware.vim25hic.VmDiskFileInfo;
import com.vmware.vim25hic.VmDiskFileQuery;
import com.vmware.vim25hic.VmDiskFileQueryFlags;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Wrapper class for VC API. Handles VC operations against the VC described by
 * its client configuration.
 */
public class VcSubsystem25 implements IVcSubsystem {
   private static final Logger log = Logger.getLogger(VcSubsystem25.class);
   private VimClientConfig vimConfig;

   private final CacheManager cm;

   public <T> T getSingleProperty(ManagedObjectReference mor, String propName, Class<T> clazz)
         throws CPVcSubsystemException, CPVcException {
      Assert.notNull(mor, "moid cannot be null.");
      Assert.that(StringUtils.isNotEmpty(propName), "Property name cannot be null.");

      if (log.isDebugEnabled()) {
         log.debug("Getting property " + propName + " for object with moid " + mor.getValue() + " and type "
               + mor.getType());
      }
      ObjectContent[] objs = getObjectProperties(mor, new String[] { propName });
      boolean hasResult = (ArrayUtils.isNotEmpty(objs) && objs[0].getPropSet() != null && objs[0].getPropSet().size() > 0);
      if (!hasResult) {
         throw new CPVcUnexpectedResultException(String.format(
               "Error reading single property '%s' from managed object: %s", propName, mor.getValue()),
               vimConfig.getServiceUrl(), vimConfig.getUsername());
      }
      Object propertyValue = ((DynamicProperty) objs[0].getPropSet().get(0)).getVal();
      if (propertyValue != null && !clazz.isAssignableFrom(propertyValue.getClass())) {
         throw new CPVcUnexpectedResultException(String.format(
               "Type of property %s is %s which is not of expected type %s.", propName, propertyValue.getClass(), clazz),
               vimConfig.getServiceUrl(), vimConfig.getUsername());
      }

      return clazz.cast(propertyValue);
   }

   @Override
   public String getDatacenter(String vmMoId) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "VM MoId cannot be null.");

      MoType startingType = MoType.MANAGED_ENTITY;
      ManagedObjectReference vmMoRef = startingType.getMoRef(vmMoId);
      return getDatacenter(vmMoRef);
   }


   @Override
   public void reloadVm(String vmMoId) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Invalid VM MoId passed.");

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      callVcMethod(new IVcMethodCall<Object>() {
         @Override
         public Object invoke() throws Exception {
            getService().reload(vmMor);
            return null;
         }
      }, new VcOperationContext(VcOperationContext.VcOperation.ReloadVm, vmMor));
   }

   @Override
   public void enableEntityMethods(String moId, final String[] methods) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(moId), "EnableEntityMethods: moid cannot be null.");

      if (log.isDebugEnabled()) {
         log.debug("Enabling methods on entity " + moId);
      }

      ManagedObjectReference moRef = MoType.MANAGED_ENTITY.getMoRef(moId);
      final List<ManagedObjectReference> entities = Arrays.asList(new ManagedObjectReference[] { moRef });

      callVcMethod(new IVcMethodCall<Object>() {
         @Override
         public Object invoke() throws Exception {
            getService().enableMethods(getAuthorizationManager(), entities,
                  Arrays.asList(methods), "horizon.daas")
                  .toArray(new EntityDisabledMethodInfo[0]);
            return null;
         }
      }, new VcOperationContext(VcOperationContext.VcOperation.EnableMethods, moRef));
   }

   @Override
   public void disableEntityMethods(String moId, final String[] methods) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(moId), "DisableEntityMethods: moid cannot be null.");

      if (log.isDebugEnabled()) {
         log.debug("Disabling methods on entity " + moId);
      }
      ManagedObjectReference moRef = MoType.MANAGED_ENTITY.getMoRef(moId);
      final DisabledMethodRequest[] methodObjs = new DisabledMethodRequest[methods.length];
      for (int i = 0; i < methods.length; i++) {
         methodObjs[i] = new DisabledMethodRequest();
         methodObjs[i].setMethod(methods[i]);
         methodObjs[i].setReasonId("ClonePrepInternalVm");
      }
      final ManagedObjectReference[] entities = new ManagedObjectReference[] { moRef };

      callVcMethod(new IVcMethodCall<Object>() {
         @Override
         public Object invoke() throws Exception {
            getService().disableMethods(getAuthorizationManager(),
                  Arrays.asList(entities), Arrays.asList(methodObjs), "horizon.daas", false);
            return null;
         }
      }, new VcOperationContext(VcOperationContext.VcOperation.DisableMethods, moRef));
   }

   @Override
   public String createFolder(final String parentMoId, final String name) throws CPVcSubsystemException, CPVcException {
      Assert.that(parentMoId != null);
      Assert.that(StringUtils.isNotEmpty(name));
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Creating the \"" + name + "\" folder under " + parentMoId);
      }
      final ManagedObjectReference parentMo = MoType.FOLDER.getMoRef(parentMoId);

      ManagedObjectReference mo = callVcMethod(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().createFolder(parentMo, name);
         }
      }, new VcOperationContext(VcOperationContext.VcOperation.CreateFolder, parentMo));

      cm.addFolderToCache(mo.getValue(), name, parentMoId);

      return mo.getValue();
   }

   @Override
   public void moveIntoFolder(String folderMoId, String[] moIds, VcTaskCompletionCallback vcTaskCb) {
      Assert.that(StringUtils.isNotEmpty(folderMoId), "Null or empty parameter: folderMoId");
      Assert.notNull(moIds, "Null parameter: moIds");
      Assert.notNull(vcTaskCb, "The VC task completion callback should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Move into folder " + folderMoId);
      }
      final ManagedObjectReference folderMoRef = MoType.FOLDER.getMoRef(folderMoId);
      final ManagedObjectReference[] entityMoRefs = new ManagedObjectReference[moIds.length];
      int i = 0;
      for (String moId : moIds) {
         entityMoRefs[i++] = MoType.MANAGED_ENTITY.getMoRef(moId);
      }

      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().moveIntoFolderTask(folderMoRef, Arrays.asList(entityMoRefs));
         }
      }, vcTaskCb, false, new VcOperationContext(VcOperationContext.VcOperation.MoveIntoFolder, folderMoRef));
   }

   @Override
   public VcType.MOR findChild(String parentMoId, final String name) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(parentMoId));
      Assert.that(StringUtils.isNotEmpty(name));

      if (log.isDebugEnabled()) {
         log.debug("Looking for a child named " + name + " in " + parentMoId);
      }

      final ManagedObjectReference parentMo = MoType.FOLDER.getMoRef(parentMoId);
      ManagedObjectReference mo = callVcMethod(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().findChild(getSearchIndex(), parentMo, name);
         }
      }, new VcOperationContext(VcOperationContext.VcOperation.FindChild, parentMo));

      VcType.MOR mor;
      if (mo == null) {
         mor = new VcType.MOR(null, null);
      } else {
         mor = new VcType.MOR(mo.getValue(), mo.getType());
      }
      return mor;
   }

   @Override
   public void getDiskControllerType(final String dsBrowserMoId, final String diskPath,
         VcTaskCompletionCallback vcTaskCb) {
      Assert.that(StringUtils.isNotEmpty(dsBrowserMoId), "Invalid VM MoId.");
      Assert.that(StringUtils.isNotEmpty(diskPath), "Invalid disk path.");
      Assert.notNull(vcTaskCb, "Invalid VC task callback.");

      final String diskFolder = VcUtil.getVirtualDiskDirectory(diskPath);
      final String diskFileName = VcUtil.getVirtualDiskFile(diskPath);

      final ManagedObjectReference dsBrowserMor = MoType.DATASTORE_BROWSER.getMoRef(dsBrowserMoId);

      FileQueryFlags fileQuery = new FileQueryFlags();
      fileQuery.setFileType(true);
      fileQuery.setFileOwner(false);
      final HostDatastoreBrowserSearchSpec dsBrowserSearchSpec = new HostDatastoreBrowserSearchSpec();
      dsBrowserSearchSpec.setDetails(fileQuery);
      VmDiskFileQuery diskQuery = new VmDiskFileQuery();
      diskQuery.setDetails(new VmDiskFileQueryFlags());
      diskQuery.getDetails().setControllerType(true);
      dsBrowserSearchSpec.getQuery().add(diskQuery);
      dsBrowserSearchSpec.getMatchPattern().add(diskFileName);

      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().searchDatastoreTask(dsBrowserMor, diskFolder, dsBrowserSearchSpec);
         }
      }, new AbstractVcTaskCompletionCallback(vcTaskCb) {
         @Override
         public void invoke(VcTaskStatus status, Object result) {
            if (status == VcTaskStatus.Success) {
               try {
                  this.vcTaskCb.invoke(status, findControllerType(result, diskPath));
               } catch (CPVcUnexpectedResultException ex) {
                  this.vcTaskCb.invoke(VcTaskStatus.Error, ex);
               }
            } else {
               this.vcTaskCb.invoke(status, result);
            }
         }

         @Override
         public ProfileEntry getProfileEntry() {
            return this.vcTaskCb.getProfileEntry();
         }

         @Override
         public VcAction getAction() {
            return null;
         }
      }, true, new VcOperationContext(VcOperationContext.VcOperation.SearchDatastore, dsBrowserMor));
   }

   @Override
   public int getNumVirtualDisksOfSnapshot(String vmMoId, final String snapshotMoId) throws CPVcSubsystemException,
         CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoId));
      Assert.that(StringUtils.isNotEmpty(snapshotMoId));
      ArrayOfVirtualMachineFileLayoutSnapshotLayout snapshotsFilesArray = getSingleProperty(vmMoId,
            MoType.VIRTUAL_MACHINE, "layout.snapshot", ArrayOfVirtualMachineFileLayoutSnapshotLayout.class);
      VirtualMachineFileLayoutSnapshotLayout[] snapshotsFiles = snapshotsFilesArray
            .getVirtualMachineFileLayoutSnapshotLayout().toArray(new VirtualMachineFileLayoutSnapshotLayout[0]);
      if (snapshotsFiles == null || snapshotsFiles.length == 0) {
         return 0;
      }
      VirtualMachineFileLayoutSnapshotLayout snapshotLayout = Util.findMatching(snapshotsFiles, snapshotMoId,
            new Util.Finder<VirtualMachineFileLayoutSnapshotLayout, String>() {
               @Override
               public boolean find(VirtualMachineFileLayoutSnapshotLayout snapshot, String sMoId) {
                  return StringUtils.equals(snapshot.getKey().getValue(), sMoId);
               }
            });
      if (snapshotLayout == null) {
         return 0;
      }

      int count = 0;
      for (String fileName : snapshotLayout.getSnapshotFile()) {
         if (VcUtil.isVirtualDiskFile(fileName)) {
            count++;
         }
      }

      return count;
   }

   private Class<VirtualSCSIController> findControllerType(Object result, String diskPath)
         throws CPVcUnexpectedResultException {
      HostDatastoreBrowserSearchResults searchResult = (result instanceof HostDatastoreBrowserSearchResults) ? (HostDatastoreBrowserSearchResults) result
            : null;
      if (searchResult == null) {
         throw new CPVcUnexpectedResultException("Return value is not of valid type.", vimConfig.getServiceUrl(),
               vimConfig.getUsername());
      }

      if ((searchResult.getFile() == null) || searchResult.getFile().isEmpty()) {
         throw new CPVcUnexpectedResultException(String.format("File: %s could not be found", diskPath),
               vimConfig.getServiceUrl(), vimConfig.getUsername());
      }

      VmDiskFileInfo diskFile = (searchResult.getFile().get(0) instanceof VmDiskFileInfo) ? (VmDiskFileInfo) searchResult
            .getFile().get(0) : null;
      if (diskFile == null || diskFile.getControllerType() == null) {
         throw new CPVcUnexpectedResultException("ControllerType could not be determined.",
               vimConfig.getServiceUrl(), vimConfig.getUsername());
      }

      // Only the presence of a controller type is checked; the base (SCSI)
      // controller type is always returned.

      return VirtualSCSIController.class;
   }

   @Override
   public String getVmFolder(String datacenterMoId) throws CPVcUnexpectedResultException, CPVcSubsystemException,
         CPVcException {
      Assert.that(StringUtils.isNotEmpty(datacenterMoId));

      ManagedObjectReference dcMo = MoType.DATACENTER.getMoRef(datacenterMoId);
      ManagedObjectReference folderMo = getSingleProperty(dcMo, "vmFolder", ManagedObjectReference.class);

      boolean isExpectedType = StringUtils.equals(folderMo.getType(), MoType.FOLDER.toString());
      if (!isExpectedType) {
         throw new CPVcUnexpectedResultException("Unexpected type received.",
               vimConfig.getServiceUrl(), vimConfig.getUsername());
      }
      return folderMo.getValue();
   }

   // Handles VC and VMOMI specific exceptions that can occur...
   public void handleVimException(Exception e, VcOperationContext vcOperationContext) throws CPVcSubsystemException,
         CPVcException {
      VcUtil.ProcessExceptionResult result = VcUtil.processVimException(e);
      switch (result) {
      case ThrowSimConnectionException:
         throw new CPVcConnectionException("Exception occurred when communicating with Vc.",
               vimConfig.getServiceUrl(), vimConfig.getUsername(), e);
      case RetryOperationOnSameConnection:
         return;
      case ThrowSimVcSubsystemException:
         // if mapping returned this result type, then e should have a
         // MethodFault.
         Assert.that(VcUtil.getMethodFault(e) instanceof MethodFault,
               "VcSubsystemException can be thrown only for Vc errors.");
         String msg = String.format("%s fault was thrown by the VC server: %s. Error: %s", e.getClass().getName(),
               vimConfig.getServiceUrl(), VcUtil.getMethodFaultMessage(e));
         throw VcUtil.toVcSubsystemException(msg, VcUtil.getMethodFault(e), e, vcOperationContext);
      case ThrowSimVcInvalidCertificateException:
         CPCertContext certContext = CPCertContext.getThreadLocal();
         try {
            throw new CPVcInvalidCertificateException("Invalid certificate.",
                  vimConfig.getServiceUrl(), vimConfig.getUsername(), e,
                  CPVcInvalidCertificateException.Reason.MismatchedThumbprint,
                  certContext.getHostname(), vimConfig.getCertificateThumbprint(),
                  certContext.getServerCertificateTP());
         } finally {
            CPCertContext.removeThreadLocal();
         }
      case TryReconnect:
         disconnect();
         reconnect();
         return;
      case ThrowUnexpectedResultException:
         throw (CPVcUnexpectedResultException) e;
      case ThrowEncapsulatedRuntimeException:
         throw new CPRuntimeException(e);
      case ThrowRuntimeException:
         throw (CPRuntimeException) e;
      default:
         Assert.fail("Add code to handle this case.");
         break;
      }
   }

   @Override
   public VmConfigOptions queryConfigOption(String resourcePoolMoId, final String version)
         throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(resourcePoolMoId), "Invalid resourcePoolMoId");
      Assert.that(StringUtils.isNotEmpty(version), "Invalid VM version");

      ManagedObjectReference domainOfResourcePool = getSingleProperty(resourcePoolMoId, MoType.RESOURCE_POOL, "owner",
            ManagedObjectReference.class);
      ManagedObjectReference dstEnvBrowser = getSingleProperty(domainOfResourcePool, "environmentBrowser",
            ManagedObjectReference.class);

      final ManagedObjectReference dstEnvBrowser_ = dstEnvBrowser;
      VirtualMachineConfigOption dstCfgOptions = callVcMethod(new IVcMethodCall<VirtualMachineConfigOption>() {
         @Override
         public VirtualMachineConfigOption invoke() throws Exception {
            return getService().queryConfigOption(dstEnvBrowser_, version, null);
         }
      }, new VcOperationContext(VcOperationContext.VcOperation.QueryConfigOption, dstEnvBrowser_));

      if (dstCfgOptions == null) {
         throw new CPVcUnexpectedResultException(String.format(
               "Unable to query config options for resource: %s and version: %s", resourcePoolMoId, version),
               vimConfig.getServiceUrl(), vimConfig.getUsername());
      }

      return new VmConfigOptions(version, resourcePoolMoId, dstCfgOptions);
   }

   @Override
   public VcType.PoolHostDatastoreMap getPoolHostDatastoreMap(Collection<String> resourcePools)
         throws CPVcSubsystemException, CPVcException {
      Assert.that(resourcePools != null, "Bad argument to GetHostDatastoreMap");
      final PropertyFilterSpec spec = VcType.PoolHostDatastoreMap.getPropertyFilterSpec(resourcePools);
      ObjectContent[] objs = callVcMethod(new IVcMethodCall<ObjectContent[]>() {
         @Override
         public ObjectContent[] invoke() throws Exception {
            return retrieveProperties(Arrays.asList(spec));
         }
      }, new VcOperationContext(VcOperationContext.VcOperation.RetrieveProperties));
      return VcType.PoolHostDatastoreMap.constructPoolMap(objs, this);
   }

   public ObjectContent[] initializeCache(final PropertyFilterSpec spec) throws CPVcSubsystemException, CPVcException {
      Assert.notNull(spec, "Spec cannot be null");
      return callVcMethod(new IVcMethodCall<ObjectContent[]>() {
         @Override
         public ObjectContent[] invoke() throws Exception {
            return retrieveProperties(Arrays.asList(spec));
         }
      }, new VcOperationContext(VcOperationContext.VcOperation.RetrieveProperties));
   }

   public interface IVcMethodCall<T> {
      public T invoke() throws Exception;
   }

   public interface ITaskResultHandler<T> {
      public T handleTaskResult(Object taskResult) throws Exception;
   }

}
