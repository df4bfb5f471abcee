package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.cache.CacheManager;
import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.CPVcConfigurationException;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcVersionException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.AboutInfo;
import com.vmware.vim25hic.ArrayOfUserSession;
import com.vmware.vim25hic.Event;
import com.vmware.vim25hic.EventFilterSpec;
import com.vmware.vim25hic.EventFilterSpecByEntity;
import com.vmware.vim25hic.EventFilterSpecByTime;
import com.vmware.vim25hic.EventFilterSpecRecursionOption;
import com.vmware.vim25hic.InternalVimPortType;
import com.vmware.vim25hic.InvalidLoginFaultMsg;
import com.vmware.vim25hic.KmipClusterInfo;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.RuntimeFaultFaultMsg;
import com.vmware.vim25hic.UserSession;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * VC subsystem: holds the connection-guarded accessors for VC service references, the cache and
 * task-update lifecycle, and event and session queries.
 */
public class VcSubsystem25 implements IVcSubsystem {

    // Constants for commonly used property paths for Task objects.
    public static final String TASK_INFO_ERROR_PROPERTY = "info.error";
    public static final String TASK_INFO_RESULT_PROPERTY = "info.result";
    public static final String TASK_INFO_STATE_PROPERTY = "info.state";
    public static final String TASK_INFO_ENTITY = "info.entity";
    public static final String TASK_INFO_NAME = "info.name";

    public static final String TASK_INFO = "info";
    public static final String VM_POWERSTATE_PROPERTY = "runtime.powerState";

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

    private static final String OWNER = "owner";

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

    protected static final Object padLock = new Object();
    private VimClientConfig vimConfig;
    protected VimClientConnection vimConnection;

    private final CacheManager cm;
    public final PropertyCollectorUpdateTracker updateTracker;
    private Thread updateTrackerThread;

    /**
     * A counter of the of vc calls made.
     */
    private AtomicLong vcInvocationCount = new AtomicLong();

    // Lets assume the shutdown happened successfully until otherwise proven.
    private boolean shutdownInitiated = true;
    private boolean shutdownSuccess = true;

    private volatile boolean isCacheManagerInitialized = false;
    private final ReentrantLock cmInitLock = new ReentrantLock();
    private final Condition cmInitCondition = cmInitLock.newCondition();

    /**
     * Maximum wait time for CacheManager initialization.
     */
    private static final long MAX_CM_INIT_WAIT_TIME_MIN = 10;

    @SuppressWarnings("unused")
    private static final int rootIndexOffsetForVMC = 3;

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
        Assert.that(StringUtils.isNotEmpty(config.getServiceUrl()), "Vc url cannot be empty.");
        Assert.that(StringUtils.isNotEmpty(config.getUsername()), "Username is null or empty.");
        Assert.that(StringUtils.isNotEmpty(config.getEncryptedPassword()), "Encrypted password is null or empty.");

        vimConfig = config;
        vimConnection = connection;

        updateTracker = new PropertyCollectorUpdateTracker(this);
        updateTrackerThread = new Thread(updateTracker, "VC thread");
        updateTrackerThread.start();
        if (log.isDebugEnabled()) {
            log.debug("Created a vc subsystem for vc url " + config.getServiceUrl() + "and user " + config.getUsername());
        }

        shutdownInitiated = false;
        shutdownSuccess = false;

        try {
            cm = new CacheManager(config.getId(), this);
        } catch (CPVcSubsystemException | CPVcException ex) {
            log.error("Error initializing the cache. Shutting down.");
            if (log.isDebugEnabled()) {
                log.debug("Error initializing the cache", ex);
            }
            shutdown();
            throw ex;
        }

