/*
 * Implements IVcSubsystem against one vCenter connection. Each VC call goes through a
 * VcExceptionHandler that retries, reconnects and maps faults. Calls that return a task go to
 * AsynchronousVcMethod, which registers the task with a PropertyCollectorUpdateTracker running on
 * its own thread, so completion reaches a VcTaskCompletionCallback. Inventory lookups that need no
 * VC call are answered by a CacheManager. The connection is shared state guarded by the static
 * padLock, and checkVcConnection recreates it lazily whenever it is null. The constructor starts
 * the tracker thread, builds the CacheManager and then signals readiness, which cache-backed
 * methods await; shutdown tears these down in reverse.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.action.VcAction;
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
import com.vmware.daas.cloneprep.cache.CacheManager;
import com.vmware.daas.cloneprep.cache.VirtualMachineHelper;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.CPInvalidParameterException;
import com.vmware.daas.cloneprep.common.CPInvalidParentVmException;
import com.vmware.daas.cloneprep.common.CPRuntimeException;
import com.vmware.daas.cloneprep.common.CPVcConfigurationException;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcInvalidCertificateException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.CPVcVersionException;
import com.vmware.daas.cloneprep.common.CPVirtualDiskException;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.profiling.VcProfileEntry;
import com.vmware.daas.cloneprep.common.ssl.CPCertContext;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.service.ComputePolicy;
import com.vmware.daas.cloneprep.workflowengine.RequestId;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.daas.vimclient.VimClientConnection;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.AboutInfo;
import com.vmware.vim25hic.ArrayOfCustomFieldDef;
import com.vmware.vim25hic.ArrayOfString;
import com.vmware.vim25hic.ArrayOfUserSession;
import com.vmware.vim25hic.ArrayOfVirtualDevice;
import com.vmware.vim25hic.ArrayOfVirtualMachineFileLayoutSnapshotLayout;
import com.vmware.vim25hic.CbrcDeviceSpec;
import com.vmware.vim25hic.CbrcDigestInfoResult;
import com.vmware.vim25hic.ClusterConfigInfo;
import com.vmware.vim25hic.ClusterConfigSpecEx;
import com.vmware.vim25hic.CustomFieldDef;
import com.vmware.vim25hic.CustomizationIdentification;
import com.vmware.vim25hic.CustomizationIdentitySettings;
import com.vmware.vim25hic.CustomizationSpec;
import com.vmware.vim25hic.CustomizationSpecItem;
import com.vmware.vim25hic.CustomizationSysprep;
import com.vmware.vim25hic.CustomizationSysprepRebootOption;
import com.vmware.vim25hic.CustomizationWinOptions;
import com.vmware.vim25hic.Description;
import com.vmware.vim25hic.DisabledMethodRequest;
import com.vmware.vim25hic.DistributedVirtualSwitchPortCriteria;
import com.vmware.vim25hic.DuplicateNameFaultMsg;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.EntityDisabledMethodInfo;
import com.vmware.vim25hic.Event;
import com.vmware.vim25hic.EventFilterSpec;
import com.vmware.vim25hic.EventFilterSpecByEntity;
import com.vmware.vim25hic.EventFilterSpecByTime;
import com.vmware.vim25hic.EventFilterSpecRecursionOption;
import com.vmware.vim25hic.FileInfo;
import com.vmware.vim25hic.FileQueryFlags;
import com.vmware.vim25hic.FolderFileInfo;
import com.vmware.vim25hic.HostDatastoreBrowserSearchResults;
import com.vmware.vim25hic.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25hic.HostServiceTicket;
import com.vmware.vim25hic.InternalVimPortType;
import com.vmware.vim25hic.InvalidLoginFaultMsg;
import com.vmware.vim25hic.InvalidPrivilegeFaultMsg;
import com.vmware.vim25hic.KmipClusterInfo;
import com.vmware.vim25hic.ManagedObjectNotFound;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.MethodFault;
import com.vmware.vim25hic.MethodFaultFaultMsg;
import com.vmware.vim25hic.MissingProperty;
import com.vmware.vim25hic.NotAuthenticated;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.ObjectSpec;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.PropertyFilterSpec;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.RequestCanceled;
import com.vmware.vim25hic.RuntimeFaultFaultMsg;
import com.vmware.vim25hic.SelectionSpec;
import com.vmware.vim25hic.Tag;
import com.vmware.vim25hic.TraversalSpec;
import com.vmware.vim25hic.UserSession;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25hic.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25hic.VirtualDeviceFileBackingInfo;
import com.vmware.vim25hic.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25hic.VirtualMachineCloneSpec;
import com.vmware.vim25hic.VirtualMachineConfigInfo;
import com.vmware.vim25hic.VirtualMachineConfigOption;
import com.vmware.vim25hic.VirtualMachineConfigSpec;
import com.vmware.vim25hic.VirtualMachineCreateChildSpec;
import com.vmware.vim25hic.VirtualMachineFileLayout;
import com.vmware.vim25hic.VirtualMachineFileLayoutDiskLayout;
import com.vmware.vim25hic.VirtualMachineFileLayoutSnapshotLayout;
import com.vmware.vim25hic.VirtualMachineInstantCloneSpec;
import com.vmware.vim25hic.VirtualMachineMovePriority;
import com.vmware.vim25hic.VirtualMachinePowerState;
import com.vmware.vim25hic.VirtualMachineProfileSpec;
import com.vmware.vim25hic.VirtualMachineRelocateSpec;
import com.vmware.vim25hic.VirtualMachineRelocateSpecDiskLocator;
import com.vmware.vim25hic.VirtualMachineRelocateTransformation;
import com.vmware.vim25hic.VirtualPCIPassthrough;
import com.vmware.vim25hic.VirtualPCIPassthroughVmiopBackingInfo;
import com.vmware.vim25hic.VirtualSCSIController;
import com.vmware.vim25hic.VmDiskFileInfo;
import com.vmware.vim25hic.VmDiskFileQuery;
import com.vmware.vim25hic.VmDiskFileQueryFlags;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.WebServiceException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * VC subsystem: holds the connection-guarded accessors for VC service references, the cache and
 * task-update lifecycle, and event and session queries.
 */
public class VcSubsystem25 implements IVcSubsystem {

    // Constants for commonly used property paths for Task objects.
    public static final String TASK_INFO_ERROR_PROPERTY = "info.error";
    /**
     * Property paths on a Task managed object, written as property-collector path strings so they
     * can go straight into a PropertySpec path set.
     */
    public static final String TASK_INFO_RESULT_PROPERTY = "info.result";
    public static final String TASK_INFO_STATE_PROPERTY = "info.state";
    public static final String TASK_INFO_ENTITY = "info.entity";
    public static final String TASK_INFO_NAME = "info.name";

    /**
     * Path of the whole task info structure, for readers that want every info field as one
     * property instead of the separate paths above.
     */
    public static final String TASK_INFO = "info";
    /**
     * Path of a virtual machine's power state; getPowerState reads the same path written as a
     * literal string.
     */
    public static final String VM_POWERSTATE_PROPERTY = "runtime.powerState";

    /**
     * Path of a managed entity's list of recent tasks.
     */
    public static final String RECENT_TASK = "recentTask";

    /**
     * Property string used to get the machine id from the VC.
     */
    private static final String MACHINE_DOT_ID_KEY = "machine.id";

    /**
     * Property string used to get the config of a VM.
     */
    private static final String VM_CONFIG = "config";

    /**
     * Property string used to get the layout of a VM.
     */
    private static final String VM_LAYOUT = "layout";

    /**
     * Path of a resource pool's owning compute resource; queryConfigOption reads the same path as
     * a literal on its way to the environment browser.
     */
    private static final String OWNER = "owner";

    /**
     * Path of the environment browser reference; getVirtualMachine also puts this text into its
     * error message when the browser moid comes back empty.
     */
    private static final String ENVIRONMENT_BROWSER = "environmentBrowser";

    /**
     * Property string used to get the layout.snapshot of a VM.
     */
    private static final String LAYOUT_DOT_SNAPSHOT = "layout.snapshot";

    /**
     * Property used to find out if VM is frozen for instant cloning.
     */
    private static final String VM_INSTANT_CLONE_FROZEN_PROPERTY = "runtime.instantCloneFrozen";

    /**
     * Property used to find out if Vm uses instant cloning footprint.
     */
    private static final String VM_PARENT_TEMPLATE_PROPERTY = "runtime.quiescedForkParent";

    /**
     * Property used to find out runtime host of vm parent.
     */
    private static final String VM_PARENT_RUNTIME_HOST_PROPERTY = "runtime.host";

    /**
     * Name and child-entity paths, as used on folders and other inventory containers.
     */
    private static final String PROPERTY_NAME = "name";
    private static final String PROPERTY_CHILD_ENTITY = "childEntity";

    /**
     * Property used to get cluster config info.
     */
    private static final String CLUSTER_CONFIG = "configuration";

    /**
     * Number of KiloBytes in a MegaByte.
     */
    private static final int KILOBYTES = 1024;

    private static final Logger log = Logger.getLogger(VcSubsystem25.class);

   // Serializes connection recovery between retrying threads.
   protected static final Object padLock = new Object();
    /**
     * Connection settings: service URL, user name, encrypted password, certificate thumbprint,
     * feature set and compute policies. reconnect builds every new connection from this same
     * object, so values stored here through the setters near the end outlive any single
     * connection.
     */
    private VimClientConfig vimConfig;
    /**
     * Current VC connection, or null after disconnect, closeConnection or shutdown. The accessors
     * read it inside padLock after checkVcConnection, which creates a replacement whenever it
     * finds null.
     */
    protected VimClientConnection vimConnection;

    // Cache objects
    private final CacheManager cm;
    /**
     * Tracks submitted VC tasks and VM power-off waits; AsynchronousVcMethod registers each one
     * here with its callback. It is the Runnable run by updateTrackerThread, and the same instance
     * is reused when that thread is restarted.
     */
    public final PropertyCollectorUpdateTracker updateTracker;
    /**
     * Thread running updateTracker. requestStartupTaskUpdateThread replaces it under padLock once
     * the old thread has ended and the tracker reports itself terminated; shutdown joins it.
     */
    private Thread updateTrackerThread;

    /**
     * A counter of the of vc calls made.
     */
    private AtomicLong vcInvocationCount = new AtomicLong();

    // Lets assume the shutdown happened successfully until otherwise proven.
    private boolean shutdownInitiated = true;
    /**
     * The constructor clears it just before the cache is built, and shutdown sets it again once
     * the disconnect has been attempted.
     */
    private boolean shutdownSuccess = true;

    /**
     * Volatile so that the unlocked fast-path check in ensureCacheInitialized sees the
     * constructor's write. It becomes true only after CacheManager construction returns without
     * throwing, and it never goes back to false.
     */
    private volatile boolean isCacheManagerInitialized = false;
    /**
     * Lock and condition pair for the cache-readiness wait: ensureCacheInitialized waits on the
     * condition and the constructor signals it once.
     */
    private final ReentrantLock cmInitLock = new ReentrantLock();
    private final Condition cmInitCondition = cmInitLock.newCondition();

    /**
     * Maximum wait time for CacheManager initialization.
     */
    private static final long MAX_CM_INIT_WAIT_TIME_MIN = 10;

    @SuppressWarnings("unused")
    private static final int rootIndexOffsetForVMC = 3;

    /**
     * Type and value of the ServiceInstance reference that getVCSystemTime sends.
     */
    static final String SERVICE_INSTANCE = "ServiceInstance";

    /**
     * Constructs a new {@link VcSubsystem25} from the config object.
     *
     * @param config
     *            the vim configuration for the VC connectivity.
     * @throws CPVcSubsystemException
     *             if the VC subsystem cannot be connected up.
     * @throws CPVcException
     *             if the VC subsystem cannot be connected up.
     */
    public VcSubsystem25(VimClientConfig config, VimClientConnection connection) throws CPVcSubsystemException, CPVcException {
        // The three required settings are checked before any field is set or any thread is
        // started, so a bad config fails without leaving a running tracker thread.
        Assert.that(StringUtils.isNotEmpty(config.getServiceUrl()), "Vc url cannot be empty.");
        Assert.that(StringUtils.isNotEmpty(config.getUsername()), "Username is null or empty.");
        Assert.that(StringUtils.isNotEmpty(config.getEncryptedPassword()), "Encrypted password is null or empty.");

        vimConfig = config;
        vimConnection = connection;

        // The tracker thread starts before the CacheManager is built. If cache construction fails,
        // the catch below calls shutdown(), which stops and joins this thread.
        updateTracker = new PropertyCollectorUpdateTracker(this);
        updateTrackerThread = new Thread(updateTracker, "VC thread");
        updateTrackerThread.start();
        if (log.isDebugEnabled()) {
            log.debug("Created a vc subsystem for vc url " + config.getServiceUrl() + "and user " + config.getUsername());
        }

        // Must run before the CacheManager is built. shutdownInitiated starts out true, and
        // VcExceptionHandler asserts it is false both when created and when invoked, so any VC
        // call routed through callVcMethod fails until this assignment.
        shutdownInitiated = false;
        shutdownSuccess = false;

        try {
            cm = new CacheManager(config.getId(), this);
        } catch (CPVcSubsystemException | CPVcException ex) {
            log.error("Error initializing the cache. Shutting down.");
            if (log.isDebugEnabled()) {
                log.debug("Error initializing the cache", ex);
            }
            // shutdown() handles the still-unset cache field and stops the tracker thread and
            // connection before the exception is rethrown. The readiness condition is never
            // signalled in this case.
            shutdown();
            throw ex;
        }

        // Notify waiting threads that CacheManager initialization is complete
        try {
            // The flag is set and signalAll is called while cmInitLock is held, which wakes every
            // thread blocked in ensureCacheInitialized.
            cmInitLock.lock();
            isCacheManagerInitialized = true;
            cmInitCondition.signalAll();
        } finally {
            cmInitLock.unlock();
        }
    }

    /**
     * Attempts to lock and wait for max time defined by MAX_CM_INIT_WAIT_TIME_MIN, in case initialization of
     * CacheManager is not complete. Asserts that initialization of CacheManager is complete.
     */
    private void ensureCacheInitialized() {
        // Wait until CacheManager is initialized
        if (!isCacheManagerInitialized) {
            // A single timed await. It ends on the constructor's signalAll, on a spurious wakeup,
            // or after MAX_CM_INIT_WAIT_TIME_MIN minutes, and the assertions below then decide
            // whether to go on. A thread that already sees the flag set skips the lock entirely.
            try {
                cmInitLock.lock();
                cmInitCondition.await(MAX_CM_INIT_WAIT_TIME_MIN, TimeUnit.MINUTES);
            } catch (InterruptedException ie) {
                // Restores the interrupt status so callers can still see it. The method then falls
                // through to the assertions instead of waiting again.
                Thread.currentThread().interrupt();
            } finally {
                cmInitLock.unlock();
            }
        }
        // Two conditions must both hold: the constructor's flag, and the result of the
        // CacheManager's own ensureInitalization check. If either fails, Assert ends the call.
        Assert.that(isCacheManagerInitialized, "CacheManager failed to initialize in time.");
        Assert.that(cm.ensureInitalization(), "VC Cache failed to initialize in time.");
    }

    /**
     * Whether the task update thread is alive or not.
     *
     * @return <code>true</code> if the task update thread is alive or its tracker has not terminated.
     */
    public boolean isTaskUpdateThreadAlive() {
        // The task thread counts as alive until it has exited and the tracker also reports itself
        // terminated. This is the exact inverse of the restart condition in
        // requestStartupTaskUpdateThread. padLock is held because that method swaps the thread
        // field under the same lock.
        boolean isAlive = false;
        synchronized (padLock) {
            if (updateTrackerThread != null) {
                isAlive = updateTrackerThread.isAlive() || !updateTracker.isTerminated();
            }
        }
        return isAlive;
    }

    /**
     * Request startup the task update thread.
     */
    public void requestStartupTaskUpdateThread() {
        // Holding padLock makes this check atomic with shutdown setting shutdownInitiated, so no
        // new tracker thread can start once shutdown has begun.
        synchronized (padLock) {
            if (shutdownInitiated) {
                // Skip startup task update thread if VC manager is shutting down.
                log.info("The VC subsystem is shutting down. Skip starting up task update thread.");
                return;
            }

            // A fresh Thread wraps the same updateTracker because a Java Thread cannot be started
            // twice. The restart happens only after the old thread is dead and the tracker reports
            // terminated, so two threads never run the same tracker.
            if (updateTrackerThread == null || (!updateTrackerThread.isAlive() && updateTracker.isTerminated())) {
                log.info("Starting up task update thread...");
                updateTrackerThread = new Thread(updateTracker, "VC thread");
                updateTrackerThread.start();
            }
        }
    }

    /*
     * Shutdowns the vc subsystem.
     */
    @Override
    public void shutdown() {
        // Order of steps: the cache is shut down first. Then shutdownInitiated is set, so every
        // later VcExceptionHandler creation or invocation fails its assertion. Then the tracker is
        // stopped and its thread joined. The connection is closed last, after the tracker's run
        // loop has returned.
        if (log.isDebugEnabled()) {
            log.debug("Starting shutdown of vc subsystem with vc url " + vimConfig.getServiceUrl() + " and user " + vimConfig.getUsername());
        }

        if (VcSubsystemFactory.getProfilingInfo().isEnable()) {
            log.debug("Total VC invocations: " + vcInvocationCount.get());
        }

        // The cache manager is not yet set when its own construction failed.
        if (this.cm != null) {
            this.cm.shutdown();
        }

        synchronized (padLock) {
            // Written under padLock because shutdownInitiated() and requestStartupTaskUpdateThread
            // read it under the same lock.
            this.shutdownInitiated = true;
        }

        updateTracker.shutdown();

        try {
            // Waits with no time limit for the tracker's run loop to return after the shutdown
            // request above.
            updateTrackerThread.join();
        } catch (InterruptedException e1) {
            log.debug("Interrupted while waiting to join. Ignoring");
            Thread.currentThread().interrupt();
        }
        log.debug("Finish shut down PropertyCollectorUpdateTracker.");

        synchronized (padLock) {
            try {
                log.debug("Start to disconnect vimConnection");
                // A failed disconnect is only logged as a warning. The finally block still drops
                // the connection and records that shutdown finished.
                vimConnection.disconnect();
            } catch (Exception ex) {
                log.warn("Failed to disconnect to the VC server at: " + vimConfig.getServiceUrl() + " with user: " + vimConfig.getUsername());
            } finally {
                vimConnection = null;

                shutdownSuccess = true;
                if (log.isDebugEnabled()) {
                    log.debug("Vc subsystem with url " + vimConfig.getServiceUrl() + " and user " + vimConfig.getUsername() + " has been shutdown.");
                }
            }
        }
    }

    /**
     * The field is not volatile, so reads go through padLock to see the value that shutdown wrote
     * from another thread.
     */
    private boolean shutdownInitiated() {
        synchronized (padLock) {
            return this.shutdownInitiated;
        }
    }

