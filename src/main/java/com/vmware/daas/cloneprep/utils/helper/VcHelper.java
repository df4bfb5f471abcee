/*
 * Wraps a vSphere web service connection. connect builds a JAX-WS port for either the CXF runtime
 * or the reference runtime, logs in, and caches manager references that the other methods use, so
 * connect must run first. Reads go through retrieveObjectContent, which sends one
 * RetrieveProperties call, and the single-object helpers turn the result into a name-to-value map
 * with getObjectContentProps. The VM helpers read config, runtime, name and snapshot properties
 * and extraConfig flags, while the master-related methods decode the cloneprep.master.metadata
 * value, find the master VM by instance UUID and search its snapshot tree.
 */
package com.vmware.daas.cloneprep.utils.helper;

import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.EntityDisabledMethodInfo;
import com.vmware.vim25hic.InternalVimPortType;
import com.vmware.vim25hic.InternalVimService;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.ObjectSpec;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.PropertyFilterSpec;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.RuntimeFaultFaultMsg;
import com.vmware.vim25hic.SelectionSpec;
import com.vmware.vim25hic.ServiceContent;
import com.vmware.vim25hic.TaskInfo;
import com.vmware.vim25hic.TaskInfoState;
import com.vmware.vim25hic.TraversalSpec;
import com.vmware.vim25hic.UserSession;
import com.vmware.vim25hic.VirtualMachineConfigInfo;
import com.vmware.vim25hic.VirtualMachinePowerState;
import com.vmware.vim25hic.VirtualMachineRuntimeInfo;
import com.vmware.vim25hic.VirtualMachineSnapshotInfo;
import com.vmware.vim25hic.VirtualMachineSnapshotTree;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.xml.ws.BindingProvider;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.message.Message;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;

public class VcHelper {

   static Logger log = Logger.getLogger(VcHelper.class);

   /**
    * Environment variable that handlePassword reads when the password argument passed to connect
    * is blank.
    */
   public static final String ENV_VAR_VC_PW = "cp_vc_pw";
   /**
    * JAX-WS SSL socket factory request context key.
    */
   public static final String JAXWS_SSF =
         "com.sun.xml.internal.ws.transport.https.client.SSLSocketFactory";

   /**
    * connect probes for this class with Class.forName, and its presence selects the CXF client
    * setup over the JAX-WS reference implementation setup.
    */
   private static final String cxfClass = "org.apache.cxf.endpoint.Client";

   /**
    * Passed as ObjectSpec.skip, so its false value means the root object's own properties are
    * returned; retrieveSingleObject relies on this to get the requested object back.
    */
   public static final boolean INCLUDE_ROOT_OBJECT = false;

   /**
    * True, so getInventory's ObjectSpec skips the container view itself and only the entities
    * reached through the traversal spec come back.
    */
   private static final boolean SKIP_ROOT_OBJECT = !INCLUDE_ROOT_OBJECT;

   // VMware Constants:
   private static final String VM_PROPS_MASTER_METADATA = "cloneprep.master.metadata";

   /**
    * ExtraConfig key whose non-empty value makes isPrimed return true; the value itself is not
    * inspected.
    */
   private static final String VM_PROPS_PRIMED_ID       = "cloneprep.primed";

   /**
    * ExtraConfig flags read by isIT, isReplica and isParent; each counts as set only when its
    * value is exactly the string 1.
    */
   private static final String VM_PROPS_IT              = "guestinfo.it";

   private static final String VM_PROPS_REPLICA         = "guestinfo.replica";

   private static final String VM_PROPS_PARENT          = "guestinfo.parent";

   /**
    * Keys inside the decoded master metadata map: the snapshot id, which getSnapshotById parses as
    * an int, and the master VM's UUID, which is looked up as an instance UUID through the search
    * index.
    */
   private static final String MASTER_SNAPSHOT_ID       = "ss.id";

   private static final String MASTER_UUID              = "master.uuid";

   /**
    * Non-static inner class, so each instance needs an enclosing VcHelper; it only carries a
    * snapshot name and a quiesced flag.
    */
   public class SnapshotInfo {
      private String  snapshotName;
      boolean isQuiesced;

      public String getSnapshotName() {
         return this.snapshotName;
      }

      public void setSnapshotName(String name) {
         this.snapshotName = name;
      }

      public boolean isQuiesced() {
         return isQuiesced;
      }

      public void setQuiesced(boolean isQuiesced) {
         this.isQuiesced = isQuiesced;
      }
   }

   /**
    * Port for all SOAP calls; connect assigns it and disconnect sets it to null, and isConnected
    * tests only this field.
    */
   private InternalVimPortType            vimPort;

