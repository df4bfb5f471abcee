package com.vmware.daas.vimclient;

import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcInvalidCertificateException;
import com.vmware.daas.cloneprep.common.CPVcVersionException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.vimclient.ssl.CPCertContext;
import com.vmware.daas.vimclient.ssl.CPHostnameVerifier;
import com.vmware.daas.vimclient.ssl.CertificateInfo;
import com.vmware.daas.vimclient.ssl.SslUtil;
import com.vmware.vim25hic.AboutInfo;
import com.vmware.vim25hic.InternalServiceInstanceContent;
import com.vmware.vim25hic.InternalVimPortType;
import com.vmware.vim25hic.InternalVimService;
import com.vmware.vim25hic.InvalidLocaleFaultMsg;
import com.vmware.vim25hic.InvalidLoginFaultMsg;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ServiceContent;
import com.vmware.vim25hic.UserSession;

import java.net.SocketException;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.message.Message;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;

/**
 * Class that handles a (single) connection to the VC instance. Its supposed to be used inside a
 * VcConnection object.
 */
public final class VimClientConnection {

   /**
    * Indicates the compatibility of the VC instance to talk to.
    */
   public enum VcCompatible {
      /**
       * VC that supports API 2.5.
       */
      VcApi25,
      /**
       * VC that supports API 4.0.
       */
      VcApi40,
      /**
       * VC that supports API 5.0
       */
      VcApi50,
      /**
       * VC that supports API 5.5
       */
      VcApi55,
   }

   /**
    * Short name for the Virtual Center product line.
    */
   private static final String VC_PRODUCT_LINE_ID = "vpx";
   private static final CPLogger log = new CPLogger(VimClientConnection.class);

   /**
    * Configuration for this connection.
    */
   private VimClientConfig config;
   /**
    * Reference to the VIM port. Used to talk with the VC instance.
    */
   private InternalVimPortType vimPort;
   /**
    * Session contents for this connection.
    */
   private ServiceContent svcContent;
   /**
    * Extra service content for this connection.
    */
   private InternalServiceInstanceContent intSvcContent;
   /**
    * User session to logout.
    */
   private UserSession session;
   /**
    * Indicates whether this connection has been disconnected and disposed.
    */
   private volatile boolean isDisposed = true;

   /**
    * Type and value of the service instance managed object.
    */
   public static final String SERVICE_INSTANCE = "ServiceInstance";

   /**
    * API version reported by the VC instance.
    */
   private final String vcApiVersion;
   /**
    * Stays VcApi25 until the constructor classifies the server.
    */
   private VcCompatible vcCompatibility = VcCompatible.VcApi25;
   private static final String[] VC_API_VERSION_PREFIX =
         new String[] { "2.5u", "4.", "5.0", "5.1", "5.5" };
   private static final VcVersion MIN_VC_API_VERSION = new VcVersion(4, 0, 0);
   private static final VcVersion MIN_VC_VERSION = new VcVersion(6, 0, 0);
   private VcVersion vcVersion;

   /** HIC JAX-WS Runtime Information. */
   private static final String cxfClass = "org.apache.cxf.endpoint.Client"; //$NON-NLS-1$

   /** HTTP CONNECT & SO TIMEOUT, in milliseconds */
   public static final int CONNECT_TIMEOUT = 60000;

