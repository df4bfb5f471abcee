package com.vmware.daas.cloneprep.vcsubsystem;
import com.vmware.daas.cloneprep.common.CPRuntimeException;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.workflowengine.RequestId;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.MethodFault;
import com.vmware.vim25hic.MethodFaultFaultMsg;
import com.vmware.vim25hic.MissingProperty;
import com.vmware.vim25hic.NotAuthenticated;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.ObjectSpec;
import com.vmware.vim25hic.PropertyFilterSpec;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.RequestCanceled;
import com.vmware.vim25hic.VirtualMachineCloneSpec;
import com.vmware.vim25hic.VirtualMachineRelocateSpec;
import com.vmware.vim25hic.VirtualMachineRelocateTransformation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;

public class VcSubsystem25 implements IVcSubsystem {

   private static final Logger log = Logger.getLogger(VcSubsystem25.class);

   // A single VC method invocation
   public interface IVcMethodCall<T> {
      T invoke() throws Exception;
   }

   /**
    * Handles VC exceptions and retries the method call.
    */
   public static class VcExceptionHandler<T> implements IVcMethodCall<T> {

      private final IVcMethodCall<T> vcMethod;
      private final VcSubsystem25 vcSubsystem;
      private final VcOperationContext vcOperationContext;

      public VcExceptionHandler(VcSubsystem25 vcSubsystem, IVcMethodCall<T> vcMethod,
                                VcOperationContext vcOperationContext) {
         Assert.notNull(vcMethod, "Vc method cannot be null.");
         Assert.notNull(vcSubsystem, "VcSubsystem cannot be null.");
         Assert.that(!vcSubsystem.shutdownInitiated(), "Method called after shutdown was initiated.");
         this.vcSubsystem = vcSubsystem;
         this.vcMethod = vcMethod;
         this.vcOperationContext = vcOperationContext;
      }

      @Override
      public T invoke() throws CPVcException, CPVcSubsystemException {
         Assert.that(!vcSubsystem.shutdownInitiated(), "Method called after shutdown was initiated.");

         int numOfTries = 0;
         while (numOfTries <= 5) {
            numOfTries++;
            final VimClientConnection currentConnection = vcSubsystem.getConnection();
            try {
               return vcMethod.invoke();
            } catch (CPVcSubsystemException | CPVcConnectionException | CPRuntimeException | CPVcUnexpectedResultException ex) {
               throw ex;
            } catch (Exception e) {
               MethodFault fault = VcUtil.getMethodFault(e);
               if (fault instanceof RequestCanceled) {
                  throw new CPVcSubsystemException("Fault occurred on the following VC call: "
                        + vcOperationContext.getOperation(), fault, e, vcOperationContext);
               }
               if (numOfTries > 5) {
                  if (log.isDebugEnabled()) {
                     log.debug("VC operation failed. The maximum number of retries 5is reached.", e);
                  }
                  if (fault instanceof MethodFault) {
                     throw new CPVcSubsystemException("Fault occurred on the following VC call: "
                           + vcOperationContext.getOperation(), fault, e, vcOperationContext);
                  }

                  VimClientConfig config = vcSubsystem.vimConfig;
                  throw new CPVcException("Exception occurred when communicating with VC: "
                        + config.getServiceUrl(), config.getServiceUrl(), config.getUsername(), e);
               } else {
                  log.error("Retry because VC operation failed with error: ", e);
                  // Only one thread performing the following should be enough.
                  synchronized (padLock) {
                     // Make sure that connection is not reset by another
                     // thread before calling handleVimException().
                     if (vcSubsystem.getConnection() == currentConnection) {
                        vcSubsystem.handleVimException(e, vcOperationContext);
                     } else {
                        // reset the tries count
                        numOfTries = 0;
                     }
                  }
                  Util.waitBetweenRetries(numOfTries, 7);
               }
            }
         }
         Assert.fail("Control should not reach here.");
         return null;
      }
   }

   /**
    * Handles vm moid and completion callback
    */
   private static class AsynchronousVcMethod implements IVcMethodCall<ManagedObjectReference> {

      private final VcExceptionHandler<ManagedObjectReference> vcMethod;
      private final boolean isResultExpected;
      private VcTaskCompletionCallback vcTaskCb;
      private final VcSubsystem25 vcSubsystem;
      private final long timeout;