   /**
    * Result of retrieveServiceContent; the manager references below are copied out of it, and
    * getRootFolder and getAuthorizationManager read it directly, so both need a prior connect.
    */
   private ServiceContent                 serviceContent;

   /**
    * Fixed ServiceInstance reference built in the constructor; it is the entry point that
    * retrieveServiceContent is called on before any login.
    */
   private final ManagedObjectReference   serviceMor;

   private UserSession                    session;

   // Shortcuts to common references:
   private ManagedObjectReference         propCollector;

   private ManagedObjectReference         viewManager;

   private ManagedObjectReference         rootFolderMor;

   private ManagedObjectReference         perfManager;

   private ManagedObjectReference         optionManager;

   private List<SnapshotInfo> snapshots   = null;

   private ManagedObjectReference taskManager;

   /**
    * Search index used by the findByUuid lookups of master VMs.
    */
   private ManagedObjectReference searchIndex;

   public VcHelper() {
      this.serviceMor = new ManagedObjectReference();
      serviceMor.setType("ServiceInstance");
      serviceMor.setValue("ServiceInstance");
   }

   public void connect(String url, String userName, String password) throws Exception {
      connect(url, userName, password, false);
   }

   /**
    * Rebuilds the port from scratch on each call. Any existing session is logged out first, the
    * transport is set up for whichever JAX-WS runtime is on the classpath, and then service
    * content is fetched and the user logged in. When disableHostnameVeri is true, a verifier that
    * accepts every host name is installed.
    */
   public void connect(String url, String userName, String password, boolean disableHostnameVeri)
         throws Exception {

      if (isConnected()) {
         disconnect();
      }

      // Sets a JVM-wide system property, so it affects every Axis client in the process, not only
      // this one.
      ignoreCert();

      // If the CXF Client class cannot be loaded, the reference implementation branch below is
      // used instead.
      Boolean cxfRuntime = true;
      try {
         Class.forName(cxfClass);
      } catch (ClassNotFoundException e) {
         cxfRuntime = false;
      }
      if (log.isDebugEnabled()) {
         log.debug("HIC is running in "
               + (cxfRuntime ? "CXF" : "Oracle") + " JAX-WS Runtime.");
      }

      HostnameVerifier allHostsValid = new HostnameVerifier() {
         @Override
         public boolean verify(String hostName, SSLSession session) {
            return true;
         }
      };

      // Function works differently with cxf runtime.
      if (cxfRuntime) {
         JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
         factory.setServiceClass(InternalVimPortType.class);
         vimPort = (InternalVimPortType) factory.create();
         Client client = ClientProxy.getClient(vimPort);

         Map<String, Object> requestContext = client.getRequestContext();
         requestContext.put(Message.ENDPOINT_ADDRESS,
               url.toString());
         // Keeps the HTTP session, so the session cookie set by login is sent on every later call
         // made through this port.
         requestContext.put(Message.MAINTAIN_SESSION, Boolean.TRUE);

         HTTPConduit conduit = (HTTPConduit) client.getConduit();

         TLSClientParameters tlsParams = new TLSClientParameters();
         tlsParams.setSSLSocketFactory(TrustAllSSLSocketFactory.getSocketFactory());
         if (disableHostnameVeri) {
            tlsParams.setHostnameVerifier(allHostsValid);
         }
         conduit.setTlsClientParameters(tlsParams);

         HTTPClientPolicy httpClientPolicy = new HTTPClientPolicy();
         // Values are in milliseconds: 10 000 to open a connection and 30 000 to wait for a
         // response.
         httpClientPolicy.setConnectionTimeout(10 * 1000);
         httpClientPolicy.setReceiveTimeout(30 * 1000);
         conduit.setClient(httpClientPolicy);

      } else {
         InternalVimService service = new InternalVimService();
         vimPort = service.getInternalVimPort();
         Map<String, Object> vimRequestContext = ((BindingProvider) vimPort).getRequestContext();
         vimRequestContext.put(
               BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
               url.toString());
         vimRequestContext.put(
               BindingProvider.SESSION_MAINTAIN_PROPERTY,
               true);
         // The reference implementation takes the socket factory through this request-context key
         // rather than through a CXF conduit.
         vimRequestContext.put(
               JAXWS_SSF,
               TrustAllSSLSocketFactory.getSocketFactory());
         if (disableHostnameVeri) {
            // Unlike the CXF branch, this replaces the default verifier for every
            // HttpsURLConnection created afterwards in the JVM, not only for this port.
            HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
         }
      }
      // Must come before login, because the session manager reference passed to login is taken
      // from this result.
      serviceContent = vimPort.retrieveServiceContent(serviceMor);

      // VC login.
      String vcPw = handlePassword(password);
      // A blank password argument falls back to the cp_vc_pw environment variable; if that is also
      // unset or blank, connect fails here before any login attempt.
      if (StringUtils.isBlank(vcPw)) {
         throw new Exception("Unable to retrieve VC password. It must be passed in or set via env var.");
      }
      session = vimPort.login(serviceContent.getSessionManager(), userName,
            vcPw, null);

      // Finally, store a few "shortcut" references:
      propCollector = serviceContent.getPropertyCollector();
      // Cached references for later calls: propCollector is used by retrieveObjectContent,
      // viewManager by createContainerView and searchIndex by findByUuid.
      viewManager = serviceContent.getViewManager();
      rootFolderMor = serviceContent.getRootFolder();
      perfManager = serviceContent.getPerfManager();
      optionManager = serviceContent.getSetting();
      taskManager = serviceContent.getTaskManager();
      searchIndex = serviceContent.getSearchIndex();
   }