   /**
    * Constructor.
    *
    * @param config VC configuration.
    *
    * @throws CPVcException in case it could not establish a connection.
    */
   public VimClientConnection(VimClientConfig config) throws CPVcException {
      // FIXME: change VC_API_VERSION_PREFIX to a generic way of determining
      // support.

      Assert.that(StringUtils.isNotEmpty(config.getServiceUrl()),
                  "Vc url cannot be empty.");
      Assert.that(StringUtils.isNotEmpty(config.getEncryptedUsername()),
                  "Username is null or empty.");
      Assert.that(StringUtils.isNotEmpty(config.getEncryptedPassword()),
                  "EncryptedPassword is null or empty.");
      this.config = config;

      // Every setup step runs in one try, so each failure leaves as one of the exception types
      // caught below. Login runs after the try and reports its own failures.
      try {
         Boolean cxfRuntime = true;

         try {
            // If the CXF client class is on the classpath, the CXF conduit is configured.
            // Otherwise the JDK's bundled JAX-WS properties are used.
            Class.forName(cxfClass);
         } catch (ClassNotFoundException e) {
            cxfRuntime = false;
         }

         if (log.isDebugEnabled()) {
            log.debug("HIC is running in " + (cxfRuntime ? "CXF " : "Oracle")
                      + " JAX-WS Runtime.");
         }

         final SSLSocketFactory socketFactory =
               SslUtil.getSslSocketFactory(config);

         if (cxfRuntime) {
            JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
            factory.setServiceClass(InternalVimPortType.class);
            vimPort = (InternalVimPortType)(factory.create());
            Client client = ClientProxy.getClient(vimPort);
            Map<String, Object> requestContext = client.getRequestContext();
            requestContext.put(Message.ENDPOINT_ADDRESS, config.getServiceUrl());
            // Keeps HTTP session cookies, so calls made after login run in the logged-in session.
            requestContext.put(Message.MAINTAIN_SESSION, Boolean.TRUE);
            HTTPConduit conduit = (HTTPConduit)client.getConduit();
            TLSClientParameters tlsParams = new TLSClientParameters();
            tlsParams.setSSLSocketFactory(socketFactory);
            tlsParams.setHostnameVerifier(new CPHostnameVerifier());
            conduit.setTlsClientParameters(tlsParams);
            //For CXF
            //set timeout on method invocation e.g., Data retrieval, Login etc..
            HTTPClientPolicy httpClientPolicy = new HTTPClientPolicy();
            //HTTP CONNECT TIMEOUT
            httpClientPolicy.setConnectionTimeout(60000L);
            //RECEIVE TIMEOUT
            httpClientPolicy.setReceiveTimeout(360000L);
            // The connect timeout of 60000 ms equals CONNECT_TIMEOUT, but both branches use
            // literals, so changing the constant does not change them. The receive timeout is
            // 360000 ms, which is six minutes.
            conduit.setClient(httpClientPolicy);

         } else {
            // The "com.sun.xml.internal" property keys below are read only by the JAX-WS
            // implementation bundled with the JDK.
            InternalVimService service = new InternalVimService();
            vimPort = service.getInternalVimPort();
            Map<String, Object> requestContext =
                  ((BindingProvider)vimPort).getRequestContext();
            requestContext.put(
                  BindingProvider.ENDPOINT_ADDRESS_PROPERTY, config.getServiceUrl());
            requestContext.put(
                  BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
            requestContext.put(
                  "com.sun.xml.internal.ws.transport.https.client.SSLSocketFactory", socketFactory);
            requestContext.put(
                  "com.sun.xml.internal.ws.transport.https.client.hostname.verifier",
                  new CPHostnameVerifier());
            //FOR JAX-WS
            //HTTP CONNECT TIMEOUT
            requestContext.put(
                  "com.sun.xml.internal.ws.connect.timeout", 60000);
            //RECEIVE TIMEOUT
            requestContext.put(
                  "com.sun.xml.internal.ws.request.timeout", 360000);
         }

         new CertificateInfo(
               config.getValidateCertificate(),
               config.getCertificateThumbprint(),
               config.getCertificateThumbprintAlgo());

         // In the vSphere API, ServiceInstance is the fixed root object, and its type and value
         // are both "ServiceInstance".
         ManagedObjectReference svcRef = new ManagedObjectReference();
         svcRef.setType(SERVICE_INSTANCE);
         svcRef.setValue(SERVICE_INSTANCE);

         // This is the first remote call, so TLS and network failures first surface here as a
         // WebServiceException.
         svcContent = vimPort.retrieveServiceContent(svcRef);

         // Check product line info - we need to talk only to
         // VirtualCenter instances.
         if (!StringUtils.equalsIgnoreCase(svcContent.getAbout().getProductLineId(),
                                           VC_PRODUCT_LINE_ID)) {
            throw new CPVcVersionException("A product different than a VC Server is found.",
                                           config.getServiceUrl(),
                                           config.getUsername());
         }

         // Product and API version are checked before login, so an unsupported server is refused
         // before any credentials are sent.
         String version = svcContent.getAbout().getVersion();

         // Check VC API version
         String apiVersion = svcContent.getAbout().getApiVersion();
         vcVersion = new VcVersion(version, apiVersion);
         // vcApiVersion is final. This single assignment compiles because every catch block below
         // ends in a throw. A null API version fails at startsWith and is then wrapped by the
         // generic catch.
         vcApiVersion = apiVersion;
         if (!vcVersion.isSupported()) {
            throw new CPVcVersionException(String.format("This VC version (%s) is not supported.",
                                                         version),
                                           config.getServiceUrl(),
                                           config.getUsername());

         }

         // VC Compatibility version
         if (vcApiVersion.startsWith(VC_API_VERSION_PREFIX[0])) {
            vcCompatibility = VcCompatible.VcApi25;
         } else if (vcApiVersion.startsWith(VC_API_VERSION_PREFIX[1])) {
            vcCompatibility = VcCompatible.VcApi40;
         } else if (vcApiVersion.startsWith(VC_API_VERSION_PREFIX[2])
                    || vcApiVersion.startsWith(VC_API_VERSION_PREFIX[3])) {
            vcCompatibility = VcCompatible.VcApi50;
         } else {
            vcCompatibility = VcCompatible.VcApi55;
         }

         // Passes a zero (development) version, or any version that VcVersion.isSupported accepts.
         if (!isApiVersionSupported(vcVersion)) {
            throw new CPVcVersionException(
                  String.format("This VC api version (%s) is not supported.",
                                vcApiVersion),
                  config.getServiceUrl(), config.getUsername());

         }

         // Supplies the references returned by getNfcService and getCbrcManager.
         intSvcContent = vimPort.retrieveInternalContent(svcRef);

         ManagedObjectReference sessManRef = svcContent.getSessionManager();

         // Checked before login, because login passes this reference to the server.
         if (null == sessManRef) {
            throw new CPVcException("Could not retrieve SessionManager",
                                    config.getServiceUrl(),
                                    config.getUsername());
         }

      } catch (CPVcVersionException sce) {
         logException(sce.getMessage(), sce);
         throw sce;
      } catch (SOAPFaultException e) {
         logException("Problem connecting to VirtualCenter at "
                      + config.getServiceUrl() + " (" + e.getMessage() + ")",
                      e);
         throw handleWSException(e);
      } catch (WebServiceException e) {
         logException("Problem connecting to VirtualCenter at "
                      + config.getServiceUrl() + " (" + e.getMessage() + ")",
                      e);
         throw handleWSException(e);
      } catch (Exception ex) {
         String logMsg =
               "Invalid VC configuration. Either service URL is " + " invalid, credential provided is wrong.";
         logException(logMsg, ex);

         throw new CPVcConnectionException("Invalid VC configuration. Either service URL is "
                                           + " invalid, credential provided is wrong.",
                                           config.getServiceUrl(),
                                           config.getUsername(),
                                           ex);
      }

      // Log the vc into the service instance.
      session = login(config);
      // isDisposed starts true and is cleared only after a successful login.
      isDisposed = false;

      if (log.isDebugEnabled()) {
         log.debug("Successfully established session with Vc url: "
                   + config.getServiceUrl() + " with user: "
                   + config.getUsername());
      }
   }

   /**
    * Logs in to the VC instance using the given config.
    *
    * @param config to login.
    * @return session of user.
    * @throws CPVcConnectionException if we cannot access the VC instance.
    */
   public UserSession login(VimClientConfig config)
         throws CPVcConnectionException {
      // Each catch records a cause and a message. The single block after the catches then logs,
      // disconnects and throws, so a failed login leaves the object disposed.
      String errorMsg = null;
      Exception cause = null;
      UserSession uSession = null;
      // first log in
      try {
         if (log.isDebugEnabled()) {
            log.debug("Logging in at URL " + config.getServiceUrl());
         }

         // The username, the encrypted password and a null locale are sent.
         uSession =
               vimPort.login(svcContent.getSessionManager(),
                             config.getUsername(),
                             config.getEncryptedPassword(), null);
         isDisposed = false;

         if (log.isDebugEnabled()) {
            log.debug("Logged into instance at URL "
                      + config.getServiceUrl());
         }

      } catch (InvalidLoginFaultMsg e) {
         cause = e;
         errorMsg =
               "Invalid VC login: '" + e.getMessage()
               + "'. Check username and password for VirtualCenter at "
               + config.getServiceUrl();
      } catch (InvalidLocaleFaultMsg e) {
         cause = e;
         errorMsg = "Invalid Locale: '" + e.getMessage();
      } catch (SOAPFaultException e) {
         errorMsg =
               "Problem connecting to VirtualCenter at "
               + config.getServiceUrl() + " (" + e.getFault().getFaultString()
               + ")";
         cause = e;
      } catch (Exception e) {
         cause = e;
         errorMsg =
               "Problem logging into VirtualCenter at "
               + config.getServiceUrl();
      }

      // cause is non-null exactly when one of the catch blocks ran.
      if (cause != null) {
         logException(errorMsg, cause);
         // Attempts a logout, then clears the port and service content and marks the object
         // disposed, even if the logout fails.
         disconnect();

         // TODO: check the cause
         throw new CPVcConnectionException(
               errorMsg, config.getServiceUrl(), config.getUsername(),
               cause);
      }
      return uSession;
   }

   /**
    * Creates a hostname verifier that accepts every hostname.
    *
    * @return trusting hostname verifier.
    */
   private static HostnameVerifier createTrustingHostnameVerifier() {

      HostnameVerifier hv = new HostnameVerifier() {

         @Override
         public boolean verify(String urlHostName, SSLSession session) {
            return true;
         }
      };

      return hv;
   }

   /**
    * Verifies whether the VC API version is supported or not. A zero version is treated as a
    * development build and accepted.
    *
    * @param apiVersion API version.
    * @return true if API version is supported otherwise false.
    */
   public static boolean isApiVersionSupported(VcVersion apiVersion) {
      // Static, so it can be called without an established connection. A zero version is accepted
      // as a development build.
      boolean valid = false;
      if (log.isDebugEnabled()) {
         log.debug("VC version " + apiVersion);
      }

      if (apiVersion.isZero()) {
         if (log.isTraceEnabled()) {
            log.trace("It looks like VC with version " + apiVersion
                      + " is development build.");
         }
         valid = true;
      } else if (apiVersion.isSupported()) {
         valid = true;
      }
      return valid;
   }

   /**
    * Disconnect this connection, it means terminate the existing session on VC.
    */
   public void disconnect() {
      try {
         // Logout failures are logged and ignored. The finally block still disposes the object.
         vimPort.logout(svcContent.getSessionManager());

         if (log.isDebugEnabled()) {
            log.debug("Successfully disconnected from Vc url: "
                      + config.getServiceUrl() + " with user: "
                      + config.getUsername());
         }

      } catch (Exception ex) {
         log.error("Unable either to logout from url:"
                   + config.getServiceUrl() + " with username: "
                   + config.getUsername() + " or to dispose the connection.");

         if (log.isDebugEnabled()) {
            log.debug("Unable to logout. Ignoring. ", ex);
         }
      } finally {
         vimPort = null;
         svcContent = null;
         intSvcContent = null;
         // isDisposed is volatile, so other threads calling isDisposed or checkDisposed see this
         // write.
         isDisposed = true;
      }
   }

   /**
    * Gets the compatibility of the VC instance.
    *
    * @return the compatibility of the VC instance.
    * @throws CPInternalErrorException if the connection was already disposed.
    */
   public VcCompatible getVcCompatibility() throws CPInternalErrorException {
      checkDisposed();

      return vcCompatibility;
   }

   /**
    * Get the VC service.
    *
    * @return VC service.
    * @throws CPInternalErrorException if the connection was already disposed.
    */
   public InternalVimPortType getService() throws CPInternalErrorException {
      checkDisposed();

      return vimPort;
   }


   /**
    * Get a reference to the PropertyCollector object.
    * @return the PropertyCollector reference.
    * @throws CPInternalErrorException if the connection was already disposed.
    *
    */
   public ManagedObjectReference getPropCol() throws CPInternalErrorException {
      checkDisposed();

      // The dispose check comes first because disconnect sets svcContent to null.
      return svcContent.getPropertyCollector();
   }

   /**
    * Gets the VC API version.
    *
    * @return the VC API version.
    * @throws CPInternalErrorException if the connection was already disposed.
    */
   public String getVcApiVersion() throws CPInternalErrorException {
      checkDisposed();

      return vcApiVersion;
   }


   /**
    * Get a reference to the Folder object.
    * @return the Root Folder reference.
    * @throws CPInternalErrorException if the connection was already disposed.
    *
    */
   public ManagedObjectReference getRoot() throws CPInternalErrorException {
      checkDisposed();

      return svcContent.getRootFolder();
   }

   /**
    * Get a reference to the about info object.
    * @return the about info object reference.
    * @throws CPInternalErrorException if the connection was already disposed.
    */
   public AboutInfo getAbout() throws CPInternalErrorException {
      checkDisposed();

      return svcContent.getAbout();
   }


   /**
    * Get a reference to the Search Index object.
    * @return the Search Index reference.
    * @throws CPInternalErrorException if the connection was already disposed.
    *
    */
   public ManagedObjectReference getSearchIndex()
         throws CPInternalErrorException {
      checkDisposed();

      return svcContent.getSearchIndex();
   }


   /**
    * Get the VC server side NFC service.
    *
    * @return VC NFC service.
    * @throws CPInternalErrorException if the connection was already disposed.
    */
   public ManagedObjectReference getNfcService()
         throws CPInternalErrorException {
      checkDisposed();

      // intSvcContent is cleared by disconnect, just like svcContent.
      return intSvcContent.getNfcService();
   }

   /**
    * Get a reference to the Session Manager object.
    *
    * @return the Session Manager object reference.
    * @throws CPInternalErrorException if the connection was already disposed.
    */
   public ManagedObjectReference getSessionMgr()
         throws CPInternalErrorException {
      checkDisposed();

      return svcContent.getSessionManager();
   }

   /**
    * Get a reference to the File manager object.
    *
    * @return the File Manager object reference.
    * @throws CPInternalErrorException if the connection was already disposed.
    */
   public ManagedObjectReference getFileManager()
         throws CPInternalErrorException {
      checkDisposed();

      return svcContent.getFileManager();
   }

   /**
    * Get a reference to the GuestOperations manager.
    *
    * @return GuestOperations manager.
    * @throws CPInternalErrorException if the connection was already disposed.
    */
   public ManagedObjectReference getGuestOperationsManger()
         throws CPInternalErrorException {
      checkDisposed();

      return svcContent.getGuestOperationsManager();
   }

   /**
    * @return returns reference to CbrcManager Managed object
    * @throws CPInternalErrorException
    */
   public ManagedObjectReference getCbrcManager()
         throws CPInternalErrorException {
      checkDisposed();

      return intSvcContent.getCbrcManager();
   }

   /**
    * Retrieves the vcenter's authorization manager managed object reference
    *
    * @return Reference to the Auth. manager.
    * @throws CPInternalErrorException if the connection was already disposed.
    */
   public ManagedObjectReference getAuthorizationManager()
         throws CPInternalErrorException {
      checkDisposed();

      return svcContent.getAuthorizationManager();
   }


   /**
    * Retrieves the vcenter's custom fields manager managed object reference.
    *
    * @return Reference to the custom fields manager.
    * @throws CPInternalErrorException if the connection was already disposed.
    */
   public ManagedObjectReference getCustomFieldsManager()
         throws CPInternalErrorException {
      checkDisposed();

      return svcContent.getCustomFieldsManager();
   }

   /**
    * Retrieves the vcenter's view manager managed object reference.
    *
    * @return Reference to the View Manager.
    * @throws CPInternalErrorException if the connection was already disposed.
    */
   public ManagedObjectReference getViewManager()
         throws CPInternalErrorException {
      checkDisposed();

      return svcContent.getViewManager();
   }

   /**
    *
    * @return returns reference to Crypto Manager Managed object
    */
   public ManagedObjectReference getCryptoManager() {
      // No throws clause is needed here, so CPInternalErrorException must be unchecked. Callers
      // are not forced to handle the disposed case.
      checkDisposed();

      return svcContent.getCryptoManager();
   }

   /**
    *
    * @return returns reference to Alarm Manager Managed object
    */
   public ManagedObjectReference getAlarmManager() {
      checkDisposed();

      return svcContent.getAlarmManager();
   }

   public ManagedObjectReference getCustManager() {
      checkDisposed();
      return svcContent.getCustomizationSpecManager();
   }

   public ManagedObjectReference getEventManager() {
      checkDisposed();
      return svcContent.getEventManager();
   }

   /**
    * Gets the session of this connection.
    *
    * @return session of this connection.
    * @throws CPInternalErrorException in case the session was disposed.
    */
   public UserSession getSession() throws CPInternalErrorException {
      checkDisposed();

      return session;
   }

   /**
    * Checks if the connection was already disposed.
    *
    * @throws CPInternalErrorException If the connection was disposed.
    */
   private void checkDisposed() throws CPInternalErrorException {
      if (isDisposed) {
         throw new CPInternalErrorException("Trying to access session after object is disposed.");
      }
   }

   /**
    * Determines if the connection is disposed.
    *
    * @return True is the connection was disposed.
    */
   public boolean isDisposed() {
      return isDisposed;
   }

   /**
    * Logs the exception using the logger.
    *
    * @param errorMsg The error message.
    * @param cause The exception.
    */
   private void logException(String errorMsg, java.lang.Throwable cause) {
      // The message is logged at error level, and the stack trace only at debug level. A null
      // cause logs nothing.
      if (cause != null) {
         log.error(errorMsg);
         if (log.isDebugEnabled()) {
            log.debug(errorMsg, cause);
         }
      }
   }

   /**
    * Converts a web service exception into a connection exception. If the cause is an
    * {@link SSLHandshakeException} or a {@link SocketException} with a broken pipe, a
    * {@link CPVcInvalidCertificateException} is built from the certificate details stored in the
    * thread local {@link CPCertContext}.
    *
    * @param e {@link WebServiceException}
    * @return the connection exception to throw.
    */
   private CPVcConnectionException handleWSException(WebServiceException e) {
      CPVcConnectionException connEx = null;
      Throwable cause = e.getCause();
      // Both a handshake failure and a "Broken pipe" socket error are reported as a certificate
      // problem with reason MismatchedThumbprint.
      if (cause instanceof SSLHandshakeException || (cause instanceof SocketException && "Broken pipe".equalsIgnoreCase(cause.getMessage()))) {
         // They need more info than sslHandshake exception.
         // User might be able to react if it is cert issue.
         CPCertContext certContext = CPCertContext.getThreadLocal();
         // Certificate details come from the calling thread's thread-local CPCertContext. They are
         // removed in finally, even if building the exception throws, so a later attempt on the
         // same thread does not see stale details.
         try {
            connEx = new CPVcInvalidCertificateException("Invalid certificate.",
                                                         config.getServiceUrl(),
                                                         config.getUsername(),
                                                         e,
                                                         CPVcInvalidCertificateException.Reason.MismatchedThumbprint,
                                                         certContext.getHostname(),
                                                         config.getCertificateThumbprint(),
                                                         certContext.getServerCertificateTP(),
                                                         certContext.getCertificate(),
                                                         certContext.getThumbprintAlgorithm());

         } finally {
            // clean up the cert context to avoid -possible- resource leakage
            CPCertContext.removeThreadLocal();
         }
      } else {
         // Any other web service failure becomes a generic connection exception, with the original
         // kept as its cause.
         connEx =
               new CPVcConnectionException(
                                           "Invalid VC configuration. VC URL: " + config.getServiceUrl(),
                                           config.getServiceUrl(), config.getUsername(), e);
      }
      return connEx;

   }

   /**
    * No dispose check is made, so the version stays readable after disconnect.
    */
   public VcVersion getVcVersion() {
      return vcVersion;
   }

}