      public AsynchronousVcMethod(final VcSubsystem25 vcSubsystem,
                                  final VcExceptionHandler<ManagedObjectReference> vcMethod,
                                  final boolean isResultExpected, final VcTaskCompletionCallback vcTaskCb) {
         this(vcSubsystem, vcMethod, isResultExpected, vcTaskCb, -1L);
      }

      public AsynchronousVcMethod(final VcSubsystem25 vcSubsystem,
                                  final VcExceptionHandler<ManagedObjectReference> vcMethod,
                                  final boolean isResultExpected, final VcTaskCompletionCallback vcTaskCb,
                                  long timeout) {
         Assert.that(vcMethod != null, "Vc method cannot be null.");
         Assert.that(vcTaskCb != null, "Completion callback cannot be null.");
         Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
         this.vcSubsystem = vcSubsystem;
         this.vcMethod = vcMethod;
         this.isResultExpected = isResultExpected;
         this.vcTaskCb = vcTaskCb;
         this.timeout = timeout;
      }

      @Override
      public ManagedObjectReference invoke() {
         VcOperationContext.VcOperation vcOp = vcMethod.vcOperationContext.getOperation();

         if (vcTaskCb != null) {
            if (VcSubsystemFactory.getProfilingInfo().isEnable()) {
               ProfileEntry pe = vcTaskCb.getProfileEntry();
               if (pe != null) {
                  pe.addProfileDetail(ProfileEntry.ProfileField.API_NAME, vcOp.getVcMethodName());
                  pe.addProfileDetail(ProfileEntry.ProfileField.API_VARIANT, vcOp.name());
                  pe.goRun();
               }
            }
         }
         ManagedObjectReference moRef = null;
         try {
            if (vcOp == VcOperationContext.VcOperation.WaitForPowerOffVm) {
               moRef = vcMethod.vcOperationContext.getVcMor();
            } else {
               moRef = vcMethod.invoke();
            }
            Assert.notNull(moRef, "moRef should not be null.");
            // Task execution should be async and will never return immediately
            // therefore we need to add
            // a completion callback.
            if (moRef.getType().equals(MoType.TASK.toString())) {
               String requestId = RequestId.get();
               if ((vcTaskCb != null) && (vcTaskCb.getAction() != null)) {
                  log.info("Long run Task MOID: {} started by Action={}", moRef.getValue(),
                        vcTaskCb.getAction().getLogString());
               } else if (requestId != null) {
                  log.info("Long run Task MOID: {} Request ID={}", moRef.getValue(), requestId);
               }
            } else if (moRef.getType().equals(MoType.VIRTUAL_MACHINE.toString())) {
               Assert.that(timeout != -1L, "Invalid timeout for vm tracking operation.");
               log.info("Long run tracking operation for MOID: {} started by Action={}", moRef.getValue(), vcTaskCb
                        .getAction().getLogString());
            } else {
               Assert.fail("All asynchronous methods should set up task or vm moref.");
            }
            vcSubsystem.updateTracker.addVimTask(moRef, vcTaskCb, isResultExpected, vcOp, false, null, timeout);
         } catch (CPVcException vcConnectionEx) {
            if (vcTaskCb != null) {
               vcTaskCb.invoke(VcTaskStatus.Error, vcConnectionEx);
            }
         } catch (CPVcSubsystemException ex) {
            if (vcTaskCb != null) {
               vcTaskCb.invoke(VcTaskStatus.Error, ex);
            }
         }
         return moRef;
      }
   }

