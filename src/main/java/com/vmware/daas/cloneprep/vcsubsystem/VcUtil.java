/*
 * Gathers static helpers used around calls to the VC server: string handling for datastore paths
 * such as "[ds1] vm/disk.vmdk", sorting exceptions from a VC call into a ProcessExceptionResult
 * that tells the caller whether to reconnect, retry or throw, and builders for vim25 request
 * objects. Fault extraction runs through getMethodFault, which for SOAP faults unmarshals the
 * fault detail with the shared jaxbContext built in the static block; processVimException and
 * getMethodFaultMessage both rely on it. The network helpers clone the replica VM's first ethernet
 * card by serialization in copy, rebind its backing and place it in an EDIT device spec. The
 * cluster helpers read a cluster's config once, then build DAS and DRS per-VM overrides that
 * disable restart and DRS for parent VMs not yet set that way, and reconfigRequired reports
 * whether such a spec holds any per-VM change.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.cache.CPDvs;
import com.vmware.daas.cloneprep.cache.CPDvsPortGroup;
import com.vmware.daas.cloneprep.cache.CPNetwork;
import com.vmware.daas.cloneprep.cache.CPOpaqueNetwork;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.CPRuntimeException;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcObjectNotFoundException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.ArrayUpdateOperation;
import com.vmware.vim25hic.ClusterConfigInfo;
import com.vmware.vim25hic.ClusterConfigSpecEx;
import com.vmware.vim25hic.ClusterDasConfigInfo;
import com.vmware.vim25hic.ClusterDasVmConfigInfo;
import com.vmware.vim25hic.ClusterDasVmConfigSpec;
import com.vmware.vim25hic.ClusterDasVmSettings;
import com.vmware.vim25hic.ClusterDrsVmConfigInfo;
import com.vmware.vim25hic.ClusterDrsVmConfigSpec;
import com.vmware.vim25hic.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25hic.LocalizableMessage;
import com.vmware.vim25hic.ManagedObjectNotFound;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.MethodFault;
import com.vmware.vim25hic.MethodFaultFaultMsg;
import com.vmware.vim25hic.NotAuthenticated;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.SelectionSpec;
import com.vmware.vim25hic.TraversalSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25hic.VirtualEthernetCard;
import com.vmware.vim25hic.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25hic.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25hic.VirtualEthernetCardOpaqueNetworkBackingInfo;
import com.vmware.vim25hic.VirtualIDEController;
import com.vmware.vim25hic.VirtualMachineDefinedProfileSpec;
import com.vmware.vim25hic.VirtualMachineProfileSpec;
import com.vmware.vim25hic.VirtualSCSIController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Static helper methods
 */
public final class VcUtil {
    /**
     * Holder for one device spec plus two network lists; both lists start empty rather than null,
     * so callers can add to them at once.
     */
    public static final class NetworkConfigInstruction {
        public VirtualDeviceConfigSpec vdc;
        public List<CPNetwork> reservedNetworks = new ArrayList<>();
        public List<CPNetwork> unreservedNetworks = new ArrayList<>();
    }

    /**
     * Prefix of a distributed port group managed object id, tested by isMoidDvsPortGroup.
     */
    public static final String DVS_PORTGROUP_MOID_PREFIX = "dvportgroup-";
    /**
     * Prefix of an opaque network managed object id, tested by isMoidOpaqueNetwork.
     */
    public static final String OPAQUE_NETWORK_MOID_PREFIX = "network-o";

    /**
     * Outcome chosen by processVimException for an exception from a VC call; the caller acts on it
     * by reconnecting, retrying on the same connection or throwing the matching exception type.
     */
    public enum ProcessExceptionResult {
        /**
         * Reconnect to the vc
         */
        TryReconnect,

        /**
         * Retry the operation on the same connection
         */
        RetryOperationOnSameConnection,

        /**
         * Throw a CPConnectionException
         */
        ThrowSimConnectionException,

        /**
         * Unhandled exception from the communication with the VC server.
         */
        ThrowSimVcSubsystemException,

        /**
         * VC server invalid certificate
         */
        ThrowSimVcInvalidCertificateException,

        /**
         * VC Runtime Exception.
         */
        ThrowRuntimeException,

        /**
         * A non CpExecption is encountered and a CpRuntimeException should be thrown. Encapsulate the original exception.
         */
        ThrowEncapsulatedRuntimeException,

        /**
         * The received data are not the expected data. Cannot retry.
         */
        ThrowUnexpectedResultException
    }

    /**
     * Controller classes accepted by isSupportedControllerType; matching is by isAssignableFrom,
     * so subclasses of these two also count.
     */
    private static final Class<?>[] mSupportedControllerTypes = new Class<?>[] {
        VirtualSCSIController.class,
        VirtualIDEController.class
    };

    private static final Logger mLog = Logger.getLogger(VcUtil.class);

    // Soap fault code received when we get an expired session id.
    public static final String NOT_AUTHENTICATED_SOAP_FAULT = "NotAuthenticatedFault";

    // Soap fault code received when we get a canceled operation.
    public static final String REQUEST_CANCELED_FAULT = "RequestCanceledFault";

    // Mac addresses
    public static final String MAC_ADDRESS_TYPE_MANAUL = "manual";
    /**
     * Address type set on a cloned ethernet card when no MAC address is passed in;
     * MAC_ADDRESS_TYPE_MANAUL is used when one is.
     */
    public static final String MAC_ADDRESS_TYPE_ASSIGNED = "assigned";

    /**
     * Inserted just before ".vmdk" by getDeltaDisk and removed by getVirtualDiskFromDeltaDisk, so
     * the two methods are inverses.
     */
    private static final String DELTA_DISK_SUFFIX = "-delta";

    /**
     * StringUtils.startsWith returns false for a null moid instead of throwing.
     */
    public static boolean isMoidDvsPortGroup(String moid) {
        return StringUtils.startsWith(moid, DVS_PORTGROUP_MOID_PREFIX);
    }

    public static boolean isMoidOpaqueNetwork(String moid) {
        return StringUtils.startsWith(moid, OPAQUE_NETWORK_MOID_PREFIX);
    }

