package com.vmware.daas.vimclient.ssl;

import com.vmware.daas.cloneprep.common.CPLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Customized socket factory that tracks certificate negotiation thumbprints
 * and sets necessary SSL protocols and ciphers for a secure connection.
 *
 * It wraps an internal socket factory using the SSLContext returned by the
 * private buildSSLContext method.
 *
 * Use method getSocketFactory() to obtain an instance.
 */
public class CPSSLSocketFactory extends SSLSocketFactory implements HandshakeCompletedListener {

   private static final CPLogger log = new CPLogger(CPSSLSocketFactory.class);


   // marker define used by Sun internal JVMs to override socket factory
   public static final String JAXWS_SSF =
         "com.sun.xml.internal.ws.transport.https.client.SSLSocketFactory";

   private final String preferredProtocol;
   private final String[] secureProtocols;
   private final String[] cipherSuites; // requested cipher suites in order of preference

   private final SSLSocketFactory wrappedFactory;
   private final SSLContext ctx;
   private final int socketTimeout;  // in milliseconds

   /**
    * Gets a properly configured SSL socket factory
    * @return a new socket factory validating server certificates by thumbprint
    */
   public static CPSSLSocketFactory getSocketFactory() {
      // Create a trust manager that validates server certificates against stored thumbprints
      X509TrustManager trustManager = new CPTrustManager(InMemoryThumbprintManager.getInstance());

      // by default we don't set a socket timeout (therefore -1).
      int socketTimeout = -1;

      // No key managers means no client certificate is offered. A timeout of -1 makes
      // addSocketSecurity skip setSoTimeout.
      return new CPSSLSocketFactory(null, new TrustManager[]{trustManager}, socketTimeout);
   }

   /**
    * Constructor with single trust manager and no key manager
    * @param tm
    * @param socketTimeout in millisecond
    */
   private CPSSLSocketFactory(TrustManager tm, int socketTimeout) {
      this(null, new TrustManager[] {tm}, socketTimeout);
   }

   /**
    * Constructor with key manager(s) and/or trust manager(s)
    * @param keyManagers
    * @param trustManagers
    * @param socketTimeout in millisecond
    */
   private CPSSLSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers, int socketTimeout) {
      if (log.isDebugEnabled()) {
         // Element 0 is this constructor and element 1 is its direct caller. An empty string is
         // used if the trace is too short.
         StackTraceElement[] ste = new Exception().getStackTrace();
         String caller = ste.length > 1 ? ste[1].toString() : "";
         log.debug("Creating new CPSSLSocketFactory, caller=" + caller);
      }

      // Cipher suites and protocols applied to every socket created by this factory.
      this.cipherSuites = SslUtil.getCipherSuites(SslUtil.sslRole.CLIENT);

      // These fields must be assigned before buildSSLContext runs, because it reads
      // preferredProtocol and the lengths of both arrays. Calling it earlier would hit null final
      // fields.
      this.secureProtocols = SslUtil.getSecureProtocols(SslUtil.sslRole.CLIENT);

      this.preferredProtocol = SslUtil.getPreferredProtocol(SslUtil.sslRole.CLIENT);

      try {
         this.ctx = buildSSLContext(keyManagers, trustManagers);
      } catch (Exception e) {
         log.error("Can't build SSLContext: " + e.getMessage());
         // Construction failure is fatal and surfaces as an Error rather than a checked exception.
         throw new Error("Can't build SSLContext", e);
      }

      this.wrappedFactory = ctx.getSocketFactory();
      this.socketTimeout  = socketTimeout;
   }

   private SSLContext buildSSLContext(
         KeyManager[] keyManagers, TrustManager[] trustManagers)
         throws NoSuchAlgorithmException, KeyManagementException
   {
      // The context protocol only selects the implementation. The protocols actually enabled are
      // narrowed per socket in addSocketSecurity.
      final SSLContext ctx = SSLContext.getInstance(preferredProtocol);

      if (log.isDebugEnabled()) {
         log.debug("SSL provider: " + ctx.getProvider());
         log.debug("SSL protocol: " + ctx.getProtocol());
         log.debug("SSL secure protocols ("    + secureProtocols.length + "): " + Arrays.toString(secureProtocols));
         log.debug("SSL cipher suites ("        + cipherSuites.length    + "): " + Arrays.toString(cipherSuites));
      }

      // A null SecureRandom makes the context use the default source.
      ctx.init(keyManagers, trustManagers, null);
      return ctx;
   }

   private SSLSocket addSocketSecurity(Socket s) throws SocketException {
      if (s instanceof SSLSocket) {
         SSLSocket ss = (SSLSocket)s;

         // JSSE throws IllegalArgumentException here if any listed suite or protocol is
         // unsupported by the wrapped factory.
         ss.setEnabledCipherSuites(cipherSuites);
         ss.setEnabledProtocols(secureProtocols);
         if (log.isTraceEnabled()) {
            log.trace("addSocketSecurity for " + s.getInetAddress() + ":" + s.getPort());
         }
         ss.addHandshakeCompletedListener(this);
         // A negative value leaves the socket's timeout unchanged, while 0 would set an infinite
         // read timeout.
         if (socketTimeout >= 0) {
            ss.setSoTimeout(socketTimeout);
         }

         return ss;
      } else {  // should never happen
         log.error("addSocketSecurity called with non-SSL socket: " + s.toString());
         throw new IllegalArgumentException("Not an SSLSocket");
      }
   }

   // --- SSLSocketFactory overrides ---
   @Override
   public synchronized Socket createSocket(
         Socket s, String host, int port, boolean autoClose) throws IOException {
      // Host and port are recorded in this thread's context for CPTrustManager to look up the
      // thumbprint. The handshake must therefore run on this same thread.
      CPCertContext certContext = CPCertContext.getThreadLocal();
      certContext.setHostName(host);
      certContext.setPort(port);
      return addSocketSecurity(wrappedFactory.createSocket(s, host, port, autoClose));
   }

   @Override
   public synchronized Socket createSocket(String host, int port)
         throws IOException, UnknownHostException {
      // Only the layered overload above is supported, because it is the only one that records host
      // and port for the trust check.
      throw new UnsupportedOperationException("createSocket(InetAddress, int, InetAddress, int)");
   }

   @Override
   public synchronized Socket createSocket(String host, int port,
         InetAddress localHost, int localPort) throws IOException, UnknownHostException {
      throw new UnsupportedOperationException("createSocket(InetAddress, int, InetAddress, int)");
   }

   @Override
   public Socket createSocket(InetAddress host, int port) throws IOException {
      throw new UnsupportedOperationException("createSocket(InetAddress, int)");
   }

   @Override
   public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
         int localPort) throws IOException {
      throw new UnsupportedOperationException("createSocket(InetAddress, int, InetAddress, int)");
   }

   @Override
   public String[] getDefaultCipherSuites() {
      // The configured list is reported instead of the wrapped factory's defaults.
      return cipherSuites;
   }

   @Override
   public String[] getSupportedCipherSuites() {
      return wrappedFactory.getSupportedCipherSuites();
   }

   @Override
   public void handshakeCompleted(HandshakeCompletedEvent handshake) {
      // Only logs. It has no effect on whether the connection is accepted.
      if (log.isTraceEnabled())
         log.trace("Using secure protocol " + handshake.getSession().getProtocol() +
               " and cipher suite " + handshake.getCipherSuite());
   }
}