   private ObjectContent[] getObjectProperties(ManagedObjectReference managedObject, final String[] properties)
            throws CPVcSubsystemException, CPVcException {
      Assert.notNull(managedObject, "Object MORef should not be null.");
      Assert.notNullOrEmpty(properties, "No property to get value for.");

      if (log.isDebugEnabled()) {
         log.debug("Fetching " + properties.length + " properties for moid=" + managedObject.getValue());
         if (log.isTraceEnabled()) {
            for (String property : properties) {
               log.trace("Getting property " + property + " of object moid " + managedObject.getValue());
            }
         }
      }
      // Get properties for the managed object managedObject
      final PropertyFilterSpec spec = new PropertyFilterSpec();
      spec.getPropSet().addAll(Arrays.asList(new PropertySpec()));
      spec.getPropSet().get(0).setAll(false);
      spec.getPropSet().get(0).setType(managedObject.getType());

      spec.getPropSet().get(0).getPathSet().addAll(Arrays.asList(properties));

      spec.getObjectSet().addAll(Arrays.asList(new ObjectSpec()));
      spec.getObjectSet().get(0).setObj(managedObject);
      spec.getObjectSet().get(0).setSkip(false);

      return callVcMethod(new IVcMethodCall<ObjectContent[]>() {

         @Override
         public ObjectContent[] invoke() throws Exception {
            return retrieveProperties(Arrays.<PropertyFilterSpec> asList(spec));
         }
      }, new VcOperationContext(VcOperationContext.VcOperation.RetrieveProperties, managedObject));
   }

   private ObjectContent[] getObjectProperties(final Set<String> moids, final MoType moType, final String[] properties,
            final boolean missing) throws CPVcSubsystemException, CPVcException {
      Assert.notNullOrEmpty(moids, "Object moids should not be null or empty.");
      Assert.notNullOrEmpty(properties, "No property to get value for.");

      final PropertySpec pSpec = new PropertySpec();
      pSpec.setAll(false);
      pSpec.setType(moType.toString());
      pSpec.getPathSet().addAll(Arrays.asList(properties));

      // Get properties for the managed objects
      List<PropertyFilterSpec> specs = new ArrayList<PropertyFilterSpec>();
      for (String moid : moids) {
         final PropertyFilterSpec spec = new PropertyFilterSpec();
         spec.getPropSet().addAll(Arrays.asList(pSpec));
         spec.getObjectSet().addAll(Arrays.asList(new ObjectSpec()));
         spec.getObjectSet().get(0).setObj(moType.getMoRef(moid));
         spec.getObjectSet().get(0).setSkip(false);
         spec.setReportMissingObjectsInResults(missing);
         specs.add(spec);
      }

      return callVcMethod(new IVcMethodCall<ObjectContent[]>() {

         @Override
         public ObjectContent[] invoke() throws Exception {
            return retrieveProperties(specs);
         }
      }, new VcOperationContext(VcOperationContext.VcOperation.RetrieveProperties));
   }

   private ObjectContent[] retrieveProperties(final List<PropertyFilterSpec> specs) throws Exception {
      Assert.that(specs != null, "Invalid property filter spec.");

      List<ObjectContent> objs = null;
      objs = getService().retrieveProperties(getPropCol(), specs);

      if (objs == null) {
         return new ObjectContent[0];
      }

      for (ObjectContent obj : objs) {
         if (obj.getMissingSet() == null) {
            continue;
         }
         for (MissingProperty missingProperty : obj.getMissingSet()) {
            NotAuthenticated vcFault = (missingProperty.getFault().getFault() instanceof NotAuthenticated) ?
                  (NotAuthenticated) missingProperty.getFault().getFault() : null;

            if (vcFault != null) {
               throw new MethodFaultFaultMsg("MethodFault found.", vcFault);
            }
         }
      }

      return objs.toArray(new ObjectContent[] {});
   }

   private static class CreateCloneMethod implements IVcMethodCall<ManagedObjectReference> {

      private final String vmName;
      private final ManagedObjectReference vmMoRef;
      private final ManagedObjectReference folderMoRef;
      private final ManagedObjectReference datastoreMoRef;
      private final ManagedObjectReference resourcePoolMoRef;
      private final boolean isSparse;
      private final VcSubsystem25 vcSubsystem;

      public CreateCloneMethod(final VcSubsystem25 vcSubsystem, final String vmName,
                               final ManagedObjectReference vmMoRef, final ManagedObjectReference folderMoRef,
                               final ManagedObjectReference datastoreMoRef,
                               final ManagedObjectReference resourcePoolMoRef, final boolean isSparse) {
         Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
         Assert.that(StringUtils.isNotEmpty(vmName), "New vm name cannot be null.");
         Assert.that(vmMoRef != null, "Master vm moid cannot be null.");
         Assert.that(folderMoRef != null, "Destination folder moid cannot be null.");
         this.vcSubsystem = vcSubsystem;
         this.vmName = vmName;
         this.vmMoRef = vmMoRef;
         this.folderMoRef = folderMoRef;
         this.datastoreMoRef = datastoreMoRef;
         this.resourcePoolMoRef = resourcePoolMoRef;
         this.isSparse = isSparse;
      }