   /**
    * Returns the argument when it has any non-whitespace character; otherwise returns the
    * environment variable's value, which may be null.
    */
   private String handlePassword(String password) {
      if (!StringUtils.isBlank(password)) {
         return password;
      } else {
         // Attempt to get password from env var, fail if found nothing.
         String envPw = System.getenv(ENV_VAR_VC_PW);
         return envPw;
      }
   }

   private void ignoreCert() {
      System.setProperty(
            "org.apache.axis.components.net.SecureSocketFactory",
            "org.apache.axis.components.net.SunFakeTrustSocketFactory");
   }

   /**
    * Reports only whether a port exists; it does not check that the login session is still valid
    * on the server.
    */
   public boolean isConnected() {
      return vimPort != null;
   }

   /**
    * Builds a reference from a type and an id without validation; for example,
    * buildMor("VirtualMachine", moid) is how every VM lookup below addresses its target.
    */
   public static ManagedObjectReference buildMor(String type, String moid) {
      ManagedObjectReference retval = new ManagedObjectReference();
      retval.setType(type);
      retval.setValue(moid);
      return retval;
   }

   // ~ ----------------------------- ~ Service Methods ~ ----------------------------- ~

   public void disconnect() throws Exception {
      // Logs out only when both the port and the service content exist, since the session manager
      // reference comes from the service content. The fields are cleared afterwards so isConnected
      // returns false, and the reference fields not cleared here are reassigned by the next
      // connect.
      if (vimPort != null && serviceContent != null) {
         vimPort.logout(serviceContent.getSessionManager());
      }
      vimPort = null;
      serviceContent = null;
      session = null;
      propCollector = null;
      viewManager = null;
   }

   public void setCustomValue(ManagedObjectReference mor, String customFieldName,
         String fieldValue) throws RuntimeFaultFaultMsg {
      vimPort.setCustomValue(mor, customFieldName, fieldValue);
   }

   private ManagedObjectReference createContainerView(
         ManagedObjectReference containerMor,
         String[] includeObjectTypes) throws RuntimeFaultFaultMsg {
      // Recursive, so the view holds matching objects at any depth below containerMor, not only
      // its direct children.
      boolean recursive = true;

      // Create container view:
      ManagedObjectReference viewMor =
            vimPort.createContainerView(viewManager, containerMor,
                  Arrays.asList(includeObjectTypes), recursive);
      return viewMor;
   }

   public PropertySpec getCommonPropSpec() {
      PropertySpec propSpec = new PropertySpec();
      // With all set to false, only the listed paths are returned; the ManagedEntity type lets the
      // spec apply to any inventory entity type in the view.
      propSpec.setAll(false);
      propSpec.setType("ManagedEntity");
      propSpec.getPathSet().addAll(Arrays.asList(new String[] { "name", "parent" }));
      return propSpec;
   }

   /**
    * Traversal from a ContainerView through its view property, which lists the entities the view
    * holds; getInventory attaches it so the collector reaches those entities from the view root.
    */
   private TraversalSpec getContainerViewTraversalSpec() {
      TraversalSpec spec = new TraversalSpec();
      spec.setName("traverseEntitiesInView");
      spec.setType("ContainerView");
      spec.setPath("view");
      spec.setSkip(false);
      return spec;
   }