    /**
     * Builds the delta disk name by cutting at the last ".vmdk" and adding "-delta.vmdk", e.g.
     * "[ds1] vm/disk.vmdk" becomes "[ds1] vm/disk-delta.vmdk"; any text after that last ".vmdk" is
     * dropped.
     */
    public static String getDeltaDisk(String virtualDiskFileName) throws CPException {
        Assert.notNullOrEmpty(virtualDiskFileName, "The virtual disk cannot be null or empty.");

        int vmdkIndex = virtualDiskFileName.lastIndexOf(".vmdk");
        Assert.that(vmdkIndex >= 0, "The virtual disk does not have vmdk extension");

        final StringBuilder sb = new StringBuilder(virtualDiskFileName.substring(0, vmdkIndex));

        sb.append(DELTA_DISK_SUFFIX);
        sb.append(".vmdk");

        return sb.toString();
    }

    /**
     * Reverses getDeltaDisk by cutting at the last "-delta.vmdk" and adding ".vmdk", e.g. "[ds1]
     * vm/disk-delta.vmdk" becomes "[ds1] vm/disk.vmdk"; a name without "-delta.vmdk" fails the
     * assertion.
     */
    public static String getVirtualDiskFromDeltaDisk(String deltaDiskFileName) throws CPException {
        Assert.notNullOrEmpty(deltaDiskFileName, "The delta disk cannot be null or empty.");

        final int index = deltaDiskFileName.lastIndexOf(DELTA_DISK_SUFFIX + ".vmdk");
        Assert.that(index >= 0, "The virtual disk does not have vmdk extension");

        final StringBuilder sb = new StringBuilder(deltaDiskFileName.substring(0, index));

        sb.append(".vmdk");

        return sb.toString();
    }

    /**
     * Requires a name ending in ".vmdk" and delegates to getDirectory, so "[ds1] vm/disk.vmdk"
     * gives "[ds1] vm/".
     */
    public static String getVirtualDiskDirectory(String virtualDiskFileName) {
        Assert.that(virtualDiskFileName.endsWith(".vmdk"),
                "The virtual disk does not have vmdk extension");
        return getDirectory(virtualDiskFileName);
    }

    /**
     * Requires a name ending in ".vmx" and returns its directory through getDirectory, keeping the
     * trailing slash or closing bracket.
     */
    public static String getVirtualMachineDirectory(String vmxFileName) throws CPException {

        Assert.that(vmxFileName.endsWith(".vmx"),
                "The virtual machine does not have vmdk extension");
        return getDirectory(vmxFileName);
    }

    /**
     * Get the directory of a file given by its datastore path.
     * @param dsPathName datastore full path of the file
     * @return the directory portion, including the trailing slash or closing bracket
     */
    public static String getDirectory(String dsPathName) {
        Assert.notNullOrEmpty(dsPathName, "The file path cannot be null or empty.");
        final int lastSlashPosition = dsPathName.lastIndexOf("/");
        // Used only when the path has no slash, i.e. the file sits at the datastore root.
        final int datastoreEndPosition = dsPathName.lastIndexOf("]");

        String diskDir = StringUtils.EMPTY;
        if (lastSlashPosition >= 0) {
            // e.g. [datastore1] folder/file -> everything up to and including the last slash
            diskDir = dsPathName.substring(0, lastSlashPosition + 1).trim();
        } else if (datastoreEndPosition >= 0) {
            // Root file case, e.g. "[ds1] disk.vmdk" gives "[ds1]"; unlike the slash case this
            // result is not trimmed.
            diskDir = dsPathName.substring(0, datastoreEndPosition + 1);
        } else {
            // A path with neither a slash nor a closing bracket cannot be split, so the assertion
            // fails instead of returning an empty string.
            Assert.fail("Invalid disk path: " + dsPathName);
        }

        return diskDir;
    }

    /**
     * Returns only the folder part between the datastore bracket and the last slash, e.g. "[ds1]
     * a/b/disk.vmdk" gives "a/b"; a file at the root or a name without a bracket gives an empty
     * string.
     */
    public static String getDirectoryName(String fileName) throws CPException {
        Assert.notNullOrEmpty(fileName, "The file name cannot be null or empty.");

        final int lastSlashPosition = fileName.lastIndexOf("/");

        final int datastoreEndPosition = fileName.lastIndexOf("]");

        // The slash must come after the bracket, so a slash inside the datastore name alone does
        // not yield a folder.
        if (datastoreEndPosition >= 0 && lastSlashPosition >= 0 && lastSlashPosition >= datastoreEndPosition) {
            return fileName.substring(datastoreEndPosition + 1, lastSlashPosition).trim();
        } else {
            return StringUtils.EMPTY;
        }
    }

    /**
     * Returns just the file name, trimmed, e.g. "[ds1] a/disk.vmdk" or "[ds1] disk.vmdk" both give
     * "disk.vmdk"; the name must end in ".vmdk".
     */
    public static String getVirtualDiskFile(String virtualDiskFileName) {
        Assert.notNullOrEmpty(virtualDiskFileName, "The virtual disk file cannot be null or empty.");
        Assert.that(virtualDiskFileName.endsWith(".vmdk"));

        // [datastore1] subfolder2/subfolder1/vmdk.vmdk
        final int lastSlashPosition = virtualDiskFileName.lastIndexOf("/");

        // [datastore1] vmdk.vmdk
        final int datastoreEndPosition = virtualDiskFileName.lastIndexOf("]");

        String fileName = StringUtils.EMPTY;
        if (lastSlashPosition >= 0) {
            // the file name is after the last slash
            fileName = virtualDiskFileName.substring(lastSlashPosition + 1).trim();
        } else if (datastoreEndPosition >= 0) {
            fileName = virtualDiskFileName.substring(datastoreEndPosition + 1).trim();
        } else {
            Assert.fail("Invalid disk file name: " + virtualDiskFileName);
        }

        return fileName;
    }