    /**
     * Disconnects the current connection to VC.
     */
    private void disconnect() {
        // Takes no lock itself; when reached through handleVimException from VcExceptionHandler,
        // padLock is already held. The finally always nulls the field, even when disconnecting
        // throws, which reconnect's assertion relies on.
        try {
            if (vimConnection != null) {
                vimConnection.disconnect();
            }
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to free up the vc connection.", ex);
            }
        } finally {
            vimConnection = null;
        }
    }

    /**
     * Creates a new {@link VimClientConnection} to the VC server.
     *
     * @throws CPVcException
     */
    private void reconnect() throws CPVcException {
        Assert.that(StringUtils.isNotEmpty(vimConfig.getServiceUrl()), "Vc url cannot be empty.");
        Assert.that(StringUtils.isNotEmpty(vimConfig.getUsername()), "Username is null or empty.");
        Assert.that(StringUtils.isNotEmpty(vimConfig.getEncryptedPassword()), "Encrypted password is null or empty.");

        if (log.isDebugEnabled()) {
            log.debug("Reconnect called to create a new connection to VC " + vimConfig.getServiceUrl() + "and user " + vimConfig.getUsername());
        }

        // Under padLock the old connection must already be gone. Version and configuration errors
        // are rethrown, as is a connection failure caused by an invalid login. Any other
        // connection failure is logged and swallowed, leaving vimConnection null, and
        // checkVcConnection then reports that.
        synchronized (padLock) {
            Assert.that(vimConnection == null, "Original connection is still alive.");
            try {
                vimConnection = new VimClientConnection(vimConfig);
                log.info("Successfuly connected to the VC server at: " + vimConfig.getServiceUrl() + " with user: " + vimConfig.getUsername());
            } catch (CPVcVersionException | CPVcConfigurationException ex) {
                throw ex;
            } catch (CPVcConnectionException ex) {
                if (ex.getCause() instanceof InvalidLoginFaultMsg) {
                    throw ex;
                }
                log.warn("Failed to reconnect to VC  " + vimConfig.getServiceUrl() + " and user " + vimConfig.getUsername(), ex);
            } catch (CPVcException ex) {
                log.warn("Failed to reconnect to VC " + vimConfig.getServiceUrl() + " and user " + vimConfig.getUsername(), ex);
            }
        }
    }

    /**
     * Allows the connection to be returned without locking the object.
     *
     * NOTE: Do not hold reference to this connection. Only use for long running tasks which should thread aware of disconnected taking effect.
     *
     * @return the vim connection
     *
     */
    private VimClientConnection getConnection() {
        // Returns the connection as it is at this moment. VcExceptionHandler takes this snapshot
        // before each attempt and compares it by identity after a failure, to tell whether another
        // thread has already reconnected.
        synchronized (padLock) {
            return this.vimConnection;
        }
    }

    /**
     * @return the service.
     * @throws CPInternalErrorException
     *             for unkown internal errors within the vc subsystem.
     * @throws CPVcConnectionException
     *             for any connection errors with respect to VC.
     */
    public InternalVimPortType getService() throws CPVcConnectionException, CPInternalErrorException {
        // The invocation counter grows only while profiling is enabled. It counts requests for the
        // service port, including those that then fail the connection check.
        if (VcSubsystemFactory.getProfilingInfo().isEnable()) {
            vcInvocationCount.incrementAndGet();
        }

        synchronized (padLock) {
            // Runs inside padLock, so at most one thread at a time recreates a missing connection.
            // The returned port belongs to whichever connection is current at that moment.
            checkVcConnection();
            return vimConnection.getService();
        }
    }

    /**
     * Gets the property collector.
     *
     * @return the property collector
     * @throws CPInternalErrorException
     *             for unkown internal errors within the vc subsystem.
     * @throws CPVcConnectionException
     *             for any connection errors with respect to VC.
     */
    public ManagedObjectReference getPropCol() throws CPVcConnectionException, CPInternalErrorException {
        // Like every accessor below, it holds padLock, lets checkVcConnection reconnect if needed,
        // and returns a reference taken from the current connection. The reference is not
        // refreshed if that connection is later replaced.
        synchronized (padLock) {
            checkVcConnection();
            return vimConnection.getPropCol();
        }
    }

    /**
     * Gets the file manager.
     *
     * @return the morf for the file manager
     * @throws CPInternalErrorException
     *             for unkown internal errors within the vc subsystem.
     * @throws CPVcConnectionException
     *             for any connection errors with respect to VC.
     */
    public ManagedObjectReference getFileManager() throws CPVcConnectionException, CPInternalErrorException {
        synchronized (padLock) {
            checkVcConnection();
            return vimConnection.getFileManager();
        }
    }

    /**
     * Gets the view manager.
     *
     * @return the morf for the view manager
     * @throws CPInternalErrorException
     *             for unkown internal errors within the vc subsystem.
     * @throws CPVcConnectionException
     *             for any connection errors with respect to VC.
     */
    public ManagedObjectReference getViewManager() throws CPVcConnectionException, CPInternalErrorException {
        synchronized (padLock) {
            checkVcConnection();
            return vimConnection.getViewManager();
        }
    }

    /**
     * Gets the customization manager.
     *
     * @return the morf for the customization manager
     * @throws CPInternalErrorException
     *             for unkown internal errors within the vc subsystem.
     * @throws CPVcConnectionException
     *             for any connection errors with respect to VC.
     */
    public ManagedObjectReference getCustManager() throws CPVcConnectionException, CPInternalErrorException {
        synchronized (padLock) {
            checkVcConnection();
            return vimConnection.getCustManager();
        }
    }

    /**
     * Gets the VC's API version.
     *
     * @return the api version for VC
     * @throws CPInternalErrorException
     *             for unkown internal errors within the vc subsystem.
     * @throws CPVcConnectionException
     *             for any connection errors with respect to VC.
     */
    public String getVcApiVersion() throws CPVcConnectionException, CPInternalErrorException {
        synchronized (padLock) {
            checkVcConnection();
            return vimConnection.getVcApiVersion();
        }
    }

    /**
     * @return the {@link ManagedObjectReference} to the AuthorizationManager from the service instance.
     * @throws CPInternalErrorException
     *             for unkown internal errors within the vc subsystem.
     * @throws CPVcConnectionException
     */
    private ManagedObjectReference getAuthorizationManager() throws CPVcConnectionException, CPInternalErrorException {
        // Reached from the enableEntityMethods and disableEntityMethods delegates, so each retry
        // of those calls looks the manager up again on the connection current at that point.
        synchronized (padLock) {
            checkVcConnection();
            return vimConnection.getAuthorizationManager();
        }
    }

    /**
     * Gets the NFC service.
     *
     * @return the morf for the nfc service
     * @throws CPInternalErrorException
     *             for unkown internal errors within the vc subsystem.
     * @throws CPVcConnectionException
     *             for any connection errors with respect to VC.
     */
    private ManagedObjectReference getNfcService() throws CPVcConnectionException, CPInternalErrorException {
        // Used by GetNfcTicketByDiskKeyMethod; looked up inside the delegate, so a retry after a
        // reconnect gets the new connection's service.
        synchronized (padLock) {
            checkVcConnection();
            return vimConnection.getNfcService();
        }
    }

    /**
     * Gets the search index.
     *
     * @return the morf for the search index
     * @throws CPInternalErrorException
     *             for unkown internal errors within the vc subsystem.
     * @throws CPVcConnectionException
     *             for any connection errors with respect to VC.
     */
    private ManagedObjectReference getSearchIndex() throws CPVcConnectionException, CPInternalErrorException {
        // Used inside the delegates of getMoIdAndType, getVmMoId and findChild, so every retry
        // resolves it against the current connection.
        synchronized (padLock) {
            checkVcConnection();
            return vimConnection.getSearchIndex();
        }
    }

    /**
     * Gets the current user session.
     *
     * @return the user session for the current user
     * @throws CPInternalErrorException
     *             for unkown internal errors within the vc subsystem.
     * @throws CPVcConnectionException
     *             for any connection errors with respect to VC.
     */
    public UserSession getCurrentSession() throws CPVcConnectionException, CPInternalErrorException {
        synchronized (padLock) {
            checkVcConnection();
            return vimConnection.getSession();
        }
    }

    /**
     * Gets the session mgr.
     *
     * @return the morf for the session manager
     * @throws CPInternalErrorException
     *             for unkown internal errors within the vc subsystem.
     * @throws CPVcConnectionException
     *             for any connection errors with respect to VC.
     */
    private ManagedObjectReference getSessionMgr() throws CPVcConnectionException, CPInternalErrorException {
        // Read by getAllSessions, which takes the session list from this manager.
        synchronized (padLock) {
            checkVcConnection();
            return vimConnection.getSessionMgr();
        }
    }

    /**
     * CBRC manager, used by enableCbrcOnVm for the digest task and by queryDigestInfo.
     */
    public ManagedObjectReference getCbrcManager() throws CPVcConnectionException, CPInternalErrorException {
        synchronized (padLock) {
            checkVcConnection();
            return vimConnection.getCbrcManager();
        }
    }

    /**
     * Custom fields manager: the custom-field lookup, creation and setField calls all go through
     * it.
     */
    public ManagedObjectReference getCustomFieldsManager() throws CPVcConnectionException, CPInternalErrorException {
        synchronized (padLock) {
            checkVcConnection();
            return vimConnection.getCustomFieldsManager();
        }
    }

    /**
     * Crypto manager, from which getKmipClustersCheckStatus lists KMIP clusters.
     */
    public ManagedObjectReference getCryptoManager() throws CPVcConnectionException, CPInternalErrorException {
        synchronized (padLock) {
            checkVcConnection();
            return vimConnection.getCryptoManager();
        }
    }

    /**
     * Alarm manager; disableMemoryAlarm passes it to disableAlarm together with the alarm
     * reference the cache holds.
     */
    public ManagedObjectReference getAlarmManager() throws CPVcConnectionException, CPInternalErrorException {
        synchronized (padLock) {
            checkVcConnection();
            return vimConnection.getAlarmManager();
        }
    }

    /**
     * To get all the current alarms on vc.
     *
     * @return a list of Alarms
     * @throws CPInternalErrorException
     * @throws CPVcConnectionException
     * @throws RuntimeFaultFaultMsg
     */
    public List<ManagedObjectReference> getAllAlarms(ManagedObjectReference alarmManager) throws CPVcConnectionException, CPInternalErrorException, RuntimeFaultFaultMsg {
        // Called straight on the service rather than through callVcMethod, so a fault reaches the
        // caller with no retry or reconnect. A null entity is passed to getAlarm.
        return getService().getAlarm(alarmManager, null);
    }

    /**
     * To disable memory alarm on a VM.
     *
     * @param vmMoId
     *            The VM id
     * @throws CPVcConnectionException
     * @throws RuntimeFaultFaultMsg
     */
    @Override
    public void disableMemoryAlarm(String vmMoId) throws CPVcConnectionException, RuntimeFaultFaultMsg {
        // Reads the memory-usage alarm reference held by the CacheManager. When it is null,
        // nothing is sent and only a warning is logged. Otherwise the VM is addressed through a
        // managed-entity reference built from its moid, with a direct service call and no retry.
        if (this.cm.getVmMemoryUsageAlarm() != null) {
            getService().disableAlarm(getAlarmManager(), this.cm.getVmMemoryUsageAlarm(), MoType.MANAGED_ENTITY.getMoRef(vmMoId));
        } else {
            log.warn("vmMemoryUsageAlarm is null, hence cannot disable it for VM {}.", vmMoId);
        }
    }

    public ManagedObjectReference getEventManager() throws CPVcConnectionException, CPInternalErrorException {
        synchronized (padLock) {
            checkVcConnection();
            return vimConnection.getEventManager();
        }
    }

    /**
     * Checks whether the cluster has seen an EDRS (Elastic DRS) scale out event in the last 11 minutes.
     *
     * @param clusterMoid
     *            cluster MoRef
     * @return whether a recent EDRS scale out event was found for the cluster.
     * @throws CPVcConnectionException
     * @throws CPInternalErrorException
     * @throws RuntimeFaultFaultMsg
     */
    public boolean hasRecentEDRSScaleOutEvent(String clusterMoid) throws CPVcConnectionException, CPInternalErrorException, RuntimeFaultFaultMsg {
        // Starts from the EDRS event filter that CPComputeResource supplies, then narrows it here
        // by a time window and by the cluster entity before querying.
        ManagedObjectReference eventManager = getEventManager();
        EventFilterSpec filterSpec = CPComputeResource.getFilterSpecForEdrs();

        try {
            // Add filter by time to the filterSpec
            EventFilterSpecByTime timeFilter = new EventFilterSpecByTime();
            DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();

            // Only query events from the last 11 minutes of VC time.
            XMLGregorianCalendar vcTime = getVCSystemTime();
            // The window is measured on VC's clock, not the local one, so clock skew between this
            // process and VC does not shift it. For example, a VC time of 10:20:00 moves back 11
            // minutes to a begin time of 10:09:00.
            GregorianCalendar vcGregorianCalendar = vcTime.toGregorianCalendar();
            vcGregorianCalendar.add(GregorianCalendar.MINUTE, -11);
            vcTime = datatypeFactory.newXMLGregorianCalendar(vcGregorianCalendar);

            timeFilter.setBeginTime(vcTime);
            filterSpec.setTime(timeFilter);
            log.trace("VC time {}", vcTime);
        } catch (DatatypeConfigurationException e) {
            // Without a DatatypeFactory no time filter can be built, so the method reports no
            // recent event instead of querying unbounded history.
            log.warn("Ignoring Scale out events query");
            return false;
        }

        // Add filter by entity (cluster) to the filterSpec
        EventFilterSpecByEntity entity = new EventFilterSpecByEntity();
        entity.setEntity(MoType.CLUSTER_COMPUTE_RESOURCE.getMoRef(clusterMoid));
        // SELF recursion limits matches to events logged against the cluster itself, not against
        // its child hosts or VMs.
        entity.setRecursion(EventFilterSpecRecursionOption.SELF);
        filterSpec.setEntity(entity);

        // Direct service call with no retry wrapper, so any fault propagates. A single matching
        // event is enough to return true; an empty or null list returns false.
        List<Event> edrsEvents = getService().queryEvents(eventManager, filterSpec);
        if (CollectionUtils.isNotEmpty(edrsEvents)) {
            log.debug("Seen {} EDRS Scale out events for {} in the last 11 mins", edrsEvents.size(), clusterMoid);
            return true;
        }

        return false;
    }

    /**
     * One instance shared by every subsystem. getVCSystemTime writes both fields to
     * SERVICE_INSTANCE before each use, so every call sends the same reference.
     */
    static final ManagedObjectReference svcRef = new ManagedObjectReference();

    /**
     * Gets current system time from VC.
     *
     * @return the current time of the VC server.
     * @throws RuntimeFaultFaultMsg
     * @throws CPInternalErrorException
     * @throws CPVcConnectionException
     */
    public XMLGregorianCalendar getVCSystemTime() throws CPVcConnectionException, CPInternalErrorException, RuntimeFaultFaultMsg {
        svcRef.setType(SERVICE_INSTANCE);
        svcRef.setValue(SERVICE_INSTANCE);
        // currentTime on the ServiceInstance returns the VC server's clock.
        // hasRecentEDRSScaleOutEvent builds its event window from this value.
        return getService().currentTime(svcRef);
    }

    public ManagedObjectReference getKmipClustersCheckStatus() throws CPVcConnectionException, CPInternalErrorException, RuntimeFaultFaultMsg {
        // Lists every KMIP cluster known to the crypto manager, then starts a task that retrieves
        // their status and returns that task's reference. The asynchronous overload near the end
        // wraps this so the task is tracked and its result delivered.
        ManagedObjectReference cryptoManager = getCryptoManager();
        List<KmipClusterInfo> kmipClusters = getService().listKmipServers(cryptoManager, null);
        ManagedObjectReference checkStatus = getService().retrieveKmipServersStatusTask(cryptoManager, kmipClusters);
        return checkStatus;
    }

    /**
     * Root folder of the inventory: getMoId and getMoIdsInAFolder (with a null folder) start their
     * walks here, and getInventoryRoot resolves it through the folder cache.
     */
    public ManagedObjectReference getRoot() throws CPVcConnectionException, CPInternalErrorException {
        synchronized (padLock) {
            checkVcConnection();
            return vimConnection.getRoot();
        }
    }

    public AboutInfo getAbout() throws CPVcConnectionException, CPInternalErrorException {
        synchronized (padLock) {
            checkVcConnection();
            return vimConnection.getAbout();
        }
    }

    /**
     * Unlike disconnect(), any exception from disconnecting reaches the caller, and the field is
     * cleared only when the disconnect succeeds.
     */
    public void closeConnection() throws Exception {
        synchronized (padLock) {
            vimConnection.disconnect();
            vimConnection = null;
        }
    }

    public Iterable<String> getAllSessions() throws Exception {
        // Reads the SessionManager's sessionList property and keeps only each session's key, in
        // the order VC returned them. An empty session list fails the assertion below instead of
        // returning an empty result.
        ArrayOfUserSession sessionsArray = getSingleProperty(this.getSessionMgr().getValue(),
                MoType.SESSION_MGR, "sessionList", ArrayOfUserSession.class);
        UserSession[] sessions = sessionsArray.getUserSession()
                .toArray(new UserSession[0]);

        Assert.notNullOrEmpty(sessions, "List of sessions cannot be null.");
        List<String> sessionKeys = new ArrayList<String>();

        for(UserSession session : sessions) {
            sessionKeys.add(session.getKey());
        }

        return sessionKeys;
    }

    /**
     * Interface to call a method on VC
     *
     * @param <T> result type of the call
     */
    public interface IVcMethodCall<T> {
        /**
         * Each call should issue the whole VC request, because VcExceptionHandler may invoke the
         * same delegate up to six times on one connection, and again after a reconnect.
         */
        T invoke() throws Exception;
    }

   /**
    * revert a VM to an snapshot.
    */
   private static class RevertToSnapshotMethod implements IVcMethodCall<ManagedObjectReference> {

      private final ManagedObjectReference snapshotMoRef;
      private final VcSubsystem25 vcSubsystem;

      /**
       * Both references are asserted at construction, so a bad argument fails on the caller's
       * thread before any VC call is made.
       */
      public RevertToSnapshotMethod(final VcSubsystem25 vcSubsystem, final ManagedObjectReference snapshotMoRef) {
         Assert.notNull(vcSubsystem, "VcSubsystem cannot be null.");
         Assert.notNull(snapshotMoRef, "snapshotMoRef cannot be null.");
         this.vcSubsystem = vcSubsystem;
         this.snapshotMoRef = snapshotMoRef;
      }

      @Override
      public ManagedObjectReference invoke() throws Exception {
         // Passes no host and false for suppressPowerOn. The returned task reference is what
         // AsynchronousVcMethod hands to the tracker.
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
         // Reverts the VM to whichever snapshot is current, with no host and power-on not
         // suppressed, and returns the task reference for tracking.
         return vcSubsystem.getService().revertToCurrentSnapshotTask(vmMoRef, null, false);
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
      // The spec built below walks the inventory from the given object. Folders recurse through
      // childEntity. Datacenters lead into vmFolder and hostFolder, which recurse again, and to
      // their datastores. Compute resources lead to resource pools, hosts and datastores, and
      // resource pools recurse into child pools. Only objects whose types appear in propSpec are
      // returned.
      Assert.notNull(folder, "Folder moref cannot be null.");
      Assert.that(
         (propSpec != null && !propSpec.isEmpty()),
         "Invalid typeinfo.");

      // These names tie each SelectionSpec placeholder to the named TraversalSpec it stands for. A
      // placeholder and its target must use the same string, otherwise the property collector
      // cannot resolve the recursion.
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
      // skip=false on each traversal means the objects it reaches are themselves matched against
      // the property specs, instead of only being passed through.
      datacenterToFolder.setSkip(false);
      datacenterToFolder.getSelectSet().add(travChdSpec);

      // create a Traversal Spec from Cluster to Resource Pool
      TraversalSpec computeResourceToResourcePool = new TraversalSpec();
      computeResourceToResourcePool.setType(MoType.COMPUTE_RESOURCE.toString());
      computeResourceToResourcePool.setPath("resourcePool");
      computeResourceToResourcePool.setSkip(false);
      // This spec has no name and is only used directly from the folder spec's select set.
      // chdResSpec carries it on into the named pool-to-pool spec below.
      computeResourceToResourcePool.getSelectSet().add(chdResSpec);

      // create a Traversal Spec from Resource Pool to Child Resource Pool
      TraversalSpec resourcePoolToResourcePool = new TraversalSpec();
      resourcePoolToResourcePool.setType(MoType.RESOURCE_POOL.toString());
      resourcePoolToResourcePool.setName(CHILD_RESOURCE_POOL);
      resourcePoolToResourcePool.setPath("resourcePool");
      resourcePoolToResourcePool.setSkip(false);
      // Refers to itself through chdResSpec in its own select set, so nested resource pools are
      // followed to any depth.
      resourcePoolToResourcePool.getSelectSet().add(chdResSpec);

      // Create a Traversal Spec from compute resource to host
      TraversalSpec computeResourceToHostSystem = new TraversalSpec();
      computeResourceToHostSystem.setType(MoType.COMPUTE_RESOURCE.toString());
      computeResourceToHostSystem.setPath("host");
      // The host and datastore specs have no select set, so traversal stops at the objects they
      // reach.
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
      // Re-enters the folder recursion through travChdSpec, so host folders nested under the
      // datacenter are walked as well.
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

      // A placeholder carrying the folder spec's own name, placed in that spec's select set so
      // child folders are walked recursively. The other entries branch out into datacenters,
      // compute resources and pools.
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
      // With skip=false the start object is reported too when its type matches a property spec, so
      // asking for folders from a folder includes that folder itself.
      objectSpec.setSkip(false);
      objectSpec.getSelectSet().addAll(Arrays.asList(traversalSpec));

      // Create a Property Filter Spec
      final PropertyFilterSpec spec = new PropertyFilterSpec();
      spec.getPropSet().addAll(propSpec);
      spec.getObjectSet().add(objectSpec);

      // Goes through callVcMethod, so the retrieval gets the retry, reconnect and profiling
      // behaviour shared by all synchronous calls.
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

   /**
    * Called from accessors that already hold padLock. A reconnect failure that is thrown becomes a
    * CPVcConnectionException carrying its message. A failure that reconnect only logged leaves the
    * field null and triggers the second throw below.
    */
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
         if (this.vimConnection == null) {
            throw new CPVcConnectionException(
               "Vc connection is lost.",
               this.vimConfig.getServiceUrl(),
               this.vimConfig.getUsername());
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

      // Walks the whole inventory from the root folder, requesting only the type's name property.
      // The result is the moid of the first object whose type matches case-insensitively and whose
      // name matches exactly, or null when none does. For example, name 'Pool1' with type
      // RESOURCE_POOL returns that pool's moid.
      ObjectContent[] content = getContentsRecursively(
            getRoot(),
            Arrays.asList(propertySpec));
      // An empty retrieval fails the assertion instead of returning null, so null is reserved for
      // a walk that found objects but no matching name.
      Assert.notNullOrEmpty(content, "No property value found!!");

      // Take the moid of the first object of the type with the given name
      for (int contentIdx = 0; contentIdx < content.length; contentIdx++) {
         ManagedObjectReference mor = content[contentIdx].getObj();
         if (type.toString().equalsIgnoreCase(mor.getType())) {
            List<DynamicProperty> properties = content[contentIdx].getPropSet();
            // Only one path was requested, so the name is the first and only property in the set.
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

      // A null folder moid searches from the root folder, and a null name returns every object of
      // the type. Types are compared case-sensitively here, unlike in getMoId. When nothing
      // matches, the result is an empty array.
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

      // Resolves an inventory path such as 'DC1/vm/Folder1' through the SearchIndex. An unknown
      // path gives null instead of an exception; a found object is returned with both its moid and
      // its type.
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
               // The two-second sleep blocks the thread that delivers completion before the
               // original callback runs. An interrupt ends the sleep early but the callback still
               // runs.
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

      // The call chain is built from the inside out. CreateLinkedCloneMethod issues the request,
      // VcExceptionHandler adds retries and fault mapping, and AsynchronousVcMethod registers the
      // returned task, with results expected, together with the delayed callback.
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
      // The returned task reference is discarded; success and failure reach the caller only
      // through the callback.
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

      // An empty datastore or pool moid leaves that relocate field null, so only the given
      // placement values are sent with the clone.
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
      // A host is optional; without one the register call is sent with a null host reference.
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

   @Override
   public void addDisks(String vmMoId, VirtualDisk[] disks, VcTaskCompletionCallback vcTaskCb) {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Vm moid cannot be null.");
      Assert.notNullOrEmpty(disks, "Invalid virtual disks specified.");

      if (log.isDebugEnabled()) {
         for (VirtualDisk disk : disks) {
            log.debug("Adding disk " + disk.getFullDiskPath() + " to vm " + vmMoId);
         }
      }

      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

      AddDisksMethod addDisksMethod = new AddDisksMethod(this, vmMor, disks);
      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod = new VcExceptionHandler<ManagedObjectReference>(this, addDisksMethod,
            new VcOperationContext(VcOperationContext.VcOperation.AddDisk, vmMor));
      // Unlike most task methods, the callback is not asserted here; AsynchronousVcMethod's
      // constructor performs that check. Results are not expected from this reconfigure task.
      AsynchronousVcMethod asyncMethod = new AsynchronousVcMethod(this, exceptionHandlerMethod, false, vcTaskCb);
      asyncMethod.invoke();
   }


   @Override
   public String getVmMoId(String instanceUuid)
         throws CPVcSubsystemException, CPVcException, CPInvalidParameterException {
      if (StringUtils.isEmpty(instanceUuid)) {
         throw new CPInvalidParameterException("bios uuid is null!",
               "biosUuid",
               CPInvalidParameterException.Reason.NullOrEmpty);
      }
      // Searches every datacenter (null datacenter) for a VM whose instance UUID matches, because
      // both the vmSearch flag and the instanceUuid flag are true. A miss returns null instead of
      // throwing.
      ManagedObjectReference ret = callVcMethod(
            new IVcMethodCall<ManagedObjectReference>() {
               @Override
               public ManagedObjectReference invoke() throws Exception {
                  return getService().findByUuid(getSearchIndex(), null, instanceUuid, true, true);
               }
            },
            new VcOperationContext(VcOperationContext.VcOperation.FindVmMoId));

      if (ret == null) {
         if (log.isDebugEnabled()) {
            log.debug("VM with instanceUuid = " + instanceUuid + " is not found on VC.");
         }
         return null;
      }

      return ret.getValue();
   }

   @Override
   public String getVmBiosUuid(String vmMoId, boolean retryIfEmpty)
         throws CPVcSubsystemException, CPVcException, CPVcUnexpectedResultException {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Vm MoId is null!");

      final ManagedObjectReference vmRef = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      final int MAX_RETRIES = 20;
      int retryCount = MAX_RETRIES;
      VirtualMachineConfigInfo vmConfig;
      boolean retry;

      // With retryIfEmpty the config is read up to 21 times. retry is decided while retryCount is
      // still 20, 19 and so on down to 1, and the decrement follows, so the 21st read sees 0 and
      // stops. That is at most 20 five-second sleeps, about 100 seconds. Without retryIfEmpty a
      // single read is made and its UUID, even an empty one, is returned.
      do {
         vmConfig = getSingleProperty(vmRef, "config", VirtualMachineConfigInfo.class);
         retry = retryIfEmpty &&
                 StringUtils.isEmpty(vmConfig.getUuid()) &&
                 retryCount > 0;

         --retryCount;

         if (retry) {
            try {
               TimeUnit.SECONDS.sleep(5);
            } catch (final InterruptedException e) {
               log.debug("Interrupted while sleeping. Continuing");
               Thread.currentThread().interrupt();
            }
         }
      } while (retry);

      // After the loop, an empty UUID together with retryIfEmpty can only mean the retries ran
      // out.
      if (retryIfEmpty && StringUtils.isEmpty(vmConfig.getUuid())) {
         log.info("BIOS uuid could not be retried for VM: " + vmMoId +
                 " after " + MAX_RETRIES + " of retries");
         throw new CPVcUnexpectedResultException("Empty uuid returned.",
                                                 vimConfig.getServiceUrl(),
                                                 vimConfig.getUsername());
      }
      return vmConfig.getUuid();
   }

   @Override
   public VirtualMachine getVirtualMachine(String vmMoId) throws CPVcSubsystemException,
         CPVcException, CPInvalidParentVmException, CPVcUnexpectedResultException {
      Assert.notNullOrEmpty(vmMoId, "Vm moid cannot be null or empty.");

      if (log.isDebugEnabled()) {
         log.debug("Getting virtual machine object for vm " + vmMoId);
      }

      // Reads every property that VirtualMachine declares in one retrieval and insists on exactly
      // one result, for the requested moid. It then fetches config options through the VM's
      // environment browser and attaches them to the returned object.
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

      ObjectContent[] objs =
            getObjectProperties(vmMor,
                  VirtualMachine.getPropertySet().getPathSet().toArray(new String[0]));

      if (objs == null || objs.length != 1) {
         throw new CPVcUnexpectedResultException(
               String.format("Error reading VM %s properties.", vmMoId),
               vimConfig.getServiceUrl(),
               vimConfig.getUsername());
      }

      ObjectContent vmContent = objs[0];
      // Guards against the retrieval answering for a different object than the one requested.
      if (!vmMoId.equals(vmContent.getObj().getValue())) {
         throw new CPVcUnexpectedResultException(
               String.format("Properties retrieved for different VM: %s than requested: %s", vmContent.getObj().getValue(), vmMoId),
               vimConfig.getServiceUrl(),
               vimConfig.getUsername());
      }

      final VirtualMachine ret = new VirtualMachine(vmContent, vmMoId,
            vimConfig.getServiceUrl(),
            vimConfig.getUsername());

      // update config options status
      if (StringUtils.isEmpty(ret.getEnvBrowser())
            || StringUtils.isEmpty(ret.getResourcePool())) {
         // Both the environment browser and the resource pool moid are needed to query config
         // options. When either is missing and the config marks the VM as a template,
         // CPInvalidParentVmException is thrown; in any other case the missing pieces are listed
         // in a CPVcUnexpectedResultException.
         StringBuilder reasonMessage = new StringBuilder();
         if (StringUtils.isEmpty(ret.getEnvBrowser())) {
            reasonMessage.append("No MoId received for " + ENVIRONMENT_BROWSER + ".\n");
         }
         if (StringUtils.isEmpty(ret.getResourcePool())) {
            reasonMessage.append("No MoId received for resourcePool.\n");
         }
         if (ret.getConfig().isTemplate()) {
            reasonMessage.append("Possible reason: VM is a template.\n");
            throw new CPInvalidParentVmException(reasonMessage.toString(), CPInvalidParentVmException.Reason.VmIsTemplate);
         }
         throw new CPVcUnexpectedResultException(reasonMessage.toString(),
               vimConfig.getServiceUrl(),
               vimConfig.getUsername());
      } else {
         // Config options are queried with a null key and a null host, then wrapped together with
         // the VM's hardware version and resource pool moid.
         final ManagedObjectReference envBrowser = MoType.ENVIRONMENT_BROWSER.getMoRef(ret.getEnvBrowser());
         ret.setVmConfigOptions(
               callVcMethod(
                     new IVcMethodCall<VmConfigOptions>() {
                        @Override
                        public VmConfigOptions invoke() throws Exception {
                           VirtualMachineConfigOption vmCfgOption =
                                 getService().queryConfigOption(envBrowser, null, null);
                           return new VmConfigOptions(ret.getVersion(), ret.getResourcePool(), vmCfgOption);
                        }
                     },
                     new VcOperationContext(VcOperationContext.VcOperation.GetConfigOptions, envBrowser)));
      }
      return ret;
   }

   /**
    * Like getVirtualMachine's read, exactly one object must come back, or a
    * CPVcUnexpectedResultException names the type and moid.
    */
   public ObjectContent getObjectContent(ManagedObjectReference moRef,
         String[] pathSet)
               throws CPVcSubsystemException, CPVcException
   {
      Assert.notNull(moRef, "Mor cannot be null.");

      if (log.isDebugEnabled()) {
         log.debug("Getting " + moRef.getType() + " object for moid=" + moRef.getValue());
      }
      ObjectContent[] objs = getObjectProperties(moRef, pathSet);
      if (objs == null || objs.length != 1) {
         throw new CPVcUnexpectedResultException(String
               .format("Error reading %s %s properties.", moRef.getType(),
                     moRef.getValue()),
               vimConfig.getServiceUrl(),
               vimConfig.getUsername());
      }
      return objs[0];
   }

   @Override
   public ObjectContent[] getObjectContents(Set<String> moids,
         MoType type,
         String[] pathSet)
               throws CPVcSubsystemException, CPVcException
   {
      // Missing objects are reported inside the results instead of failing the whole call, so the
      // returned array can hold entries that carry no properties.
      Assert.notNullOrEmpty(moids, "Mors cannot be null.");

      if (log.isDebugEnabled()) {
         log.debug("Getting " + type.toString() + " object for moids=" + Arrays.toString(moids.toArray()));
      }

      ObjectContent[] objs =
         getObjectProperties(moids, type, pathSet, true);

      return objs;
   }

   /**
    * Walks the configured devices and returns the vGPU profile of the first PCI passthrough device
    * that has a vmiop backing. A null device property, an empty list, or a VM without such a
    * device gives null.
    */
   public String getVirtualMachineVgpuProfile(final String vmMoid)
         throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoid), "VM moid cannot be null.");

      final ManagedObjectReference vm = MoType.VIRTUAL_MACHINE.getMoRef(vmMoid);
      final ArrayOfVirtualDevice devices =
            getSingleProperty(vm, "config.hardware.device", ArrayOfVirtualDevice.class);
      if (devices == null) {
         return null; // no config.hardware.device property
      }
      final VirtualDevice[] vDevices = devices.getVirtualDevice().toArray(new VirtualDevice[]{});
      if (vDevices == null || vDevices.length == 0) {
         return null; // no devices present
      }

      for (VirtualDevice vd : vDevices) {
         if (vd instanceof VirtualPCIPassthrough) {
            VirtualPCIPassthrough ptDevice = (VirtualPCIPassthrough) vd;
            // only vGPU passthrough devices carry a profile
            if (ptDevice.getBacking() instanceof VirtualPCIPassthroughVmiopBackingInfo) {
               VirtualPCIPassthroughVmiopBackingInfo backing =
                     (VirtualPCIPassthroughVmiopBackingInfo) ptDevice.getBacking();
               return backing.getVgpu();// found vGPU; return the profile
            }
         }
      }
      return null;
   }

   /**
    * Returns the raw config options of an environment browser, queried with null key and host
    * through the retry wrapper.
    */
   public VirtualMachineConfigOption getVirtualMachineConfigOption(final String envBrowserMoid)
         throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(envBrowserMoid), "Environment browser moid cannot be null.");

      final ManagedObjectReference envBrowser = MoType.ENVIRONMENT_BROWSER.getMoRef(envBrowserMoid);
      return callVcMethod(
            new IVcMethodCall<VirtualMachineConfigOption>() {
               @Override
               public VirtualMachineConfigOption invoke() throws Exception {
                  return getService().queryConfigOption(envBrowser, null, null);
               }
            },
            new VcOperationContext(VcOperationContext.VcOperation.GetConfigOptions, envBrowser));
   }

   @Override
   public void removeDisks(String vmMoId,
                           Collection<Integer> diskKeys,
                           boolean destroyDisk,
                           VcTaskCompletionCallback vcTaskCb) {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "The MoId of the VM should be null.");
      Assert.notNullOrEmpty(diskKeys, "Invalid disk key specified.");

      if (log.isDebugEnabled()) {
         for (Integer diskKey : diskKeys) {
            log.debug("Removing disk with key " + diskKey + " from vm " + vmMoId
                  + " with destroy flag " + destroyDisk);
         }
      }

      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      RemoveDiskMethod removeDiskMethod =
            new RemoveDiskMethod(this, vmMor, diskKeys, destroyDisk);
      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod = new VcExceptionHandler<ManagedObjectReference>(this,
            removeDiskMethod, new VcOperationContext(VcOperationContext.VcOperation.RemoveDisk, vmMor));
      // Results are not expected from this reconfigure task; the callback learns only success or
      // failure.
      AsynchronousVcMethod asyncMethod = new AsynchronousVcMethod(this, exceptionHandlerMethod, false,
            vcTaskCb);
      asyncMethod.invoke();
   }

   @Deprecated
   @Override
   public VcType.HostServiceTicket getNfcTicketByDiskKey(String vmMoId, int diskKey)
         throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Invalid MoId passed.");
      Assert.that(diskKey >= 0, "Invalid disk key specified.");

      if (log.isDebugEnabled()) {
         log.debug("Getting NFC ticket for disk " + diskKey + " in vm " + vmMoId);
      }

      ManagedObjectReference vmMoRef = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      VcExceptionHandler<VcType.HostServiceTicket> method =
            new VcExceptionHandler<VcType.HostServiceTicket>(this,
                  new GetNfcTicketByDiskKeyMethod(this, vmMoRef, diskKey),
                  new VcOperationContext(VcOperationContext.VcOperation.GetNfcTicket, vmMoRef));

      // Runs synchronously through VcExceptionHandler without profiling. A null ticket becomes
      // CPVcUnexpectedResultException naming the VM and the disk key.
      VcType.HostServiceTicket ret = method.invoke();
      if (ret == null) {
         throw new CPVcUnexpectedResultException(String.format(
               "Unable to get NFC ticket for vm %s and diskKey %s.", vmMoId, diskKey),
               vimConfig.getServiceUrl(),
               vimConfig.getUsername());
      }

      if (log.isDebugEnabled()) {
         log.debug("Recevied the NFC ticket for disk " + diskKey + " in vm " + vmMoId);
      }

      return ret;
   }

   @Override
   public void powerOn(String vmMoId, String hostMoId, VcTaskCompletionCallback vcTaskCb) {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "The MoId of the VM should not be null");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Powering on vm " + vmMoId);
      }

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      // An empty host moid leaves the host null in powerOnVMTask, so no host is named in the
      // request.
      final ManagedObjectReference hostMor = StringUtils.isNotEmpty(hostMoId)
            ? MoType.HOST.getMoRef(hostMoId)
            : null;
      callVcMethodAsync(
            new IVcMethodCall<ManagedObjectReference>() {
               @Override
               public ManagedObjectReference invoke() throws Exception {
                  return getService().powerOnVMTask(vmMor, hostMor);
               }
            }, vcTaskCb, false, new VcOperationContext(VcOperationContext.VcOperation.PowerOn, vmMor));
   }

   @Override
   public void powerOff(String vmMoId, VcTaskCompletionCallback vcTaskCb) {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "The MoId of the VM should not be null");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Powering off vm " + vmMoId);
      }

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      callVcMethodAsync(
            new IVcMethodCall<ManagedObjectReference>() {
               @Override
               public ManagedObjectReference invoke() throws Exception {
                  return getService().powerOffVMTask(vmMor);
               }
            }, vcTaskCb, false, new VcOperationContext(VcOperationContext.VcOperation.PowerOff, vmMor));
   }

   @Override
   public void waitForPowerOff(String vmMoId, VcTaskCompletionCallback vcTaskCb, long timeout) {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "The MoId of the VM should not be null.");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

      log.debug("Tracking power off state for vm {}", vmMoId);

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      // This delegate is never run. AsynchronousVcMethod sees the WaitForPowerOffVm operation,
      // takes the VM reference from the context instead, and requires a timeout other than -1
      // before it registers the wait with the tracker.
      callVcMethodAsync(
            new IVcMethodCall<ManagedObjectReference>() {
               @Override
               public ManagedObjectReference invoke() throws Exception {
                  return null;
               }
            }, vcTaskCb, false,
            new VcOperationContext(VcOperationContext.VcOperation.WaitForPowerOffVm, vmMor), timeout);
   }

   @Override
   public void shutdownGuest(String vmMoId)
         throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Invalid VM MoId passed.");

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      // shutdownGuest returns no task, so it goes through the synchronous wrapper and only faults
      // are of interest.
      callVcMethod(
            new IVcMethodCall<Object>() {
               @Override
               public Object invoke() throws Exception {
                  getService().shutdownGuest(vmMor);
                  return null;   // no return value, just check for exceptions
               }
            },
            new VcOperationContext(VcOperationContext.VcOperation.ShutdownGuest, vmMor));
   }

   /**
    * Wraps the delegate in a VcExceptionHandler for retries. When profiling is on, the call is
    * timed in a VcProfileEntry tagged with the request id, the VC method name and the operation
    * variant; that entry is ended and logged only when the call returns normally.
    */
   public <T> T callVcMethod(IVcMethodCall<T> vcMethod, VcOperationContext vcOperationContext)
         throws CPVcSubsystemException, CPVcException {
      Assert.that(vcMethod != null, "Invalid delegate passed.");
      VcExceptionHandler<T> exceptionHandlerMethod =
            new VcExceptionHandler<T>(this, vcMethod, vcOperationContext);

      ProfileEntry pe = null;
      if (VcSubsystemFactory.getProfilingInfo().isEnable()) {
         pe = new VcProfileEntry(getServiceUrl(), null);
         final String requestId = RequestId.get();

         // a missing request ID is reported as "system"
         pe.addProfileDetail(ProfileEntry.ProfileField.REQUEST_ID, requestId == null ? "system" : requestId);

         if (vcOperationContext != null) {
            pe.addProfileDetail(ProfileEntry.ProfileField.API_NAME,
                  vcOperationContext.getOperation().getVcMethodName());
            pe.addProfileDetail(ProfileEntry.ProfileField.API_VARIANT,
                  vcOperationContext.getOperation().name());
         }
         pe.goRun();
      }

      T t = exceptionHandlerMethod.invoke();
      if (VcSubsystemFactory.getProfilingInfo().isEnable() &&
            pe != null) {
         pe.end();
         if (log.isDebugEnabled())
         {
            log.debug(pe.getProfile());
         }
      }
      return t;
   }

   /**
    * -1 means the tracker gets no timeout.
    */
   public ManagedObjectReference callVcMethodAsync(IVcMethodCall<ManagedObjectReference> vcMethod,
         VcTaskCompletionCallback vcTaskCb, boolean isResultsExpected, VcOperationContext vcOperationContext) {
      return callVcMethodAsync(vcMethod, vcTaskCb, isResultsExpected, vcOperationContext, -1);
   }

   /**
    * Returns the reference that AsynchronousVcMethod obtained, or null when the call failed before
    * one was obtained. Failures are delivered to the callback, not thrown.
    */
   public ManagedObjectReference callVcMethodAsync(IVcMethodCall<ManagedObjectReference> vcMethod,
         VcTaskCompletionCallback vcTaskCb, boolean isResultsExpected, VcOperationContext vcOperationContext, long timeout) {
      Assert.that(vcMethod != null, "Invalid delegate passed.");
      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
            new VcExceptionHandler<ManagedObjectReference>(this, vcMethod, vcOperationContext);
      AsynchronousVcMethod asyncMethod =
            new AsynchronousVcMethod(this, exceptionHandlerMethod, isResultsExpected, vcTaskCb, timeout);
      return asyncMethod.invoke();
   }

   @Override
   public boolean isVmPoweredOff(String vmMoId)
         throws CPVcSubsystemException, CPVcException {
      // True only for POWERED_OFF; any other state, including suspended, counts as not powered
      // off.
      return getPowerState(vmMoId) ==
            com.vmware.vim25hic.VirtualMachinePowerState.POWERED_OFF;
   }

   /**
    * Reads the power state live from VC through getSingleProperty, which rejects a value of any
    * other type.
    */
   private VirtualMachinePowerState getPowerState(final String vmMoId)
         throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "The MoId of the VM should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Getting power state for vm " + vmMoId);
      }

      return getSingleProperty(vmMoId, MoType.VIRTUAL_MACHINE, "runtime.powerState",
            VirtualMachinePowerState.class);
   }

   /**
    * Destroys any managed entity through destroyTask and returns the task for tracking.
    */
   private static class DestroyEntityMethod implements IVcMethodCall<ManagedObjectReference> {
      private final VcSubsystem25 vcSubsystem;
      private final ManagedObjectReference mor;

      public DestroyEntityMethod(VcSubsystem25 vcSubsystem, ManagedObjectReference mor) {
         Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
         Assert.that(mor != null, "Entity moref cannot be null.");
         this.vcSubsystem = vcSubsystem;
         this.mor = mor;
      }

      @Override
      public ManagedObjectReference invoke() throws Exception {
         ManagedObjectReference taskMoRef = vcSubsystem.getService().destroyTask(mor);
         return taskMoRef;
      }
   }

   @Override
   public Map<String,CPVirtualMachine.VmRuntimeProperties> getVmsRuntimeProperitesMap(Set<String> moids)
         throws CPVcSubsystemException, CPVcException {
      Map<String,CPVirtualMachine.VmRuntimeProperties> vmRuntimeProperitesMap =
            new HashMap<String,CPVirtualMachine.VmRuntimeProperties>();
      // Empty or null moids return an empty map without any VC call. For example, a VM reporting
      // POWERED_OFF, frozen true and host 'host-12' maps to poweredOff true, unQuiesced false and
      // runtime host 'host-12'.
      if (moids == null || moids.isEmpty()) {
         return vmRuntimeProperitesMap;
      }
      if (log.isDebugEnabled()) {
         log.debug("Getting runtime.powerState, runtime.host and " +
                   (this.getVcVersion().isGen3() ? "runtime.instantCloneFrozen" : "runtime.quiescedForkParent") +
                   " for moids= " + Arrays.toString(moids.toArray()));
      }

      String[] properties = null;
      // On gen3 versions the instant-clone frozen flag is read, otherwise the quiesced-fork-parent
      // flag. The loop below treats whichever of the two was requested in the same way.
      if (this.getVcVersion().isGen3()) {
         properties = new String[] {"runtime.powerState", "runtime.instantCloneFrozen", "runtime.host"};
      } else  {
         properties = new String[] {"runtime.powerState", "runtime.quiescedForkParent", "runtime.host"};
      }
      ObjectContent[] objs = getObjectProperties(moids, MoType.VIRTUAL_MACHINE, properties, true);
      for (ObjectContent obj : objs) {
         List<DynamicProperty> props = obj.getPropSet();
         // Objects reported as missing carry no properties and are left out of the map.
         if (!props.isEmpty()) {
            VirtualMachinePowerState vmPowerState = null;
            Boolean isQuiesced = false;
            CPVirtualMachine.VmRuntimeProperties vmRuntimeProperties = new CPVirtualMachine.VmRuntimeProperties();
            for (DynamicProperty prop : props) {
               if (prop.getName().equals("runtime.powerState")) {
                  vmPowerState = (VirtualMachinePowerState) prop.getVal();
               } else if (prop.getName().equals("runtime.host")) {
                  ManagedObjectReference hostMor = (ManagedObjectReference) prop.getVal();
                  if (hostMor != null) {
                     vmRuntimeProperties.setRuntimeHost(hostMor.getValue());
                  }
               } else {
                  // Any property other than power state and host is the third one requested, the
                  // frozen or quiesced flag.
                  isQuiesced = (Boolean) prop.getVal();
               }
            }
            ManagedObjectReference vmMor = obj.getObj();
            // isQuiesced stays false when the flag is absent from the result, so such a VM is
            // recorded as unquiesced.
            vmRuntimeProperties.setUnQuiesced(!isQuiesced);
            vmRuntimeProperties.setPoweredOff(vmPowerState == VirtualMachinePowerState.POWERED_OFF);
            vmRuntimeProperitesMap.put(vmMor.getValue(), vmRuntimeProperties);
         }
      }
      return vmRuntimeProperitesMap;
   }

   @Override
   public void destroyEntity(String moId, VcTaskCompletionCallback vcTaskCb) {
      Assert.that(StringUtils.isNotEmpty(moId), "The MoId should not be null.");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");
      if (log.isDebugEnabled()) {
         log.debug("Destroying entity " + moId);
      }
      ManagedObjectReference mor = MoType.MANAGED_ENTITY.getMoRef(moId);
      DestroyEntityMethod DestroyEntityMethod1 = new DestroyEntityMethod(this, mor);
      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
            new VcExceptionHandler<ManagedObjectReference>(this, DestroyEntityMethod1,
                  new VcOperationContext(VcOperationContext.VcOperation.DestroyEntity, mor));
      AsynchronousVcMethod asyncMethod = new AsynchronousVcMethod(this, exceptionHandlerMethod, false, vcTaskCb);
      asyncMethod.invoke();
   }

   @Override
   public void makeDirectory(final String directoryName, final String datacenterMoId)
         throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(directoryName), "Invalid parameter: directoryName");
      Assert.that(StringUtils.isNotEmpty(datacenterMoId), "Invalid parameter: datacenterMoId");
      if (log.isDebugEnabled()) {
         log.debug("Make directory " + directoryName + " at datacenter " + datacenterMoId);
      }
      final ManagedObjectReference datacenter = MoType.DATACENTER.getMoRef(datacenterMoId);
      // getFileManager() is evaluated once for the operation context before the delegate runs, and
      // again inside the delegate on each attempt.
      callVcMethod(new IVcMethodCall<Object>() {
         @Override
         public Object invoke() throws Exception {
            getService().makeDirectory(getFileManager(), directoryName, datacenter,
                  true /* If this flag is false, then an error is returned if
                          the parent directories do not exist. */);
            return null;
         }
      }, new VcOperationContext(VcOperationContext.VcOperation.MakeDirectory, getFileManager()));
   }

   @Deprecated
   @Override
   public void copyFile(String sourceName, String sourceDatacenter,
                        String destinationName, String destinationDatacenter, boolean force,
                        VcTaskCompletionCallback vcTaskCb)
         throws CPVcConnectionException {
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

      // Delays the call back by 2 seconds.
      VcTaskCompletionCallback delayedCb = new AbstractVcTaskCompletionCallback(vcTaskCb) {
         @Override
         public VcAction getAction() {
            return null;
         }
         @Override
         public void invoke(VcTaskStatus status, Object result) {
            try {
               TimeUnit.SECONDS.sleep(2);
            } catch (InterruptedException e) {
               log.debug("Interrupted in delayed call back. Continuing");
               Thread.currentThread().interrupt();
            }
            vcTaskCb.invoke(status, result);
         }

         @Override
         public ProfileEntry getProfileEntry() {
            return vcTaskCb.getProfileEntry();
         }
      };
      // The caller's callback is delayed by two seconds; the copy itself goes through
      // invokeCopyTask with the File type.
      invokeCopyTask(sourceName, sourceDatacenter, destinationName, destinationDatacenter, force,
                     VcType.FileType.File, delayedCb);
   }

   @Deprecated
   @Override
   public void copyDisk(String sourceName, String sourceDatacenter,
                        String destinationName, String destinationDatacenter, boolean force,
                        VcTaskCompletionCallback vcTaskCb)
         throws CPVcConnectionException {
      // Same path as copyFile but for a virtual disk and without the delay; invokeCopyTask asserts
      // the callback.
      invokeCopyTask(sourceName, sourceDatacenter, destinationName, destinationDatacenter, force,
                     VcType.FileType.VirtualDisk, vcTaskCb);
   }

   @Override
   public void searchDatastore(String hostDatastoreBrowserMoId, String datastorePath, String matchPattern,
                               final VcTaskCompletionCallback vcTaskCb) {
      Assert.that(hostDatastoreBrowserMoId != null, "Null browser moid passed.");
      Assert.that(StringUtils.isNotEmpty(datastorePath), "Empty datastorePath passed.");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

      String searchPattern = matchPattern;
      String logPattern = String.format("pattern %s", matchPattern);
      if (StringUtils.isEmpty(matchPattern)) {
         // No pattern given: use the wildcard, which matches everything.
         searchPattern = "*";
         logPattern = "no pattern";
      }

      final ManagedObjectReference hostDatastoreBrowser = MoType.DATASTORE_BROWSER.getMoRef(hostDatastoreBrowserMoId);
      // Trailing slashes are removed so file names can later be joined with a single '/'; for
      // example '[ds1] vms/' becomes '[ds1] vms'.
      final String stripedDSPath = StringUtils.stripEnd(datastorePath, "/");
      HostDatastoreBrowserSearchSpec spec = new HostDatastoreBrowserSearchSpec();
      if (log.isDebugEnabled()) {
         log.debug("Retrieving files in datastorePath " + stripedDSPath + " at datastore "
                 + hostDatastoreBrowserMoId + " having " + logPattern);
      }
      FileQueryFlags query = new FileQueryFlags();
      query.setFileType(true);
      query.setFileOwner(false);
      spec.setDetails(query);
      spec.getMatchPattern().add(searchPattern);
      // The task reference is copied into this final holder so the wrapped callback can later read
      // the search task's info.entity to find the datacenter.
      final ManagedObjectReference dummyTask = new ManagedObjectReference();
      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            ManagedObjectReference t = getService().searchDatastoreTask(hostDatastoreBrowser, stripedDSPath, spec);
            dummyTask.setType(t.getType());
            dummyTask.setValue(t.getValue());
            return dummyTask;

         }
      }, new AbstractVcTaskCompletionCallback(vcTaskCb) {
         @Override
         public VcAction getAction() {
            return null;
         }
         @Override
         public void invoke(VcTaskStatus status, Object result) {
            // On success the raw search result is turned into DatastoreFile entries before it
            // reaches the caller. A conversion failure is reported as Error instead, and other
            // statuses are passed through unchanged.
            if (status == VcTaskStatus.Success) {
               try {
                  handleSearchDatastoreResult(stripedDSPath, dummyTask, result, vcTaskCb);
               } catch (CPVcSubsystemException | CPVcException ex) {
                  vcTaskCb.invoke(VcTaskStatus.Error, ex);
               }
               return;
            }
            vcTaskCb.invoke(status, result);
         }

         @Override
         public ProfileEntry getProfileEntry() {
            return vcTaskCb.getProfileEntry();
         }
      }, true /* Need result from callback */,
      new VcOperationContext(VcOperationContext.VcOperation.SearchDatastore, hostDatastoreBrowser));

   }

   @Deprecated
   @Override
   public void deleteFile(final String name, final String datacenter, VcTaskCompletionCallback vcTaskCb)
         throws CPVcConnectionException {
      Assert.that(StringUtils.isNotEmpty(name), "Null or empty parameter: name");
      Assert.that(StringUtils.isNotEmpty(datacenter), "Null or empty parameter: datacenter");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");
      if (log.isDebugEnabled()) {
         log.debug("Deleting file " + name + " at datacenter " + datacenter);
      }
      final ManagedObjectReference dataCenterMoRef = MoType.DATACENTER.getMoRef(datacenter);
      // The file manager is looked up once for the context before the call and again inside the
      // delegate. The file type is sent as File, and results are not expected.
      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().deleteTask(getFileManager(),
                  dataCenterMoRef, name, VcType.FileType.File.toString());

         }
      },
      vcTaskCb, false, new VcOperationContext(VcOperationContext.VcOperation.DeleteFile, getFileManager()));
   }

   @Deprecated
   @Override
   public void setMachineDotId(String vmMoId, String value, VcTaskCompletionCallback vcTaskCb) {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "The MoId of the VM should not be null.");
      Assert.that(StringUtils.isNotEmpty(value), "The machine.id value should not be null.");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");
      if (log.isDebugEnabled()) {
         log.debug("Setting machine id of vm " + vmMoId + " to " + value);
      }
      ManagedObjectReference vmMoRef = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      // Sets the machine.id extra-config key on the VM through a reconfigure task built by
      // SetMachineDotIdMethod.
      SetMachineDotIdMethod setMachineDotIdMethod = new SetMachineDotIdMethod(this, value, vmMoRef);
      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
            new VcExceptionHandler<ManagedObjectReference>(this, setMachineDotIdMethod,
                  new VcOperationContext(VcOperationContext.VcOperation.SetMachineId, vmMoRef));
      AsynchronousVcMethod asyncMethod = new AsynchronousVcMethod(this, exceptionHandlerMethod, false, vcTaskCb);
      asyncMethod.invoke();
   }

   @Override
   public String datastoreMoIdToName(String dsMoId)
         throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(dsMoId), "Datastore moid cannot be null.");
      if (log.isDebugEnabled()) {
         log.debug("Getting datastore path for datastore mo id " + dsMoId);
      }
      String dsName =
            getSingleProperty(dsMoId, MoType.DATASTORE, MoType.DATASTORE.getNameProperty(), String.class);
      boolean hasValue = StringUtils.isNotEmpty(dsName);
      if (!hasValue) {
         throw new CPVcUnexpectedResultException(String.format("No path found for dsmoid %s.", dsMoId),
                                                 vimConfig.getServiceUrl(),
                                                 vimConfig.getUsername());
      }
      // Returns the datastore name in bracketed datastore-path form, so 'datastore1' becomes
      // '[datastore1]'.
      return String.format("[%s]", dsName);
   }

   @Override
   public VcType.VmFileLayout getVmFileLayout(String vmMoId)
         throws CPVcUnexpectedResultException, CPVcException, CPVcSubsystemException {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Vm moid cannot be null.");
      if (log.isDebugEnabled()) {
         log.debug("Getting file layout for vm " + vmMoId);
      }
      ManagedObjectReference vmMoRef = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      VcExceptionHandler<VcType.VmFileLayout> method = new VcExceptionHandler<VcType.VmFileLayout>(this, new GetVmFileLayoutMethod(this, vmMoRef),
            new VcOperationContext(VcOperationContext.VcOperation.GetFileLayout, vmMoRef));
      // Uses the synchronous handler without profiling. The null check turns an absent layout into
      // CPVcUnexpectedResultException naming the VM.
      VcType.VmFileLayout ret = method.invoke();
      if (ret == null) {
         throw new CPVcUnexpectedResultException(String.format("Unable to find file layout for vm %s.", vmMoId),
               vimConfig.getServiceUrl(), vimConfig.getUsername());
      }
      return ret;
   }

   @Override
   public Collection<String> getVirtualDiskDescrFiles(String vmMoId) throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Vm moid cannot be null.");
      if (log.isDebugEnabled()) {
         log.debug("Getting disk descriptor files for vm " + vmMoId);
      }
      VcType.VmFileLayout vmLayout = getVmFileLayout(vmMoId);
      List<String> ret = new ArrayList<String>();
      // Keeps the first file listed for each disk, which is taken as its descriptor: for files
      // '[ds] vm/vm.vmdk' and '[ds] vm/vm-flat.vmdk' only the first is kept. A disk with no files,
      // or a VM with no disks at all, is an error.
      for (VcType.DiskLayout disk : vmLayout.getDisk()) {
         if (disk.getDiskFile().length == 0) {
            throw new CPVcUnexpectedResultException("The main descriptor file for virtual disk should be present.",
                  vimConfig.getServiceUrl(), vimConfig.getUsername());
         }
         ret.add(disk.getDiskFile()[0]);
      }
      if (ret.size() == 0) {
         throw new CPVcUnexpectedResultException("A VM should at least have one virtual disk.",
               vimConfig.getServiceUrl(), vimConfig.getUsername());
      }
      return ret;
   }

   @Override
   public void reconfigVm(final String vmMoid, VirtualMachineConfigSpec reconfigSpec, VcTaskCompletionCallback vcTaskCb) {
      Assert.notNull(vmMoid, "The VM moid should not be null");
      Assert.notNull(vcTaskCb, "The VC task completion callback should not be null.");
      if (log.isDebugEnabled()) {
         log.debug("Configuring the vm " + vmMoid);
      }
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoid);
      // The spec is checked for null in ReconfigVmMethod's constructor, on the caller's thread,
      // before any VC call.
      ReconfigVmMethod reconfigVm = new ReconfigVmMethod(this, vmMor, reconfigSpec);
      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
            new VcExceptionHandler<ManagedObjectReference>(this, reconfigVm,
                  new VcOperationContext(VcOperationContext.VcOperation.ReconfigVm, vmMor));
      AsynchronousVcMethod asyncMethod = new AsynchronousVcMethod(this, exceptionHandlerMethod, false, vcTaskCb);
      asyncMethod.invoke();
   }

   @Override
   public void reconfigReplicaForIT(String vmMoid,
                                    String newItUuid)
         throws CPVcSubsystemException, CPVcException {
      Assert.notNull(vmMoid, "The VM moid should not be null");
      if (log.isDebugEnabled()) {
         log.debug("Configuring the replica VM " + vmMoid);
      }
      Map<VcConstants.ExtraConfigKey, String> xConfig = new HashMap<VcConstants.ExtraConfigKey, String>();
      xConfig.put(VcConstants.ExtraConfigKey.CP_INTERNAL_TEMPLATE_UUID, newItUuid);
      final List<OptionValue> extraConfigs = VcUtil.constructExtraConfigs(xConfig);
      VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
      reconfigSpec.getExtraConfig().addAll(extraConfigs);
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoid);
      ReconfigVmMethod reconfigVm = new ReconfigVmMethod(this, vmMor, reconfigSpec);
      // The synchronous wrapper returns once the reconfigure task has been created. The cache's
      // internal-template UUID for the replica is then updated without waiting for that task to
      // finish.
      callVcMethod(reconfigVm, new VcOperationContext(VcOperationContext.VcOperation.ReconfigVm, vmMor));
      cm.updateItUuidForReplicaVm(vmMoid, newItUuid);
   }

   @Override
   public void upgradeVm(VirtualMachine vm, final String version, VcTaskCompletionCallback vcTaskCb) {
      Assert.notNull(vm, "The VM should not be null");
      Assert.notNull(vcTaskCb, "The VC task completion callback should not be null.");
      if (log.isDebugEnabled()) {
         log.debug("Upgrading the vm " + vm.getVmMoId() + " to " + (version == null ? "the latest" : version));
      }
      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vm.getVmMoId());
      // A null version is passed on to VC, which the log above describes as upgrading to the
      // latest version.
      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().upgradeVMTask(vmMor, version);
         }
      }, vcTaskCb, false, new VcOperationContext(VcOperationContext.VcOperation.UpgradeVm, vmMor));
   }

   @Override
   public void relocateVm(String vmMoid, String hostMoid, VcTaskCompletionCallback vcTaskCb) {
      Assert.notNull(vmMoid, "The vm moid should not be null");
      Assert.notNull(hostMoid, "The host moid should not be null");
      Assert.notNull(vcTaskCb, "The VC task completion callback should not be null.");
      if (log.isDebugEnabled()) {
         log.debug("Relocating the vm " + vmMoid + " to host " + hostMoid);
      }
      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoid);
      ManagedObjectReference hostMor = MoType.HOST.getMoRef(hostMoid);
      // Only the host is set in the relocate spec; the move is sent with default priority and
      // results are not expected.
      final VirtualMachineRelocateSpec relSpec = new VirtualMachineRelocateSpec();
      relSpec.setHost(hostMor);
      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().relocateVMTask(vmMor, relSpec, VirtualMachineMovePriority.DEFAULT_PRIORITY);
         }
      }, vcTaskCb, false, new VcOperationContext(VcOperationContext.VcOperation.RelocateVm, vmMor));
   }

   @Override
   public <T> T getSingleProperty(String moId, MoType type, String propName, Class<T> clazz)
         throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(moId), "moid cannot be null.");
      Assert.notNull(type, "Object type cannot be null.");
      Assert.that(StringUtils.isNotEmpty(propName), "Property name cannot be null.");
      // Builds a reference of the given type from the moid and delegates to the reference-based
      // overload.
      return getSingleProperty(type.getMoRef(moId), propName, clazz);
   }

   @Override
   public String getMoRefProperty(String moId, MoType type, String propName)
         throws CPVcSubsystemException, CPVcException {
      // Reads a reference-valued property and returns only its moid.
      return getSingleProperty(moId, type, propName, ManagedObjectReference.class).getValue();
   }

   /**
    * Reads one property through getObjectProperties. No object, or an object with an empty
    * property set, is an error, while a null value passes through as null. A value of a type other
    * than clazz is also an error: asking for runtime.powerState as String fails, while
    * VirtualMachinePowerState.class succeeds.
    */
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
      // Only one path was requested, so the first property is the one wanted.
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
      // The moid is wrapped as a ManagedEntity reference, matching the type of the parent
      // traversal that getDatacenter(ManagedObjectReference) builds.
      ManagedObjectReference vmMoRef = startingType.getMoRef(vmMoId);
      return getDatacenter(vmMoRef);
   }


   @Override
   public void reloadVm(String vmMoId) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Invalid VM MoId passed.");

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      // Asks VC to reload the VM's state; this is synchronous and creates no task.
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

      // Re-enables the named methods on one entity with the source 'horizon.daas'; the returned
      // info list is converted to an array and discarded.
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
      // Each method gets the reason id 'ClonePrepInternalVm'. The source 'horizon.daas' matches
      // the one enableEntityMethods passes, and the final false is handed unchanged to
      // disableMethods.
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
      // Waits for the cache first so the new folder can be added to it right after VC creates it;
      // later cache lookups then find the folder without a refresh.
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
      // Every moid is wrapped as a generic managed entity, so entities of different types can be
      // moved in one task.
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
      // A missing child is returned as a MOR with null value and type rather than as null.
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

      // Splits the disk path into a folder and a file name. The folder is searched for that file
      // with controller-type details requested, and the callback receives the controller class in
      // place of the raw search result.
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
      // Counts files that look like virtual disk files in the snapshot's layout entry, matched by
      // snapshot moid. No snapshot layouts, or no entry for this snapshot, gives 0.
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

   /**
    * Accepts only a search result whose first file is a VmDiskFileInfo with a controller type set;
    * anything else becomes CPVcUnexpectedResultException.
    */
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
      // Reads the datacenter's vmFolder and checks that it really is a Folder reference before
      // returning its moid.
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
      // VcUtil classifies the exception and the switch acts on that class. Returning normally
      // tells VcExceptionHandler to try again, either on the same connection or after TryReconnect
      // has replaced it; every other case throws.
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
         // The certificate context is thread-local and is always removed in the finally, so its
         // data does not carry over into the next call on this thread.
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
         // disconnect() clears the field first, so reconnect's assertion that no connection exists
         // holds; a reconnect error propagates to the retry loop.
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

      // Walks from the resource pool to its owner, then to that owner's environment browser, and
      // queries config options for the given hardware version there.
      ManagedObjectReference domainOfResourcePool = getSingleProperty(resourcePoolMoId, MoType.RESOURCE_POOL, "owner",
            ManagedObjectReference.class);
      ManagedObjectReference dstEnvBrowser = getSingleProperty(domainOfResourcePool, "environmentBrowser",
            ManagedObjectReference.class);

      // Final copy for use inside the anonymous delegate.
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
      // VcType.PoolHostDatastoreMap builds the filter spec for the given pools and turns the
      // retrieved objects back into the map.
      final PropertyFilterSpec spec = VcType.PoolHostDatastoreMap.getPropertyFilterSpec(resourcePools);
      ObjectContent[] objs = callVcMethod(new IVcMethodCall<ObjectContent[]>() {
         @Override
         public ObjectContent[] invoke() throws Exception {
            return retrieveProperties(Arrays.asList(spec));
         }
      }, new VcOperationContext(VcOperationContext.VcOperation.RetrieveProperties));
      return VcType.PoolHostDatastoreMap.constructPoolMap(objs, this);
   }

   /**
    * Runs a caller-built filter spec through the retry wrapper and returns the raw objects, an
    * empty array when VC returns none.
    */
   public ObjectContent[] initializeCache(final PropertyFilterSpec spec) throws CPVcSubsystemException, CPVcException {
      Assert.notNull(spec, "Spec cannot be null");
      return callVcMethod(new IVcMethodCall<ObjectContent[]>() {
         @Override
         public ObjectContent[] invoke() throws Exception {
            return retrieveProperties(Arrays.asList(spec));
         }
      }, new VcOperationContext(VcOperationContext.VcOperation.RetrieveProperties));
   }

   public interface ITaskResultHandler<T> {
      /**
       * Turns the raw result of a finished task into a typed value; any exception is left to the
       * caller.
       */
      public T handleTaskResult(Object taskResult) throws Exception;
   }

   /**
    * Handles VC exceptions and retries the method call.
    */
   public static class VcExceptionHandler<T> implements IVcMethodCall<T> {

      private final IVcMethodCall<T> vcMethod;
      private final VcSubsystem25 vcSubsystem;
      private final VcOperationContext vcOperationContext;

      /**
       * The assertion rejects handlers created after shutdown has begun.
       */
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
         // Up to six attempts. CP exceptions are rethrown at once, and a RequestCanceled fault is
         // never retried. After a failure, if the connection is still the one this attempt used,
         // handleVimException decides to throw, retry or reconnect; if another thread replaced it
         // meanwhile, the count restarts at zero. For example, six failures on one connection end
         // in CPVcSubsystemException when VC sent a fault, or CPVcException otherwise.
         Assert.that(!vcSubsystem.shutdownInitiated(), "Method called after shutdown was initiated.");

         int numOfTries = 0;
         while (numOfTries <= 5) {
            numOfTries++;
            // Snapshot taken before the attempt, so the failure path can tell whether the
            // connection changed in the meantime.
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
               // numOfTries is incremented before each attempt, so this branch is reached on the
               // sixth failure.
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
                  // Pauses before the next attempt; the length of the pause is left to
                  // Util.waitBetweenRetries.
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

      /**
       * The handler whose result is the task or VM reference to be tracked.
       */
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
         // The operation labels the profiling data and also selects the WaitForPowerOffVm special
         // case.
         VcOperationContext.VcOperation vcOp = vcMethod.vcOperationContext.getOperation();

         if (vcTaskCb != null) {
            // When profiling is on, the callback's own profile entry is tagged with the method
            // name and variant and then started.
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
            // A power-off wait makes no VC call; the VM reference from the context is tracked
            // directly.
            if (vcOp == VcOperationContext.VcOperation.WaitForPowerOffVm) {
               moRef = vcMethod.vcOperationContext.getVcMor();
            } else {
               moRef = vcMethod.invoke();
            }
            // Task references are logged with the action that started them, or with the request
            // id. VM references must come with a timeout. Any other reference type fails the
            // assertion.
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
            // Hands the reference, callback, result flag, operation and timeout to the tracker,
            // which reports completion to the callback.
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

   /**
    * Builds a one-object filter spec: a PropertySpec of the object's own type listing the paths,
    * and an ObjectSpec with no traversal. Calls made from inside another delegate, as
    * AddDisksMethod and RemoveDiskMethod do through getSingleProperty, run this retry loop nested
    * inside the outer one.
    */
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

   /**
    * One PropertyFilterSpec per moid, all sharing the same PropertySpec, sent together in a single
    * retrieveProperties call. With missing set, objects VC cannot find appear in the results
    * instead of failing the request.
    */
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

   /**
    * A null answer becomes an empty array. A NotAuthenticated fault reported for a missing
    * property is rethrown as MethodFaultFaultMsg, so VcExceptionHandler and handleVimException
    * treat an expired session like any other fault.
    */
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
         // Sparse cloning is requested through the SPARSE transform. Datastore and pool may be
         // null, leaving those fields unset. The clone is created powered off, not as a template,
         // and without guest customization.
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
         // Memory and quiesce are both passed as false.
         return vcSubsystem.getService().createSnapshotTask(vmMoRef, snapshotName, description,
                  false, false);
      }
   }

   private static class AddDisksMethod implements IVcMethodCall<ManagedObjectReference> {
      private final ManagedObjectReference vmMoRef;
      private final VirtualDisk[] vDisks;
      private final VcSubsystem25 vcSubsystem;

      public AddDisksMethod(VcSubsystem25 vcSubsystem, ManagedObjectReference vmMoRef, VirtualDisk[] disks) {
         Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
         Assert.notNull(vmMoRef, "Vm moid cannot be null.");
         Assert.that(disks != null && disks.length > 0, "Invalid disks array passed.");

         this.vcSubsystem = vcSubsystem;
         this.vmMoRef = vmMoRef;
         this.vDisks = disks;
      }

      /**
       * Reads the VM's current devices and picks the controller of the first existing disk, or
       * else the first SCSI controller. It builds one ADD change per disk and sends all of them in
       * a single reconfigure task.
       */
      public ManagedObjectReference invoke() throws Exception {
         VirtualMachineConfigInfo config =
            this.vcSubsystem.<VirtualMachineConfigInfo>getSingleProperty(this.vmMoRef, "config", VirtualMachineConfigInfo.class);
         List<VirtualDevice> devices = config.getHardware().getDevice();
         Assert.that((devices != null && devices.size() > 0), "Unable to get list of devices for vm " + this.vmMoRef.getValue());

         int controllerKey = getFirstDiskControllerKey(devices);
         if (controllerKey == -1) {
            controllerKey = getControllerKey(VirtualSCSIController.class, devices);
         }
         Assert.that(controllerKey >= 0, "Could not locate a controller to add disk");

         List<VirtualDeviceConfigSpec> spec = new ArrayList<>();
         int unitNumber = -1;
         for (int idx = 0; idx < this.vDisks.length; idx++) {
            VirtualDisk disk = this.vDisks[idx];
            VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
            // Every disk is persistent, and thin provisioning is set only when the disk is marked
            // sparse. A new disk's capacity is getDiskSize() times 1024 in KB, so a size of 20
            // becomes 20480.
            backing.setDiskMode("persistent");
            if (disk.getIsSparseSpecified() && disk.getIsSparse()) {
               backing.setThinProvisioned(Boolean.valueOf(true));
            }
            backing.setFileName(disk.getFullDiskPath());

            com.vmware.vim25hic.VirtualDisk dev = new com.vmware.vim25hic.VirtualDisk();
            dev.setBacking(backing);
            // New devices get negative temporary keys so they do not clash with existing device keys
            dev.setKey(-(idx + 1));
            dev.setControllerKey(controllerKey);
            // The chosen controller key and unit number are written back into the caller's
            // VirtualDisk objects, so the caller learns where each disk was placed.
            disk.setControllerKey(controllerKey);

            // The previous choice is passed as startingAfter so disks added in this loop never
            // reuse a slot, since devices holds only the VM's existing hardware.
            unitNumber = getFirstAvailableUnitNumber(devices, controllerKey, unitNumber);
            disk.setUnitNumber(unitNumber);
            dev.setUnitNumber(unitNumber);

            // Existing disks are attached without a capacity
            dev.setCapacityInKB(disk.getAlreadyExists() ? 0 : (disk.getDiskSize() * 1024L));
            dev.setDeviceInfo(new Description());
            dev.getDeviceInfo().setLabel(disk.getDiskLabel());
            dev.getDeviceInfo().setSummary(disk.getDiskSummary());

            VirtualDeviceConfigSpec vdCfgSpec = new VirtualDeviceConfigSpec();
            vdCfgSpec.setDevice(dev);
            // Only new disks ask VC to create a backing file; existing ones are attached as they
            // are.
            if (!disk.getAlreadyExists()) {
               vdCfgSpec.setFileOperation(VirtualDeviceConfigSpecFileOperation.CREATE);
            }
            vdCfgSpec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
            spec.add(vdCfgSpec);
         }

         VirtualMachineConfigSpec vmSpec = new VirtualMachineConfigSpec();
         vmSpec.getDeviceChange().addAll(spec);

         return this.vcSubsystem.getService().reconfigVMTask(this.vmMoRef, vmSpec);
      }

      /**
       * Controller key of the first existing disk, or -1 when the VM has no disk.
       */
      private static int getFirstDiskControllerKey(List<VirtualDevice> devices) {
         int key = -1;
         for (VirtualDevice dev : devices) {
            if (dev instanceof com.vmware.vim25hic.VirtualDisk) {
               key = dev.getControllerKey(); break;
            }
         }
         return key;
      }

      /**
       * Key of the first device assignable to controllerType, or -1 when none is.
       */
      private static <T> int getControllerKey(Class<T> controllerType, List<VirtualDevice> devices) {
         int key = -1;
         for (VirtualDevice dev : devices) {
            if (controllerType.isAssignableFrom(dev.getClass())) {
               key = dev.getKey(); break;
            }
         }
         return key;
      }

      /**
       * Finds the first gap above startingAfter among unit numbers in use on the controller. For
       * example, units 0, 1 and 3 with startingAfter -1 give the sorted list -1, 0, 1, 3; the gap
       * between 1 and 3 returns 2. A later call with startingAfter 2 sees 2, 3, finds no gap and
       * returns 4.
       */
      private static int getFirstAvailableUnitNumber(List<VirtualDevice> devices, int controllerKey, int startingAfter) {
         List<Integer> usedUnitNumbers = new ArrayList<>();
         usedUnitNumbers.add(Integer.valueOf(startingAfter));
         for (VirtualDevice device : devices) {
            // Only unit numbers above startingAfter on the same controller are of interest
            if (device.getControllerKey().intValue() == controllerKey && device.getUnitNumber().intValue() > startingAfter) {
               usedUnitNumbers.add(device.getUnitNumber());
            }
         }

         Collections.sort(usedUnitNumbers);
         for (int i = 1; i < usedUnitNumbers.size(); i++) {
            if (usedUnitNumbers.get(i).intValue() - usedUnitNumbers.get(i - 1).intValue() > 1) {
               return usedUnitNumbers.get(i - 1).intValue() + 1;
            }
         }

         return usedUnitNumbers.get(usedUnitNumbers.size() - 1).intValue() + 1;
      }
   }

   private static class RemoveDiskMethod implements IVcMethodCall<ManagedObjectReference> {
      private final ManagedObjectReference vmMoRef;
      private final Collection<Integer> diskKeys;
      private final VcSubsystem25 vcSubsystem;
      private final boolean destroyDisk;

      public RemoveDiskMethod(VcSubsystem25 vcSubsystem, ManagedObjectReference vmMoRef, Collection<Integer> diskKeys, boolean destroyDisk) {
         Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
         Assert.that(vmMoRef != null, "Vm moid cannot be null.");
         Assert.that(diskKeys != null && !diskKeys.isEmpty(), "Invalid disk key specified.");

         this.vcSubsystem = vcSubsystem;
         this.vmMoRef = vmMoRef;
         this.diskKeys = diskKeys;
         this.destroyDisk = destroyDisk;
      }

      /**
       * Looks up each requested key among the VM's current devices, asserting that it exists, and
       * removes them all in one reconfigure task. With destroyDisk the backing files are deleted
       * too.
       */
      public ManagedObjectReference invoke() throws Exception {
         List<VirtualDeviceConfigSpec> specs = new ArrayList<>();
         VirtualMachineConfigInfo config =
            this.vcSubsystem.<VirtualMachineConfigInfo>getSingleProperty(this.vmMoRef, "config", VirtualMachineConfigInfo.class);
         List<VirtualDevice> devices = config.getHardware().getDevice();
         if (devices != null && !devices.isEmpty()) {
            int idx = 0;
            for (Integer key : this.diskKeys) {
               VirtualDevice dev = null;
               for (VirtualDevice device : devices) {
                  if (device.getKey() == key.intValue()) {
                     dev = device;
                     break;
                  }
               }
               Assert.notNull(dev, "Vm " + this.vmMoRef + " doesn't have device with key " + key);

               VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
               spec.setDevice(dev);
               if (this.destroyDisk) {
                  spec.setFileOperation(VirtualDeviceConfigSpecFileOperation.DESTROY);
               }
               spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
               specs.add(spec);
            }

            VirtualMachineConfigSpec vmSpec = new VirtualMachineConfigSpec();
            vmSpec.getDeviceChange().addAll(specs);

            return this.vcSubsystem.getService().reconfigVMTask(this.vmMoRef, vmSpec);
         } else {
            // A VM whose device list is empty has nothing to remove.
            throw new CPInvalidParameterException("Vm " + this.vmMoRef + " has no disk.", "vmMoRef", CPInvalidParameterException.Reason.NullOrEmpty);
         }
      }
   }

   private static class GetVmFileLayoutMethod implements IVcMethodCall<VcType.VmFileLayout> {
      private final VcSubsystem25 vcSubsystem;
      private final ManagedObjectReference vmMoRef;

      public GetVmFileLayoutMethod(VcSubsystem25 vcSubsystem, ManagedObjectReference vmMoRef) {
         Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
         Assert.that(vmMoRef != null, "Vm moid cannot be null.");
         this.vcSubsystem = vcSubsystem;
         this.vmMoRef = vmMoRef;
      }

      /**
       * Starts from an empty layout, so a null layout property yields an empty result rather than
       * null.
       */
      public VcType.VmFileLayout invoke() throws CPVcSubsystemException, CPVcException {
         List<VcType.DiskLayout> disks = new ArrayList<>();
         String[] configFiles = new String[0];
         VcType.VmFileLayout ret = new VcType.VmFileLayout(configFiles, disks.toArray(new VcType.DiskLayout[0]));
         VirtualMachineFileLayout layout = this.vcSubsystem.<VirtualMachineFileLayout>getSingleProperty(this.vmMoRef, "layout", VirtualMachineFileLayout.class);
         if (layout != null) {
            if (layout.getDisk() != null && layout.getDisk().size() > 0) {
               for (VirtualMachineFileLayoutDiskLayout disk : layout.getDisk()) {
                  disks.add(new VcType.DiskLayout(disk.getKey(), disk.getDiskFile().<String>toArray(new String[0])));
               }
            }

            if (layout.getConfigFile() != null && layout.getConfigFile().size() > 0) {
               configFiles = layout.getConfigFile().<String>toArray(new String[0]);
            }
            ret = new VcType.VmFileLayout(configFiles, disks.toArray(new VcType.DiskLayout[0]));
         }

         return ret;
      }
   }

   private static class GetNfcTicketByDiskKeyMethod implements IVcMethodCall<VcType.HostServiceTicket> {
      private final ManagedObjectReference vmMoRef;
      private final int diskKey;
      private final VcSubsystem25 vcSubsystem;

      public GetNfcTicketByDiskKeyMethod(VcSubsystem25 vcSubsystem, ManagedObjectReference vmMoRef, int diskKey) {
         Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
         Assert.that(vmMoRef != null, "Vm moid cannot be null.");
         Assert.that(diskKey >= 0, "Disk key should be a positive value.");

         this.vcSubsystem = vcSubsystem;
         this.vmMoRef = vmMoRef;
         this.diskKey = diskKey;
      }

      /**
       * Opens random access to the disk through the NFC service. The SSL thumbprint is kept only
       * when certificate validation is enabled.
       */
      public VcType.HostServiceTicket invoke() throws Exception {
         HostServiceTicket ticket = this.vcSubsystem.getService().nfcRandomAccessOpenDisk(this.vcSubsystem.getNfcService(), this.vmMoRef, this.diskKey, null);
         if (ticket == null) {
            return null;
         }
         return new VcType.HostServiceTicket(ticket.getService(), ticket.getHost(), ticket.getPort(), ticket.getSessionId(),
               this.vcSubsystem.vimConfig.getValidateCertificate() ? ticket.getSslThumbprint() : null);
      }
   }

   private static class ReconfigVmMethod implements IVcMethodCall<ManagedObjectReference> {
      private final VcSubsystem25 vcSubsystem;
      private final ManagedObjectReference vmMor;
      private final VirtualMachineConfigSpec configSpec;

      public ReconfigVmMethod(VcSubsystem25 vcSubsystem, ManagedObjectReference vmMor, VirtualMachineConfigSpec configSpec) {
         Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
         Assert.that(vmMor != null, "Mor of vm to reconfigVM cannot be null.");
         Assert.that(configSpec != null, "Invalid config spec for reconfigVM");

         this.vcSubsystem = vcSubsystem;
         this.configSpec = configSpec;
         this.vmMor = vmMor;
      }

      public ManagedObjectReference invoke() throws Exception {
         return this.vcSubsystem.getService().reconfigVMTask(this.vmMor, this.configSpec);
      }
   }

   private static class CreateLinkedCloneMethod implements IVcMethodCall<ManagedObjectReference> {
      private final VcSubsystem25 vcSubsystem;
      private final String vmName;
      private final ManagedObjectReference ssMoRef;
      private final String dsPath;

      public CreateLinkedCloneMethod(VcSubsystem25 vcSubsystem, String vmName, ManagedObjectReference ssMoRef, String dsPath) {
         Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
         Assert.that(StringUtils.isNotEmpty(vmName), "The vmName argument should not be null.");
         Assert.that(ssMoRef != null, "The MoId of the snapshot should not be null.");
         Assert.that(StringUtils.isNotEmpty(dsPath), "The datastore path for the linked clone should be specified.");

         this.vcSubsystem = vcSubsystem;
         this.vmName = vmName;
         this.ssMoRef = ssMoRef;
         this.dsPath = dsPath;
      }

      public ManagedObjectReference invoke() throws Exception {
         return this.vcSubsystem.getService().createLinkedCloneTask(this.ssMoRef, this.vmName, this.dsPath, false);
      }
   }

   private static class RegisterVmMethod implements IVcMethodCall<ManagedObjectReference> {
      private final VcSubsystem25 vcSubsystem;
      private final ManagedObjectReference folderMor;
      private final String vmName;
      private final ManagedObjectReference resourcePoolMor;
      private final String dsPath;
      private final ManagedObjectReference hostMor;

      public RegisterVmMethod(VcSubsystem25 vcSubsystem, ManagedObjectReference folderMor, String vmName, String dsPath, ManagedObjectReference resourcePoolMor, ManagedObjectReference hostMoRef) {
         Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
         Assert.that(folderMor != null, "The folder where to register the VM should be specified.");
         Assert.that(StringUtils.isNotEmpty(vmName), "The vmName argument should not be null.");
         Assert.that(StringUtils.isNotEmpty(dsPath), "The datastore path for the linked clone should be specified.");
         Assert.that(resourcePoolMor != null, "The resourcePoolMoId argument should not be null.");

         this.vcSubsystem = vcSubsystem;
         this.vmName = vmName;
         this.folderMor = folderMor;
         this.resourcePoolMor = resourcePoolMor;
         this.dsPath = dsPath;
         this.hostMor = hostMoRef;
      }

      public ManagedObjectReference invoke() throws Exception {
         // Registers the VM as a normal VM (asTemplate false) in the given pool, on the optional
         // host.
         return this.vcSubsystem.getService().registerVMTask(this.folderMor, this.dsPath, this.vmName, false, this.resourcePoolMor, this.hostMor);
      }
   }

   private static class SetMachineDotIdMethod implements IVcMethodCall<ManagedObjectReference> {
      private final VcSubsystem25 vcSubsystem;
      private final ManagedObjectReference vmMor;
      private final String value;

      public SetMachineDotIdMethod(VcSubsystem25 vcSubsystem, String value, ManagedObjectReference vmMor) {
         Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
         Assert.that(vmMor != null, "The MoId of the VM should not be null.");
         Assert.that(StringUtils.isNotEmpty(value), "The machine.id value should not be null.");

         this.vcSubsystem = vcSubsystem;
         this.vmMor = vmMor;
         this.value = value;
      }

      /**
       * Wraps the value as the machine.id extra-config option in a reconfigure task.
       */
      public ManagedObjectReference invoke() throws Exception {
         OptionValue machineDoIdOption = new OptionValue();
         machineDoIdOption.setValue(this.value);
         machineDoIdOption.setKey("machine.id");
         VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
         spec.getExtraConfig().add(machineDoIdOption);

         return this.vcSubsystem.getService().reconfigVMTask(this.vmMor, spec);
      }
   }

   @Override
   public String toString() {
      return String.format(
         "VC URL: %s, Username: %s", this.vimConfig.getServiceUrl(), this.vimConfig.getUsername()
      );
   }

   /**
    * Walks up the parent chain from the object, excluding the object itself, and returns the moid
    * of the first Datacenter found. For a VM inside a folder of datacenter-2, the walk passes
    * through that folder and reaches datacenter-2, whose moid is returned.
    */
   public String getDatacenter(ManagedObjectReference mor) throws CPVcSubsystemException, CPVcException {
      Assert.notNull(mor, "Null parameter: mor");
      Assert.that(StringUtils.isNotEmpty(mor.getType()), "Null or empty parameter: mor.type");
      Assert.that(StringUtils.isNotEmpty(mor.getValue()), "Null or empty parameter: mor.value");

      String datacenterMoId = "";
      if (log.isDebugEnabled()) {
         log.debug("Getting datacenter for " + mor.getType() + " with MoId " + mor.getValue());
      }

      MoType desiredMoType = MoType.DATACENTER;

      final String TRAVERSE_PARENT = "traverseParent"; // used to reference the traversal spec with that name

      // The property spec defines which properties we want from what objects
      // We want the name of the datacenter.
      PropertySpec propertySpec = new PropertySpec();
      propertySpec.setAll(Boolean.valueOf(false)); // do not want all
      propertySpec.getPathSet().add(desiredMoType.getNameProperty());
      propertySpec.setType(MoType.DATACENTER.toString());

      // Refers back to the traversal spec below so the walk up the parent chain recurses
      SelectionSpec recurseSpec = new SelectionSpec();
      recurseSpec.setName(TRAVERSE_PARENT); // keep the name so we can reference this

      // Follows the parent property of any managed entity, recursing through recurseSpec
      TraversalSpec managedEntityToParent = new TraversalSpec();
      managedEntityToParent.setType(MoType.MANAGED_ENTITY.toString());
      managedEntityToParent.setPath("parent");
      managedEntityToParent.setSkip(Boolean.valueOf(false));
      managedEntityToParent.getSelectSet().add(recurseSpec);
      managedEntityToParent.setName(TRAVERSE_PARENT);

      // Start from the given object, skipping it, and walk up through its parents
      ObjectSpec objectSpec = new ObjectSpec();
      objectSpec.setObj(mor);
      objectSpec.setSkip(Boolean.valueOf(true));
      objectSpec.getSelectSet().add(managedEntityToParent);

      // Combine the property and object specs into a filter spec
      final PropertyFilterSpec spec = new PropertyFilterSpec();
      spec.getPropSet().add(propertySpec);
      spec.getObjectSet().add(objectSpec);

      ObjectContent[] filteredObjects = callVcMethod(
         new IVcMethodCall<ObjectContent[]>() {
            @Override
            public ObjectContent[] invoke() throws Exception {
               return retrieveProperties(Arrays.asList(spec));
            }
         }, new VcOperationContext(VcOperationContext.VcOperation.RetrieveProperties, mor)
      );

      // An empty result and a result without a datacenter both give this same error.
      String errorMsg = String.format("Unable to find datacenter for %s with MoId %s.",
         mor.getType(), mor.getValue());

      if (filteredObjects == null || filteredObjects.length == 0) {
         throw new CPVcUnexpectedResultException(errorMsg, this.vimConfig.getServiceUrl(), this.vimConfig.getUsername());
      }

      // Walk the returned objects and take the first datacenter
      for (ObjectContent filteredObj : filteredObjects) {
         ManagedObjectReference obj = filteredObj.getObj();
         if (StringUtils.equals(obj.getType(), desiredMoType.toString())) {
            datacenterMoId = obj.getValue();
            break;
         }
      }

      if (StringUtils.isEmpty(datacenterMoId)) {
         throw new CPVcUnexpectedResultException(errorMsg, this.vimConfig.getServiceUrl(), this.vimConfig.getUsername());
      }
      return datacenterMoId;
   }

   public String handleSearchDsGetDcMoId(String datastoreMoId, ManagedObjectReference task)
      throws CPVcSubsystemException, CPVcException {
      ManagedObjectReference datacenter = (ManagedObjectReference) getSingleProperty(task, "info.entity", ManagedObjectReference.class);
      return datacenter.getValue();
   }

    /**
     * Copies through the FileManager. A null destination datacenter is sent as null, and the log
     * message shows the source datacenter in its place.
     */
    private void invokeCopyTask(final String sourceName, final String sourceDatacenter,
            final String destinationName, final String destinationDatacenter, final boolean force,
            final VcType.FileType fileType, final VcTaskCompletionCallback vcTaskCb) throws CPVcConnectionException {

        Assert.that(StringUtils.isNotEmpty(sourceName), "Invalid parameter: sourceName");
        Assert.that(StringUtils.isNotEmpty(sourceDatacenter), "Invalid parameter: sourceDatacenter");
        Assert.that(StringUtils.isNotEmpty(destinationName), "Invalid parameter: destinationName");
        Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

        Assert.that(fileType == VcType.FileType.File || fileType == VcType.FileType.VirtualDisk,
                "Invalid parameter: fileType. Must be " + VcType.FileType.File + " or " + VcType.FileType.VirtualDisk);

        if (log.isDebugEnabled()) {
            log.debug("Copying " + fileType + "  " + sourceName + " at datacenter " + sourceDatacenter + " to "
                    + destinationName + " at datacenter " + (destinationDatacenter != null ? destinationDatacenter
                            : sourceDatacenter) + " with force flag " + force);
        }

        final ManagedObjectReference srcDc = MoType.DATACENTER.getMoRef(sourceDatacenter);
        final ManagedObjectReference dstDc = destinationDatacenter != null ? MoType.DATACENTER
                .getMoRef(destinationDatacenter) : null;
        callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
            @Override
            public ManagedObjectReference invoke() throws Exception {
                return getService().copyTask(getFileManager(), srcDc, sourceName, dstDc, destinationName, force,
                        fileType.toString());
            }
        }, vcTaskCb, false, new VcOperationContext(VcOperationContext.VcOperation.CopyFile, getFileManager()));
    }


    /**
     * Builds one DatastoreFile per search hit by joining path and hit with '/', so '[ds1] vms' and
     * 'a.vmdk' give '[ds1] vms/a.vmdk'. Folder hits become Directory entries. A result without a
     * file list yields an empty list, still reported as success.
     */
    private void handleSearchDatastoreResult(String datastorePath, ManagedObjectReference task, Object result,
            VcTaskCompletionCallback vcTaskCb) throws CPVcSubsystemException, CPVcException {
        Assert.that(result instanceof HostDatastoreBrowserSearchResults, "Return value is not of valid type.");

        HostDatastoreBrowserSearchResults searchResult = (HostDatastoreBrowserSearchResults) result;
        List<VcType.DatastoreFile> fileList = new ArrayList<>();
        if (searchResult.getFile() != null) {
            VcType.Datastore datastore = new VcType.Datastore(searchResult.getDatastore().getValue(), this);
            // The datacenter id is read from the search task once and shared by all hits.
            String dcMoId = handleSearchDsGetDcMoId(datastore.getMoId(), task);
            for (FileInfo fileInfo : searchResult.getFile()) {
                String fileName = String.format("%s%S%s", datastorePath, "/", fileInfo.getPath());
                VcType.FileType fileType = fileInfo instanceof FolderFileInfo ? VcType.FileType.Directory
                        : VcType.FileType.File;
                fileList.add(new VcType.DatastoreFile(dcMoId, datastore, fileName, fileType));
            }
        }
        vcTaskCb.invoke(VcTaskStatus.Success, fileList);
    }


    @Override
    @Deprecated
    public void createClone(String vmName, String vmMoId, String snapshotMoId, String folderMoId,
            String datastoreMoId, String resourcePoolMoId, String hostMoId, boolean isSparse,
            VirtualDisk.RelocateDiskMoveOptions diskMoveOptions, VcTaskCompletionCallback vcTaskCb) {
        // Validates the arguments, turns the optional moids into references, and clones from the
        // snapshot with a relocate spec that has no per-disk locators and no config changes.
        createCloneVerifyInputParameters(vmName, vmMoId, snapshotMoId, folderMoId, datastoreMoId,
                resourcePoolMoId, hostMoId, isSparse, vcTaskCb);

        ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
        ManagedObjectReference folderMor = MoType.FOLDER.getMoRef(folderMoId);
        ManagedObjectReference dsMoRef = null;
        if (!StringUtils.isEmpty(datastoreMoId)) {
            dsMoRef = MoType.DATASTORE.getMoRef(datastoreMoId);
        }

        ManagedObjectReference resourcePoolMoRef = null;
        if (!StringUtils.isEmpty(resourcePoolMoId)) {
            resourcePoolMoRef = MoType.RESOURCE_POOL.getMoRef(resourcePoolMoId);
        }
        ManagedObjectReference hostMoRef = null;
        if (!StringUtils.isEmpty(hostMoId)) {
            hostMoRef = MoType.HOST.getMoRef(hostMoId);
        }

        VirtualMachineRelocateSpec relocateSpec = constructVmRelocateSpecWithNoDiskLocator(resourcePoolMoRef,
                hostMoRef, dsMoRef, isSparse, diskMoveOptions);
        createCloneInvokeVcCloneTask(relocateSpec, null, snapshotMoId, vmMor, folderMor, vmName, vcTaskCb);
    }

    /**
     * Failures throw CPInternalErrorException rather than going through Assert. Datastore, pool
     * and host may be empty and are only logged.
     */
    protected void createCloneVerifyInputParameters(String vmName, String vmMoId, String snapshotMoId, String folderMoId,
            String datastoreMoId, String resourcePoolMoId, String hostMoId, boolean isThinProvisioned,
            VcTaskCompletionCallback vcTaskCb) {
        if (StringUtils.isEmpty(vmName)) {
            throw new CPInternalErrorException("Unexpected vm name value for CreateClone: empty");
        }
        if (StringUtils.isEmpty(vmMoId)) {
            throw new CPInternalErrorException("Unexpected vm mo-id value for CreateClone: empty");
        }
        if (StringUtils.isEmpty(snapshotMoId)) {
            throw new CPInternalErrorException("Unexpected snapshot mo-id value for CreateClone: empty");
        }
        if (StringUtils.isEmpty(folderMoId)) {
            throw new CPInternalErrorException("Unexpected folder mo-id value for CreateClone: empty");
        }
        if (vcTaskCb == null) {
            throw new CPInternalErrorException("Unexpected callback value for CreateClone: null");
        }
        log.debug("Creating clone with vm name " + vmName + " from vm " + vmMoId + "and snapshot " + snapshotMoId
                + " in folder " + folderMoId + " and thinProvisioned " + isThinProvisioned);
        log.debug("Clone will be created in datastore " + (StringUtils.isEmpty(datastoreMoId) ? "(unset)" : datastoreMoId)
                + ", resourcePool " + (StringUtils.isEmpty(resourcePoolMoId) ? "(unset)" : resourcePoolMoId) + ", host "
                + (StringUtils.isEmpty(hostMoId) ? "(unset)" : hostMoId));
    }

    /**
     * Sets pool, host and datastore, the SPARSE transform when requested, and a single disk move
     * type taken from diskMoveOptions for the whole VM.
     */
    protected VirtualMachineRelocateSpec constructVmRelocateSpecWithNoDiskLocator(
            ManagedObjectReference resourcePoolMoRef, ManagedObjectReference hostMoRef,
            ManagedObjectReference datastoreMoRef, boolean isSparse, VirtualDisk.RelocateDiskMoveOptions diskMoveOptions) {
        VirtualMachineRelocateSpec relocateSpec = new VirtualMachineRelocateSpec();
        assignVmRelocateSpecCommonProperties(relocateSpec, resourcePoolMoRef, hostMoRef, datastoreMoRef);
        if (isSparse) {
            relocateSpec.setTransform(VirtualMachineRelocateTransformation.SPARSE);
        }
        relocateSpec.setDiskMoveType(diskMoveOptions.toString());

        return relocateSpec;
    }

    protected void assignVmRelocateSpecCommonProperties(VirtualMachineRelocateSpec relocateSpec,
            ManagedObjectReference resourcePoolMoRef, ManagedObjectReference hostMoRef,
            ManagedObjectReference datastoreMoRef) {
        relocateSpec.setPool(resourcePoolMoRef);
        relocateSpec.setHost(hostMoRef);
        relocateSpec.setDatastore(datastoreMoRef);
    }

    /**
     * The clone is built from the given snapshot, powered off, not as a template and without
     * customization. Results are expected from the clone task.
     */
    protected void createCloneInvokeVcCloneTask(final VirtualMachineRelocateSpec relocateSpec,
            VirtualMachineConfigSpec configSpec, String snapshotMoId, final ManagedObjectReference vmMor,
            final ManagedObjectReference folderMor, final String vmName, final VcTaskCompletionCallback vcTaskCb) {
        final VirtualMachineCloneSpec spec = new VirtualMachineCloneSpec();
        spec.setCustomization(null);
        spec.setPowerOn(false);
        spec.setTemplate(false);
        spec.setLocation(relocateSpec);
        spec.setConfig(configSpec);

        // The operation label depends on the first disk locator: moving all disk backings with
        // sharing disallowed counts as a full clone. Anything else, including having no locators,
        // counts as a linked clone.
        boolean isFullClone = false;
        VirtualMachineRelocateSpecDiskLocator[] diskLocator = relocateSpec.getDisk().toArray(
                new VirtualMachineRelocateSpecDiskLocator[0]);
        if (diskLocator.length > 0) {
            isFullClone = VirtualDisk.RelocateDiskMoveOptions.moveAllDiskBackingsAndDisallowSharing.name().equals(
                    diskLocator[0].getDiskMoveType());
        }

        spec.setSnapshot(MoType.SNAPSHOT.getMoRef(snapshotMoId));
        callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
            @Override
            public ManagedObjectReference invoke() throws Exception {
                return getService().cloneVMTask(vmMor, folderMor, vmName, spec);
            }
        }, vcTaskCb, true, new VcOperationContext(
                isFullClone ? VcOperationContext.VcOperation.CloneFullVm
                        : VcOperationContext.VcOperation.CloneLinkedVm, vmMor));
    }


    @Override
    @Deprecated
    public void createClone50(String vmName, String vmMoId, String snapshotMoId, String folderMoId, String datastoreMoId,
            String resourcePoolMoId, String hostMoId, boolean isSparse, VirtualDisk.RelocateDiskMoveOptions diskMoveOptions,
            VirtualDisk.DeltaDiskFormat deltaDiskFormat, int grainSizeKb, VcTaskCompletionCallback vcTaskCb) {
    }

    @Override
    public void createClone55(String vmName, String vmMoId, String snapshotMoId, String folderMoId,
            String datastoreMoId, String resourcePoolMoId, String hostMoId, boolean isThinProvisioned,
            VirtualDisk.RelocateDiskMoveOptions diskMoveOptions, VirtualDisk.DeltaDiskFormat deltaDiskFormat, int grainSizeKb,
            String configProfileId, String diskProfileId, List<OptionValue> extraConfigs, Integer orideNumCpu,
            Integer orideRamInMB, Integer orideCoresPerSocket,
            VcTaskCompletionCallback vcTaskCb, VirtualDeviceConfigSpec deviceSpec) throws CPVcSubsystemException,
            CPVcException {
        // Like createClone, but with per-disk locators, storage profiles, optional hardware
        // overrides, extra config and an extra device change, all applied in one clone task.
        createCloneVerifyInputParameters(vmName, vmMoId, snapshotMoId, folderMoId, datastoreMoId, resourcePoolMoId,
                hostMoId, isThinProvisioned, vcTaskCb);

        log.debug("CreateClone55: profile id for vm config files: " + configProfileId + ", vm disks: "
                + diskProfileId);

        ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
        ManagedObjectReference folderMor = MoType.FOLDER.getMoRef(folderMoId);
        ManagedObjectReference dsMoRef = null;
        if (!StringUtils.isEmpty(datastoreMoId)) {
            dsMoRef = MoType.DATASTORE.getMoRef(datastoreMoId);
        }

        ManagedObjectReference resourcePoolMoRef = null;
        if (!StringUtils.isEmpty(resourcePoolMoId)) {
            resourcePoolMoRef = MoType.RESOURCE_POOL.getMoRef(resourcePoolMoId);
        }
        ManagedObjectReference hostMoRef = null;
        if (!StringUtils.isEmpty(hostMoId)) {
            hostMoRef = MoType.HOST.getMoRef(hostMoId);
        }

        List<VirtualMachineProfileSpec> configProfileSpecs = VcUtil.constructProfileSpecs(configProfileId);
        List<VirtualMachineProfileSpec> diskProfileSpecs = VcUtil.constructProfileSpecs(diskProfileId);

        VirtualMachineRelocateSpec relocateSpec = constructVmRelocateSpecWithDiskLocator(vmName, vmMoId,
                resourcePoolMoRef, hostMoRef, dsMoRef, snapshotMoId, isThinProvisioned, diskMoveOptions,
                deltaDiskFormat, grainSizeKb);

        // Configure config/disk profile ids
        relocateSpec.getProfile().addAll(configProfileSpecs);
        // Each disk locator ends up holding exactly the disk profile list, replacing whatever it
        // held before.
        for (VirtualMachineRelocateSpecDiskLocator diskLocator : relocateSpec.getDisk()) {
            diskLocator.getProfile().clear();
            diskLocator.getProfile().addAll(diskProfileSpecs);
        }

        VirtualMachineConfigSpec configSpec = null;
        // A config spec is built only when a CPU count, memory size or extra config is given; a
        // cores-per-socket value on its own does not create one. Override values of zero or less
        // are ignored.
        if (orideNumCpu != null || orideRamInMB != null || (extraConfigs != null && !extraConfigs.isEmpty())) {
            configSpec = new VirtualMachineConfigSpec();

            if (extraConfigs != null && !extraConfigs.isEmpty()) {
                configSpec.getExtraConfig().addAll(extraConfigs);
            }

            if (orideNumCpu != null && orideNumCpu > 0) {
                configSpec.setNumCPUs(orideNumCpu);
                if (log.isDebugEnabled()) {
                    log.debug("Number of vCPU on the clone will be: " + orideNumCpu);
                }
            }

            // If the coresPerSocket override is set, apply it to the clone.
            if (orideCoresPerSocket != null && orideCoresPerSocket > 0) {
                configSpec.setNumCoresPerSocket(orideCoresPerSocket);
                if (log.isDebugEnabled()) {
                    log.debug("Number of cores per socket on the clone will be: " + orideCoresPerSocket);
                }
            }

            if (orideRamInMB != null && orideRamInMB > 0) {
                configSpec.setMemoryMB(orideRamInMB.longValue());
                if (log.isDebugEnabled()) {
                    log.debug("Memory in MB on the clone will be: " + orideRamInMB);
                }
            }

            if (log.isTraceEnabled() && !configSpec.getExtraConfig().isEmpty()) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("The cloneUUID values are");
                for (OptionValue ov : configSpec.getExtraConfig()) {
                    if (VcConstants.ExtraConfigKey.CP_CLONE_UUID.toString().equals(ov.getKey())
                            || VcConstants.ExtraConfigKey.CP_REPLICA_UUID.toString().equals(ov.getKey())) {
                        buffer.append(", ");
                        buffer.append(ov.getKey());
                        buffer.append("=");
                        buffer.append(ov.getValue());
                    }
                }
                log.trace(buffer.toString());
            }
        }

        // The extra device change travels on the relocate spec, not on the config spec.
        if (deviceSpec != null) {
            relocateSpec.getDeviceChange().add(deviceSpec);
        }

        createCloneInvokeVcCloneTask(relocateSpec, configSpec, snapshotMoId, vmMor, folderMor, vmName, vcTaskCb);
    }

    /**
     * Creates one disk locator per disk of the snapshot, keeping each disk's key and backing file
     * and placing it on dsMoRef. The delta format picks the clone kind: null gives a full clone,
     * nativeFormat and seSparseFormat set that format (seSparse also takes the grain size), and
     * anything else uses redoLogFormat.
     */
    protected VirtualMachineRelocateSpec constructVmRelocateSpecWithDiskLocator(String vmName, String vmMoId,
            ManagedObjectReference resourcePoolMoRef, ManagedObjectReference hostMoRef,
            ManagedObjectReference dsMoRef, String snapshotMoId, boolean isThinProvisioned,
            VirtualDisk.RelocateDiskMoveOptions diskMoveOptions, VirtualDisk.DeltaDiskFormat deltaDiskFormat, int grainSizeKb)
            throws CPVcSubsystemException, CPVcException {
        VirtualMachineRelocateSpec relocateSpec = new VirtualMachineRelocateSpec();
        assignVmRelocateSpecCommonProperties(relocateSpec, resourcePoolMoRef, hostMoRef, dsMoRef);

        // Find parent disks and add disk locators for all of them.
        ArrayOfVirtualDevice parentDevicesArray = getSingleProperty(snapshotMoId, MoType.SNAPSHOT,
                "config.hardware.device", ArrayOfVirtualDevice.class);
        final List<VirtualDevice> parentDevices = parentDevicesArray.getVirtualDevice();
        final List<com.vmware.vim25hic.VirtualDisk> parentVcDisks = VirtualMachine.getVcDisks(parentDevices);
        if (parentVcDisks.size() > 0) {
            List<VirtualMachineRelocateSpecDiskLocator> relocSpecDiskLocators =
                    new ArrayList<VirtualMachineRelocateSpecDiskLocator>();
            for (com.vmware.vim25hic.VirtualDisk vcDisk : parentVcDisks) {
                VirtualMachineRelocateSpecDiskLocator diskLocator = new VirtualMachineRelocateSpecDiskLocator();
                diskLocator.setDatastore(dsMoRef);
                diskLocator.setDiskId(vcDisk.getKey());
                diskLocator.setDiskMoveType(diskMoveOptions.toString());

                VirtualDiskFlatVer2BackingInfo diskLocatorBacking = new VirtualDiskFlatVer2BackingInfo();
                diskLocatorBacking.setDiskMode("persistent");
                if (isThinProvisioned) {
                    diskLocatorBacking.setThinProvisioned(true);
                }

                if (deltaDiskFormat == null) {
                    log.info("Creating a full clone: " + vmName);
                } else if (deltaDiskFormat == VirtualDisk.DeltaDiskFormat.nativeFormat) {
                    diskLocatorBacking.setDeltaDiskFormat("nativeFormat");
                    log.info("Creating a native linked clone: " + vmName);
                } else if (deltaDiskFormat == VirtualDisk.DeltaDiskFormat.seSparseFormat) {
                    diskLocatorBacking.setDeltaDiskFormat("seSparseFormat");
                    diskLocatorBacking.setDeltaGrainSize(grainSizeKb);
                    log.info("Creating a sesparse linked clone: " + vmName + "  with grain size: " + grainSizeKb);
                } else {
                    diskLocatorBacking.setDeltaDiskFormat("redoLogFormat");
                    log.info("Creating a redo log linked clone:" + vmName);
                }

                // A disk without a file backing cannot be given a locator file name, so the whole
                // clone is aborted with an error.
                VirtualDeviceFileBackingInfo backingInfo = vcDisk.getBacking() instanceof VirtualDeviceFileBackingInfo ? (VirtualDeviceFileBackingInfo) vcDisk
                        .getBacking() : null;
                if (backingInfo == null) {
                    log.warn("Invalid VirtualDeviceBacking type: " + vcDisk.getBacking().getClass()
                            + " for a parent vm " + vmMoId + " and the disk key: " + vcDisk.getKey()
                            + ". The clone operation is aborted.");
                    throw new CPVcUnexpectedResultException("Unexpected VirtualDeviceBacking type encountered.",
                            getServiceUrl(), getServiceUsername());
                }
                diskLocatorBacking.setFileName(backingInfo.getFileName());

                diskLocator.setDiskBackingInfo(diskLocatorBacking);
                relocSpecDiskLocators.add(diskLocator);
            }
            relocateSpec.getDisk().addAll(relocSpecDiskLocators);
            return relocateSpec;
        } else {
            log.warn("Missing parent vm disks for vm: " + vmMoId);
            throw new CPVcUnexpectedResultException("Missing parent vm disks.", getServiceUrl(), getServiceUsername());
        }
    }

    @Override
    public void addTag(final String moId, final String[] tags) throws CPVcSubsystemException, CPVcException {
        Assert.notNull(moId, "The moId cannot be null.");
        Assert.that(ArrayUtils.isNotEmpty(tags), "The 'tags' parameter cannot be null or empty.");

        // Each string becomes a Tag with only its key set, and all tags are added in one
        // synchronous call.
        final Tag[] tagsToApply = new Tag[tags.length];
        Util.transformObjects(tags, new Util.Transformable<String, Tag>() {
            @Override
            public Tag transform(String tagString) {
                Tag tag = new Tag();
                tag.setKey(tagString);
                return tag;
            }
        }, tagsToApply);

        final ManagedObjectReference mor = MoType.MANAGED_ENTITY.getMoRef(moId);
        callVcMethod(new IVcMethodCall<Object>() {
            @Override
            public Object invoke() throws Exception {
                getService().addTag(mor, Arrays.asList(tagsToApply));
                return null;
            }
        }, new VcOperationContext(VcOperationContext.VcOperation.AddTag, mor));
    }

    @Override
    public CPSnapshot getSnapshotByMoid(String snapshotMoId)
            throws CPVcSubsystemException, CPVcException {
        Assert.notNull(snapshotMoId, "Invalid snapshot MOId");

        ensureCacheInitialized();

        if (log.isDebugEnabled()) {
            log.debug("Getting snapshot object for moid " + snapshotMoId);
        }
        return cm.getSSStore().getSnapshot(snapshotMoId);
    }

    @Override
    public com.vmware.vim25hic.VirtualDisk[] getVMDisks(String vmMoId)
            throws CPVcSubsystemException, CPVcException, CPVirtualDiskException {
        Assert.notNull(vmMoId, "Invalid snapshot MO Id");
        // Reads the device list live from VC rather than from the cache, and keeps only the
        // virtual disks.
        ArrayOfVirtualDevice devicesArray = getSingleProperty(
                vmMoId,
                MoType.VIRTUAL_MACHINE,
                "config.hardware.device",
                ArrayOfVirtualDevice.class);

        List<VirtualDevice> devices = devicesArray.getVirtualDevice();

        return VirtualMachineHelper.getVcDisks(devices.toArray(new VirtualDevice[0]));
    }

    /**
     * Fetches the named spec from the customization manager; any failure is logged and gives null.
     * The casts require a Windows sysprep spec. The spec is changed to shut down after
     * customization and to join workgroup 'WORKGROUP' with no domain.
     */
    private CustomizationSpec getSysprepCustomizationSpec(String specName)
    {
        CustomizationSpec spec = null;
        try
        {
            ManagedObjectReference custSpecMgr = getCustManager();
            CustomizationSpecItem specItem = getService().getCustomizationSpec(custSpecMgr, specName);
            spec = specItem.getSpec();
        }
        catch (Exception e)
        {
            log.error("Failed to read customization spec", e);
            return null;
        }

        // We do not want to join the existing domain, so we always reset the domain parameters
        CustomizationWinOptions options = (CustomizationWinOptions)spec.getOptions();
        options.setReboot(CustomizationSysprepRebootOption.SHUTDOWN);
        CustomizationIdentitySettings idset = spec.getIdentity();
        CustomizationSysprep sysprep = (CustomizationSysprep) idset;
        CustomizationIdentification id = sysprep.getIdentification();
        id.setJoinWorkgroup("WORKGROUP");
        id.setJoinDomain(null);

        return spec;
    }

    @Override
    public void customizeVm(String vmMoid, String specName, VcTaskCompletionCallback vcTaskCb)
            throws CPVcSubsystemException, CPVcException
    {
        Assert.notNull(vmMoid, "The vm moid should not be null");
        Assert.notNull(specName, "The spec name should not be null");
        Assert.notNull(vcTaskCb, "The VC task completion callback should not be null.");

        final CustomizationSpec spec = getSysprepCustomizationSpec(specName);

        // A spec that could not be read becomes CPVcException before any task is started.
        if (spec == null) {
            throw new CPVcException("Failed to fetch customization spec for "
            + specName, vimConfig.getServiceUrl(), vimConfig.getUsername());
        }
        final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoid);

        callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
            @Override
            public ManagedObjectReference invoke() throws Exception {
                return getService().customizeVMTask(vmMor, spec);
            }
        }, vcTaskCb, true,
            new VcOperationContext(VcOperationContext.VcOperation.CustomizeVm, vmMor));
    }

    @Override
    public void enableCbrcOnVm(String vmMoId, VcTaskCompletionCallback vcTaskCb) throws CPVcSubsystemException, CPVcException, CPInvalidParentVmException {
        if (StringUtils.isEmpty(vmMoId)) {
            throw new CPInternalErrorException("Unexpected vmMoId value for EnableCbrcOnVm: empty");
        }

        // Takes the VM from the cache and enables a digest on every virtual disk in one task, with
        // results expected. A VM without disks is rejected.
        CPVirtualMachine vm = getVirtualMachineByMoid(vmMoId);
        com.vmware.vim25hic.VirtualDisk[] vmVcDisks = VirtualMachineHelper.getVcDisks(vm.getDevices(null));
        if (vmVcDisks.length > 0) {
            List<CbrcDeviceSpec> cbrcDeviceSpecs = new ArrayList<>();
            for (com.vmware.vim25hic.VirtualDisk vcDisk : vmVcDisks) {
                CbrcDeviceSpec deviceSpec = new CbrcDeviceSpec();
                deviceSpec.setDeviceKey(vcDisk.getKey());
                ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
                deviceSpec.setVm(vmMor);
                cbrcDeviceSpecs.add(deviceSpec);
            }
            callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
                @Override
                public ManagedObjectReference invoke() throws Exception {
                    return getService().configureDigestTask(getCbrcManager(), cbrcDeviceSpecs, true, false, false);
                }
            }, vcTaskCb, true,
            new VcOperationContext(VcOperationContext.VcOperation.ConfigureDigest, getCbrcManager()));
        } else {
            log.warn("EnableCbrcOnVm: missing parent vm disks for vm: " + vmMoId);
            throw new CPVcUnexpectedResultException("Enabling CBRC on vm with empty disks.", getServiceUrl(), getServiceUsername());
        }
    }

    @Override
    public List<CbrcDigestInfoResult> queryDigestInfo(List<CbrcDeviceSpec> cbrcDeviceSpecs) throws CPVcConnectionException, CPInternalErrorException, RuntimeFaultFaultMsg {
        // Blocking VC call; no task is created
        return getService().queryDigestInfo(getCbrcManager(), cbrcDeviceSpecs);
    }

    @Override
    public void createForkClone(String vmName, final String vmMoId, String folderMoId,
            String datastoreMoId, String rpMoid, List<OptionValue> extraConfigs, final VcConstants.VMForkChildType childType,
            VcTaskCompletionCallback vcTaskCb, VirtualDeviceConfigSpec device) {
        if (StringUtils.isEmpty(vmName)) {
            throw new CPInternalErrorException("Unexpected vm name value for createForkClone: empty");
        }

        if (StringUtils.isEmpty(vmMoId)) {
            throw new CPInternalErrorException("Unexpected vm mo-id value for createForkClone: empty");
        }

        if (StringUtils.isEmpty(folderMoId)) {
            throw new CPInternalErrorException("Unexpected folder mo-id value for createForkClone: empty");
        }

        if (vcTaskCb == null) {
            throw new CPInternalErrorException("Unexpected callback value for createForkClone: null");
        }

        if (log.isDebugEnabled()) {
            log.debug("CreateForkClone: source vm moid: " + vmMoId + ", child vm name: " + vmName);
        }

        final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
        final ManagedObjectReference folderMor = MoType.FOLDER.getMoRef(folderMoId);
        ManagedObjectReference dsMoRef = null;
        if (!StringUtils.isEmpty(datastoreMoId)) {
            dsMoRef = MoType.DATASTORE.getMoRef(datastoreMoId);
        }
        ManagedObjectReference rpMoRef = null;
        if (!StringUtils.isEmpty(rpMoid)) {
            rpMoRef = MoType.RESOURCE_POOL.getMoRef(rpMoid);
        }

        // Persistence follows childType, extraConfigs become the child's config params, and
        // folder, datastore and pool go into the relocate spec.
        final VirtualMachineCreateChildSpec createChildSpec = new VirtualMachineCreateChildSpec();
        createChildSpec.setPersistent((childType == VcConstants.VMForkChildType.PERSISTENT));
        createChildSpec.getConfigParams().addAll(extraConfigs);

        VirtualMachineRelocateSpec relocateSpec = new VirtualMachineRelocateSpec();

        relocateSpec.setFolder(folderMor);
        relocateSpec.setDatastore(dsMoRef);
        relocateSpec.setPool(rpMoRef);

        // Replace default disk device spec with the new device spec if provided
        if (device != null && device.getDevice() != null) {
            relocateSpec.getDeviceChange().clear();
            relocateSpec.getDeviceChange().addAll(Arrays.asList(device));
        }
        createChildSpec.setLocation(relocateSpec);

        if (log.isDebugEnabled()) {
            log.debug("Perf:SviCreateForkChildAction.Start; vmName=" + vmName);
        }
        callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
            @Override
            public ManagedObjectReference invoke() throws Exception {

                return getService().createForkChildTask(vmMor, vmName, createChildSpec);
            }
        }, vcTaskCb, true, new VcOperationContext(VcOperationContext.VcOperation.CreateForkVm, vmMor));
    }

    @Override
    public void enableForkParent(String vmName, String vmMoId, VcTaskCompletionCallback vcTaskCb) {
        if (StringUtils.isEmpty(vmName)) {
            throw new CPInternalErrorException("Unexpected vm name value for enableForkParent: empty");
        }

        if (StringUtils.isEmpty(vmMoId)) {
            throw new CPInternalErrorException("Unexpected vm mo-id value for enableForkParent: empty");
        }

        if (vcTaskCb == null) {
            throw new CPInternalErrorException("Unexpected callback value for enableForkParent: null");
        }

        if (log.isDebugEnabled()) {
            log.debug("EnableForkParent: vm moid: " + vmMoId + ", vm name: " + vmName);
        }

        final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
        // Enables the VM as a fork parent through a task with no result expected.
        callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
            @Override
            public ManagedObjectReference invoke() throws Exception {
                return getService().enableForkParentTask(vmMor);
            }
        }, vcTaskCb, false, new VcOperationContext(VcOperationContext.VcOperation.EnableForkParent, vmMor));
    }

    @Override
    public boolean isParentVmTemplate(String vmMoId) throws CPVcSubsystemException, CPVcException {
        if (StringUtils.isEmpty(vmMoId)) {
            throw new CPInternalErrorException("Unexpected vm mo-id value for isParentVmTemplate: empty");
        }

        if (log.isDebugEnabled()) {
            log.debug("Checking parent vm template for vm " + vmMoId);
        }

        // A property that VC does not report is logged and counts as false.
        try {
            return getSingleProperty(vmMoId, MoType.VIRTUAL_MACHINE,
                "runtime.quiescedForkParent", Boolean.class);
        } catch (CPVcUnexpectedResultException ex) {
            if (log.isDebugEnabled()) {
                log.debug(ex.getMessage() + ". Returning false");
            }
        }
        return false;
    }

    @Override
    public CPVirtualMachine getVirtualMachineByMoid(String vmMoid) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null.");
        // Blocks up to ten minutes until the cache exists. The VM then comes from the cache's VM
        // store, not from a VC call, and the same pattern holds for the cache readers that follow.
        ensureCacheInitialized();
        if (log.isDebugEnabled()) {
            log.debug("Getting virtual machine object for vm " + vmMoid);
        }
        return cm.getVmStore().getVirtualMachineByMoid(vmMoid);
    }

    @Override
    public CPOpaqueNetwork getOpaqueNetworkByMoid(String onMoid) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(onMoid), "opaque network moid cannot be null.");
        ensureCacheInitialized();
        if (log.isDebugEnabled()) {
            log.debug("Getting opaque network object for onMoid " + onMoid);
        }
        return cm.getOpaqueNetworkStore().getOpaqueNetwork(onMoid);
    }

    @Override
    public CPOpaqueNetwork getOpaqueNetworkByNetworkId(String networkId) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(networkId), "opaque network id cannot be null.");
        ensureCacheInitialized();
        if (log.isDebugEnabled()) {
            log.debug("Getting opaque network object for networkId " + networkId);
        }
        return cm.getOpaqueNetworkStore().getOpaqueNetworkByNetworkId(networkId);
    }

    @Override
    public CPVirtualMachine getVirtualMachineByCloneUUID(String cloneUUID) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(cloneUUID), "Vm cloneUUID cannot be null.");
        ensureCacheInitialized();
        if (log.isDebugEnabled()) {
            log.debug("Getting virtual machine object for cloneUUID " + cloneUUID);
        }
        return cm.getVmStore().getVirtualMachineByCloneUUID(cloneUUID);
    }

    @Override
    public CPVirtualMachine getVirtualMachineByInstanceUUID(String instanceUUID) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(instanceUUID), "Vm instanceUUID cannot be null.");
        ensureCacheInitialized();
        if (log.isDebugEnabled()) {
            log.debug("Getting virtual machine object for instanceUUID " + instanceUUID);
        }
        return cm.getVmStore().getVirtualMachineByInstanceUUID(instanceUUID);
    }

    @Override
    public List<CPVirtualMachine> getAllVirtualMachinesByFolder(String folderMoid) {
        Assert.that(StringUtils.isNotEmpty(folderMoid), "Folder moid cannot be null.");
        ensureCacheInitialized();
        if (log.isDebugEnabled()) {
            log.debug("Getting all virtual machine object in the folder " + folderMoid);
        }
        return cm.getVmStore().getAllVirtualMachinesByFolder(folderMoid);
    }

    @Override
    public List<CPVirtualMachine> getMatchingInternalVirtualMachines(String folderMoid, InternalVmType type, String cloneprepUuid)
            throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(folderMoid), "Folder moid cannot be null.");
        ensureCacheInitialized();
        if (log.isDebugEnabled()) {
            log.debug("Getting matching virtual machine object in the folder=" + folderMoid + " for type=" + type + " and cloneprep client id=" + cloneprepUuid);
        }
        return cm.getVmStore().getMatchingInternalVirtualMachines(folderMoid, type, cloneprepUuid);
    }

    @Override
    public CPFolder getFolderByMoid(String folderMoid) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(folderMoid), "Folder moid cannot be null.");
        ensureCacheInitialized();
        if (log.isDebugEnabled()) {
            log.debug("Getting folder object for folder " + folderMoid);
        }
        return cm.getFStore().getFolder(folderMoid);
    }

    @Override
    public CPFolder refreshAndGetFolderByMoid(String folderMoid)
            throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(folderMoid),
                "Folder moid cannot be null.");
        ensureCacheInitialized();
        if (log.isDebugEnabled()) {
            log.debug("Getting folder object for folder " + folderMoid);
        }
        return cm.getFStore().refreshAndGetFolder(folderMoid);
    }

    @Override
    public List<CPFolder> getAllFoldersByName(String name) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(name), "Folder name cannot be null.");
        ensureCacheInitialized();
        if (log.isDebugEnabled()) {
            log.debug("Getting folder object for folder name " + name);
        }
        return cm.getFStore().getAllFoldersByName(name);
    }

    @Override
    public CPFolder getFolderForRPByName(String name, String rpMoid) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(name), "Folder name cannot be null.");
        Assert.that(StringUtils.isNotEmpty(rpMoid), "Resource pool moid cannot be null.");
        ensureCacheInitialized();
        if (log.isDebugEnabled()) {
            log.debug("Getting folder object for folder name " + name + " and resourcePool " + rpMoid);
        }
        // The folder is searched by name within the datacenter that owns the resource pool, as
        // recorded in the cache.
        CPResourcePool rpCO = cm.getRpStore().getResourcePool(rpMoid);
        return cm.getFStore().getFolderForDCByName(name, rpCO.getDataCenterMoid());
    }

    @Override
    public String getRootFolderForVMC(String vmMoid) throws CPVcSubsystemException, CPVcException {
        // Walks up the parent chain and collects only folders, excluding the object itself.
        ManagedObjectReference vmMor = MoType.MANAGED_ENTITY.getMoRef(vmMoid);
        if (log.isDebugEnabled()) {
            log.debug("Getting root folder for " + vmMor.getType() + " with MoId " + vmMor.getValue());
        }

        // Create Property Spec.
        MoType desiredMoType = MoType.FOLDER;
        final String TRAVERSE_PARENT = "traverseParent";
        PropertySpec propertySpec = new PropertySpec();
        propertySpec.setAll(Boolean.FALSE);
        propertySpec.getPathSet().add(desiredMoType.getNameProperty());
        propertySpec.setType(MoType.FOLDER.toString());

        // Now create Selection Specs
        SelectionSpec recurseSpec = new SelectionSpec();
        recurseSpec.setName(TRAVERSE_PARENT);

        TraversalSpec managedEntityToParent = new TraversalSpec();
        managedEntityToParent.setType(MoType.MANAGED_ENTITY.toString());
        managedEntityToParent.setPath("parent");
        managedEntityToParent.setSkip(false);
        managedEntityToParent.getSelectSet().add(recurseSpec);
        managedEntityToParent.setName(TRAVERSE_PARENT);

        // Now create Object Spec
        ObjectSpec objectSpec = new ObjectSpec();
        objectSpec.setObj(vmMor);
        objectSpec.setSkip(true);
        objectSpec.getSelectSet().add(managedEntityToParent);

        // Finally create PropertyFilterSpec which will encapsulate the above specs.
        final PropertyFilterSpec spec = new PropertyFilterSpec();
        spec.getPropSet().add(propertySpec);
        spec.getObjectSet().add(objectSpec);

        ObjectContent[] filteredObjects = callVcMethod(new IVcMethodCall<ObjectContent[]>() {
            @Override
            public ObjectContent[] invoke() throws Exception {
                return retrieveProperties(Arrays.asList(spec));
            }
        }, new VcOperationContext(VcOperationContext.VcOperation.RetrieveProperties, vmMor));
        // At least two folders are required. With five folders the index used is 2, while with
        // three or with two it is 0.
        if (filteredObjects == null || filteredObjects.length < 2) {
            throw new CPVcUnexpectedResultException(
                String.format("Unable to find root folder for %s with MoId %s for VMC deployment.",
                    vmMor.getType(),
                    vmMor.getValue()),
                vimConfig.getServiceUrl(),
                vimConfig.getUsername());
        }

        // Take the third folder from the end of the parent chain, or the first one when fewer than three were found.
        ManagedObjectReference obj = filteredObjects[filteredObjects.length < 3 ? 0 : filteredObjects.length - 3].getObj();
        return obj.getValue();
    }

    @Override
    public void handleMONF(MethodFault methodFault) {
        // Only ManagedObjectNotFound faults are handled. A missing VM or folder is removed from
        // the cache, any other type is only logged, and in every case a full cache refresh is
        // forced. A fault without an object reference returns early without forcing a refresh.
        if (methodFault instanceof ManagedObjectNotFound) {
            ManagedObjectReference mor = ((ManagedObjectNotFound) methodFault).getObj();
            if (mor == null) {
                log.warn("Null MOR for " + methodFault.getFaultMessage());
                return;
            }

            if (log.isDebugEnabled()) {
                log.debug("Handling MONF for " + mor.getValue());
            }

            if (MoType.VIRTUAL_MACHINE.toString().equalsIgnoreCase(mor.getType())) {
                removeVMFromCache(mor.getValue());
            } else if (MoType.FOLDER.toString().equalsIgnoreCase(mor.getType())) {
                removeFolderFromCache(mor.getValue());
            } else {
                log.warn("Removal from cache is not handled for " + mor.getValue());
            }

            log.debug("Enforcing full cache refresh.");
            cm.setForceFullCacheRefresh(true);
        }
    }

  @Override
  public void removeVMFromCache(String vmMoid) {
    Assert.that(StringUtils.isNotEmpty(vmMoid),
        "Vm moid cannot be null during cache update.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug("Removing cached data for " + vmMoid);
    }
    cm.removeVM(vmMoid);
  }

  @Override
  public void removeFolderFromCache(String folderMoid) {
    Assert.that(StringUtils.isNotEmpty(folderMoid),
        "Folder moid cannot be null");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug("Removing cached data for " + folderMoid);
    }
    cm.removeFolder(folderMoid);
  }

  @Override
  public void updateVmUuidsAndNameInCache(String vmMoid, String uuid,
      String name, String biosUuid) {
    Assert.that(StringUtils.isNotEmpty(vmMoid),
        "Vm moid cannot be null for cache update.");
    Assert.that(StringUtils.isNotEmpty(uuid),
        "Vm uuid cannot be null for cache update.");
    Assert.that(StringUtils.isNotEmpty(name),
        "Vm name cannot be null for cache update.");
    Assert.that(StringUtils.isNotEmpty(biosUuid),
        "Vm bios uuid cannot be null for cache update.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug(
          "Updating cached VM " + vmMoid +
              " with uuid = " + uuid +
              ", name = " + name +
              ", bios uuid = " + biosUuid);
    }
    cm.updateVmUuidsAndName(vmMoid, uuid, name, biosUuid);
  }

  @Override
  public void updateVmRootSnapshot(String vmMoid, String rootSnapshotMoid) {
    Assert.that(StringUtils.isNotEmpty(vmMoid),
        "Vm moid cannot be null for cache update.");
    Assert.that(StringUtils.isNotEmpty(rootSnapshotMoid),
        "RootSnapshotMoid cannot be null for cache update.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug("Updating cached VM {} with root snapshot {}", vmMoid,
          rootSnapshotMoid);
    }
    cm.updateVmRootSnapshot(vmMoid, rootSnapshotMoid);
  }

  @Override
  public void updateVmNetworksInCache(String vmMoid, String[] networkMoids) {
    Assert.that(StringUtils.isNotEmpty(vmMoid),
        "Vm moid cannot be null for cache update.");
    Assert.that(networkMoids != null && networkMoids.length > 0,
        "networkMoids cannot be null or empty.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug("Updating cached VM " + vmMoid + " with networkMoids = " + Arrays
          .toString(networkMoids));
    }
    cm.updateVmNetworksInCache(vmMoid, networkMoids);
  }

  @Override
  public void updateVmUuidInCache(String vmMoid, String uuid) {
    Assert.that(StringUtils.isNotEmpty(vmMoid),
        "Vm moid cannot be null for cache update.");
    Assert.that(StringUtils.isNotEmpty(uuid),
        "Vm uuid cannot be null for cache update.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug("Updating cached VM " + vmMoid + " with uuid = " + uuid);
    }
    cm.updateVmUuid(vmMoid, uuid);
  }

  @Override
  public void updatePrimeIdInCache(String vmMoid, String newValue)
      throws CPVcSubsystemException,
      CPVcException {
    Assert.that(StringUtils.isNotEmpty(vmMoid),
        "Vm moid cannot be null for cache update.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug("Updating cached VM " + vmMoid + " with prime id = " + newValue);
    }
    cm.updatePrimeId(vmMoid, newValue);
  }

  @Override
  public void updateVmFolderInCache(String vmMoid, String folderMoid) {
    Assert.that(StringUtils.isNotEmpty(vmMoid),
        "Vm moid cannot be null for cache update.");
    Assert.that(StringUtils.isNotEmpty(vmMoid),
        "Vm folder moid cannot be null for cache update.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug(
          "Updating cached VM " + vmMoid + " with folder moid = " + folderMoid);
    }
    cm.updateVmFolder(vmMoid, folderMoid);
  }

  @Override
  public CPHost getHostByMoid(String hostMoid)
      throws CPVcSubsystemException,
      CPVcException {
    Assert.that(StringUtils.isNotEmpty(hostMoid),
        "Host moid cannot be null.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug("Getting host object for " + hostMoid);
    }
    return cm.getHStore().getHost(hostMoid);
  }

  @Override
  public List<CPHost> getAllHostsInResourcePool(String rpMoid)
      throws CPVcSubsystemException,
      CPVcException {
    ensureCacheInitialized();
    // Resolves the pool to its compute resource through the cache and returns that resource's
    // hosts.
    CPComputeResource crCO = getComputeResourceForResourcePool(rpMoid);
    return cm.getHStore().getAllHostsByMoids(crCO.getHosts());
  }

  @Override
  public List<CPHost> getAllHostsInCluster(CPComputeResource crCO)
      throws CPVcSubsystemException,
      CPVcException {
    ensureCacheInitialized();
    return cm.getHStore().getAllHostsByMoids(crCO.getHosts());
  }

  @Override
  public List<CPHost> getAllHosts()
      throws CPVcSubsystemException, CPVcException {
    ensureCacheInitialized();
    return cm.getHStore().getAllHosts();
  }

  @Override
  public List<CPHost> getAllNonMaintenanceHostsInResourcePool(String rpMoid)
      throws CPVcSubsystemException,
      CPVcException {
    ensureCacheInitialized();
    CPComputeResource crCO = getComputeResourceForResourcePool(rpMoid);
    return cm.getHStore().getAllNonMaintenanceHosts(crCO.getHosts());
  }

  /**
   * An unknown pool, or an unknown owner compute resource, becomes CPVcUnexpectedResultException.
   */
  private CPComputeResource getComputeResourceForResourcePool(String rpMoid)
      throws CPVcSubsystemException,
      CPVcException {
    Assert.that(StringUtils.isNotEmpty(rpMoid),
        "Resource pool moid cannot be null.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug("Getting hosts for resource pool " + rpMoid);
    }

    CPResourcePool rpCO = cm.getRpStore().getResourcePool(rpMoid);
    if (rpCO == null) {
      throw new CPVcUnexpectedResultException(
          "Unknown resource pool " + rpMoid, vimConfig.getServiceUrl(),
          vimConfig.getUsername()
      );
    }

    CPComputeResource crCO =
        cm.getCRStore().getComputeResource(rpCO.getOwner());
    if (crCO == null) {
      throw new CPVcUnexpectedResultException(
          "Unknown compute resource " + rpCO.getOwner() + " for Resource pool "
              + rpMoid, vimConfig.getServiceUrl(), vimConfig.getUsername()
      );
    }
    return crCO;
  }

  @Override
  public CPComputeResource getClusterForResourcePool(String rpMoid) {
    Assert.that(StringUtils.isNotEmpty(rpMoid),
        "Resource pool moid cannot be null.");
    ensureCacheInitialized();
    // Lookup failures are logged and give null here, unlike getComputeResourceForResourcePool,
    // which throws.
    CPResourcePool rpCO = null;
    try {
      rpCO = cm.getRpStore().getResourcePool(rpMoid);
    } catch (CPException e) {
      log.error("Unable to find resource pool with moid " + rpMoid, e);
    }
    if (rpCO == null) {
      return null;
    }

    try {
      return cm.getCRStore().getComputeResource(rpCO.getOwner());
    } catch (CPException e) {
      log.error("Unable to find compute resource with the moid " + rpCO
          .getOwner(), e);
      return null;
    }
  }

  @Override
  public CPComputeResource getClusterForHost(String hostMoid) {
    Assert.that(StringUtils.isNotEmpty(hostMoid),
        "Host moid cannot be null.");
    ensureCacheInitialized();
    CPHost hCO = null;
    try {
      hCO = cm.getHStore().getHost(hostMoid);
    } catch (CPException e) {
      log.error("Unable to find Host with the moid " + hostMoid, e);
    }
    if (hCO == null) {
      return null;
    }

    try {
      // The host's parent moid is looked up in the compute-resource store; a failure is logged and
      // gives null.
      return cm.getCRStore().getComputeResource(hCO.getParent());
    } catch (CPException e) {
      log.error("Unable to find compute resource with the moid " + hCO
          .getParent(), e);
      return null;
    }
  }

  @Override
  public CPDatastore getDatastoreByMoid(String dsMoid)
      throws CPVcSubsystemException,
      CPVcException {
    Assert.that(StringUtils.isNotEmpty(dsMoid),
        "Datastore moid cannot be null.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug("Getting datastore object for " + dsMoid);
    }
    return cm.getDSStore().getDatastore(dsMoid);
  }

  @Override
  public CPDatastoreCluster getDatastoreClusterByMoid(String dsClusterMoid)
      throws CPVcSubsystemException,
      CPVcException {
    Assert.that(StringUtils.isNotEmpty(dsClusterMoid),
        "Datastore cluster moid cannot be null.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug("Getting datastore cluster object for " + dsClusterMoid);
    }
    return cm.getDSClusterStore().getDatastoreCluster(dsClusterMoid);
  }

  @Override
  public CPNetwork getNetworkByMoid(String networkMoid)
      throws CPVcSubsystemException,
      CPVcException {
    Assert.that(StringUtils.isNotEmpty(networkMoid),
        "Network moid cannot be null.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug("Getting CPNetwork object for " + networkMoid);
    }

    CPNetwork network = null;
    // The moid's form selects the store: distributed port group or opaque network. Any other
    // network yields null after a warning.
    if (VcUtil.isMoidDvsPortGroup(networkMoid)) {
      network = cm.getDvsPortGroupStore().getDvsPortGroup(networkMoid);
    } else if (VcUtil.isMoidOpaqueNetwork(networkMoid)) {
      network = cm.getOpaqueNetworkStore().getOpaqueNetwork(networkMoid);
    } else {
      log.warn("The network {} is neither a DistributedVirtualPortgroup nor an OpaqueNetwork. "
              + "Assume it's standard switch and instant clone has minimal support on it.",
          networkMoid);
    }

    return network;
  }

  @Override
  public CPDvs getDvsByMoid(String moid)
      throws CPVcSubsystemException,
      CPVcException {
    Assert.that(StringUtils.isNotEmpty(moid),
        "Dvs moid cannot be null.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug("Getting Dvs object for " + moid);
    }
    return cm.getDvsStore().getDvs(moid);
  }

  @Override
  public boolean reserveVmUuid(String cloneUuid) {
    ensureCacheInitialized();
    // The reservation lives in the cache's VM store, and the boolean comes straight from it.
    return cm.getVmStore().reserveVmUuid(cloneUuid);
  }

  @Override
  public boolean unreserveVmUuid(String cloneUuid) {
    ensureCacheInitialized();
    return cm.getVmStore().unreserveVmUuid(cloneUuid);
  }

  @Override
  public boolean addVmsToCacheAsync(String vmMoid, String cloneUuid) {
    ensureCacheInitialized();
    return cm.addVmsToCacheAsync(vmMoid, cloneUuid);
  }

  @Override
  public CPVirtualMachine addVmsToCacheSync(String vmMoid) {
    Assert.that(StringUtils.isNotEmpty(vmMoid),
        "Vm moid cannot be null during cache refresh.");
    ensureCacheInitialized();
    return cm.addVmsToCacheSync(vmMoid);
  }

  @Override
  public InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink getBestLink(
      List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks,
      String cloneName, InternalVmViewGenerator.LinkFilter filter,
      boolean isLinkedClone)
      throws CPException {
    ensureCacheInitialized();
    return cm.getBestLink(fullLinks, cloneName, filter, isLinkedClone);
  }

  @Override
  public InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd getBestDSLinkForReplicaTiering(
      List<InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd> cloneDses,
      CPVirtualMachine replicaVm,
      InternalVmViewGenerator.ExistingInternalVmView.HostLinkEnd selectedHostLink,
      String cloneName, boolean isLC) {

    ensureCacheInitialized();
    return cm.getBestDSLinkForReplicaTiering(cloneDses, replicaVm,
        selectedHostLink, cloneName, isLC);

  }

  @Override
  public CPNetwork getBestNetwork(List<CPNetwork> networkList) {
    ensureCacheInitialized();
    return cm.getBestNework(networkList);
  }

  @Override
  public CPDatastore getBestDatastore(String[] datastoreMoids) {
    ensureCacheInitialized();
    return cm.getBestDatastore(datastoreMoids);
  }

  @Override
  public String getBestGPUHostForPowerOn(List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks,
      CPVirtualMachine vm, InternalVmViewGenerator.LinkFilter filter,
      Set<String> triedHosts)
      throws CPException {
    ensureCacheInitialized();
    return cm.getBestGPUHostForPowerOn(fullLinks, vm, filter, triedHosts);
  }

  @Override
  public boolean reservePortOnCache(CPNetwork network) {
    ensureCacheInitialized();
    return cm.reservePort(network);
  }

  @Override
  public boolean unreservePortOnCache(CPNetwork network) {
    ensureCacheInitialized();
    return cm.unreservePort(network);
  }

  @Override
  public Map<CPVirtualMachine, Set<CPVirtualMachine>> findAllUnusedInternalVms(
      String clientUuid)
      throws CPVcSubsystemException,
      CPVcException {
    ensureCacheInitialized();
    List<CPFolder> rFolders, pFolders, itFolders;
    // Collects moids of the replica, parent and internal-template folders by name, and leaves it
    // to the VM store to judge which internal VMs are unused. Without replica folders the result
    // is null; missing parent or template folders just leave those sets empty.
    rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
    pFolders = cm.getFStore().getAllFoldersByName(Util.getParentVmFolderName());
    itFolders = cm.getFStore()
        .getAllFoldersByName(Util.getInternalTemplateFolderName());
    if (rFolders == null) {
      return null;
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

    return cm.getVmStore()
        .findAllUnusedInternalVms(clientUuid, rFolderMoids, pFolderMoids,
            itFolderMoids);
  }

  /**
   * Looks up each datacenter's internal folders once and memoizes them in dcFolderMap for the rest
   * of the scan.
   */
  private void populateDestFoldersForInternalVms(String dcMoid,
      Map<String, Map<InternalVmType, String>> dcFolderMap) throws CPException {
    if (!dcFolderMap.containsKey(dcMoid)) {
      Map<InternalVmType, String> internalFolderMap = getInternalFolderMoids(
          dcMoid);
      dcFolderMap.put(dcMoid, internalFolderMap);
    }
  }

  private Map<InternalVmType, String> getInternalFolderMoids(String dcMoid)
      throws CPVcSubsystemException,
      CPVcException {
    Assert.that(StringUtils.isNotEmpty(dcMoid),
        "Data center moid cannot be null.");
    ensureCacheInitialized();
    return cm.getFStore().getInternalFolderMoids(dcMoid);
  }

  /**
   * Internal templates, replicas and all other internal VMs map to their matching folder; the
   * result is null when the datacenter lacks that folder.
   */
  private String getDestFolderForInternalVm(CPVirtualMachine vm,
      Map<InternalVmType, String> internalFolderMap)
      throws CPException {
    String folderMoid = null;
    if (vm.isInternalTemplateVm()) {
      folderMoid = internalFolderMap.get(InternalVmType.INTERNAL_TEMPLATE);
    } else if (vm.isReplicaVm()) {
      folderMoid = internalFolderMap.get(InternalVmType.REPLICA);
    } else {
      folderMoid = internalFolderMap.get(InternalVmType.PARENT);
    }
    return folderMoid;
  }

  /**
   * Collects this client's internal VMs that are not in their expected
   * folder, grouped by resource pool and then by destination folder.
   */
  @Override
  public Map<String, Map<String, Set<String>>> findAllMovedInternalVms(
      String clonePrepUuid)
      throws CPException {
    // Only this client's parent, replica and internal-template VMs are considered. A VM is
    // reported when its parent folder differs from the expected folder: replica vm-5 in pool rp-1
    // whose folder should be group-3 adds rp-1 to group-3 to vm-5.
    ensureCacheInitialized();
    Set<CPVirtualMachine> vms =
        cm.getVmStore().getAllVirtualMachines();
    Map<String, Map<String, Set<String>>> rpFolderVmsMap = new HashMap<>();
    Map<String, Map<InternalVmType, String>> dcFolderMap = new HashMap<>();
    String destFolderMoid;

    for (CPVirtualMachine vm : vms) {
      if (!clonePrepUuid.equals(vm.getClientUuid()) || (!vm.isParentVm() &&
          !vm.isReplicaVm() && !vm.isInternalTemplateVm())) {
        continue;
      }
      String dcMoid = vm.getDataCenterMoid();

      populateDestFoldersForInternalVms(dcMoid, dcFolderMap);
      destFolderMoid = getDestFolderForInternalVm(vm, dcFolderMap.get(dcMoid));
      if (destFolderMoid == null) {
        if (log.isDebugEnabled()) {
          log.debug("Cannot find folder: " + Util
              .getResyncVmFolderName() + ". Try to move internal vm: " + vm
              .getMoid() + " later");
        }
        continue;
      }

      Map<String, Set<String>> folderVmsMap = null;
      if (!destFolderMoid.equals(vm.getParent())) {
        String rpMoid = vm.getResourcePool();

        // The first VM seen for a pool creates that pool's folder map; the next line fetches the
        // map either way.
        if (!rpFolderVmsMap.containsKey(rpMoid)) {
          folderVmsMap = rpFolderVmsMap.put(rpMoid, new HashMap<>());
        }

        folderVmsMap = rpFolderVmsMap.get(rpMoid);

        if (!folderVmsMap.containsKey(destFolderMoid)) {
          folderVmsMap.put(destFolderMoid, new HashSet<>());
        }

        folderVmsMap.get(destFolderMoid).add(vm.getMoid());
      }
    }

    return rpFolderVmsMap;
  }


  @Override
  public List<String> findAllUnusedInternalTemplates(String clientUuid)
      throws CPVcSubsystemException,
      CPVcException {
    ensureCacheInitialized();
    List<CPFolder> rFolders, itFolders;
    rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
    itFolders = cm.getFStore()
        .getAllFoldersByName(Util.getInternalTemplateFolderName());
    // Here the internal-template folders are required and replica folders are optional: no
    // template folders gives null.
    if (itFolders == null) {
      return null;
    }
    Set<String> rFolderMoids = new HashSet<>();
    Set<String> itFolderMoids = new HashSet<>();
    if(rFolders != null){
      for (CPFolder rFolder : rFolders) {
        rFolderMoids.add(rFolder.getMoid());
      }
    }

    for (CPFolder itFolder : itFolders) {
      itFolderMoids.add(itFolder.getMoid());
    }

    return cm.getVmStore()
        .findAllUnusedInternalTemplates(clientUuid, rFolderMoids, itFolderMoids);
  }

  @Override
  public Set<String> findAllParentVmsForHost(String clientUuid, String hostMoid)
      throws CPVcSubsystemException,
      CPVcException {
    ensureCacheInitialized();
    // Only parent-VM folders matter; when none are found, an empty set is passed to the VM store.
    List<CPFolder> pFolders = cm.getFStore()
        .getAllFoldersByName(Util.getParentVmFolderName());
    Set<String> pFolderMoids = new HashSet<>();
    if (pFolders != null) {
      for (CPFolder pFolder : pFolders) {
        pFolderMoids.add(pFolder.getMoid());
      }
    }
    return cm.getVmStore()
        .findAllParentVmsForHost(clientUuid, hostMoid, pFolderMoids);
  }

  @Override
  public Set<String> findAllParentVmsForHosts(String clientUuid,
      Set<String> hostMoids)
      throws CPVcSubsystemException,
      CPVcException {
    ensureCacheInitialized();
    List<CPFolder> pFolders = cm.getFStore()
        .getAllFoldersByName(Util.getParentVmFolderName());
    Set<String> pFolderMoids = new HashSet<>();
    if (pFolders != null) {
      for (CPFolder pFolder : pFolders) {
        pFolderMoids.add(pFolder.getMoid());
      }
    }
    return cm.getVmStore()
        .findAllParentVmsForHosts(clientUuid, hostMoids, pFolderMoids);
  }

    /**
     * @see com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem#isReplicaUnused(java.lang.String)
     */
    @Override
    public boolean isReplicaUnused(String replicaVmMoid) throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        List<CPFolder> rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
        List<CPFolder> pFolders = cm.getFStore().getAllFoldersByName(Util.getParentVmFolderName());
        List<CPFolder> itFolders = cm.getFStore().getAllFoldersByName(Util.getInternalTemplateFolderName());
        // Without replica folders the answer is false.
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
        // Same folder gathering as isReplicaUnused; without replica folders the parent is reported
        // as not unused.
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
        // Without internal-template folders the answer is false; replica folders are optional.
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
        // Without replica folders the result is null rather than an empty set.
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
        // An existing field with this name is returned whatever managed object type it was defined
        // for. A HostSystem field is created only when no field of that name exists.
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
        // Same lookup as the host variant; a missing name is created for ClusterComputeResource.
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
        // The delegate lists KMIP clusters and starts the status task. The context carries no
        // object reference, and results are expected.
        callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
           @Override
           public ManagedObjectReference invoke() throws Exception {
              return getKmipClustersCheckStatus();
           }
        }, vcTaskCb, true, new VcOperationContext(VcOperationContext.VcOperation.RetrieveKmipServersStatus, null));
    }

    /**
     * Reads the field definitions from the custom fields manager and returns the first whose name
     * matches exactly. It returns null when the list is absent, empty or has no match.
     */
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
        // Direct call without retry, so any fault propagates to the caller.
        ManagedObjectReference hostMor = MoType.HOST.getMoRef(hostMoid);
        getService().setField(getCustomFieldsManager(), hostMor, key, value);
    }

    /**
     * Refreshes the given datastores; a failure on one datastore is logged and skipped.
     */
    public void refreshDatastore(Set<String> dsMoids) {
        // Refreshes the datastores one by one with direct calls; a failure is logged and the loop
        // moves on to the next.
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
        // Fire and forget: the task is not tracked, and any error is only logged at debug level.
        // true is passed as the modify flag.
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
        // Tracked variant. Errors while setting up are logged at debug level, while VC failures
        // reach the callback through callVcMethodAsync.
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
        // Counts ports in the port group that are not connected, not active and not uplinks, using
        // the keys returned by fetchDVPortKeys; a null answer counts as 0.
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

       // Folders come from the cache. VMs are read live from VC when isForNewVm is set and from
       // the cache otherwise. Any other type is rejected.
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
       // Passes the list straight to the CacheManager for the given type.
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
        // The version comes from the CacheManager; getVmsRuntimeProperitesMap uses it to choose
        // which runtime property to read.
        return cm.getVcVersion();
    }

    @Override
    public CPFolder getInventoryRoot()
           throws CPVcSubsystemException, CPVcException {
        // The root folder moid comes from the connection and is resolved through the folder cache.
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

        // A property that VC does not report is logged and counts as not frozen.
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

        // Builds an instant-clone spec with an optional BIOS UUID, relocate placement, an optional
        // device change and extra config. It is started with results expected and labelled
        // CreateForkVm.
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
        // Reads the cluster's configuration property live from VC.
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
       // vGPU slot accounting is kept in the cache, and whether the power-on task succeeded is
       // passed along.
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
        // Stored on vimConfig, so the value survives reconnects, which build each connection from
        // that same object.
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
        // Kept on the same config object as the feature set, and so also survives reconnects.
        vimConfig.setComputePolicies(computePolicies);
    }

    @Override
    public Set<ComputePolicy> getComputePolicies() {
        return vimConfig.getComputePolicies();
    }

}
