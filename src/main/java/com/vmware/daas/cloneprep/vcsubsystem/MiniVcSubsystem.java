package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.CPInvalidParameterException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPRuntimeException;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcInvalidCertificateException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.profiling.VcProfileEntry;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.workflowengine.RequestId;
import com.vmware.daas.vcsubsystem.VcSubsystemLifecycle;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.daas.vimclient.VimClientConnection;
import com.vmware.daas.vimclient.ssl.CPCertContext;
import com.vmware.vim25hic.AboutInfo;
import com.vmware.vim25hic.ArrayOfCustomFieldDef;
import com.vmware.vim25hic.ArrayOfVirtualDevice;
import com.vmware.vim25hic.CustomFieldDef;
import com.vmware.vim25hic.DistributedVirtualSwitchPortCriteria;
import com.vmware.vim25hic.DuplicateNameFaultMsg;
import com.vmware.vim25hic.Event;
import com.vmware.vim25hic.EventFilterSpec;
import com.vmware.vim25hic.EventFilterSpecByEntity;
import com.vmware.vim25hic.EventFilterSpecByTime;
import com.vmware.vim25hic.EventFilterSpecRecursionOption;
import com.vmware.vim25hic.InternalVimPortType;
import com.vmware.vim25hic.InvalidPrivilegeFaultMsg;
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
import com.vmware.vim25hic.RuntimeFaultFaultMsg;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualMachineConfigOption;
import com.vmware.vim25hic.VirtualPCIPassthrough;
import com.vmware.vim25hic.VirtualPCIPassthroughVmiopBackingInfo;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.WebServiceException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class represents a connection to a VC instance. It offers methods for issuing simple VC
 * commands .
 */
public class MiniVcSubsystem extends VcSubsystemLifecycle {

   /**
    * Interface that is implemented by clients to wrap arbitrary code block
    * in MiniVcSubsystem.callVcMethod for execution by vim client connection,
    * with catching VC exceptions and proper disconnect/reconnect handling.
    *
    * @param <T>
    */
   public interface IVcMethodCall<T> {
      T invoke() throws Exception;
   }

   private static final CPLogger log = new CPLogger(MiniVcSubsystem.class);

   /*
    * Marks if the MiniVc subsystem has been shutdown or is in the process of being shutdown and
    * should not be in use.
    */
   private boolean shutdownInitiated = true;
   private static final ManagedObjectReference svcRef = new ManagedObjectReference();

   /**
    * Constructor.
    *
    * @param vimConfig
    *           VC configuration.
    * @param vimConnection
    *           VC connection.
    * @throws CPException
    */
   public MiniVcSubsystem(VimClientConfig vimConfig, VimClientConnection vimConnection) throws CPException {
      super(vimConfig, vimConnection);
      // The flag is cleared only after the superclass constructor succeeds. shutdown() sets it
      // back and nothing clears it again, so an instance is not usable after shutdown.
      shutdownInitiated = false;
   }

   /**
    * Read under padLock so that a change made by shutdown() on another thread is seen here.
    */
   private boolean shutdownInitiated() {
      synchronized (padLock) {
         return shutdownInitiated;
      }
   }

