/*
 * Builds client SSL sockets that use the client-role protocol and cipher-suite lists from SslUtil
 * and take their trust decisions from CPTrustManager. getSocketFactory creates a factory backed by
 * the shared InMemoryThumbprintManager. The constructor builds one SSLContext and keeps its socket
 * factory as the delegate. Only the layered createSocket is supported: it stores host and port in
 * the calling thread's CPCertContext, delegates, then restricts protocols and suites, registers
 * the handshake listener and applies the timeout.
 */
package com.vmware.daas.cloneprep.common.ssl;

import com.vmware.daas.cloneprep.common.util.SslUtil;
import com.vmware.vdi.logger.Logger;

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

public class CPSSLSocketFactory extends SSLSocketFactory implements HandshakeCompletedListener {

    private static final Logger log = Logger.getLogger(CPSSLSocketFactory.class);

    public static final String JAXWS_SSF = "com.sun.xml.internal.ws.transport.https.client.SSLSocketFactory";

    /**
     * Protocol name passed to SSLContext.getInstance; it must be assigned before buildSSLContext
     * runs, which is why the constructor sets it first.
     */
    private final String preferredProtocol;
    /**
     * Both lists are enabled on every SSL socket by addSocketSecurity; cipherSuites is also what
     * getDefaultCipherSuites reports.
     */
    private final String[] secureProtocols;
    private final String[] cipherSuites;
    /**
     * Delegate built from ctx; it creates the actual sockets, which this class then configures.
     */
    private final SSLSocketFactory wrappedFactory;
    private final SSLContext ctx;
    private final int socketTimeout; // SO_TIMEOUT in milliseconds; a negative value is ignored.

    /**
     * Uses no key managers and a socket timeout of -1, so addSocketSecurity leaves each socket's
     * SO_TIMEOUT as it is.
     */
    public static CPSSLSocketFactory getSocketFactory() {
        final X509TrustManager tm = new CPTrustManager(InMemoryThumbprintManager.getInstance());
        final int socketTimeout = -1;
        return new CPSSLSocketFactory(null, new TrustManager[] { tm }, socketTimeout);
    }

    /**
     * Wraps a single trust manager, with no key managers, and delegates to the main constructor.
     */
    private CPSSLSocketFactory(final TrustManager tm, final int socketTimeout) {
        this(null, new TrustManager[] { tm }, socketTimeout);
    }

    private CPSSLSocketFactory(final KeyManager[] kms, final TrustManager[] tms, final int socketTimeout) {
        // Generate the list of cipher suites and protocols and build a socket factory.
        // Also save the socket timeout value for use whenever a socket is created.

        if (log.isDebugEnabled()) {
            // Frame 0 is this constructor, so frame 1 names the caller; an empty string is used
            // when the stack has no second frame.
            final StackTraceElement[] ste = new Exception().getStackTrace();
            final String caller = ste.length > 1 ? ste[1].toString() : "";
            log.debug("Creating new CPSSLSocketFactory, caller=" + caller);
        }
        // The three lists are fetched before buildSSLContext, which reads preferredProtocol and
        // logs the other two.
        cipherSuites = SslUtil.getCipherSuites(SslUtil.sslRole.CLIENT);
        secureProtocols = SslUtil.getSecureProtocols(SslUtil.sslRole.CLIENT);
        preferredProtocol = SslUtil.getPreferredProtocol(SslUtil.sslRole.CLIENT);
        try {
            // Any failure is rethrown as an Error rather than a checked exception, so a factory
            // never exists without a context.
            ctx = buildSSLContext(kms, tms);
        } catch (final Exception e) {
            log.error("Can't build SSLContext: " + e.getMessage());
            throw new Error("Can't build SSLContext", e);
        }
        wrappedFactory = ctx.getSocketFactory();
        this.socketTimeout = socketTimeout;
    }