        // Notify waiting threads that CacheManager initialization is complete
        try {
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
            try {
                cmInitLock.lock();
                cmInitCondition.await(MAX_CM_INIT_WAIT_TIME_MIN, TimeUnit.MINUTES);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            } finally {
                cmInitLock.unlock();
            }
        }
        Assert.that(isCacheManagerInitialized, "CacheManager failed to initialize in time.");
        Assert.that(cm.ensureInitalization(), "VC Cache failed to initialize in time.");
    }

    /**
     * Whether the task update thread is alive or not.
     *
     * @return <code>true</code> if the task update thread is alive or its tracker has not terminated.
     */
    public boolean isTaskUpdateThreadAlive() {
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
        synchronized (padLock) {
            if (shutdownInitiated) {
                // Skip startup task update thread if VC manager is shutting down.
                log.info("The VC subsystem is shutting down. Skip starting up task update thread.");
                return;
            }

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
            this.shutdownInitiated = true;
        }

        updateTracker.shutdown();

        try {
            updateTrackerThread.join();
        } catch (InterruptedException e1) {
            log.debug("Interrupted while waiting to join. Ignoring");
            Thread.currentThread().interrupt();
        }
        log.debug("Finish shut down PropertyCollectorUpdateTracker.");

        synchronized (padLock) {
            try {
                log.debug("Start to disconnect vimConnection");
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

    private boolean shutdownInitiated() {
        synchronized (padLock) {
            return this.shutdownInitiated;
        }
    }

    /**
     * Disconnects the current connection to VC.
     */
    private void disconnect() {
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
        if (VcSubsystemFactory.getProfilingInfo().isEnable()) {
            vcInvocationCount.incrementAndGet();
        }

        synchronized (padLock) {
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
        synchronized (padLock) {
            checkVcConnection();
            return vimConnection.getSessionMgr();
        }
    }

    public ManagedObjectReference getCbrcManager() throws CPVcConnectionException, CPInternalErrorException {
        synchronized (padLock) {
            checkVcConnection();
            return vimConnection.getCbrcManager();
        }
    }

    public ManagedObjectReference getCustomFieldsManager() throws CPVcConnectionException, CPInternalErrorException {
        synchronized (padLock) {
            checkVcConnection();
            return vimConnection.getCustomFieldsManager();
        }
    }

    public ManagedObjectReference getCryptoManager() throws CPVcConnectionException, CPInternalErrorException {
        synchronized (padLock) {
            checkVcConnection();
            return vimConnection.getCryptoManager();
        }
    }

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
        ManagedObjectReference eventManager = getEventManager();
        EventFilterSpec filterSpec = CPComputeResource.getFilterSpecForEdrs();

        try {
            // Add filter by time to the filterSpec
            EventFilterSpecByTime timeFilter = new EventFilterSpecByTime();
            DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();

            // Only query events from the last 11 minutes of VC time.
            XMLGregorianCalendar vcTime = getVCSystemTime();
            GregorianCalendar vcGregorianCalendar = vcTime.toGregorianCalendar();
            vcGregorianCalendar.add(GregorianCalendar.MINUTE, -11);
            vcTime = datatypeFactory.newXMLGregorianCalendar(vcGregorianCalendar);

            timeFilter.setBeginTime(vcTime);
            filterSpec.setTime(timeFilter);
            log.trace("VC time {}", vcTime);
        } catch (DatatypeConfigurationException e) {
            log.warn("Ignoring Scale out events query");
            return false;
        }

        // Add filter by entity (cluster) to the filterSpec
        EventFilterSpecByEntity entity = new EventFilterSpecByEntity();
        entity.setEntity(MoType.CLUSTER_COMPUTE_RESOURCE.getMoRef(clusterMoid));
        entity.setRecursion(EventFilterSpecRecursionOption.SELF);
        filterSpec.setEntity(entity);

        List<Event> edrsEvents = getService().queryEvents(eventManager, filterSpec);
        if (CollectionUtils.isNotEmpty(edrsEvents)) {
            log.debug("Seen {} EDRS Scale out events for {} in the last 11 mins", edrsEvents.size(), clusterMoid);
            return true;
        }

        return false;
    }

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
        return getService().currentTime(svcRef);
    }

    public ManagedObjectReference getKmipClustersCheckStatus() throws CPVcConnectionException, CPInternalErrorException, RuntimeFaultFaultMsg {
        ManagedObjectReference cryptoManager = getCryptoManager();
        List<KmipClusterInfo> kmipClusters = getService().listKmipServers(cryptoManager, null);
        ManagedObjectReference checkStatus = getService().retrieveKmipServersStatusTask(cryptoManager, kmipClusters);
        return checkStatus;
    }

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

    public void closeConnection() throws Exception {
        synchronized (padLock) {
            vimConnection.disconnect();
            vimConnection = null;
        }
    }

    public Iterable<String> getAllSessions() throws Exception {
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

}