   /**
    * Traversal from a cluster to its hosts through the host property; skip false means the hosts
    * themselves are also reported.
    */
   private TraversalSpec getCluster2HostsTraversalSpec() {
      TraversalSpec spec = new TraversalSpec();
      spec.setName("cluster2Hosts");
      spec.setType("ClusterComputeResource");
      spec.setPath("host");
      spec.setSkip(Boolean.FALSE);
      return spec;
   }

   /**
    * Calls PropertyCollector.RetrieveProperties SOAP API with one ObjectSpec for the given root object.
    *
    * @param rootObject
    *           {@link ManagedObjectReference} to use as ObjectSpec.obj
    * @param skipRootObject
    *           ObjectSpec.skip value
    * @param propSpec
    *           PropertySpec to use
    * @param selSpec
    *           Optional selection specs to add to the ObjectSpec
    * @return ObjectContent list
    * @throws Exception
    */
   private List<ObjectContent> retrieveObjectContent(ManagedObjectReference rootObject,
         boolean skipRootObject,
         PropertySpec propSpec,
         SelectionSpec... selSpec) throws Exception {
      // Wraps the single root and spec in one-element arrays so both overloads share one code
      // path.
      return retrieveObjectContent(new ManagedObjectReference[] { rootObject }, skipRootObject,
            new PropertySpec[] { propSpec }, selSpec);
   }

   /**
    * Calls PropertyCollector.RetrieveProperties SOAP API with ObjectSpec's for the given rootObjects.
    *
    * @param rootObjects
    *           {@link ManagedObjectReference}'s to use as ObjectSpec.obj
    * @param skipRootObject
    *           ObjectSpec.skip value
    * @param propSpec
    *           Optional PropertySpec's to use
    * @param selSpec
    *           Optional selection specs to add to the ObjectSpec
    * @return ObjectContent list
    * @throws Exception
    */
   public List<ObjectContent> retrieveObjectContent(ManagedObjectReference[] rootObjects,
         boolean skipRootObject,
         PropertySpec[] propSpec,
         SelectionSpec... selSpec) throws Exception {
      // Builds one PropertyFilterSpec with one ObjectSpec per root, each with the same skip flag
      // and the same selection specs, and applies the property specs across all of them. A null
      // selSpec array or a null propSpec array adds nothing.
      PropertyFilterSpec spec = new PropertyFilterSpec();
      List<ObjectSpec> objectSpecs = new ArrayList<ObjectSpec>();
      for (ManagedObjectReference rootObject : rootObjects) {
         ObjectSpec objectSpec = new ObjectSpec();
         objectSpec.setObj(rootObject);
         objectSpec.setSkip(skipRootObject);
         if (selSpec != null) {
            objectSpec.getSelectSet().addAll(Arrays.asList(selSpec));
         }
         objectSpecs.add(objectSpec);
      }
      if (propSpec != null) {
         spec.getPropSet().addAll(Arrays.asList(propSpec));
      }
      spec.getObjectSet().addAll(objectSpecs);
      // A single RetrieveProperties call on the cached property collector, so vimPort and
      // propCollector must be set by connect first.
      List<ObjectContent> objects = vimPort.retrieveProperties(propCollector, Arrays.asList(spec));
      return objects;
   }

   /**
    * Flattens the property set into a name-to-value map. A property the server did not return is
    * absent, so get yields null, and a repeated name keeps its last value.
    */
   public static Map<String, Object> getObjectContentProps(ObjectContent oc) {
      Map<String, Object> retval = new HashMap<String, Object>();
      for (DynamicProperty dprop : oc.getPropSet()) {
         retval.put(dprop.getName(), dprop.getVal());
      }
      return retval;
   }

   public PropertySpec getPropSpec(String moType, String[] propertyNames) {
      PropertySpec propSpec = new PropertySpec();
      propSpec.setAll(false);
      propSpec.setType(moType);
      propSpec.getPathSet().addAll(Arrays.asList(propertyNames));
      return propSpec;
   }

   /**
    * Works in two steps: it creates a recursive container view of the requested types under
    * startFolder, then runs one retrieval rooted at that view. The retrieval skips the view and
    * follows its view property to return each entity's properties from propSpec.
    */
   public List<ObjectContent> getInventory(ManagedObjectReference startFolder,
         String[] includeObjectTypes,
         PropertySpec propSpec) throws Exception {
      // Create a view of the requested object types
      ManagedObjectReference viewMor = createContainerView(startFolder,
            includeObjectTypes);

      // Call the retrieveObjectContent to build the object content for view entities
      // Object content further contains properties specified in the property spec.
      List<ObjectContent> objects = retrieveObjectContent(viewMor,
            SKIP_ROOT_OBJECT, propSpec,
            getContainerViewTraversalSpec());

      return objects;
   }