   /**
    * Returns the VimPortType so that clients can make custom calls to VC.
    *
    * @return
    */
   public InternalVimPortType getService()
      throws CPVcConnectionException, CPInternalErrorException {
      // The check and the read share one lock, so shutdown() cannot null the connection between
      // them.
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getService();
      }
   }

   /**
    * Returns the CustomFieldsManager mor.
    *
    * @return The CustomFieldsManager mor.
    * @throws CPVcConnectionException
    * @throws CPInternalErrorException
    */
   public ManagedObjectReference getCustomFieldsManager()
      throws CPVcConnectionException, CPInternalErrorException {
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getCustomFieldsManager();
      }
   }

   /**
    * Creates a cluster custom field if it does not exist yet.
    *
    * @param fieldName
    *           Name of the field to create.
    *
    * @return The existing or the newly created field.
    *
    * @throws RuntimeFaultFaultMsg
    *
    * @throws InvalidPrivilegeFaultMsg
    *
    * @throws DuplicateNameFaultMsg
    * @see vim.CustomFieldsManager#AddCustomFieldDef
    * @throws WebServiceException
    */
   public CustomFieldDef createCustomFieldForClusterIfNeeded(String fieldName) throws CPVcException,
         CPVcSubsystemException, DuplicateNameFaultMsg, InvalidPrivilegeFaultMsg, RuntimeFaultFaultMsg,
         WebServiceException {
      // The lookup matches on name only, whatever managed object type the existing field was
      // defined for.
      CustomFieldDef existingField = getExistingCustomField(fieldName);
      if (existingField != null) {
         return existingField;
      }

      // If another client adds the same name between the lookup and this call, VC raises
      // DuplicateNameFaultMsg, which reaches the caller. This call bypasses callVcMethod, so it
      // gets no retry.
      return getService().addCustomFieldDef(getCustomFieldsManager(),
            fieldName, MoType.CLUSTER_COMPUTE_RESOURCE.toString(), null, null);
   }

   /**
    * Get a property of a managed object and attempt to cast it to a specific type, if an incompatible type is found,
    * this method will throw an CPVcUnexpectedResultException.
    *
    * @param moid
    *           Moid of object to fetch property for.
    * @param propName
    *           Property name to get.
    * @param clazz
    *           Class to which the property value will be cast.
    * @return
    * @throws CPVcException
    */
   public <T> T getSingleProperty(ManagedObjectReference moid, String propName, Class<T> clazz)
      throws CPVcSubsystemException, CPVcException {

      Assert.notNull(moid, "moid cannot be null.");
      Assert.that(StringUtils.isNotEmpty(propName), "Property name cannot be null.");

      if (log.isDebugEnabled()) {
         log.debug("Getting property " + propName + " for object with moid " + moid.getValue() + " and type "
               + moid.getType());
      }

      ObjectContent[] objs = getObjectProperties(moid, new String[] { propName });
      // Only the first property of the first returned object is read. No object or an empty
      // property set is an error, while a property whose value is null is returned as null.
      boolean hasResult = ArrayUtils.isNotEmpty(objs)
            && (objs[0].getPropSet() != null)
            && (objs[0].getPropSet().size() > 0);
      if (!hasResult) {
         throw new CPVcUnexpectedResultException(
               String.format("Error reading single property '%s' from managed object: %s",
                     propName, moid.getValue()), getServiceUrl(), getServiceUsername()
         );
      }

      Object propertyValue = objs[0].getPropSet().get(0).getVal();

      // A null value skips the type check, and clazz.cast(null) returns null.
      if (propertyValue != null && !clazz.isAssignableFrom(propertyValue.getClass())) {
         throw new CPVcUnexpectedResultException(
               String.format("Type of property %s is %s which is not of expected type %s.", propName,
                             propertyValue.getClass(), clazz), getServiceUrl(),
               getServiceUsername()
         );
      }

      return clazz.cast(propertyValue);
   }

   private CustomFieldDef getExistingCustomField(String name) throws CPVcSubsystemException, CPVcException {
      ArrayOfCustomFieldDef customFieldArray =
            getSingleProperty(getCustomFieldsManager(), "field", ArrayOfCustomFieldDef.class);
      // When no custom fields are defined, the result is null rather than an exception.
      if (customFieldArray == null) {
         return null;
      }
      List<CustomFieldDef> customFields = customFieldArray.getCustomFieldDef();
      if (customFields == null || customFields.isEmpty()) {
         return null;
      }

      for (CustomFieldDef field : customFields) {
         if (name.equals(field.getName())) {
            return field;
         }
      }
      return null;
   }

   /**
    * Creates a host custom field if it does not exist yet.
    *
    * @param fieldName
    *           Name of the field to create.
    *
    * @return The existing or the newly created field.
    * @throws RuntimeFaultFaultMsg
    * @throws InvalidPrivilegeFaultMsg
    * @throws DuplicateNameFaultMsg
    * @see vim.CustomFieldsManager#AddCustomFieldDef
    * @throws WebServiceException
    */
   public CustomFieldDef createCustomFieldForHostIfNeeded(String fieldName)
      throws CPVcException, CPVcSubsystemException, DuplicateNameFaultMsg, InvalidPrivilegeFaultMsg,
      RuntimeFaultFaultMsg, WebServiceException {
      CustomFieldDef existingField = getExistingCustomField(fieldName);
      if (existingField != null) {
         return existingField;
      }

      return getService().addCustomFieldDef(getCustomFieldsManager(),
            fieldName, MoType.HOST.toString(), null, null);
   }

   /**
    * Get the number of free ports for the given portgroup on the given dvSwitch.
    *
    * @param dvsMoId
    *           Distributed virtual switch moid
    * @param portGroupKey
    *           Portgroup key for which ports are needed
    * @return Number of free ports available on the portgroup
    * @throws CPVcConnectionException
    *            in case of a VC connection error
    * @throws RuntimeFaultFaultMsg
    *            in case of a VC runtime fault
    * @throws WebServiceException
    *            in case of a communication error.
    */
   public int getFreePortCount(String dvsMoId, String portGroupKey)
      throws CPVcConnectionException, RuntimeFaultFaultMsg,
             WebServiceException {
      Assert.notNullOrEmpty(dvsMoId, "Dvs Moid cannot be null");
      Assert.notNullOrEmpty(portGroupKey, "portGroupKey cannot be null");

      // Create the filter to fetch only the free ports for the portgroup.
      ManagedObjectReference dvs = MoType.DVS.getMoRef(dvsMoId);
      DistributedVirtualSwitchPortCriteria filter =
         new DistributedVirtualSwitchPortCriteria();

      // Free means not connected, not active and not an uplink. setInside(true) restricts the
      // result to ports inside the listed portgroup on this switch.
      filter.setConnected(false);
      filter.setActive(false);
      filter.setUplinkPort(false);
      filter.setScope(dvs);
      filter.setInside(true);
      filter.getPortgroupKey().add(portGroupKey);

      List<String> freePorts = getService().fetchDVPortKeys(dvs, filter);
      // A null result from VC counts as zero free ports.
      return freePorts == null ? 0 : freePorts.size();
   }

   /**
    * Handles VIM faults and categorizes them in exceptions that can be understood by the workflow
    * processing framework or throws other exceptions that do not need special processing.
    *
    * @param e
    *           VIM Exception
    * @param vcOperationContext
    *           Context with information useful for filling in encapsulating exception.
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   public void handleVimException(Exception e, VcOperationContext vcOperationContext)
      throws CPVcSubsystemException, CPVcException {
      // The returned action decides how the exception is surfaced. Cases that break return
      // normally, and the caller then retries the operation.
      VcUtil.ProcessExceptionResult action = VcUtil.processVimException(e);
      switch (action) {
         case ThrowSimConnectionException:
            throw new CPVcConnectionException(
                  "Exception occurred when communicating with Vc.",
                  getServiceUrl(), getServiceUsername(), e);
         case RetryOperationOnSameConnection:
            // Do nothing in this case. The caller will handle the retry.
            break;
         case ThrowSimVcSubsystemException:
            // The cast to MethodFault below relies on this assertion.
            Assert.that(VcUtil.getMethodFault(e) instanceof MethodFault,
                        "VcSubsystemException can be thrown only for Vc errors.");
            String msg = String.format("%s fault was thrown by the VC server: %s. Error: %s",
                  e.getClass().getName(), getServiceUrl(),
                  VcUtil.getMethodFaultMessage(e)
            );
            throw VcUtil.toVcSubsystemException(msg,
                  (MethodFault) VcUtil.getMethodFault(e), e, vcOperationContext
            );
         case ThrowSimVcInvalidCertificateException:
            CPCertContext certContext = CPCertContext.getThreadLocal();
            try {
                // The constructor arguments are read from the thread-local context before the
                // finally block removes it, so the exception still carries the hostname,
                // thumbprints and certificate. This case always throws, so it never falls through
                // into TryReconnect.
                throw new CPVcInvalidCertificateException("Invalid certificate.",
                        getServiceUrl(), getServiceUsername(), e,
                        CPVcInvalidCertificateException.Reason.MismatchedThumbprint,
                        certContext.getHostname(), getVcConfig().getCertificateThumbprint(),
                        certContext.getServerCertificateTP(), certContext.getCertificate(),
                        certContext.getThumbprintAlgorithm());
            } finally {
               // Clear the thread-local cert context.
               CPCertContext.removeThreadLocal();
            }
         case TryReconnect:
            // Disconnect first, then reconnect. The caller retries the operation on the resulting
            // connection.
            disconnect();
            reconnect();
            break;
         case ThrowUnexpectedResultException:
            // The cast assumes that this action is only chosen for a
            // CPVcUnexpectedResultException.
            throw (CPVcUnexpectedResultException) e;
         case ThrowEncapsulatedRuntimeException:
            // Wrap it up and throw.
            throw new CPRuntimeException(e);
         case ThrowRuntimeException:
            throw (CPRuntimeException) e;
         default:
            // Any new action value needs its own case here.
            Assert.fail("Add code to handle this case.");
      }
   }

   /**
    * Queries VC for VM with the given instance uuid.
    *
    * @param instanceUuid
    *           Instance uuid of the VM.
    * @return Verified MO Id, null if VM not found.
    * @throws CPVcSubsystemException
    * @throws CPVcException
    * @throws CPInvalidParameterException
    */
   public String getVmMoId(final String instanceUuid)
      throws CPVcSubsystemException, CPVcException, CPInvalidParameterException {
      if (StringUtils.isEmpty(instanceUuid)) {
         throw new CPInvalidParameterException("bios uuid is null!",
               "biosUuid", CPInvalidParameterException.Reason.NullOrEmpty);
      }
      // A null datacenter searches the whole inventory. The two true flags select virtual machines
      // and treat the string as an instance uuid.
      ManagedObjectReference ret = callVcMethod(() -> getService().findByUuid(getSearchIndex(), null,
            instanceUuid, true, true),
            new VcOperationContext(VcOperationContext.VcOperation.FindVmMoId));

      // Not found is reported as null, not as an exception.
      if (ret == null) {
         if (log.isDebugEnabled()) {
            log.debug("VM with instanceUuid = " + instanceUuid + " is not found on VC.");
         }
         return null;
      }

      return ret.getValue();
   }

   private ManagedObjectReference getSearchIndex()
      throws CPVcConnectionException, CPInternalErrorException {
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getSearchIndex();
      }
   }

   /**
    * Wrapper class that handles common exception types thrown from VC calls.
    */
   public static class VcExceptionHandler<T> implements IVcMethodCall<T> {

      /**
       * The number of times the vc operation will be retried.
       */
      private static final int DEFAULT_VC_OP_RETRY_COUNT = 5;
      private final IVcMethodCall<T> vcMethod;
      private final MiniVcSubsystem miniVcSubsystem;
      private final VcOperationContext vcOperationContext;

      public VcExceptionHandler(MiniVcSubsystem miniVcSubsystem,
            IVcMethodCall<T> vcMethod, VcOperationContext vcOperationContext) {
         Assert.notNull(vcMethod, "Vc method cannot be null.");
         Assert.notNull(miniVcSubsystem, "MiniVcSubsystem cannot be null.");
         Assert.that(!miniVcSubsystem.shutdownInitiated(),
                     "Method called after shutdown was initiated.");
         this.miniVcSubsystem = miniVcSubsystem;
         this.vcMethod = vcMethod;
         this.vcOperationContext = vcOperationContext;
      }

      /**
       * Invoke the Vc method with exception handling for underlying VC connectivity errors.
       *
       * @throws CPVcSubsystemException
       * @throws CPVcException
       */
      @Override
      public T invoke() throws CPVcException, CPVcSubsystemException {
         // Checked again here because a handler can be created before shutdown and invoked after
         // it.
         Assert.that(!miniVcSubsystem.shutdownInitiated(),
                     "Method called after shutdown was initiated.");
         // The counter is bumped before each attempt and the loop runs while it is at most
         // DEFAULT_VC_OP_RETRY_COUNT. A call is therefore tried up to 6 times when no other thread
         // reconnects, and the limit check below fires once the 6th attempt fails.
         int numOfTries = 0;
         // Occasionally Vc may throw errors with codes like "other", which might be resolved
         // by retrying.
         while (numOfTries <= DEFAULT_VC_OP_RETRY_COUNT) {
            numOfTries++;
            // The connection is captured before each attempt so that, after a failure, an identity
            // check can tell whether another thread has already replaced it in the meantime.
            VimClientConnection currentConnection = miniVcSubsystem.getConnection();
            try {
               return vcMethod.invoke();
            } catch (CPVcSubsystemException
                  | CPVcConnectionException
                  | CPRuntimeException
                  | CPVcUnexpectedResultException ex) {
               // These exceptions are rethrown without retry.
               throw ex;
            } catch (Exception e) {
               MethodFault fault = VcUtil.getMethodFault(e);
               // A cancelled request is never retried, not even on the first attempt.
               if (fault instanceof RequestCanceled) {
                  // Wrap this in a high level exception for the callers to handle.
                  throw new CPVcSubsystemException(
                        "Fault occurred on the following VC call: " + vcOperationContext.getOperation(),
                        fault, e, vcOperationContext
                  );
               }
               // Get out of here if we have already done the maximum number of tries.
               if (numOfTries > DEFAULT_VC_OP_RETRY_COUNT) {
                  if (log.isDebugEnabled()) {
                     log.debug("VC operation failed. The maximum number of retries "
                             + DEFAULT_VC_OP_RETRY_COUNT + "is reached.", e);
                  }
                  // After the last failed attempt, a VC method fault becomes a
                  // CPVcSubsystemException carrying the operation context, and any other failure
                  // becomes the CPVcException below.
                  if (fault instanceof MethodFault) {
                     throw new CPVcSubsystemException("Fault occurred on the following VC call: " +
                           vcOperationContext.getOperation(), fault, e, vcOperationContext);
                  }

                  /*
                   * Wrap any other failure into a CPVcException.
                   */
                  VimClientConfig config = miniVcSubsystem.getVcConfig();
                  throw new CPVcException("Exception occurred when communicating with VC: " + config.getServiceUrl(),
                        config.getServiceUrl(), config.getUsername(), e);
               }
               log.error("Retry because VC operation failed with error: ", e);
               // Failure handling runs under padLock, so only one thread at a time can disconnect
               // and reconnect the shared connection.
               synchronized (miniVcSubsystem.padLock) {
                  // If the connection is still the one this attempt used, this thread handles the
                  // failure. handleVimException may throw, ending the loop, or it may reconnect or
                  // do nothing and let the loop try again. When the counter is reset in the other
                  // branch, the attempt is not counted, so repeated reconnects by other threads
                  // keep this loop going with no fixed bound.
                  if (miniVcSubsystem.getConnection() == currentConnection) {
                     miniVcSubsystem.handleVimException(e, vcOperationContext);
                  } else {
                     // Someone else has already taken action for this failure, retry without counting
                     // this against our limit.
                     numOfTries = 0;
                  }
               }
               // Every retry, counted or not, waits here before the next attempt. With a reset
               // counter the wait is computed from 0.
               Util.waitBetweenRetries(numOfTries, 7);
            }
         }
         // Every pass through the loop returns, throws once the counter exceeds the limit, or
         // retries, so this is unreachable. The return only satisfies the compiler.
         Assert.fail("Control should not reach here.");
         return null;
      }
   }

   /**
    * Invokes arbitrary client code (VC method calls) catching common VC exceptions (like, connection exception,
    * internal server error, auth exception etc.), handling them and reestablishing VC connection if needed.
    * Code block can throw these exceptions to indicate the errors, they will be handled in the appropriate way
    * by VcExceptionHandler.
    *
    * @param <T>
    * @param vcMethod
    *           Arbitrary method to execute, can throw any type of exception,
    *           will be handled appropriately by VcExceptionHandler.
    * @return
    */
   public <T> T callVcMethod(IVcMethodCall<T> vcMethod, VcOperationContext vcOperationContext) throws CPVcSubsystemException, CPVcException {
      Assert.that(vcMethod != null, "Invalid delegate passed.");

      VcExceptionHandler<T> exceptionHandlerMethod = new VcExceptionHandler<T>(this, vcMethod,
            vcOperationContext);
      ProfileEntry pe = null;
      // Profiling is set up only when enabled. With a null context, the API name and variant are
      // left out.
      if (VcSubsystemFactory.getProfilingInfo().isEnable()) {
         pe = new VcProfileEntry(getServiceUrl(), null);
         String requestId = RequestId.get();
         // Calls made outside a request are recorded under "system".
         pe.addProfileDetail(ProfileEntry.ProfileField.REQUEST_ID, ((requestId == null) ? "system" : requestId));
         if (vcOperationContext != null) {
            pe.addProfileDetail(ProfileEntry.ProfileField.API_NAME, vcOperationContext.getOperation().getVcMethodName());
            pe.addProfileDetail(ProfileEntry.ProfileField.API_VARIANT, vcOperationContext.getOperation().name());
         }
         pe.goRun();
      }

      // If invoke throws, the profile entry is neither ended nor logged.
      T t = exceptionHandlerMethod.invoke();

      if (VcSubsystemFactory.getProfilingInfo().isEnable() && pe != null) {
         pe.end();
         if (log.isDebugEnabled()) {
            log.debug(pe.getProfile());
         }
      }
      return t;
   }

   /**
    * Get virtual machine configuration options.
    *
    * @param envBrowserMoid
    *           The mor value of the environment browser in the vc server for which configuration
    *           options will be fetched.
    * @return config options if all is well.
    */
   public VirtualMachineConfigOption getVirtualMachineConfigOption(final String envBrowserMoid)
      throws CPVcSubsystemException, CPVcException {

      Assert.that(StringUtils.isNotEmpty(envBrowserMoid),
                  "Environment browser moid cannot be null.");

      final ManagedObjectReference envBrowser = MoType.ENVIRONMENT_BROWSER.getMoRef(envBrowserMoid);

      // Going through callVcMethod gives this query the retry and reconnect handling.
      return callVcMethod(() -> getService().queryConfigOption(envBrowser, null, null),
            new VcOperationContext(VcOperationContext.VcOperation.GetConfigOptions, envBrowser));
   }

   /**
    * Get the virtual machine vGPU profile to which the given vm is attached
    * to(non null in case of passthrough vGPU).
    *
    * @param vmMoid
    *           The MO value of the vm in the VC server.
    * @return vGPU profile if one is attached else null.
    */
   public String getVirtualMachineVgpuProfile(final String vmMoid)
         throws CPVcSubsystemException, CPVcException {

      Assert.that(StringUtils.isNotEmpty(vmMoid), "VM moid cannot be null.");

      final ManagedObjectReference vm = MoType.VIRTUAL_MACHINE.getMoRef(vmMoid);
      // getSingleProperty throws if VC returns no property set for the VM, so only a present but
      // null device list yields null here.
      ArrayOfVirtualDevice devices = getSingleProperty(vm, "config.hardware.device",
            ArrayOfVirtualDevice.class);

      if (devices == null) {
         return null;
      }

      final VirtualDevice[] vDevices =
            devices.getVirtualDevice().toArray(new VirtualDevice[0]);

      if ((vDevices == null) || (vDevices.length == 0)) {
         return null;
      }

      // The first passthrough device with a vmiop backing wins, and its vgpu string is returned.
      // Other passthrough devices are skipped.
      for (VirtualDevice vd : vDevices) {
         if (vd instanceof VirtualPCIPassthrough) {
            VirtualPCIPassthrough ptDevice = (VirtualPCIPassthrough) vd;
            if (ptDevice.getBacking() instanceof  VirtualPCIPassthroughVmiopBackingInfo) {
               VirtualPCIPassthroughVmiopBackingInfo backing =
                     (VirtualPCIPassthroughVmiopBackingInfo) ptDevice.getBacking();
               return backing.getVgpu();
            }
         }
      }

      /*
       * We reach here if there is no vGPU attached to the VM.
       */
      return null;
   }

   /**
    * Fetch all vCenter alarms configured in the system
    *
    * @return
    * @throws RuntimeFaultFaultMsg
    */
   public List<ManagedObjectReference> getAllAlarms(ManagedObjectReference alarmManager)
         throws CPVcConnectionException, CPInternalErrorException, RuntimeFaultFaultMsg {
      // Called directly on the service, so failures reach the caller without the retry handling of
      // callVcMethod.
      return getService().getAlarm(alarmManager, null);
   }

   public AboutInfo getAbout() throws CPVcConnectionException, CPInternalErrorException {
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getAbout();
      }
   }

   public String getServiceUrl() {
      return vimConfig.getServiceUrl();
   }

   public String getServiceUsername() {
      return vimConfig.getUsername();
   }

   public ManagedObjectReference getAlarmManager()
         throws CPVcConnectionException, CPInternalErrorException {
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getAlarmManager();
      }
   }

   /**
    * Fill in an existing management object with given value and type field
    * filling in one or more properties or fields by properties
    * to be fetched and returns the whole object.
    *
    * @param moObject
    *          Reference to the existing management object
    * @param pathSet
    *          dot-separated path names for the properties to be updated.
    * @return An object with property values prefilled including to be fetched.
    */
   public ObjectContent getObjectContent(ManagedObjectReference moObject, String[] pathSet)
         throws CPVcSubsystemException, CPVcException {

      Assert.notNull(moObject, "Mor cannot be null.");

      if (log.isDebugEnabled()) {
         log.debug("Getting " + moObject.getType() + " object for moid=" + moObject.getValue());
      }

      ObjectContent[] objs = getObjectProperties(moObject, pathSet);
      // Exactly one object must come back. Zero or several are treated as an unexpected result.
      if ((objs == null) || (objs.length != 1)) {
         throw new CPVcUnexpectedResultException(
               String.format("Error reading %s %s properties.", moObject.getType(), moObject.getValue()),
               getServiceUrl(), getServiceUsername()
         );
      }
      return objs[0];
   }

   /**
    * Fetches one or more properties for each of the given managed objects of the same type.
    *
    * @param moids
    *          Moids to be fetched
    * @param moType
    *          Mo Type of the moids
    * @param pathSet
    *          dot-separated path names for the properties to be fetched.
    * @return The object contents with the fetched property values.
    */
   public ObjectContent[] getObjectContents(Set<String> moids, MoType moType, String[] pathSet)
      throws CPVcSubsystemException, CPVcException {

      Assert.notNullOrEmpty(moids, "Mors cannot be null.");

      if (log.isDebugEnabled()) {
         log.debug("Getting " + moType.toString() + " object for moids=" + Arrays.toString(moids.toArray()));
      }

      // VC is asked to include objects it cannot find in the results.
      ObjectContent[] objs = getObjectProperties(moids, moType, pathSet, true /* reportMissingObjects */);
      return objs;
   }

   /**
    * Refresh all the datastores managed by the VC.
    * NOTE: datastore refresh can be a very expensive operation since it will try
    * to recalculate all datastore information such as free space. We should use this API to get
    * the datastore information in situations where the cached information may be outdated, like
    * cache miss.
    */
   public void refreshDatastore(Set<String> dsMoids) {
      // Datastores are refreshed one at a time outside callVcMethod. A failure is logged and the
      // loop moves on, so that datastore keeps its previous stats.
      long startTime = System.currentTimeMillis();
      for (String dsId : dsMoids) {
         ManagedObjectReference ds = MoType.DATASTORE.getMoRef(dsId);
         try {
            getService().refreshDatastore(ds);
         } catch (Exception e) {
            log.warn("Failed to refresh datastore " + dsId + ". Might use old free space stats " + e.getMessage());
         }
      }

      if (log.isDebugEnabled()) {
         log.debug("Refreshed all datastores in " + (System.currentTimeMillis() - startTime) + "msecs");
      }
   }

   public BigInteger getFeatureSet() {
      return vimConfig.getFeatureSet();
   }

   public ManagedObjectReference getEventManager() throws CPVcConnectionException,
         CPInternalErrorException {
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getEventManager();
      }
   }

   /**
    * Return VC system time
    *
    * @return
    * @throws CPVcConnectionException
    * @throws CPInternalErrorException
    * @throws RuntimeFaultFaultMsg
    */
   public XMLGregorianCalendar getVCSystemTime()
         throws CPVcConnectionException, CPInternalErrorException, RuntimeFaultFaultMsg {
      // This static reference is shared by all instances, and both fields are set to the fixed
      // ServiceInstance name before every use.
      svcRef.setType("ServiceInstance");
      svcRef.setValue("ServiceInstance");
      return getService().currentTime(svcRef);
   }

   /**
    * Query EDRS Events in last 11 mins
    *
    * @return
    * @throws CPVcConnectionException
    * @throws CPInternalErrorException
    * @throws RuntimeFaultFaultMsg
    */
   public boolean hasRecentEDRSScaleOutEvent(String clusterMoid)
         throws CPVcConnectionException, CPInternalErrorException, RuntimeFaultFaultMsg {

      final ManagedObjectReference eventManager = getEventManager();

      EventFilterSpec filterSpec = CPComputeResource.getFilterSpecForEdrs();

      try {
         EventFilterSpecByTime timeFilter = new EventFilterSpecByTime();
         DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();
         // The window is anchored to VC's clock, not the local one, so clock skew between the two
         // does not shift it. For example, a VC time of 10:30:00 gives a begin time of 10:19:00.
         XMLGregorianCalendar vcTime = getVCSystemTime();
         GregorianCalendar vcGregorianCalendar = vcTime.toGregorianCalendar();
         // Look for events with in 11 mins before VC time
         vcGregorianCalendar.add(Calendar.MINUTE, (-11));
         vcTime = datatypeFactory.newXMLGregorianCalendar(vcGregorianCalendar);
         timeFilter.setBeginTime(vcTime);
         filterSpec.setTime(timeFilter);
         log.trace("VC time {}", vcTime);
      } catch (DatatypeConfigurationException e) {
         // If no DatatypeFactory is available, the check reports no recent event instead of
         // failing.
         log.warn("Ignoring Scale out events query");
         return false;
      }

      // Filter by target cluster alone
      EventFilterSpecByEntity entity = new EventFilterSpecByEntity();
      entity.setEntity(MoType.CLUSTER_COMPUTE_RESOURCE.getMoRef(clusterMoid));
      // SELF limits events to the cluster entity itself, not its children.
      entity.setRecursion(EventFilterSpecRecursionOption.SELF);
      filterSpec.setEntity(entity);

      List<Event> edrsEvents = getService().queryEvents(eventManager, filterSpec);

      // A single matching event is enough to count as a recent scale-out.
      if (CollectionUtils.isNotEmpty(edrsEvents)) {
         log.debug("Seen {} EDRS Scale out events for {} in the last 11 mins",
               edrsEvents.size(), clusterMoid);
         return true;
      } else {
         return false;
      }
   }

   public ManagedObjectReference getRoot() throws CPVcConnectionException, CPInternalErrorException {
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getRoot();
      }
   }

   /**
    * Initialize the cache with given spec fetching the initial VC data.
    *
    * @param spec
    *           Spec to specify what subset of VC data to cache on initialization.
    * @return The retrieved object contents.
    */
   public ObjectContent[] initializeCache(final PropertyFilterSpec spec) throws CPVcSubsystemException, CPVcException {
      Assert.notNull(spec, "Spec cannot be null");
      // The single spec goes through the same retry path as other property reads.
      return callVcMethod(() -> retrieveProperties(Arrays.asList(spec)),
                          new VcOperationContext(VcOperationContext.VcOperation.RetrieveProperties));
   }

   public VimClientConfig getVcConfig() {
      return vimConfig;
   }

   /**
    * Fetches properties for multiple managed objects of the same type.
    *
    * @param moids
    *           Set of moids of the same type
    * @param moType
    *           Managed object type of each moid
    * @param properties
    *           Properties to be fetched on each managed object
    * @param reportMissingObjects
    *           Flag which specifies if missing objects need to be reported in the results
    * @return Fetched object contents for each object
    */
   private ObjectContent[] getObjectProperties(Set<String> moids,
                                               MoType moType,
                                               String[] properties,
                                               boolean reportMissingObjects)
      throws CPVcSubsystemException, CPVcException {
      Assert.notNullOrEmpty(moids, "Object moids should not be null or empty.");
      Assert.notNullOrEmpty(properties, "No property to get value for.");

      // Create property spec
      final PropertySpec pSpec = new PropertySpec();
      // Only the listed paths are fetched, not all properties of the type.
      pSpec.setAll(false);
      pSpec.setType(moType.toString());
      pSpec.getPathSet().addAll(Arrays.asList(properties));

      // Create list of specs
      final List<PropertyFilterSpec> specs = new ArrayList<PropertyFilterSpec>();
      // One filter spec per moid, all sent in a single retrieveProperties call, so a failure
      // retries the whole batch. All specs share the one PropertySpec built above.
      for (String moid : moids) {
         PropertyFilterSpec spec = new PropertyFilterSpec();
         spec.getPropSet().addAll(Arrays.asList(pSpec));
         spec.getObjectSet().addAll(Arrays.asList(new ObjectSpec()));
         spec.getObjectSet().get(0).setObj(moType.getMoRef(moid));
         spec.getObjectSet().get(0).setSkip(false);
         spec.setReportMissingObjectsInResults(reportMissingObjects);
         specs.add(spec);
      }

      return callVcMethod(() -> retrieveProperties(specs),
            new VcOperationContext(VcOperationContext.VcOperation.RetrieveProperties));
   }

   /**
    * Fetches one or more properties of an existing management object.
    *
    * @param moObject
    *           Reference to the existing management object
    * @param properties
    *           dot-separated path names for the properties to be fetched.
    * @return The object contents with the fetched property values.
    */
   private ObjectContent[] getObjectProperties(ManagedObjectReference moObject,
                                                String[] properties)
      throws CPVcSubsystemException, CPVcException {
      Assert.notNull(moObject, "Object MORef should not be null.");
      Assert.notNullOrEmpty(properties, "No property to get value for.");

      if (log.isDebugEnabled()) {
         log.debug("Fetching " + properties.length + " properties for moid=" + moObject.getValue());
         if (log.isTraceEnabled()) {
            for (String property : properties) {
               log.trace("Getting property " + property + " of object moid " + moObject.getValue());
            }
         }
      }

      // Create property spec
      final PropertyFilterSpec spec = new PropertyFilterSpec();
      spec.getPropSet().addAll(Arrays.asList(new PropertySpec()));
      // Only the named paths of this one object are fetched.
      spec.getPropSet().get(0).setAll(false);
      spec.getPropSet().get(0).setType(moObject.getType());
      spec.getPropSet().get(0).getPathSet().addAll(Arrays.asList(properties));

      spec.getObjectSet().addAll(Arrays.asList(new ObjectSpec()));
      spec.getObjectSet().get(0).setObj(moObject);
      spec.getObjectSet().get(0).setSkip(false);

      return callVcMethod(() ->
                                retrieveProperties(Arrays.asList(spec)),
                          new VcOperationContext(VcOperationContext.VcOperation.RetrieveProperties, moObject));
   }

   /*
    * Get the ManagedObjectReference to PropertyCollector Manager Object
    */
   public ManagedObjectReference getPropCol()
      throws CPVcConnectionException, CPInternalErrorException {
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getPropCol();
      }
   }

   /**
    * This method encapsulates all the required wrappers for the retrieveProperties call.
    *
    * @param specs
    */
   private ObjectContent[] retrieveProperties(List<PropertyFilterSpec> specs) throws Exception {
      Assert.that(specs != null, "Invalid property filter spec.");

      List<ObjectContent> objs = null;
      objs = getService().retrieveProperties(getPropCol(), specs);
      // A null result becomes an empty array, so callers only need a length check.
      if (objs == null) {
         return new ObjectContent[] {};
      }

      for (ObjectContent obj : objs) {
         if (obj.getMissingSet() == null) {
            continue;
         }
         for (MissingProperty missingProperty : obj.getMissingSet()) {
            // A NotAuthenticated fault on a missing property is thrown as a MethodFaultFaultMsg,
            // and the first one found ends the call. The handler in callVcMethod then deals with
            // it as a VC fault, instead of the caller getting a result with the property silently
            // absent. Other missing-property faults stay in the returned contents.
            NotAuthenticated vcFault = missingProperty.getFault().getFault() instanceof NotAuthenticated ?
                  (NotAuthenticated) missingProperty.getFault().getFault() : null;

            if (vcFault != null) {
               throw new MethodFaultFaultMsg("MethodFault found.", vcFault);
            }
         }
      }

      return objs.toArray(new ObjectContent[] {});
   }

   public void shutdown() {
      if (log.isDebugEnabled()) {
         log.debug("Starting shutdown of MiniVcSubsystem with VC URL : " + vimConfig.getServiceUrl() + " and User : "
               + vimConfig.getUsername());
      }

      // The flag is set first, so handlers created or invoked from now on fail their assertion
      // before the connection is torn down.
      synchronized (padLock) {
         shutdownInitiated = true;
      }

      synchronized (padLock) {
         try {
            log.debug("Start to disconnect vimConnection");
            disconnect();
         } catch (Exception e) {
            log.warn("Failed to disconnect to the VC server at: " + getVcConfig().getServiceUrl() + " with user: " + getVcConfig().getUsername());
         } finally {
            // The field is cleared even when disconnect fails, so no later call reaches the old
            // connection through it.
            vimConnection = null;
            if (log.isDebugEnabled()) {
               log.debug("MiniVcSubsystem with URL : " + vimConfig.getServiceUrl() + " and User : " + vimConfig.getUsername()
                           + " has been shutdown.");
            }
         }
      }
   }
}