      @Override
      public ManagedObjectReference invoke() throws Exception {
         VirtualMachineRelocateSpec relocateSpec = new VirtualMachineRelocateSpec();
         if (isSparse) {
            relocateSpec.setTransform(VirtualMachineRelocateTransformation.SPARSE);
         }
         relocateSpec.setDatastore(datastoreMoRef);
         relocateSpec.setPool(resourcePoolMoRef);

         VirtualMachineCloneSpec spec = new VirtualMachineCloneSpec();
         spec.setCustomization(null);
         spec.setPowerOn(false);
         spec.setTemplate(false);
         spec.setLocation(relocateSpec);

         return vcSubsystem.getService().cloneVMTask(vmMoRef, folderMoRef, vmName, spec);
      }
   }

   /**
    * revert a VM to an snapshot.
    */
   private static class RevertToSnapshotMethod implements IVcMethodCall<ManagedObjectReference> {

      private final ManagedObjectReference snapshotMoRef;
      private final VcSubsystem25 vcSubsystem;

      public RevertToSnapshotMethod(final VcSubsystem25 vcSubsystem, final ManagedObjectReference snapshotMoRef) {
         Assert.notNull(vcSubsystem, "VcSubsystem cannot be null.");
         Assert.notNull(snapshotMoRef, "snapshotMoRef cannot be null.");
         this.vcSubsystem = vcSubsystem;
         this.snapshotMoRef = snapshotMoRef;
      }

      @Override
      public ManagedObjectReference invoke() throws Exception {
         return vcSubsystem.getService().revertToSnapshotTask(snapshotMoRef, null, false);
      }

   }

   /**
    * revert a VM to its current (latest) snapshot
    */
   private static class RevertToCurrentSnapshotMethod implements IVcMethodCall<ManagedObjectReference> {

      private final ManagedObjectReference vmMoRef;
      private final VcSubsystem25 vcSubsystem;

      public RevertToCurrentSnapshotMethod(final VcSubsystem25 vcSubsystem, final ManagedObjectReference vmMoRef) {
         Assert.notNull(vcSubsystem, "VcSubsystem cannot be null.");
         Assert.notNull(vmMoRef, "VmMoRef cannot be null.");
         this.vcSubsystem = vcSubsystem;
         this.vmMoRef = vmMoRef;
      }

      @Override
      public ManagedObjectReference invoke() throws Exception {
         return vcSubsystem.getService().revertToCurrentSnapshotTask(vmMoRef, null, false);
      }

   }

   /**
    * create snapshot.
    */
   private static class CreateSnapshotMethod implements IVcMethodCall<ManagedObjectReference> {

      private final ManagedObjectReference vmMoRef;
      private final String snapshotName;
      private final String description;
      private final VcSubsystem25 vcSubsystem;

      public CreateSnapshotMethod(final VcSubsystem25 vcSubsystem, final ManagedObjectReference vmMoRef,
            final String snapshotName, final String description) {
         Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
         Assert.that(StringUtils.isNotEmpty(snapshotName), "Snapshot name cannot be null.");
         Assert.that(vmMoRef != null, "Vm moid cannot be null.");
         Assert.that(StringUtils.isNotEmpty(description), "Snapshot description cannot be null.");

         this.vcSubsystem = vcSubsystem;
         this.snapshotName = snapshotName;
         this.vmMoRef = vmMoRef;
         this.description = description;
      }

      @Override
      public ManagedObjectReference invoke() throws Exception {
         return vcSubsystem.getService().createSnapshotTask(vmMoRef, snapshotName, description,
                  false, false);
      }
   }

   // Serializes connection recovery between retrying threads.
   protected static final Object padLock = new Object();
   private VimClientConfig vimConfig;
   public final PropertyCollectorUpdateTracker updateTracker;
   private boolean shutdownInitiated = true;
}