   public List<ObjectContent> getInventory(ManagedObjectReference startFolder,
         String[] includeObjectTypes) throws Exception {
      // The default properties are name and parent, from getCommonPropSpec.
      return getInventory(startFolder, includeObjectTypes, getCommonPropSpec());
   }

   public ObjectContent retrieveSingleObject(ManagedObjectReference object,
         String[] propertyNames) throws Exception {
      // The cast makes the varargs array itself null rather than an array holding one null, so no
      // selection specs are added and only this object is read; INCLUDE_ROOT_OBJECT as the skip
      // flag keeps the object in the result.
      List<ObjectContent> objects = retrieveObjectContent(object, INCLUDE_ROOT_OBJECT,
            getPropSpec(object.getType(), propertyNames),
            (SelectionSpec[]) null);
      // Only the first element is used; with no traversal, the single ObjectSpec can match only
      // the object itself.
      if (objects != null && !objects.isEmpty()) {
         return objects.get(0);
      } else {
         throw new Exception("No objects returned");
      }
   }

   /*
    * Get the root folder of inventory
    */
   public ManagedObjectReference getRootFolder() {
      return serviceContent.getRootFolder();
   }

   public void enableMethods(List<ManagedObjectReference> entities,
         List<String> methods) throws Exception {
      // A null or empty list of either kind makes this a logged no-op instead of a server call.
      if (entities == null
            || entities.isEmpty() || methods == null || methods.isEmpty()) {
         log.info("Null/blank arguments found");
      } else {
         // The authorization manager reference comes from the service content, and the last
         // argument is the fixed source string passed to the server's EnableMethods call.
         EntityDisabledMethodInfo[] infos = vimPort.enableMethods(
               getAuthorizationManager(), entities, methods, "horizon.daas")
               .toArray(new EntityDisabledMethodInfo[] {});
      }
   }

   public void deleteVm(ManagedObjectReference entity) throws Exception {
      if (entity == null) {
         log.info("Null/blank arguments found.");
      } else {
         // Power-off is requested only when the VM is not already off; the returned task is not
         // awaited, and the loop below polls the power state instead.
         if (!isVmPoweredOff(entity.getValue())) {
            ManagedObjectReference destroyTask = vimPort.powerOffVMTask(entity);
         }
         // i is compared before it is incremented, so with retryMax 30 the check passes for i from
         // 0 to 30. That allows up to 31 one-second sleeps, and the exception is thrown on the
         // 32nd poll that still sees the VM powered on.
         int retryMax = 30;
         int i = 0;
         while (!isVmPoweredOff(entity.getValue())) {
            if (i++ > retryMax) {
               throw new Exception("After waiting for " + retryMax
                     + " seconds, VM: "
                     + entity.getValue()
                     +
                     " is still not powered off, please power off manually or re-run the program.");
            }
            try {
               TimeUnit.MILLISECONDS.sleep(1000);
            } catch (InterruptedException e) {
               log.warn("Thread interrupted while waiting for clone to be powered off.");
               Thread.currentThread().interrupt();
            }
         }
         // Destruction is requested only after the power state reads off; the returned task
         // reference is not waited on here.
         ManagedObjectReference deleteTask = vimPort.destroyTask(entity);
      }
   }

   /**
    * Reads only the task's info property and returns its state; the type is fixed to Task, so moid
    * must be a task id.
    */
   public TaskInfoState getTaskInfo(String moid) throws Exception {
      ObjectContent obj = retrieveSingleObject(buildMor("Task", moid),
            new String[] { "info" });
      ManagedObjectReference objectMOR = obj.getObj();
      Map vmProps = VcHelper.getObjectContentProps(obj);
      TaskInfo info = (TaskInfo) vmProps.get("info");
      return info.getState();
   }

   // ~ ----------------------------- ~ VM Methods ~ ----------------------------- ~
   public VirtualMachineConfigInfo getVmConfigByMoid(String moid) throws Exception {
      ObjectContent obj = retrieveSingleObject(buildMor("VirtualMachine", moid),
            new String[] { "config" });
      return getVmConfigByObj(obj);
   }

   /**
    * Works on any ObjectContent whose property set included config; otherwise it returns null.
    */
   public VirtualMachineConfigInfo getVmConfigByObj(ObjectContent obj) {
      Map vmProps = VcHelper.getObjectContentProps(obj);
      return (VirtualMachineConfigInfo) vmProps.get("config");
   }