    /**
     * True when, after trimming and dropping one trailing slash, the path ends with the datastore
     * bracket: "[ds1]/" gives true, "[ds1] vm/" gives false.
     */
    public static boolean isPathAtRootOfDatastore(String path) throws CPException {
        Assert.notNullOrEmpty(path, "The path cannot be null or empty.");
        path = path.trim();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - "/".length());
        }

        return path.endsWith("]");
    }

    /**
     * Wraps a VC fault in the project exception type; ManagedObjectNotFound gets the subtype and
     * the missing object's id appended, e.g. "Get VM" becomes "Get VM::vm-42 not found".
     */
    public static CPVcSubsystemException toVcSubsystemException(String msg,
            MethodFault vcFault, Throwable t, VcOperationContext vcOperationContext) {
        Assert.notNull(vcFault, "MethodFault cannot be null");

        if (vcFault instanceof ManagedObjectNotFound) {
            msg = msg + "::"
                + ((ManagedObjectNotFound)vcFault).getObj().getValue()
                + " not found";
            return new CPVcObjectNotFoundException(msg, vcFault, t, vcOperationContext);
        } else {
            return new CPVcSubsystemException(msg, vcFault, t, vcOperationContext);
        }
    }

    /**
     * Process exception received by VCOperationThread, and return result.
     */
    public static ProcessExceptionResult processVimException(Exception e) {
        // Every branch below assigns ret or throws, so this starting value is never what decides
        // the result.
        ProcessExceptionResult ret = ProcessExceptionResult.TryReconnect;

        // Non-null only for generated fault messages, MethodFaultFaultMsg or a SOAP fault whose
        // detail could be unmarshalled, so the SOAPFaultException branch further down is reached
        // only when that unmarshalling failed.
        MethodFault fault = getMethodFault(e);
        // Checked before the general MethodFault branch because NotAuthenticated is itself a
        // MethodFault; an expired session is handled by logging in again rather than by failing
        // the operation.
        if (fault instanceof NotAuthenticated) {
            // Do Login
            mLog.warn("NotAuthenticated exception is caught. Will try to reconnect.");
            ret = ProcessExceptionResult.TryReconnect;
        } else if (fault instanceof MethodFault) {
            // Task failed on the server.
            MethodFault methodFault = (MethodFault)fault;
            mLog.warn((methodFault == null ? "" : methodFault.getClass().getName()) +
                " fault was thrown by the VC server. " + getMethodFaultMessage(fault, e));
            // Any other server-side fault is reported to the caller instead of being retried.
            ret = ProcessExceptionResult.ThrowSimVcSubsystemException;
        } else if (e instanceof SOAPFaultException) {
            if (e.getCause() instanceof SSLHandshakeException) {
                mLog.warn("VC server SSLHandshakeException: " + e.getCause().getMessage());
                ret = ProcessExceptionResult.ThrowSimVcInvalidCertificateException;
            } else {
                mLog.warn("Unknown type of SOAPFaultException." + e.getMessage() + " Will retry.");
                ret = ProcessExceptionResult.TryReconnect;
            }
        } else if (e instanceof WebServiceException) {
            // Timeouts, name lookup failures and socket errors are treated as transient network
            // problems that do not need a new session.
            if (e.getCause() instanceof InterruptedIOException || e.getCause() instanceof UnknownHostException
                    || e.getCause() instanceof SocketException) {
                // Connectivity issue; retry on the same connection instead of spawning a new one.
                mLog.warn("VC connectivity issue : " + e.getCause().getMessage());
                ret = ProcessExceptionResult.RetryOperationOnSameConnection;
            } else {
                mLog.warn("VC Runtime Exception. " + e.getMessage());
                ret = ProcessExceptionResult.ThrowEncapsulatedRuntimeException;
            }
        } else if (e instanceof CPVcConnectionException) {
            mLog.warn("VC connection exception. Will try to reconnect. " + e.getMessage());
            ret = ProcessExceptionResult.TryReconnect;
        } else if (e instanceof CPVcUnexpectedResultException) {
            mLog.warn("VC unexpected result. " + e.getMessage());
            ret = ProcessExceptionResult.ThrowUnexpectedResultException;
        } else if (e instanceof CPRuntimeException) {
            mLog.warn("VC Runtime Exception. " + e.getMessage());
            ret = ProcessExceptionResult.ThrowRuntimeException;
        } else {
            mLog.warn("Received an unknown exception after a VC call." + e);

            // If there is an IOException, we can still retry.
            if (e instanceof IOException) {
                // The connection is still valid, retry on the same connection
                ret = ProcessExceptionResult.RetryOperationOnSameConnection;
            } else {
                // Exceptions that fit none of the known kinds and are not IOExceptions are
                // escalated here instead of being returned as a result.
                throw new CPInternalErrorException("An uknown error returned from the VC: " + e.getMessage());
            }
        }

        return ret;
    }

    /**
     * Wraps a datastore name in brackets, e.g. "ds1" becomes "[ds1]", the root form getDirectory
     * and isPathAtRootOfDatastore recognise.
     */
    public static String makeDsPathFromDsName(String dsName) {
        Assert.that(StringUtils.isNotEmpty(dsName));
        return "[" + dsName + "]";
    }

    public static boolean isVirtualDiskFile(String fileName) {
        Assert.notNullOrEmpty(fileName, "fileName cannot be null or empty");

        return fileName.endsWith(".vmdk");
    }

    /**
     * True when controllerType is one of the listed controller classes or a subclass of one; a
     * null argument makes isAssignableFrom throw.
     */
    public static boolean isSupportedControllerType(Class<?> controllerType) {

        for (Class<?> supportedTypes : mSupportedControllerTypes) {
            if (supportedTypes.isAssignableFrom(controllerType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no profile id the shared immutable empty list is returned, so callers must not add to
     * it; otherwise the list holds one defined-profile spec.
     */
    public static List<VirtualMachineProfileSpec> constructProfileSpecs(String profileId) {
        List<VirtualMachineProfileSpec> profileSpecs = Collections.emptyList();
        if (!StringUtils.isEmpty(profileId)) {
            profileSpecs = new ArrayList<>();
            VirtualMachineDefinedProfileSpec definedProfileSpec = new VirtualMachineDefinedProfileSpec();
            definedProfileSpec.setProfileId(profileId);
            profileSpecs.add(definedProfileSpec);
        }

        return profileSpecs;
    }

    /**
     * Turns each map entry into an OptionValue keyed by the enum's toString; a null or empty map
     * gives the immutable empty list, and the order follows the map's iteration order.
     */
    public static List<OptionValue> constructExtraConfigs(Map<VcConstants.ExtraConfigKey, String> extraConfigMap) {
        List<OptionValue> extraConfig = Collections.emptyList();
        if (extraConfigMap != null && !extraConfigMap.isEmpty()) {
            extraConfig = new ArrayList<>();

            int i = 0;
            for (Map.Entry<VcConstants.ExtraConfigKey, String> entry : extraConfigMap.entrySet()) {
                final OptionValue optVal = new OptionValue();
                optVal.setKey(entry.getKey().toString());
                optVal.setValue(entry.getValue());
                extraConfig.add(optVal);
            }
        }

        return extraConfig;
    }

    /**
     * Starts a mutable extra-config map holding this process's clone-prep UUID from the thread's
     * ClonePrepContext, so callers can add further keys before passing it to
     * constructExtraConfigs.
     */
    public static Map<VcConstants.ExtraConfigKey, String> seedClonePrepExtraConfig() {
        Map<VcConstants.ExtraConfigKey, String> map = new HashMap<>();

        final String clonePrepUuid = ClonePrepContext.get().getClonePrepUuid();
        Assert.notNull(clonePrepUuid, "clonePrep's UUID is null");

        map.put(VcConstants.ExtraConfigKey.CP_CLIENT_UUID, clonePrepUuid);

        return map;
    }

    /**
     * Property collector spec for one managed type; paths must be non-null because Arrays.asList
     * is applied to it.
     */
    public static PropertySpec newPropertySpec(String type, Boolean all, String[] paths) {
        PropertySpec spec = new PropertySpec();
        spec.setType(type);
        spec.setAll(all);
        spec.getPathSet().addAll(Arrays.asList(paths));
        return spec;
    }

    public static SelectionSpec newSelectionSpec(String name) {
        SelectionSpec spec = new SelectionSpec();
        spec.setName(name);
        return spec;
    }

    /**
     * Traversal spec that follows path from objects of type and continues with the given selection
     * specs; selectSpecs must be non-null.
     */
    public static TraversalSpec newTraversalSpec(String name, String type,
            String path, Boolean skip, SelectionSpec[] selectSpecs) {
        TraversalSpec spec = new TraversalSpec();
        spec.setName(name);
        spec.setType(type);
        spec.setPath(path);
        spec.setSkip(skip);
        spec.getSelectSet().addAll(Arrays.asList(selectSpecs));
        return spec;
    }

    /**
     * Prefers the VC fault's localized messages; with no fault, falls back to the cause's message,
     * or to the exception's own message when there is no cause.
     */
    public static String getMethodFaultMessage(Exception e) {
        if (e == null) {
            return "e is null";
        }

        MethodFault fault = getMethodFault(e);
        if (fault == null) {
            return e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
        } else {
            return getMethodFaultMessage(fault, e);
        }
    }

    /**
     * Appends the fault's messages, joined by commas, directly after t's message with no
     * separator, e.g. "Failed" plus "a" and "b" gives "Faileda,b"; a null message from t becomes
     * the text "null" when fault messages follow.
     */
    public static String getMethodFaultMessage(MethodFault fault, Throwable t) {
        if (fault == null && t == null) {
            return "fault and t are null";
        } else {
            String faultString = (t == null ? "" : t.getMessage());
            if (fault != null) {
                List<LocalizableMessage> messages = fault.getFaultMessage();
                if (messages != null && !messages.isEmpty()) {
                    StringJoiner sj = new StringJoiner(",");
                    for (LocalizableMessage message : messages) {
                        sj.add(message.getMessage());
                    }
                    faultString += sj.toString();
                }
            }
            // Only reached as null when t's message is null and the fault has no messages, which
            // is then mapped to an empty string.
            return (faultString == null ? "" : faultString);
        }
    }

    /**
     * Extracts the vim25 fault carried by an exception, returning null when there is none or when
     * extraction throws, so callers never see an exception from here.
     */
    public static MethodFault getMethodFault(Exception e) {
        try {
            MethodFault fault = null;
            // Matches by class name, so any generated "...FaultMsg" class is handled through its
            // getFaultInfo accessor via reflection; MethodFaultFaultMsg itself also ends this way,
            // so the later instanceof branch only catches subclasses with other names.
            if (e.getClass().getName().endsWith("FaultMsg")) {
                // Generated fault messages expose the fault through getFaultInfo()
                Method getFaultMtd = e.getClass().getMethod("getFaultInfo", (Class[])null);
                fault = (MethodFault)getFaultMtd.invoke(e, (Object[])null);
            } else if (e instanceof SOAPFaultException) {
                fault = getMethodFault((SOAPFaultException)e);
            } else if (e instanceof MethodFaultFaultMsg) {
                fault = ((MethodFaultFaultMsg)e).getFaultInfo();
            }
            return fault;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Unmarshals the first child of the SOAP fault detail with the shared jaxbContext; a JAXB
     * failure gives null, and a detail that is not a MethodFault is wrapped in a plain MethodFault
     * carrying the SOAP fault string as its message.
     */
    public static MethodFault getMethodFault(SOAPFaultException ex) {
        Object obj = null;
        MethodFault result = null;
        try {
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            JAXBElement elem = (JAXBElement)unmarshaller.unmarshal(ex.getFault().getDetail().getFirstChild());
            obj = elem.getValue();

        } catch (JAXBException e) {
            return result;
        }
        if (obj instanceof MethodFault) {
            result = (MethodFault)obj;
        } else {
            // No MethodFault Found in SOAPFaultException
            // Create a MethodFault object with error message.
            LocalizableMessage msg = new LocalizableMessage();
            msg.setMessage("No MethodFault Found in SOAPFaultException. Fault: "
                    + ex.getFault().getFaultString());
            result = new MethodFault();
            result.getFaultMessage().add(msg);
        }

        return result;
    }

    /**
     * Same unmarshalling as getMethodFault but returns whatever object the detail holds and lets
     * every failure propagate to the caller.
     */
    public static Object getSoapFaultObject(SOAPFaultException ex) throws Exception {
        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        JAXBElement<?> elem = (JAXBElement)unmarshaller.unmarshal(ex.getFault().getDetail().getFirstChild());
        Object obj = elem.getValue();
        return obj;
    }

    /**
     * Keeps the instant but returns a Calendar in the JVM's default time zone rather than the zone
     * held by xc.
     */
    public static Calendar fromXMLGregorianCalendar(XMLGregorianCalendar xc)
            throws DatatypeConfigurationException {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(xc.toGregorianCalendar().getTimeInMillis());
        return c;
    }

    /**
     * Converts through a GregorianCalendar in the default zone; returns null if no DatatypeFactory
     * can be created.
     */
    public static XMLGregorianCalendar toXMLGregorianCalendar(Calendar c) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(c.getTimeInMillis());
        try {
            XMLGregorianCalendar xc = DatatypeFactory.newInstance()
                    .newXMLGregorianCalendar(gc);
            return xc;
        } catch (DatatypeConfigurationException e) {
            return null;
        }
    }

    /*
     * The easiest way to deep copy a java object.
     * Causes the object graph to be serialized
     */
    public static final VirtualEthernetCard copy(VirtualEthernetCard vec) throws CPException {
        // Deep copy by a serialization round trip, so the card and everything it refers to must be
        // Serializable, and the copy shares no objects with vec; a serialization failure surfaces
        // as a CPException.
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(vec);
            bais = new ByteArrayInputStream(baos.toByteArray());
            ois = new ObjectInputStream(bais);
            return (VirtualEthernetCard)ois.readObject();
        } catch (IOException ioe) {
            mLog.error("Failed to copy VirtualEthernetCard", ioe);
            throw new CPException(ioe);
        } catch (ClassNotFoundException cnfe) {
            mLog.error("Failed to copy VirtualEthernetCard", cnfe);
            throw new CPException(cnfe);
        } finally {
            // Streams are closed in reverse order of creation; because closeStream can throw a
            // CPException here, such a close failure replaces any exception already leaving the
            // try block.
            closeStream(ois);
            closeStream(bais);
            closeStream(oos);
            closeStream(baos);
        }
    }

    @Deprecated
    public static final String getNetworkId(CPVirtualMachine vm, IVcSubsystem mVcSubsystem) throws CPException {
        Assert.notNull(vm, "VM is not passed.");
        if (!vm.getNetworkCountMap().isEmpty()) {
            // Using OpaqueNetwork. We can query cache for the opaque network.
            VirtualEthernetCard networkDevice = vm.getFirstEthernetCard(false);
            if (networkDevice == null) {
                throw new CPException("Unable to configure network for VM: "
                                      + vm.getName() + " as no existing ethernet card found for opaque network from the vm.");
            }
            VirtualEthernetCardOpaqueNetworkBackingInfo opaqueNetworkBackingInfoFromReplica =
                    (VirtualEthernetCardOpaqueNetworkBackingInfo)networkDevice.getBacking();
            final String opaqueNetworkId = opaqueNetworkBackingInfoFromReplica.getOpaqueNetworkId();
            final CPOpaqueNetwork opaqueNetwork = mVcSubsystem.getOpaqueNetworkByNetworkId(opaqueNetworkId);
            return opaqueNetwork.getMoid();
        } else {
            VirtualEthernetCard networkDevice = vm.getFirstEthernetCardWithDVSBacking();

            if (networkDevice == null) {
                throw new CPException("Unable to configure network for VM: "
                                      + vm.getName() + " as no existing ethernet card found with DVS portgroup from the vm.");
            }

            VirtualEthernetCardDistributedVirtualPortBackingInfo dvsBackingInfoFromReplica =
                    (VirtualEthernetCardDistributedVirtualPortBackingInfo)networkDevice.getBacking();

            DistributedVirtualSwitchPortConnection existingPort = dvsBackingInfoFromReplica.getPort();

            return existingPort.getPortgroupKey();
        }
    }

    /**
     * Resolves each moid through the VC subsystem, keeping input order; ids that resolve to null
     * or whose lookup fails are logged and skipped, so the result may be shorter than the input.
     */
    public static final List<CPNetwork> constructNetworks(String[] networkMoIds, IVcSubsystem mVcSubsystem) {
        List<CPNetwork> networkList = new ArrayList<>();

        Assert.notNull(networkMoIds, "networkMoIds is null.");
        for (final String networkId : networkMoIds) {
            try {
                final CPNetwork network = mVcSubsystem.getNetworkByMoid(networkId);
                if (network == null) {
                    mLog.warn("Unsupported network id: " + networkId + " is not a supported network");
                } else {
                    networkList.add(network);
                }
            } catch (CPVcException | CPVcSubsystemException e) {
                mLog.error("Failed to get network object.", e);
            }
        }

        return networkList;
    }

    /**
     * Fills the caller's vdcSpec with an EDIT of the replica's first ethernet card, rebound to
     * targetNetwork; the copy keeps the card's existing fields such as its key so the edit applies
     * to that device, and the same vdcSpec object is returned.
     */
    public static final VirtualDeviceConfigSpec createVirtualDeviceConfigSpec(CPVirtualMachine replicaVm,
        IVcSubsystem mVcSubsystem, CPNetwork targetNetwork, String macAdd, VirtualDeviceConfigSpec vdcSpec) throws
        CPException {
        Assert.notNull(replicaVm, "Replica VM is not passed.");
        Assert.notNull(targetNetwork, "targetNetwork is not passed.");
        Assert.notNull(vdcSpec, "vdcSpec can not be null.");

        VirtualEthernetCard newDev = null;
        // The card is looked up without filtering on backing type, so the opaque branch relies on
        // this card already having an opaque backing.
        VirtualEthernetCard replicaNetworkDevice = replicaVm.getFirstEthernetCard(false);

        if (replicaNetworkDevice == null) {
            throw new CPException("Unable to reconfigure network as no existing ethernet card found with DVS or "
                    + "OpaqueNetwork from the replica vm.");
        }

        // We have to copy the virtual device from the replica vm, using
        // the existing fields
        newDev = copy(replicaNetworkDevice);

        // DVS
        if (targetNetwork instanceof CPDvsPortGroup) {
            CPDvsPortGroup targetPg = (CPDvsPortGroup)targetNetwork;
            // Construct the dvs backing info.
            DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
            port.setPortgroupKey(targetPg.getPortGroupKey());
            // The switch UUID comes from a VC subsystem lookup of the port group's DVS, since the
            // port group object carries only the DVS moid.
            final CPDvs dvs = mVcSubsystem.getDvsByMoid(targetPg.getDvsMoid());
            port.setSwitchUuid(dvs.getUuid());

            VirtualEthernetCardDistributedVirtualPortBackingInfo dvsBackingInfo =
                new VirtualEthernetCardDistributedVirtualPortBackingInfo();
            dvsBackingInfo.setPort(port);
            // For port groups whose backing type is "nsx", the external id copied from the replica
            // is cleared before the new backing is set.
            if ("nsx".equalsIgnoreCase(targetPg.getBackingType())) {
                newDev.setExternalId(null);
            }
            newDev.setBacking(dvsBackingInfo);
        } else if (targetNetwork instanceof CPOpaqueNetwork) {
            // opaque network
            CPOpaqueNetwork opaqueNetwork = (CPOpaqueNetwork)targetNetwork;

            // The opaque branch keeps the copied backing object and only swaps its network id, so
            // the replica card must already be opaque-backed or the cast fails.
            newDev.setExternalId(null);
            VirtualEthernetCardOpaqueNetworkBackingInfo  opaqueNetworkBackingInfo =
                    (VirtualEthernetCardOpaqueNetworkBackingInfo)newDev.getBacking();
            Assert.that(opaqueNetworkBackingInfo != null, "Backing info in the opaque network is missing.");
            opaqueNetworkBackingInfo.setOpaqueNetworkId(opaqueNetwork.getNetworkId());
        } else {
            // Any other CPNetwork subtype stops here through the assertion.
            Assert.that(false, "We only support DvsPortGroup and OpaqueNetwork as the target network for instant clones");
        }

        // Connect device
        newDev.getConnectable().setConnected(true);

        // A given MAC is applied with the manual type; with null, the copied MAC field is left as
        // is and the type is set to assigned.
        if (macAdd != null) {
            newDev.setMacAddress(macAdd);
            newDev.setAddressType(MAC_ADDRESS_TYPE_MANAUL);
        } else {
            newDev.setAddressType(MAC_ADDRESS_TYPE_ASSIGNED);
        }

        vdcSpec.setOperation(VirtualDeviceConfigSpecOperation.EDIT);
        vdcSpec.setDevice(newDev);

        return vdcSpec;
    }

    /**
     * Standard-switch variant: same copy, connect and MAC handling as
     * createVirtualDeviceConfigSpec, but the new backing only carries over the replica's network
     * device name, and the replica's backing must be a VirtualEthernetCardNetworkBackingInfo.
     */
    public static final VirtualDeviceConfigSpec createVirtualDeviceConfigSpecForStandardSwitch(
            CPVirtualMachine replicaVm, String macAdd, VirtualDeviceConfigSpec vdcSpec) throws CPException {
        Assert.notNull(replicaVm, "Replica VM is not passed.");
        Assert.notNull(vdcSpec, "vdcSpec can not be null.");

        VirtualEthernetCard newDev = null;

        // Get first Ethernet Card
        VirtualEthernetCard replicaNetworkDevice = replicaVm.getFirstEthernetCard(false);

        if (replicaNetworkDevice == null) {
            throw new CPException("Unable to reconfigure network as no existing ethernet card found in the "
                    + "replica vm.");
        }

        // Copy complete configuration from replica VM
        newDev = copy(replicaNetworkDevice);

        // New network backing that keeps the replica's device name
        VirtualEthernetCardNetworkBackingInfo nicBacking = new VirtualEthernetCardNetworkBackingInfo();
        VirtualEthernetCardNetworkBackingInfo replicaNicBacking =
            (VirtualEthernetCardNetworkBackingInfo)replicaNetworkDevice.getBacking();
        nicBacking.setDeviceName(replicaNicBacking.getDeviceName());

        newDev.setBacking(nicBacking);

        newDev.getConnectable().setConnected(true);

        if (macAdd != null) {
            newDev.setMacAddress(macAdd);
            newDev.setAddressType(MAC_ADDRESS_TYPE_MANAUL);
        } else {
            newDev.setAddressType(MAC_ADDRESS_TYPE_ASSIGNED);
        }

        vdcSpec.setOperation(VirtualDeviceConfigSpecOperation.EDIT);
        vdcSpec.setDevice(newDev);

        return vdcSpec;
    }

    /**
     * Takes the card itself rather than the VM, keeps its backing unchanged, clears the external
     * id, connects it and applies the same MAC rule before filling vdcSpec as an EDIT.
     */
    public static final VirtualDeviceConfigSpec createVirtualDeviceConfigSpecForNSXT(
            VirtualEthernetCard replicaNetworkDevice, String macAdd,
            VirtualDeviceConfigSpec vdcSpec) throws CPException {
        Assert.notNull(replicaNetworkDevice, "Replica VM is not passed.");
        Assert.notNull(vdcSpec, "vdcSpec can not be null.");

        if (replicaNetworkDevice == null) {
            throw new CPException("Unable to reconfigure network as no existing ethernet card found for the replica vm.");
        }

        // We have to copy the virtual device from the replica vm, using
        // the existing fields
        VirtualEthernetCard newDev = null;
        newDev = copy(replicaNetworkDevice);

        newDev.setExternalId(null);
        newDev.getConnectable().setConnected(true);

        if (macAdd != null) {
            newDev.setMacAddress(macAdd);
            newDev.setAddressType(MAC_ADDRESS_TYPE_MANAUL);
        } else {
            newDev.setAddressType(MAC_ADDRESS_TYPE_ASSIGNED);
        }

        vdcSpec.setOperation(VirtualDeviceConfigSpecOperation.EDIT);
        vdcSpec.setDevice(newDev);

        return vdcSpec;
    }

    /**
     * Null-tolerant close used by copy; an IOException is rethrown as a CPException with the
     * cause's text in the message.
     */
    private static void closeStream(Closeable stream) throws CPException {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ioe) {
            throw new CPException("Failed to close stream" + ioe);
        }
    }

    /**
     * Shared context for the vim25 package, read by both SOAP fault unmarshalling methods; if
     * creation fails the stack trace is printed and the field stays null.
     */
    public static JAXBContext jaxbContext;
    static {
        try {
            jaxbContext = JAXBContext.newInstance("com.vmware.vim25hic");
        } catch (JAXBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Indexes DAS VM configs by the VM moid in their key; if two entries have the same moid, the
     * later one wins.
     */
    public static final Map<String, ClusterDasVmConfigInfo> getClusterDasVmInfoMap(List<ClusterDasVmConfigInfo>
        dasVmConfigInfoList) {
        Map<String, ClusterDasVmConfigInfo> map = new HashMap<String, ClusterDasVmConfigInfo>();

        for (ClusterDasVmConfigInfo info : dasVmConfigInfoList) {
            map.put(info.getKey().getValue(), info);
        }

        return map;
    }

    /**
     * Same indexing as getClusterDasVmInfoMap for DRS VM configs.
     */
    public static final Map<String, ClusterDrsVmConfigInfo> buildClusterDrsVmInfoMap(
        List<ClusterDrsVmConfigInfo> dasVmConfigInfoList) {
        Map<String, ClusterDrsVmConfigInfo> map = new HashMap<String, ClusterDrsVmConfigInfo>();

        for (ClusterDrsVmConfigInfo info : dasVmConfigInfoList) {
            map.put(info.getKey().getValue(), info);
        }

        return map;
    }

    /**
     * Generate ClusterDasVmConfigInfo and ClusterDasVmConfigSpec for a parent vm.
     * @param parentVmMoId moid of the parent vm
     * @param dasVmInfo existing DAS config of the vm, or null if there is none
     * @return spec that disables restart for the vm
     */
    public static final ClusterDasVmConfigSpec addVmClusterDasConfigSpec(String parentVmMoId,
            ClusterDasVmConfigInfo dasVmInfo) {
        Assert.notNull(parentVmMoId, "Parent Vm MoId is null");

        ClusterDasVmConfigSpec dasVmCfgSpec = new ClusterDasVmConfigSpec();

        // With no existing entry a new info keyed by the VM is built and added; otherwise the
        // passed info itself is changed and sent as an EDIT, so its other settings are kept.
        if (dasVmInfo == null) {
            dasVmInfo = new ClusterDasVmConfigInfo();
            dasVmInfo.setKey(MoType.VIRTUAL_MACHINE.getMoRef(parentVmMoId));
            dasVmCfgSpec.setOperation(ArrayUpdateOperation.ADD);
        } else {
            dasVmCfgSpec.setOperation(ArrayUpdateOperation.EDIT);
        }
        ClusterDasVmSettings dasSettings =
                (dasVmInfo.getDasSettings() != null) ? dasVmInfo.getDasSettings() : new ClusterDasVmSettings();

        // A restart priority of "disabled" is what getDasParentVmOverrideList checks to skip VMs
        // already handled.
        dasSettings.setRestartPriority("disabled");
        dasVmInfo.setDasSettings(dasSettings);
        dasVmCfgSpec.setInfo(dasVmInfo);

        return dasVmCfgSpec;
    }

    /**
     * Mirrors addVmClusterDasConfigSpec for DRS: ADD with a new info when drsVmInfo is null,
     * otherwise EDIT of the passed info, in both cases with DRS turned off for that VM.
     */
    public static final ClusterDrsVmConfigSpec addVmClusterDrsConfigSpec(String parentVmMoId,
            ClusterDrsVmConfigInfo drsVmInfo) {
        Assert.notNull(parentVmMoId, "Parent Vm MoId is null");

        ClusterDrsVmConfigSpec drsSpec = new ClusterDrsVmConfigSpec();

        // Construct ClusterDrsVmConfigSpec
        if (drsVmInfo == null) {
            drsVmInfo = new ClusterDrsVmConfigInfo();
            drsVmInfo.setKey(MoType.VIRTUAL_MACHINE.getMoRef(parentVmMoId));
            drsSpec.setOperation(ArrayUpdateOperation.ADD);
        } else {
            drsSpec.setOperation(ArrayUpdateOperation.EDIT);
        }
        drsVmInfo.setEnabled(false);
        drsSpec.setInfo(drsVmInfo);

        return drsSpec;
    }

    /**
     * Return a list of ClusterDasVmConfigSpec objects for the parent vms that are not yet restart disabled.
     * @param dasVmConfigInfoList existing DAS vm configs of the cluster
     * @param parentVmsPerCluster moids of the parent vms in the cluster
     * @return list of ClusterDasVmConfigSpec objects
     */
    public static final List<ClusterDasVmConfigSpec> getDasParentVmOverrideList(List<ClusterDasVmConfigInfo>
        dasVmConfigInfoList, Set<String> parentVmsPerCluster) {
        Assert.notNull(dasVmConfigInfoList, "dasVmConfigInfoList can not be null");

        final Map<String, ClusterDasVmConfigInfo> dasVmConfigInfoMap = getClusterDasVmInfoMap(dasVmConfigInfoList);

        List<ClusterDasVmConfigSpec> dasVmSpecList = new ArrayList<ClusterDasVmConfigSpec>();

        ClusterDasVmConfigSpec dasVmCfgSpec = null;
        // Each parent VM gets a spec unless its DAS settings already say "disabled" in any letter
        // case, e.g. of vm-1 "disabled", vm-2 "high" and vm-3 with no entry, only vm-2 (EDIT) and
        // vm-3 (ADD) appear; parentVmsPerCluster must be non-null.
        for (String vmMoId : parentVmsPerCluster) {
            ClusterDasVmConfigInfo dasVmInfo = null;

            dasVmInfo = dasVmConfigInfoMap.containsKey(vmMoId) ? dasVmConfigInfoMap.get(vmMoId) : null;

            // Check if VM is already restart disabled
            if (dasVmInfo != null && dasVmInfo.getDasSettings() != null) {
                // VM is restart disabled, don't update the spec list for disabled VM
                if ("disabled".equalsIgnoreCase(dasVmInfo.getDasSettings().getRestartPriority())) {
                    continue;
                }
            }

            dasVmCfgSpec = addVmClusterDasConfigSpec(vmMoId, dasVmInfo);
            dasVmSpecList.add(dasVmCfgSpec);
        }

        return dasVmSpecList;
    }

    /**
     * DRS counterpart of getDasParentVmOverrideList: VMs whose existing entry is already disabled
     * are skipped, others get an EDIT or, with no entry, an ADD.
     */
    public static final List<ClusterDrsVmConfigSpec> getDrsParentVmOverrideList(
        List<ClusterDrsVmConfigInfo> drsVmConfigInfoList, Set<String> parentVmMoIds) {
        Assert.notNull(drsVmConfigInfoList, "drsVmConfigInfoList can not be null");
        final Map<String, ClusterDrsVmConfigInfo> drsVmConfigInfoMap = buildClusterDrsVmInfoMap(drsVmConfigInfoList);
        ClusterDrsVmConfigSpec drsSpec = null;
        List<ClusterDrsVmConfigSpec> drsVmSpecList = new ArrayList<ClusterDrsVmConfigSpec>();
        for (String vmMoId : parentVmMoIds) {
            ClusterDrsVmConfigInfo drsVmInfo = null;
            drsVmInfo = drsVmConfigInfoMap.containsKey(vmMoId) ? drsVmConfigInfoMap.get(vmMoId) : null;
            if (drsVmInfo != null) {
                // VM is already marked as individually disabled from DRS
                if (!drsVmInfo.isEnabled()) {
                    continue;
                }
            }
            drsSpec = addVmClusterDrsConfigSpec(vmMoId, drsVmInfo);
            drsVmSpecList.add(drsSpec);
        }
        return drsVmSpecList;
    }

    /**
     * Constructs the DAS Cluster configuration for the ReRegisterDisabledVM flag.
     * If the flag is already false, then this API returns NULL.
     * This API doesn't update the cluster, it only constructs the clusterDASConfig object.
     *
     * @param dasConfig this can be the dasConfig part of the clusterInfoObject.
     * @return Null if flag is already disabled. Else, a new dasConfigObject which
     *   can be used to update the cluster.
     */
    public static final ClusterDasConfigInfo getClusterDasConfigInfoForRestartDisabledVm(ClusterDasConfigInfo dasConfig) {
        // Starts empty so a null dasConfig still reaches the code below and produces a fresh
        // config.
        List<OptionValue> options = new ArrayList<>();

        List<ManagedObjectReference> heartbeatDatastoreList = null;

        if (dasConfig != null) {
            options = dasConfig.getOption();
            heartbeatDatastoreList = dasConfig.getHeartbeatDatastore();
        }

        // An existing "das.reregisterRestartDisabledVMs" option equal to "false" means nothing
        // needs changing, signalled by null.
        for (OptionValue option: options) {
            if (option.getKey().equals("das.reregisterRestartDisabledVMs")
                && option.getValue().equals("false")) {
                return null;
            }
        }

        // If expected dasInfo is not on VC, construct it.
        dasConfig = new ClusterDasConfigInfo();

        if (heartbeatDatastoreList != null) {
            dasConfig.getHeartbeatDatastore().addAll(heartbeatDatastoreList);
        }

        OptionValue dasVmProp = new OptionValue();
        dasVmProp.setKey("das.reregisterRestartDisabledVMs");
        dasVmProp.setValue("false");
        dasConfig.getOption().add(dasVmProp);

        return dasConfig;
    }

    /**
     * Construct ClusterConfigSpecEx(DAS/DRS) object with given vm and vm list
     */
    public static final ClusterConfigSpecEx buildClusterConfigSpec(String clusterMoid,
            IVcSubsystem mVcSubsystem, Set<String> parentVmsPerCluster, boolean checkDasConfig)
            throws CPVcSubsystemException, CPVcException {
        // Reads the cluster config once from the VC subsystem and combines DAS overrides, DRS
        // overrides and, when checkDasConfig is set and needed, the cluster DAS option into one
        // spec; it only builds the spec and does not apply it.
        Assert.notNullOrEmpty(clusterMoid, "clusterMoid can not be null");
        Assert.notNull(parentVmsPerCluster, "parentVmsPerCluster can not be null");

        ClusterConfigSpecEx spec = new ClusterConfigSpecEx();

        // Retrieve Cluster Config Info
        ClusterConfigInfo clusterConfigInfo = mVcSubsystem.getClusterConfigInfo(clusterMoid);

        // DAS vm spec
        List<ClusterDasVmConfigSpec> dasVmSpecList =
            getDasParentVmOverrideList(clusterConfigInfo.getDasVmConfig(), parentVmsPerCluster);
        // Empty lists are left out, so a spec with no per-VM changes keeps empty collections that
        // reconfigRequired treats as nothing to do.
        if (!dasVmSpecList.isEmpty()) {
            spec.getDasVmConfigSpec().addAll(dasVmSpecList);
        }

        // DRS vm spec
        List<ClusterDrsVmConfigSpec> drsVmSpecList =
            getDrsParentVmOverrideList(clusterConfigInfo.getDrsVmConfig(), parentVmsPerCluster);
        if (!drsVmSpecList.isEmpty()) {
            spec.getDrsVmConfigSpec().addAll(drsVmSpecList);
        }

        // Add DAS config if required
        if (checkDasConfig) {
            ClusterDasConfigInfo dasConfig =
                getClusterDasConfigInfoForRestartDisabledVm(clusterConfigInfo.getDasConfig());

            if (dasConfig != null) {
                spec.setDasConfig(dasConfig);
            }
        }

        return spec;
    }

    /**
     * Determine if new updates to the cluster spec is required or not
     */
    public static boolean reconfigRequired(ClusterConfigSpecEx spec) {
        Assert.notNull(spec, "ClusterConfigSpecEx cannot be null");

        // Looks only at the per-VM DAS and DRS lists, so a spec carrying just a DAS config from
        // buildClusterConfigSpec reports false.
        return (CollectionUtils.isNotEmpty(spec.getDasVmConfigSpec())
                || CollectionUtils.isNotEmpty(spec.getDrsVmConfigSpec()));
    }
}