    private SSLContext buildSSLContext(final KeyManager[] kms, final TrustManager[] tms)
            throws NoSuchAlgorithmException, KeyManagementException {
        // The context is created for the preferred protocol; the init call below passes a null
        // SecureRandom, so the provider's default source is used.
        final SSLContext ctx = SSLContext.getInstance(preferredProtocol);

        if (log.isDebugEnabled()) {
            log.debug("SSL provider: " + ctx.getProvider());
            log.debug("SSL protocol: " + ctx.getProtocol());
            log.debug("SSL secure protocols (" + secureProtocols.length + "): " + Arrays.toString(secureProtocols));
            log.debug("SSL cipher suites (" + cipherSuites.length + "): " + Arrays.toString(cipherSuites));
        }

        // Arguments: KeyManager[], TrustManager[], SecureRandom
        ctx.init(kms, tms, null);
        return ctx;
    }

    /**
     * Restricts an SSL socket to the configured suites and protocols and makes this factory its
     * handshake listener; any other socket type ends in IllegalArgumentException.
     */
    private SSLSocket addSocketSecurity(final Socket s) throws SocketException {
        if (s instanceof SSLSocket) {
            final SSLSocket ss = (SSLSocket) s;
            ss.setEnabledCipherSuites(cipherSuites);
            ss.setEnabledProtocols(secureProtocols);
            if (log.isTraceEnabled()) {
                log.trace("addSocketSecurity for " + s.getInetAddress() + ":" + s.getPort());
            }
            // Listener will be called when the handshake finishes.
            ss.addHandshakeCompletedListener(this);
            // Zero is applied and, under Socket rules, means no read timeout; only negative values
            // skip the call.
            if (socketTimeout >= 0) {
                ss.setSoTimeout(socketTimeout);
            }
            return ss;
        } else {
            // should never happen
            log.error("addSocketSecurity called with non-SSL socket: " + s.toString());
        }
        // Reached only for non-SSL sockets, after the error is logged.
        throw new IllegalArgumentException("Not an SSLSocket");
    }

    @Override
    public synchronized Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose) throws IOException {
        // Host and port must be stored before the handshake, because
        // CPTrustManager.checkServerTrusted finds the stored thumbprint through this thread's
        // context. A handshake run on another thread would see a fresh context with a null host
        // and port 0. Example: createSocket(s, "host", 443, true) records "host" and 443, and the
        // trust check then reads the entry for that pair.
        CPCertContext certContext = CPCertContext.getThreadLocal();
        certContext.setHostName(host);
        certContext.setPort(port);
        return addSocketSecurity(wrappedFactory.createSocket(s, host, port, autoClose));
    }

    /**
     * All four plain createSocket variants throw, so callers must connect the socket themselves
     * and pass it to the layered overload.
     */
    @Override
    public synchronized Socket createSocket(final String host, final int port) throws IOException, UnknownHostException {
       throw new UnsupportedOperationException("createSocket(InetAddress, int, InetAddress, int)");
    }

    @Override
    public synchronized Socket createSocket(final String host, final int port, final InetAddress localHost,
            final int localPort) throws IOException, UnknownHostException {
        throw new UnsupportedOperationException("createSocket(InetAddress, int, InetAddress, int)");
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        throw new UnsupportedOperationException("createSocket(InetAddress, int)");
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        throw new UnsupportedOperationException("createSocket(InetAddress, int, InetAddress, int)");
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Only return the cipher suites we enable, not all the ones that this
        // wrapped factory might be capable of.

        return cipherSuites;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        // Delegate to the wrapped factory.
        return wrappedFactory.getSupportedCipherSuites();
    }

    /**
     * Callback when HTTPS handshake is complete.
     *
     * @param event Completed event
     */
    @Override
    public void handshakeCompleted(HandshakeCompletedEvent event) {
        // Only logs the negotiated protocol and suite at trace level; it has no effect on the
        // connection.
        if (log.isTraceEnabled()) {
            log.trace("Using secure protocol " + event.getSession().getProtocol()
                    + " and cipher suite " + event.getCipherSuite());
        }
    }
}