   public List<VirtualMachineSnapshotTree> getVmSnapshotsList(String vmMoid) throws Exception {
      ObjectContent obj = retrieveSingleObject(buildMor("VirtualMachine", vmMoid),
            new String[] { "snapshot" });
      Map vmProps = VcHelper.getObjectContentProps(obj);
      VirtualMachineSnapshotInfo info = (VirtualMachineSnapshotInfo) vmProps.get("snapshot");
      // A VM with no snapshots has no snapshot value, so this returns null rather than an empty
      // list; formatMasterVmAndSnapshotInfo tests for that case.
      return info == null ? null : info.getRootSnapshotList();
   }

   /**
    * Same key-to-value flattening as getVmExtraConfig, but it fetches the config by id first; a
    * repeated key keeps its last value.
    */
   public Map<String, String> getVmExtraConfigByMoid(String moid) throws Exception {
      Map retval = new HashMap<String, String>();
      VirtualMachineConfigInfo config = getVmConfigByMoid(moid);
      List<OptionValue> extraConfig = config.getExtraConfig();
      for (OptionValue attrib : extraConfig) {
         retval.put(attrib.getKey(), attrib.getValue());
      }
      return retval;
   }

   public Map<String, String> getVmExtraConfig(VirtualMachineConfigInfo config) {
      Map retval = new HashMap<String, String>();
      List<OptionValue> extraConfig = config.getExtraConfig();
      for (OptionValue attrib : extraConfig) {
         retval.put(attrib.getKey(), attrib.getValue());
      }
      return retval;
   }

   public boolean isIT(VirtualMachineConfigInfo config) {
      Map retval = getVmExtraConfig(config);
      String itFlag = (String) retval.get(VM_PROPS_IT);
      // Only the exact string 1 counts; a missing key, 0 or true all give false.
      return (itFlag != null) && itFlag.equals("1") ? true : false;
   }

   public boolean isReplica(VirtualMachineConfigInfo config) {
      Map retval = getVmExtraConfig(config);
      String replicaFlag = (String) retval.get(VM_PROPS_REPLICA);
      return (replicaFlag != null) && replicaFlag.equals("1") ? true : false;
   }

   public boolean isParent(VirtualMachineConfigInfo config) {
      Map retval = getVmExtraConfig(config);
      String parentFlag = (String) retval.get(VM_PROPS_PARENT);
      return (parentFlag != null) && parentFlag.equals("1") ? true : false;
   }

   /**
    * Fetches only the runtime of one VM; deleteVm calls this once per poll, so each poll is a
    * server round trip.
    */
   public boolean isVmPoweredOff(String moid) throws Exception {
      ObjectContent obj = retrieveSingleObject(buildMor("VirtualMachine", moid),
            new String[] { "runtime" });

      Map vmProps = VcHelper.getObjectContentProps(obj);
      VirtualMachineRuntimeInfo runtimeInfo = (VirtualMachineRuntimeInfo) vmProps.get("runtime");
      // Suspended and powered-on both count as not off.
      return (VirtualMachinePowerState.POWERED_OFF == runtimeInfo.getPowerState());
   }

   public String getVmName(String moid) throws Exception {
      ObjectContent obj = retrieveSingleObject(buildMor("VirtualMachine", moid),
            new String[] { "name" });
      Map vmProps = VcHelper.getObjectContentProps(obj);
      return (String) vmProps.get("name");
   }

   public VirtualMachineRuntimeInfo getVmRuntime(String moid) throws Exception {
      ObjectContent obj = retrieveSingleObject(buildMor("VirtualMachine", moid),
            new String[] { "runtime" });

      ManagedObjectReference vmMOR = obj.getObj();
      Map vmProps = VcHelper.getObjectContentProps(obj);
      VirtualMachineRuntimeInfo runtime = (VirtualMachineRuntimeInfo) vmProps.get("runtime");
      return runtime;
   }

   /**
    * Makes two lookups: the VM's runtime gives the host reference, and that host's id is then used
    * to read the host's name property.
    */
   public String getHostName(String moid) throws Exception {
      VirtualMachineRuntimeInfo runtime = getVmRuntime(moid);
      ManagedObjectReference host = runtime.getHost();
      String host_moid = host.getValue();
      ObjectContent obj = retrieveSingleObject(buildMor("HostSystem", host_moid),
            new String[] { "name" });
      Map vmProps = VcHelper.getObjectContentProps(obj);
      return (String) vmProps.get("name");
   }

   /**
    * True only when all of these hold: the internal VM's master metadata names a master UUID, a VM
    * with that instance UUID is found, and that VM's snapshot tree has a snapshot with the
    * recorded numeric id. Any missing link gives false.
    */
   public boolean isSnapshotIdValid(String internalVmMoid) throws Exception {
      Map<String, String> retval = new HashMap<String, String>();
      VirtualMachineConfigInfo config = getVmConfigByMoid(internalVmMoid);
      List<OptionValue> extraConfig = config.getExtraConfig();
      for (OptionValue attrib : extraConfig) {
         retval.put(attrib.getKey(), (String) attrib.getValue());
      }
      String metadata = retval.get(VM_PROPS_MASTER_METADATA);
      // A missing or empty metadata value decodes to an empty map, so masterUuid is then null and
      // the method returns false.
      Map<String, String> MasterMetadataMap = deserializeMap(metadata);
      String masterUuid = MasterMetadataMap.get(MASTER_UUID);
      if (StringUtils.isEmpty(masterUuid)) {
         return false; //snapshot Id will not valid if master Uuid is null
      }
      // A null datacenter searches the whole inventory; the two true flags restrict the search to
      // VMs and match the instance UUID rather than the BIOS UUID.
      ManagedObjectReference masterVM = vimPort.findByUuid(searchIndex, null,
            masterUuid, true, true);

      //will get null if master Vm removed
      if (masterVM == null) {
         return false; //snapshot Id will be not valid if uuid is removed in vCenter
      }
      String masterVmMoid = masterVM.getValue();
      List<VirtualMachineSnapshotTree> masterVmSnapshotsList = getVmSnapshotsList(masterVmMoid);
      String masterSnapshotId = MasterMetadataMap.get(MASTER_SNAPSHOT_ID);
      // getSnapshotById also returns null for a null tree or an empty id, so a master with no
      // snapshots, or metadata without ss.id, both count as invalid.
      if (getSnapshotById(masterVmSnapshotsList, masterSnapshotId) == null) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Reads the config again by the replica's id instead of using replicaObj's own properties, so
    * replicaObj needs only its object reference.
    */
   public boolean isPrimed(ObjectContent replicaObj) throws Exception {
      Map<String, String> retval = new HashMap<String, String>();
      VirtualMachineConfigInfo config = getVmConfigByMoid(replicaObj.getObj().getValue());
      List<OptionValue> extraConfig = config.getExtraConfig();
      for (OptionValue attrib : extraConfig) {
         retval.put(attrib.getKey(), (String) attrib.getValue());
      }
      String primeTag = retval.get(VM_PROPS_PRIMED_ID);
      if (StringUtils.isEmpty(primeTag)) {
         return false;
      }
      return true;
   }

   /**
    * Searches depth-first with each parent before its children: a node's id is compared, then its
    * child list is searched before the next sibling, so the first match in that order wins. For
    * example, with root 1 having child 2, and sibling 3, searching for 2 visits 1 and then finds 2
    * among 1's children.
    */
   public VirtualMachineSnapshotTree getSnapshotById(List<VirtualMachineSnapshotTree> snapshotTrees,
         String targetSnapshotId) {
      if ((snapshotTrees == null) || (StringUtils.isEmpty(targetSnapshotId))) {
         return null;
      }
      for (VirtualMachineSnapshotTree target : snapshotTrees) {
         // targetSnapshotId must parse as a decimal int, otherwise Integer.valueOf throws
         // NumberFormatException.
         if (Integer.valueOf(targetSnapshotId).equals(target.getId())) {
            return target;
         }

         VirtualMachineSnapshotTree childSnapshot = getSnapshotById(target.getChildSnapshotList(),
               targetSnapshotId);
         if (childSnapshot != null) {
            return childSnapshot;
         }

      }

      return null;
   }

   /**
    * Builds a one-line description of the internal VM's master and snapshot, stopping at the first
    * missing link and appending a bracketed marker for it. For example, a master named M whose
    * snapshot 3 is named S yields M/S; if snapshot 3 is gone, it yields M/[Snapshot Id 3 Deleted].
    */
   public String formatMasterVmAndSnapshotInfo(String internalVmMoid) throws Exception {
      String info = "";
      Map<String, String> retval = new HashMap<String, String>();
      VirtualMachineConfigInfo config = getVmConfigByMoid(internalVmMoid);
      List<OptionValue> extraConfig = config.getExtraConfig();
      for (OptionValue attrib : extraConfig) {
         retval.put(attrib.getKey(), (String) attrib.getValue());
      }
      String metadata = retval.get(VM_PROPS_MASTER_METADATA);
      Map<String, String> MasterMetadataMap = deserializeMap(metadata);
      String masterUuid = MasterMetadataMap.get(MASTER_UUID);
      if (StringUtils.isEmpty(masterUuid)) {
         info += "[Master VM Uuid Missing Missing in Medadata]";
      } else {
         ManagedObjectReference masterVM = vimPort.findByUuid(searchIndex, null,
               masterUuid, true, true);

         //will get null if master Vm removed
         if (masterVM == null) {
            info += "[Master VM " + masterUuid + " Deleted]";
         } else {
            String masterVmMoid = masterVM.getValue();
            info += getVmName(masterVmMoid) + "/";

            List<VirtualMachineSnapshotTree> masterVmSnapshotsList = getVmSnapshotsList(masterVmMoid);
            if (masterVmSnapshotsList == null) {
               info += "[Snapshot Tree Missing]";
            } else {
               String masterSnapshotId = MasterMetadataMap.get(MASTER_SNAPSHOT_ID);
               // Only null is caught here; an empty id reaches getSnapshotById, gets null back and
               // is reported as deleted.
               if (masterSnapshotId == null) {
                  info += "[Snapshot ID Missing in Metadata]";
               } else {
                  VirtualMachineSnapshotTree snapshot = getSnapshotById(masterVmSnapshotsList,
                        masterSnapshotId);
                  if (snapshot == null) {
                     info += "[Snapshot Id " + masterSnapshotId + " Deleted]";
                  } else {
                     info += snapshot.getName();
                  }
               }
            }
         }
      }
      return info;
   }

   /**
    * Returns null both when the metadata lacks a master UUID and when no VM with that instance
    * UUID exists.
    */
   public String getMasterVmName(String internalVmMoid) throws Exception {
      Map<String, String> retval = new HashMap<String, String>();
      VirtualMachineConfigInfo config = getVmConfigByMoid(internalVmMoid);
      List<OptionValue> extraConfig = config.getExtraConfig();
      for (OptionValue attrib : extraConfig) {
         retval.put(attrib.getKey(), (String) attrib.getValue());
      }
      String metadata = retval.get(VM_PROPS_MASTER_METADATA);
      Map<String, String> masterMetadataMap = deserializeMap(metadata);
      String masterUuid = masterMetadataMap.get(MASTER_UUID);
      if (StringUtils.isEmpty(masterUuid)) {
         return null;
      }
      ManagedObjectReference masterVM = vimPort.findByUuid(searchIndex, null,
            masterUuid, true, true);

      //will get null if master Vm removed
      if (masterVM == null) {
         return null;
      } else {
         String masterVmMoid = masterVM.getValue();
         return getVmName(masterVmMoid);
      }
   }

   /**
    * The VM must carry the master metadata key, because a missing value makes toString throw
    * NullPointerException. Returns null when the decoded map has no domain.fqdn entry.
    */
   public String  getDomainName(String moid) throws Exception {
      Map retval = new HashMap<String, String>();
      VirtualMachineConfigInfo config = getVmConfigByMoid(moid);
      List<OptionValue> extraConfig = config.getExtraConfig();
      for (OptionValue attrib : extraConfig) {
         retval.put(attrib.getKey(), attrib.getValue());
      }
      String metadata = retval.get(VM_PROPS_MASTER_METADATA).toString();
      Map<String, String> keyValuePair = deserializeMap(metadata);
      return keyValuePair.get("domain.fqdn");
   }

   /**
    * Decodes the whole percent-encoded string first, then splits it into pairs on & and each pair
    * on =. For example, ss.id%3D3%26master.uuid%3Dabc decodes to ss.id=3&master.uuid=abc, which
    * becomes {ss.id: 3, master.uuid: abc}. Null or empty input gives an empty map, and a repeated
    * key keeps its last value.
    */
   private Map<String, String> deserializeMap(String encodedString) {
      Map<String, String> map = new HashMap<String, String>();
      if (StringUtils.isEmpty(encodedString)) {
         return map;
      }
      String decodeString = null;
      try {
         decodeString = URLDecoder.decode(encodedString, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         // Java guarantees UTF-8 support, so this branch should not run; if it did, decodeString
         // would stay null and an empty map would be returned.
         log.error("Fail to decode encodeString.", e);
      }
      if (StringUtils.isEmpty(decodeString)) {
         return map;
      }
      String[] values = decodeString.split("&");
      for (String value : values) {
         // Each pair needs an = followed by a value; a pair like a=b=c keeps only b.
         String[] tmp = value.split("=");
         map.put(tmp[0], tmp[1]);
      }
      return map;
   }

   /**
    * Read straight from the service content; enableMethods passes it to the server.
    */
   public ManagedObjectReference getAuthorizationManager() throws Exception {
      return serviceContent.getAuthorizationManager();
   }

}
