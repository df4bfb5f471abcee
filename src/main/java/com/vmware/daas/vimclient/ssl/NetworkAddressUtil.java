package com.vmware.daas.vimclient.ssl;

import com.google.common.net.InetAddresses;
import com.vmware.daas.cloneprep.common.CPLogger;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.apache.commons.validator.routines.InetAddressValidator;

/**
 * Utility functions for parsing, normalizing and building IPv4 and IPv6 host, address
 * and URI strings, and for looking up local network interfaces.
 *
 * @see org.apache.commons.validator.routines.InetAddressValidator
 */
public class NetworkAddressUtil {
    private static final CPLogger log = new CPLogger(NetworkAddressUtil.class);

    public static final int MIN_PORT = 1;

    public static final int MAX_PORT = 65535;

    public static final String LOOPBACK_NAME = "localhost";

    public static final String LOOPBACK_IPV4 = "127.0.0.1";

    public static final String LOOPBACK_IPV6 = "::1";

    public static final String UNSPEC_NAME = "*";

    public static final String UNSPEC_IPV4 = "0.0.0.0";

    public static final String UNSPEC_IPV6 = "::";

    public static final String SCHEME_DELIMITER = "://";

    /**
     * Checked exception thrown by the interface lookups. It can wrap the SocketException that
     * caused it.
     */
    public static final class VDINetworkException extends Exception {
        private static final long serialVersionUID = -247369030319506536L;

        public VDINetworkException(final String message) {
            super(message);
        }

        public VDINetworkException(final String message, final Exception ex) {
            super(message, ex);
        }
    }

    /**
     * Transform the given address string into a {@link InetAddress}. Both IPv4 and IPv6
     * addresses are supported. IPv6 addresses must be enclosed in square brackets [] if
     * the string has a port number. If the string does not have a port number, then the
     * brackets are optional. A zone ID (scope) is removed.
     *
     * @param addr
     * @return the {@link InetAddress} keyed by the address
     * @throws IllegalArgumentException
     *             if addr is <code>null</code> or not a valid numeric IP address
     */
    public static InetAddress addrToInetAddress(final String addr) throws IllegalArgumentException {
        if (addr == null) {
            throw new IllegalArgumentException("addr cannot be null");
        }
        // Known names are replaced first, so "localhost" and "*" parse as literals.
        // InetAddresses.forString does no DNS and throws IllegalArgumentException for a host name.
        return InetAddresses.forString(cleanAddressString(addr, true, true, true));
    }

    /**
     * Create a URI from a string that must contain a scheme and a host.
     *
     * @param networkAddress
     * @return the URI made from the network address string
     * @throws URISyntaxException
     *             if the scheme or host is missing or the port is out of range
     */
    public static URI getURIWithScheme(final String networkAddress) throws URISyntaxException {
        // Without "://", new URI("host:443") would read "host" as a scheme and produce an opaque
        // URI with no host.
        if (!networkAddress.contains(SCHEME_DELIMITER)) {
            throw new URISyntaxException(
                    networkAddress, "URI must have a valid protocol (scheme) part.");
        }

        URI uri = new URI(networkAddress);
        enforceHost(uri);
        // A missing port (-1) is accepted. 0 and 65536 are rejected.
        enforcePortRange(uri, true);
        return uri;
    }

    /**
     * Create a URI from a network address string.
     *
     * @param networkAddress
     *            the string having the format <code>&lt;host&gt;:&lt;port&gt;</code>. An
     *            IPv6 format is also acceptable. The original value of
     *            <code>networkAddress</code> must not have a scheme.
     * @param scheme
     *            the scheme to be prepended to scheme-less <code>networkAddress</code>
     * @return a new {@link URI} object for the given host
     * @throws URISyntaxException
     * @note Ports must lie between MIN_PORT and MAX_PORT inclusive.
     */
    public static URI getURIWithoutScheme(
            final String networkAddress,
            final String scheme
    ) throws URISyntaxException {
        if (networkAddress.contains(SCHEME_DELIMITER)) {
            throw new URISyntaxException(
                    networkAddress, "Network address must not have a protocol (scheme) part");
        }

        return getURIWithScheme(scheme + "://" + networkAddress);
    }

    /**
     * Creates a URI object from a network address string.
     *
     * @param networkAddress
     *            the string having the format <code>&lt;host&gt;:&lt;port&gt;</code>. An
     *            IPv6 format is also acceptable.
     * @param defaultScheme
     *            the scheme to use in case one can not be found in the network address
     *            string
     * @return the URI for the network address
     * @throws URISyntaxException
     */
    public static URI getURIWithOptionalScheme(final String networkAddress, final String defaultScheme)
            throws URISyntaxException {
        // An address that already has a scheme keeps it, and defaultScheme is ignored.
        if (networkAddress.contains(SCHEME_DELIMITER)) {
            return getURIWithScheme(networkAddress);
        }

        return getURIWithoutScheme(networkAddress, defaultScheme);
    }

    /**
     * Tests whether the address is a valid IPv4 address.
     *
     * @param hostAddress
     *            host address to be checked. May contain port information. Also, IPv6
     *            addresses are not allowed.
     * @return <code>true</code> if and only if the input address is a valid IPv4 address
     */
    public static boolean isIPv4Address(final String hostAddress) {
        if (hostAddress == null) {
            return false;
        }
        // Strip any port before validating.
        return InetAddressValidator.getInstance().isValidInet4Address(cleanAddressString(hostAddress, true, false, false));
    }

    /**
     * Tests whether the address is a valid IPv6 address.
     *
     * @param hostAddress
     *            host address to be checked. May contain port information and a zone ID.
     * @return <code>true</code> if and only if the input address is a valid IPv6 address
     * @see {@link InetAddressValidator#isValidInet6Address(String)}
     */
    public static boolean isIPv6Address(final String hostAddress) {
        // Scope and port are stripped, so "[fe80::1%4]:443" and "fe80::1%4" are both true. An
        // unbracketed IPv6 address followed by a port cannot be separated.
        if (hostAddress == null) {
            return false;
        }
        // Strip any zone ID and port before validating.
        return InetAddressValidator.getInstance().isValidInet6Address(cleanAddressString(hostAddress, true, true, false));
    }

    /**
     * Normalizes an IPv4 or IPv6 Address, keeping any zone ID.
     * <p>
     * Does not perform any DNS lookups! If you have a symbolic host name, call
     * {@link InetAddress#getByName(String)} first.
     *
     * @param addressString
     *            the IPv4 or IPv6 hostname or address in {@link String} form
     * @return the normalized string form of the IP address, or <code>null</code>, or the
     *         original string if the value was not an IPv4 or IPv6
     * @see {@link #getAddressStringFromURI(URI)}
     * @see {@link #getAddressStringFromInetAddress(InetAddress)} <b>Examples:</b>
     *      <p>
     *      1. IPv4: <code>192.168.1.10</code> <br />
     *      Invocation: <code>normalizeHostString("192.168.1.10")</code> <br />
     *      Result: <code>192.168.1.10</code>
     *      </p>
     *      <p>
     *      2. IPv6: <code>::FFFF</code> <br />
     *      Invocation: <code>normalizeHostString("::FFFF")</code> <br />
     *      Result: <code>::ffff</code>
     *      </p>
     */
    public static String normalizeHostString(final String addressString) {
        return normalizeHostString(addressString, false);
    }

    /**
     * Normalizes an IPv4 or IPv6 Address.
     * <p>
     * Does not perform any DNS lookups! If you have a symbolic host name, call
     * {@link InetAddress#getByName(String)} first.
     *
     * @param addressString
     *            the IPv4 or IPv6 hostname or address in {@link String} form
     * @param removeScope
     *            <code>true</code> to remove a zone ID (scope); otherwise
     *            <code>false</code>
     * @return the normalized string form of the IP address, or <code>null</code>, or the
     *         original string if the value was not an IPv4 or IPv6
     * @see {@link #getAddressStringFromURI(URI)}
     * @see {@link #getAddressStringFromInetAddress(InetAddress)}
     *      <p>
     *      <b>Examples:</b>
     *      </p>
     *      <p>
     *      1. IPv4: <code>192.168.1.10</code> <br />
     *      Invocation: <code>normalizeHostString("192.168.1.10")</code> <br />
     *      Result: <code>192.168.1.10</code>
     *      </p>
     *      <p>
     *      2. IPv6: <code>::FFFF</code> <br />
     *      Invocation: <code>normalizeHostString("::FFFF")</code> <br />
     *      Result: <code>::ffff</code>
     *      </p>
     *      <p>
     *      3. IPv6: <code>::FFFF%dc0</code> <br />
     *      Invocation: <code>normalizeHostString("::FFFF%dc0")</code> <br />
     *      Result: <code>::ffff%dc0</code>
     *      </p>
     *      <p>
     *      4. IPv6: <code>::FFFF%dc0</code> <br />
     *      Invocation: {@code normalizeHostString("::FFFF%dc0", true)} <br />
     *      Result: <code>::ffff</code>
     *      </p>
     *      <p>
     *      <i>Note:<i> As long as one of the addresses has a scope ID (zone ID) then two
     *      addresses associated with the same host will not be considered equal when
     *      compared with {@link String#equals(Object)}. It is up to the calling method
     *      to make the correct choice. e.g. {@code fe80::3%8} versus
     *      {@code fe80::3%9} unless {@code removeScope} is {@code true}
     */
    public static String normalizeHostString(final String addressString, final boolean removeScope) {
        if (addressString == null) {
            return null;
        }

        final String result = cleanAddressString(addressString, true, removeScope, true);
        return result.contains(":") ? normalizeIPv6AddressString(result, false, true) : StringUtils.isEmpty(result) ? null : result;
    }

    /**
     * Determines whether two host strings or address strings represent the same address.
     *
     * @param host1
     * @param host2
     * @return <code>true</code> if both strings represent the same host or address;
     *         otherwise <code>false</code>.
     */
    public static boolean compareHostsByNormalizedString(final String host1, final String host2) {
        // Reference equality also covers both arguments being null.
        if (host1 == host2) {
            return true;
        }

        if (host1 == null || host2 == null) {
            return false;
        }

        final boolean host1v6 = isIPv6Address(host1);
        // An IPv6 address never equals an IPv4 address or a host name.
        if (isIPv6Address(host2) != host1v6) {
            return false;
        }

        if (host1v6) {
            // Scopes are kept, so "fe80::3%8" and "fe80::3%9" compare unequal.
            return normalizeIPv6AddressString(host1, false, false).equals(normalizeIPv6AddressString(host2, false, false));
        } else {
            return StringUtils.equalsIgnoreCase(cleanAddressString(host1, true, false, false), cleanAddressString(host2, true, false, false));
        }
    }

    /**
     * Returns whether the canonical host names of the two hosts are the same.
     * This call may result in a DNS lookup.
     *
     * @param host1
     * @param host2
     * @return <code>true</code> if the canonical host names are the same
     * @throws UnknownHostException
     */
    public static boolean compareHostsByCanonicalName(final String host1, final String host2)
            throws UnknownHostException {
        if (host1 == host2) {
            return true;
        }

        if (host1 == null || host2 == null) {
            return false;
        }

        // Each name may need a DNS lookup. A name that cannot be resolved throws
        // UnknownHostException instead of returning false.
        final String canonicalHostName1 = InetAddress.getByName(host1).getCanonicalHostName();
        final String canonicalHostName2 = InetAddress.getByName(host2).getCanonicalHostName();
        return canonicalHostName1.equals(canonicalHostName2);
    }

    /**
     * Returns whether the host and VM executing this are configured for IPv4 only.
     * <p>
     * See <code>java.net.preferIPv4Stack</code> in the
     * "Networking Properties" section of Java SE Networking Guide
     * </p>
     *
     * @return <code>true</code> in this VM IPv4 is the preferred stack
     */
    public static boolean isIPv4Only() {
        // Boolean.getBoolean is true only when the property is set to "true", ignoring case. An
        // unset property reads as false.
        return Boolean.getBoolean("java.net.preferIPv4Stack");
    }

    /**
     * Returns whether the host and VM executing this are configured for IPv6 only.
     *
     * @return <code>true</code> in this VM IPv6 is the preferred stack
     */
    public static boolean isIPv6Only() {
        return Boolean.getBoolean("com.vmware.vdi.preferIPv6Stack");
    }

    /**
     * Returns whether the host and VM executing this
     * prefer IPv6 addresses over IPv4 addresses.
     * <p>
     * See <code>java.net.preferIPv6Addresses</code> in the
     * "Networking Properties" section of Java SE Networking Guide
     * <p>
     * This preference is inconsequential if {@link #isIPv4Only()} returns <code>true</code>.
     *
     * @return <code>true</code> in this VM an IPv6 address is preferred to an IPv4 address
     */
    public static boolean isIPv6Preferred() {
        // IPv4-only mode overrides the IPv6 address preference.
        return (isIPv4Only()) ? false : Boolean.getBoolean("java.net.preferIPv6Addresses");
    }

    /* Normalization */
    /**
     * Normalizes a URI string. The scheme is required.
     * <p>
     * Does not perform any DNS lookups! If you have a symbolic host name, call
     * {@link InetAddress#getByName(String)} first.
     *
     * @param uriString
     * @return the socket address portion of the URI into normal socket format
     * @see {@link #normalizeHostString(String)}
     * @see {@link #getAddressStringFromURI(URI)}
     * @see {@link #getAddressStringFromInetAddress(InetAddress)}
     * @throws URISyntaxException
     */
    public static String normalizeURIString(final String uriString) throws URISyntaxException {
        // A scheme is required. Scheme-less input throws URISyntaxException.
        return getAddressStringFromURI(getURIWithScheme(uriString));
    }

    /**
     * Returns the loopback address for the current configuration of the host and the VM.
     * <p>
     * See notes for {@link #isIPv6Preferred()}
     * </p>
     *
     * @return the loopback address
     */
    public static String getLoopbackAddressString() {
        return isIPv6Preferred() ? LOOPBACK_IPV6 : LOOPBACK_IPV4;
    }

    /**
     * Returns the unspecified, bind-all or wildcard address to be used when a specific
     * address or other host address is unknown or need not be specified. This will
     * resolve to the address <code>::</code> (IPv6) or <code>0.0.0.0</code> (IPv4). If
     * this resolves to an IPv6 address it will not have a scope.
     *
     * @see #isIPv6Preferred()
     * @see #prepareAddressStringForInclusionInURI(String)
     * @return The string representation of the unspecified address.
     */
    public static String getUnspecifiedAddressString() {
        return (isIPv6Preferred()) ? UNSPEC_IPV6 : UNSPEC_IPV4;
    }

    /**
     * Retrieves the socket address portion of a URI and returns in normalized form,
     * including the scheme and query.
     * <p>
     * Does not perform any DNS lookups! If you have a symbolic host name, call
     * {@link InetAddress#getByName(String)} first.
     * <p>
     * <i>Note:<i> IPv6 addresses with zone IDs (scope) will be normalized.
     *
     * @param uri
     * @return the socket address portion of the URI into normal socket format
     * @see {@link #normalizeHostString(String,boolean)}
     * @see {@link #getAddressStringFromInetAddress(InetAddress,boolean)}
     * @see {@link #getAddressStringFromURI(URI, boolean, boolean)}
     * @see {@link #getAddressStringFromURI(URI, boolean, boolean, boolean)}
     * @see {@link #getHostStringFromURI(URI)}
     * @see {@link #getHostStringFromURL(URL)}
     */
    public static String getAddressStringFromURI(final URI uri) {
        return getAddressStringFromURI(uri, false);
    }

    /**
     * Retrieves the socket address portion of a URI and returns in normalized form.
     * <p>
     * Does not perform any DNS lookups! If you have a symbolic host name, call
     * {@link InetAddress#getByName(String)} first.
     * <p>
     * <i>Note:<i> IPv6 addresses with zone IDs (scope) will be normalized.
     *
     * @param uri
     * @param excludeScheme
     *            if <code>true</code> then the return value will not have a scheme; e.g.
     *            {@code tcp:}
     * @return the socket address portion of the URI into normal socket format
     * @see {@link #normalizeHostString(String,boolean)}
     * @see {@link #getAddressStringFromInetAddress(InetAddress,boolean)}
     * @see {@link #getAddressStringFromURI(URI, boolean, boolean)}
     * @see {@link #getAddressStringFromURI(URI, boolean, boolean, boolean)}
     * @see {@link #getHostStringFromURI(URI)}
     * @see {@link #getHostStringFromURL(URL)}
     */
    public static String getAddressStringFromURI(final URI uri, final boolean excludeScheme) {
        return getAddressStringFromURI(uri, excludeScheme, false);
    }

    /**
     * Retrieves the socket address portion of a URI and returns in normalized form.
     * <p>
     * Does not perform any DNS lookups! If you have a symbolic host name, call
     * {@link InetAddress#getByName(String)} first.
     * <p>
     * <i>Note:<i> IPv6 addresses with zone IDs (scope) will be normalized.
     *
     * @param uri
     * @param excludeScheme
     *            if <code>true</code> then the return value will not have a scheme; e.g.
     *            {@code tcp:}
     * @param excludeQuery
     *            if <code>true</code> then the return value will not have a query; e.g.
     *            {@code ?tcp} or {@code #tcp}
     * @return the socket address portion of the URI into normal socket format
     * @see {@link #normalizeHostString(String,boolean)}
     * @see {@link #getAddressStringFromInetAddress(InetAddress,boolean)}
     * @see {@link #getAddressStringFromURI(URI, boolean, boolean)}
     * @see {@link #getAddressStringFromURI(URI, boolean, boolean, boolean)}
     * @see {@link #getHostStringFromURI(URI)}
     * @see {@link #getHostStringFromURL(URL)}
     */
    public static String getAddressStringFromURI(
            final URI uri,
            final boolean excludeScheme,
            final boolean excludeQuery
    ) {
        return getAddressStringFromURI(uri, excludeScheme, excludeQuery, false);
    }

    /**
     * Retrieves the socket address portion of a URI and returns in normalized form.
     * <p>
     * Does not perform any DNS lookups! If you have a symbolic host name, call
     * {@link InetAddress#getByName(String)} first.
     * <p>
     * <i>Note:<i> IPv6 addresses with zone IDs (scope) will be normalized.
     *
     * @param uri
     * @param excludeScheme
     *            if <code>true</code> then the return value will not have a scheme; e.g.
     *            {@code tcp:}
     * @param excludeQuery
     *            if <code>true</code> then the return value will not have a query; e.g.
     *            {@code ?tcp} or {@code #tcp}
     * @param removeScope
     *            <code>true</code> to remove a zone ID (scope); otherwise
     *            <code>false</code>
     * @return the socket address portion of the URI into normal socket format
     * @see {@link #normalizeHostString(String,boolean)}
     * @see {@link #getAddressStringFromInetAddress(InetAddress,boolean)}
     * @see {@link #getAddressStringFromURI(URI, boolean, boolean)}
     * @see {@link #getAddressStringFromURI(URI, boolean, boolean, boolean)}
     * @see {@link #getHostStringFromURI(URI)}
     * @see {@link #getHostStringFromURL(URL)}
     */
    public static String getAddressStringFromURI(
            final URI uri,
            final boolean excludeScheme,
            final boolean excludeQuery,
            final boolean removeScope
    ) {
        if (uri == null) {
            throw new NullPointerException("uri cannot be null");
        }

        final StringBuilder sb = new StringBuilder();
        // An opaque URI such as "mailto:a@b" has no host or path components. Its query stays
        // inside the scheme-specific part, so excludeQuery only drops the fragment.
        if (uri.isOpaque()) {
            if (!excludeScheme) {
                sb.append(uri.getScheme()).append(':');
            }
            sb.append(uri.getSchemeSpecificPart());
            if (!excludeQuery && uri.getFragment() != null) {
                sb.append('#').append(uri.getFragment());
            }
            return sb.toString();
        }

        final URI normalizedUri = uri.normalize();

        if (!excludeScheme && normalizedUri.isAbsolute()) {
            sb.append(normalizedUri.getScheme()).append(SCHEME_DELIMITER);
        }

        if (normalizedUri.getHost() != null) {
            // For IPv6 literals getHost returns the brackets ("[::1]"). normalizeHostString strips
            // them, and prepareAddressStringForInclusionInURI restores them around the normalized
            // form.
            final String normalizedHost = normalizeHostString(normalizedUri.getHost(), removeScope);
            if (normalizedUri.getUserInfo() != null) {
                sb.append(normalizedUri.getUserInfo()).append('@');
            }
            sb.append(prepareAddressStringForInclusionInURI(normalizedHost));
            // getPort is -1 when the URI has no port, and then no colon is written.
            if (normalizedUri.getPort() >= 0) {
                sb.append(':').append(normalizedUri.getPort());
            }
        }
        // getPath, getQuery and getFragment return decoded text, so percent-escapes come back
        // decoded in the result.
        if (normalizedUri.getPath() != null) {
            sb.append(normalizedUri.getPath());
        }
        if (!excludeQuery) {
            if (normalizedUri.getQuery() != null) {
                sb.append('?').append(normalizedUri.getQuery());
            }
            if (normalizedUri.getFragment() != null) {
                sb.append('#').append(normalizedUri.getFragment());
            }
        }
        return sb.toString();
    }

    /**
     * Retrieves the socket address portion of an {@link InetAddress} and returns in
     * normalized form.
     * <p>
     * Does not perform any DNS lookups! If you have a symbolic host name, call
     * {@link InetAddress#getByName(String)} first.
     * </p>
     * <p>
     * <i>Note:<i> IPv6 addresses <span style="text-decoration:underline;">are
     * normalized</span>; however, the scope (zone ID) is retained.
     *
     * @param address
     * @return the address in normal socket format
     * @see {@link #normalizeHostString(String,boolean)}
     * @see {@link #getAddressStringFromInetAddress(InetAddress,boolean)}
     * @see {@link #getAddressStringFromURI(URI, boolean, boolean)}
     * @see {@link #getAddressStringFromURI(URI, boolean, boolean, boolean)}
     * @see {@link #getHostStringFromURI(URI)}
     * @see {@link #getHostStringFromURL(URL)}
     * @throws NullPointerException
     *             if <code>address</code> is null
     */
    public static String getAddressStringFromInetAddress(final InetAddress address) {
        return getAddressStringFromInetAddress(address, false);
    }

    /**
     * Retrieves the socket address portion of an {@link InetAddress} and returns in
     * normalized form.
     * <p>
     * Does not perform any DNS lookups! If you have a symbolic host name, call
     * {@link InetAddress#getByName(String)} first.
     * </p>
     * <p>
     * <i>Note:<i> IPv6 addresses <span style="text-decoration:underline;">are
     * normalized</span>. If <code>removeScope</code> is <code>false</code> then the
     * scope (zone ID) is retained.
     * </p>
     *
     * @param address
     * @param removeScope
     *            <code>true</code> to remove a zone ID (scope); otherwise
     *            <code>false</code>
     * @return the address in normal socket format
     * @see {@link #normalizeHostString(String,boolean)}
     * @see {@link #getAddressStringFromURI(URI, boolean, boolean)}
     * @see {@link #getAddressStringFromURI(URI, boolean, boolean, boolean)}
     * @see {@link #getHostStringFromURI(URI)}
     * @see {@link #getHostStringFromURL(URL)}
     * @throws NullPointerException
     *             if <code>address</code> is null
     */
    public static String getAddressStringFromInetAddress(final InetAddress address, final boolean removeScope) {
        if (address == null) {
            throw new NullPointerException("address cannot be null");
        }

        // getHostAddress never carries a port, so port removal stays off. An IPv6 result may end
        // in "%scope", which removeScope controls.
        String host = cleanAddressString(address.getHostAddress(), false, removeScope, true);
        if (address instanceof Inet6Address) {
            // The address is already cleaned, so cleaning is skipped during normalization.
            host = normalizeIPv6AddressString(host, false, true);
        }
        return host;
    }

    /**
     * Returns the first {@link Inet4Address} for the given host name.
     * <p>
     * {@link NetworkAddressUtil#LOOPBACK_NAME} and {@link NetworkAddressUtil#UNSPEC_NAME}
     * are supported keywords. These correspond respectively to the IPv4 loopback and
     * unspecified addresses.
     * </p>
     *
     * @param host
     * @return an {@link Inet4Address} of the numeric IPv4 address
     * @throws UnknownHostException
     *             if there is no IPv4 address for the host
     */
    public static Inet4Address getInet4AddressByName(final String host) throws UnknownHostException {
        // These keywords match case-sensitively, unlike in cleanAddressString. A literal IPv4
        // string resolves without DNS to an Inet4Address, so the cast holds.
        if (LOOPBACK_NAME.equals(host)) {
            return (Inet4Address) InetAddress.getByName(LOOPBACK_IPV4);
        } else if (UNSPEC_NAME.equals(host)) {
            return (Inet4Address) InetAddress.getByName(UNSPEC_IPV4);
        }
        // The first IPv4 address in the order the resolver returns wins.
        for (final InetAddress addr : InetAddress.getAllByName(host)) {
            if (addr instanceof Inet4Address) {
                return (Inet4Address) addr;
            }
        }

        throw new UnknownHostException("No IPv4 address found for " + host);
    }

    /**
     * Returns the first {@link Inet6Address} for the given host name.
     * <p>
     * {@link NetworkAddressUtil#LOOPBACK_NAME} and {@link NetworkAddressUtil#UNSPEC_NAME}
     * are supported keywords. These correspond respectively to the IPv6 loopback and
     * unspecified addresses.
     * </p>
     *
     * @param host
     * @return {@link Inet6Address} with the properly encoded IPv6 address
     * @throws UnknownHostException
     *             if there is no IPv6 address for the host
     */
    public static Inet6Address getInet6AddressByName(final String host) throws UnknownHostException {
        // The literals "::1" and "::" resolve to Inet6Address, so the cast holds.
        if (LOOPBACK_NAME.equals(host)) {
            return (Inet6Address) InetAddress.getByName(LOOPBACK_IPV6);
        } else if (UNSPEC_NAME.equals(host)) {
            return (Inet6Address) InetAddress.getByName(UNSPEC_IPV6);
        }
        for (final InetAddress addr : InetAddress.getAllByName(host)) {
            if (addr instanceof Inet6Address) { return (Inet6Address) addr; }
        }
        throw new UnknownHostException("No IPv6 address found for " + host);
    }

    /**
     * Returns the port represented in the {@link String}
     *
     * @param port
     *            port number represented as a {@link String}
     * @param defaultValue
     *            if <code>port</code> is invalid with respect to
     *            {@link #checkPortRange(int, boolean)}
     * @return the integer number of the port if within range otherwise
     *         <code>defaultValue</code>
     */
    public static int getPortFromString(final String port, final int defaultValue) {
        int portNumber = defaultValue;
        try {
            // A null or non-numeric string throws NumberFormatException and the default is kept.
            // "-1" is accepted and returned as -1.
            final int parsedPort = Integer.parseInt(port);
            if (NetworkAddressUtil.checkPortRange(parsedPort, true)) {
                portNumber = parsedPort;
            }
        } catch (final NumberFormatException e) {
            // Not a number: keep the default value
        }

        return portNumber;
    }

    /**
     * Returns the host name/IP string from the URI in normalized form. This will just
     * return the host name if it is not an IP address.
     *
     * @param uri
     * @return the normalized host, trimmed at both ends
     */
    public static String getHostStringFromURI(final URI uri) {
        // A URI without a host yields null.
        return normalizeHostString(uri.getHost());
    }

    /**
     * Returns the host name/IP string from the URL in normalized form. This will just
     * return the host name if it is not an IP address.
     *
     * @param url
     * @return the normalized host, trimmed at both ends
     */
    public static String getHostStringFromURL(final URL url) {
        // URL.getHost returns "" when there is no host. Cleaning leaves it empty, so this yields
        // null.
        return normalizeHostString(url.getHost());
    }

    /* Utility */
    /**
     * Cleans up an address <code>String</code>.
     * <p>
     * <i>Note:<i> The removePort behavior may not work well if using host names.
     * <ol>
     * <li>If the address is enclosed in square brackets: when <code>removeScope</code>
     * is <code>true</code> and a scope is present, the scope is removed (together with
     * the brackets and port if <code>removePort</code> is <code>true</code>); otherwise
     * the brackets and port are removed if <code>removePort</code> is
     * <code>true</code>.</li>
     * <li>Otherwise, if the address has a scope, the scope is removed if
     * <code>removeScope</code> is <code>true</code>.</li>
     * <li>Otherwise, if <code>removePort</code> is <code>true</code> and the address has
     * exactly one colon, everything from the colon on is removed.</li>
     * <li>{@link String#trim()} is called on the result.</li>
     * <li>If <code>replaceKnownHosts</code> is <code>true</code>, {@link #LOOPBACK_NAME}
     * is replaced by {@link #getLoopbackAddressString()} and {@link #UNSPEC_NAME} by
     * {@link #getUnspecifiedAddressString()}.</li>
     * </ol>
     *
     * @param address
     * @param removePort
     * @param removeScope
     *            <code>true</code> to remove a zone ID (scope); otherwise
     *            <code>false</code>
     * @param replaceKnownHosts
     *            <code>true</code> to replace the known host names
     * @return the cleaned address
     * @throws NullPointerException
     *             if <code>address</code> is null
     */
    private static String cleanAddressString(
            final String address,
            final boolean removePort,
            final boolean removeScope,
            final boolean replaceKnownHosts
    ) {
        if (address == null) {
            throw new NullPointerException("address cannot be null");
        }
        String result = address;
        // A "]" marks a bracketed IPv6 literal. For "[fe80::1%4]:443", removeScope plus removePort
        // gives "fe80::1", and removeScope alone gives "[fe80::1]:443".
        if (result.contains("]")) {
            // Bracketed IPv6 address, possibly followed by a port
            if (removeScope && result.contains("%")) {
                if (removePort) {
                    result = result.substring(result.indexOf('[') + 1, result.indexOf('%'));
                } else {
                    final String prefix = result.substring(0, result.indexOf('%'));
                    final String affix = result.substring(result.indexOf(']'));
                    result = prefix + affix;
                }
            } else if (removePort) {
                // "[::1]:443" becomes "::1". The brackets go together with the port.
                result = result.substring(result.indexOf('[') + 1, result.indexOf(']'));
            }
        } else if (result.contains("%")) {
            if (removeScope) {
                result = result.substring(0, result.indexOf('%'));
            }
        } else if (removePort) {
            final String[] parts = result.split(":");
            if (parts.length == 2) {
                result = parts[0];
            }
        }
        // Trimming happens after port removal, so surrounding blanks never affect the colon split.
        result = result.trim();
        if (replaceKnownHosts) {
            // Matching is case-insensitive, so "LOCALHOST" is also replaced. The result depends on
            // the IPv6 preference properties.
            if (LOOPBACK_NAME.equalsIgnoreCase(result)) {
                result = getLoopbackAddressString();
            } else if (UNSPEC_NAME.equalsIgnoreCase(result)) {
                result = getUnspecifiedAddressString();
            }
        }

        return result;
    }

    /**
     * Normalizes an IPv6 address string by converting it to lower case and compressing
     * runs of zero groups. The scope (zone ID) will be returned if
     * <code>removeScope</code> is <code>false</code>.
     *
     * @param addressString
     *                      An IPv6 address in string form. It may have a scope
     *                      (zone ID).
     * @param removeScope
     *                      <code>true</code> to remove a zone ID (scope); otherwise
     *                      <code>false</code>
     * @param skipClean
     *                      <code>true</code> to skip cleaning the address via
     *                      {@link #cleanAddressString(String, boolean, boolean, boolean)}
     * @return a normalized representation of the passed <code>addressString</code>
     * @see {@link #prepareAddressStringForInclusionInURI(String)}
     * @see {@link #isIPv6Address(String)}
     * @throws NullPointerException
     *             if <code>addressString</code> is <code>null</code>
     */
    private static String normalizeIPv6AddressString(
            final String addressString,
            final boolean removeScope,
            final boolean skipClean
    ) {
        if (addressString == null) {
            throw new NullPointerException("address cannot be null");
        }
        String address = addressString;
        String scope = null;
        // Callers whose input has already been through cleanAddressString pass true.
        if (!skipClean) {
            address = cleanAddressString(address, true, removeScope, false);
        }
        if (!removeScope) {
            // The scope is split off only when there is exactly one "%". It is re-appended after
            // lower-casing, so its case is kept: "FE80::1%Eth0" becomes "fe80::1%Eth0".
            final String[] parts = address.split("%");
            if (parts.length == 2) {
                address = parts[0].trim();
                scope = parts[1].trim();
            }
        }

        // Locale.ENGLISH keeps lower-casing independent of the default locale. The pattern
        // replaces a run of two or more zero groups with "::".
        address = address.
            toLowerCase(Locale.ENGLISH).
            replaceAll("((?:(?::0|0:0?)\\b){2,}):?(?!\\S*\\b\\1:0\\b)(\\S*)", "::$2");
        if (!removeScope && scope != null) {
            address += '%' + scope;
        }
        return address;
    }

    /**
     * Cleans the address (removing any port) and, if it contains a colon, indicating
     * that it is an IPv6 address, normalizes it and encloses it in square brackets.
     *
     * @param hostOrAddress
     * @return the IPv4 address or host name, IPv6 address enclosed in square brackets, or
     *         <code>""</code> if <code>hostOrAddress</code> is <code>null</code>
     * @see #isIPv4Address(String)
     * @see #isIPv6Address(String)
     * @see #normalizeHostString(String)
     */
    public static String prepareAddressStringForInclusionInURI(final String hostOrAddress) {
        // A colon indicates an IPv6 address, which must be enclosed in brackets within a URI
        String value;
        if (hostOrAddress != null) {
            // Any port is dropped and known names are replaced, so "[::1]:80" becomes "[::1]" and
            // "localhost" becomes a loopback literal.
            final String host = cleanAddressString(hostOrAddress, true, false, true);
            // A colon left after cleaning is taken to mean IPv6, so the value is normalized and
            // bracketed.
            if (host.contains(":")) {
                value = "[" + normalizeIPv6AddressString(host, false, true) + "]";
            } else {
                value = host;
            }
        } else {
            // A null input yields "", so callers concatenating the result never see the text
            // "null".
            value = "";
        }
        return value;
    }

    /**
     * Builds a socket address string in the form
     * <code>&lt;address&gt;:&lt;port&gt;</code> using
     * {@link #prepareAddressStringForInclusionInURI(String)}
     *
     * @param localPart
     * @param port
     * @return the address and port as a <code>String</code>
     */
    public static String buildSocketAddressString(final String localPart, final int port) {
        // ("::1", 443) gives "[::1]:443". A null localPart gives ":443".
        return prepareAddressStringForInclusionInURI(localPart) + ':' + port;
    }

    /**
     * Calls {@link #buildURIString(String, String, int, String)} with port set to -1, none
     *
     * @param scheme
     * @param host
     * @param path
     * @return
     */
    public static String buildURIString(final String scheme, final String host, final String path) {
        // -1 fails the range check used by the four-argument overload, so no port is written.
        return buildURIString(scheme, host, -1, path);
    }

    /**
     * Calls {@link #buildURIString(String, String, int, String)} with path set to null.
     *
     * @param scheme
     * @param host
     * @param port
     *            A port number in the range: {@link MIN_PORT} to {@link MAX_PORT}; use
     *            -1 to indicate none and skip
     * @return
     */
    public static String buildURIString(final String scheme, final String host, final int port) {
        return buildURIString(scheme, host, port, null);
    }

    /**
     * Builds a URI {@link String} in the form
     * <code>&lt;scheme&gt;://&lt;host&gt;:&lt;port&gt;/&lt;path&gt;</code> using the
     * following logic: <br>
     * <ol>
     * <li>If <code>scheme</code> or <code>host</code> is blank a <code>null</code> will be
     * returned.</li>
     * <li>If the <code>scheme</code> parameter has a colon (:) then the colon and
     * everything after will be removed.</li>
     * <li><code>scheme</code> will be trimmed.</li>
     * <li>{@link #prepareAddressStringForInclusionInURI(String)} will be called to handle
     * any IPv6 addresses.</li>
     * <li>If the <code>port</code> parameter is in the expected range then it will be
     * added along with a colon.</li>
     * <li>If the <code>path</code> is not blank then it will be trimmed and added,
     * preceded by a slash if it does not start with one.</li>
     * </ol>
     *
     * @param scheme
     * @param host
     * @param port
     *            A port number in the range: {@link MIN_PORT} to {@link MAX_PORT}; use
     *            -1 to indicate none and skip
     * @param path
     * @return the URI string in the aforementioned format
     */
    public static String buildURIString(final String scheme, final String host, final int port,
            final String path) {
        // A blank scheme or host yields null instead of a partial URI.
        if (StringUtils.isBlank(scheme) || StringUtils.isBlank(host)) { return null; }

        final StringBuilder sb = new StringBuilder();
        final int colon = scheme.indexOf(':');
        sb.append((colon >= 0) ? scheme.substring(0, colon).trim() : scheme.trim()).
        append("://");
        sb.append(prepareAddressStringForInclusionInURI(host));

        // -1 is not allowed here, so both -1 and 0 leave the port out.
        if (checkPortRange(port, false)) {
            sb.append(':').append(port);
        }

        if (StringUtils.isNotBlank(path)) {
            final String _path = path.trim();
            // A path of "sdk" is written as "/sdk". A path of "/sdk" is written unchanged.
            if (!_path.startsWith("/")) {
                sb.append('/');
            }
            sb.append(_path);

        }

        return sb.toString();
    }

    /**
     * Builds a human-readable display {@link String} for the IP address in the form:
     * <p>
     * <code>hostname/ip-address, port:n</code>
     * <p>
     * This method does not perform any DNS lookups. If <code>address</code> is
     * <code>null</code> the <code>*</code> will be used.
     * <p>
     * <b>examples:</b>
     * <p>
     * <code>*, port:62824</code>
     * </p>
     * <p>
     * <code>/192.168.1.32, port:54659</code>
     * </p>
     * <p>
     * <code>myhost/0.0.0.0, port:53262</code>
     * </p>
     * <p>
     * <code>myhost/fe80::3, port:53126</code>
     * </p>
     *
     * @param address
     * @param port
     * @see {@link #getAddressStringFromInetAddress(InetAddress, boolean)} to just get the
     *      IP address
     * @see {@link #getAddressStringFromURI(URI)}
     * @return
     */
    public static String buildDisplayString(final InetAddress address, final int port) {
        return buildDisplayString(address, false) + ", port:" + port;
    }

    /**
     * Builds a human-readable display {@link String} for the IP address in the form:
     * <p>
     * <code>host-name/numeric-ip-address</code>
     * <p>
     * This method may result in a DNS lookup if <code>reverseLookup</code> is
     * <code>true</code>. If <code>address</code> is <code>null</code> the <code>*</code>
     * will be used. The scope (zone ID) of an IPv6 address is removed.
     * <p>
     * <b>examples:</b>
     * <p>
     * <code>*</code>
     * <p>
     * <code>/10.157.104.88</code>
     * <p>
     * <code>myhost/0.0.0.0</code>
     *
     * @param address
     * @param reverseLookup
     *            if <code>false</code> the {@link InetAddress#toString()} will only be
     *            parsed
     * @see {@link #getAddressStringFromInetAddress(InetAddress, boolean)} to just get the
     *      IP address
     * @see {@link #getAddressStringFromURI(URI)}
     * @return
     */
    public static String buildDisplayString(final InetAddress address,
            final boolean reverseLookup) {
        String display = null;
        if (address == null) {
            // A null address is shown as "*".
            display = UNSPEC_NAME;
        } else {
            String hostName;
            String hostAddress;
            if (reverseLookup) {
                // getHostName may do a reverse DNS lookup. If the lookup fails it returns the
                // literal, which the equality test below then hides.
                hostName = address.getHostName();
                hostAddress = address.getHostAddress();
            } else {
                final String s = address.toString();
                hostName = s.substring(0, s.indexOf('/'));
                hostAddress = s.substring(hostName.length() + 1);
            }

            // The name is shown only when it is non-empty and differs from the literal. Scopes are
            // always removed from the shown address.
            display = (hostName != null && !hostName.isEmpty() && !hostName.equals(hostAddress)) ?
                    hostName + "/" + NetworkAddressUtil.normalizeHostString(hostAddress, true) :
                    "/" + NetworkAddressUtil.normalizeHostString(hostAddress, true);
        }

        return display;
    }

    /**
     * Verifies that the integer value of <code>port</code> is within the normal 16 bit
     * boundaries inclusive.
     *
     * @param port
     *            A port number in the range: {@link MIN_PORT} to {@link MAX_PORT}
     * @param minusOneOk
     *            a <code>port</code> of -1 "means none" so it should be considered valid
     * @return <code>true</code> if within range; otherwise <code>false</code>
     */
    public static boolean checkPortRange(final int port, final boolean minusOneOk) {
        // Only 1 to 65535 pass, plus -1 when minusOneOk is set. 0 always fails.
        return (minusOneOk && port == -1) ? true : port >= MIN_PORT && port <= MAX_PORT;
    }

    /**
     * Verifies that a {@link URI} has a host.
     *
     * @param uri
     * @throws URISyntaxException
     *             if the host part is missing, for example because an IPv6 address is
     *             not enclosed in square brackets.
     */
    private static void enforceHost(final URI uri) throws URISyntaxException {
        // getHost is also null when the authority cannot be parsed as a server, for example an
        // unbracketed IPv6 literal or a host name containing "_".
        if (uri.getHost() == null) {
            throw new URISyntaxException(uri.toString(),
                    "URI must have a valid host part. IPv6 addresses must be enclosed in square brackets.");
        }
    }

    /**
     * Verifies that a {@link URI} port is in valid range.
     *
     * @param uri
     * @throws URISyntaxException
     *             if the port is out of range
     */
    private static void enforcePortRange(final URI uri, final boolean minusOneOk)
            throws URISyntaxException {
        if (!checkPortRange(uri.getPort(), minusOneOk)) {
            throw new URISyntaxException(uri.toString(),
                    "URI ports must be between " + MIN_PORT + " and " + MAX_PORT + " inclusive");
        }
    }

    /*
     * Gets a routable NetworkInterface, ignoring loop-back, link local, and multicast
     * addresses.
     *
     * @param subnet      an optional subnet to match; if non-blank, the interface's inet
     * address must also be in this subnet
     *
     * @return a non-null interface
     *
     * @throws VDINetworkException if no routable interface is found.
     */
    public static NetworkInterface getNetworkInterface(final String subnet) throws VDINetworkException {
        SubnetUtils.SubnetInfo snInfo = null;
        if (StringUtils.isNotBlank(subnet)) {
            final SubnetUtils snUtils = new SubnetUtils(subnet);
            snInfo = snUtils.getInfo();
        }

        Enumeration<NetworkInterface> networkInterfaces;
        try {
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
        } catch (final SocketException e) {
            throw new VDINetworkException("Unable to read network interfaces", e);
        }
        // The enumeration can only be consumed once, so keep the interfaces for the detail pass
        final List<NetworkInterface> networkInterfaceList = Collections.list(networkInterfaces);

        for (final NetworkInterface networkInterface : networkInterfaceList) {
            final Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
            for (final InetAddress inetAddress : Collections.list(inetAddresses)) {
                // With a subnet, only IPv4 addresses can match, so an interface with only IPv6
                // addresses is never chosen. The first qualifying interface in enumeration order
                // wins.
                if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()
                        && !inetAddress.isMulticastAddress()
                        && ((snInfo == null) || (inetAddress instanceof Inet4Address
                                && snInfo.isInRange(inetAddress.getHostAddress())))) {
                    log.trace("Routable network interface found. Name=%s Inet Address=%s",
                            new Object[]{networkInterface.getName(), inetAddress.toString()});
                    return networkInterface;
                }
            }
        }

        // The per-address breakdown is built only when debug logging is enabled. Otherwise the
        // exception carries the short message.
        if (!log.isDebugEnabled()) {
            throw new VDINetworkException("No routable network interface");
        } else {
            final String errorLogFormat = "Network Interface Name=%s Inet Address=%s Reason=%s\n";
            StringBuilder errorDetails = new StringBuilder();
            errorDetails.append("No routable network interface\n");

            for (final NetworkInterface networkInterface : networkInterfaceList) {
                final Enumeration<InetAddress> inetAddresses = networkInterface
                        .getInetAddresses();
                for (final InetAddress inetAddress : Collections.list(inetAddresses)) {
                    if (inetAddress.isLoopbackAddress()) {
                        errorDetails.append(String.format(errorLogFormat,
                                networkInterface.getName(),
                                inetAddress.toString(),
                                "loopback address"));
                    } else if (inetAddress.isLinkLocalAddress()) {
                        errorDetails.append(String.format(errorLogFormat,
                                networkInterface.getName(),
                                inetAddress.toString(),
                                "link local address"));
                    } else if (inetAddress.isMulticastAddress()) {
                        errorDetails.append(String.format(errorLogFormat,
                                networkInterface.getName(),
                                inetAddress.toString(),
                                "multicast address"));
                    } else if (snInfo != null) {
                        if (!(inetAddress instanceof Inet4Address)
                                || !snInfo.isInRange(inetAddress.getHostAddress())) {
                            errorDetails.append(String.format(errorLogFormat,
                                    networkInterface.getName(),
                                    inetAddress.toString(),
                                    "out of subnet range"));
                        }
                    }
                }
            }
            throw new VDINetworkException(errorDetails.toString());
        }
    }

    /**
     * Returns an IP address of this host taken from its network interfaces, ignoring
     * loop-back, link local, and multicast addresses. In IPv4-only mode the first IPv4
     * address is returned; if IPv6 is preferred the first IPv6 address is returned.
     * Otherwise the last IPv4 address found is used, then the last IPv6 address, and
     * finally the address of {@link InetAddress#getLocalHost()}.
     *
     * @return
     * @throws Exception
     */
    public static String getIPAddress() throws Exception {
        InetAddress candidateAddress4 = null;
        InetAddress candidateAddress6 = null;
        final boolean ipv4Only = isIPv4Only();
        final boolean ipv6Preferred = isIPv6Preferred();

        for (final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface
                .getNetworkInterfaces(); networkInterfaces.hasMoreElements();) {
            final NetworkInterface networkInterface = networkInterfaces.nextElement();
            for (final Enumeration<InetAddress> inetAddresses = networkInterface
                    .getInetAddresses(); inetAddresses.hasMoreElements();) {
                final InetAddress inetAddress = inetAddresses.nextElement();
                if (inetAddress.isLoopbackAddress() || inetAddress.isLinkLocalAddress()
                        || inetAddress.isMulticastAddress()) {
                    continue;
                }

                // Addresses are checked in enumeration order across all interfaces.
                if (inetAddress instanceof Inet4Address) {
                    // In IPv4-only mode the first IPv4 address is returned at once.
                    if (ipv4Only) { return inetAddress.getHostAddress(); }
                    // Outside IPv4-only mode, later addresses overwrite earlier ones, so the last
                    // IPv4 address found is kept.
                    candidateAddress4 = inetAddress;
                }
                if (inetAddress instanceof Inet6Address) {
                    // When IPv6 is preferred, the first IPv6 address is returned, even if IPv4
                    // addresses were seen before it.
                    if (ipv6Preferred) { return inetAddress.getHostAddress(); }
                    candidateAddress6 = inetAddress;
                }
            }
        }

        if (candidateAddress4 != null) {
            return candidateAddress4.getHostAddress();
        } else if (ipv4Only || candidateAddress6 == null) {
            return InetAddress.getLocalHost().getHostAddress();
        } else {
            // The IPv6 literal may carry a "%scope" and is not normalized.
            return candidateAddress6.getHostAddress();
        }
    }

    /**
     * Get MAC Address string from NetworkInterface.
     *
     * @param networkInterface
     *                         The network interface.
     * @return the MAC address of the interface.
     */
    public static String getMacAddressStringFromNetworkInterface(
            final NetworkInterface networkInterface) throws VDINetworkException {
        if (networkInterface == null) {
            throw new IllegalArgumentException("networkInterface cannot be null");
        }

        byte[] hardwareAddress;
        try {
            hardwareAddress = networkInterface.getHardwareAddress();
        } catch (final SocketException e) {
            throw new VDINetworkException("Unable to read the MAC Address fron networkinterface: " +
                networkInterface.getDisplayName(), e);
        }
        // getHardwareAddress returns null when the interface has no hardware address, which is
        // reported as an exception. An empty array yields "".
        if (hardwareAddress != null) {
            final StringBuilder macAddress = new StringBuilder();
            for (int i = 0; i < hardwareAddress.length; i++) {
                // Formatter prints a negative byte as its unsigned value, so bytes {0, 80, -86}
                // give "00-50-AA".
                macAddress.append(String.format("%02X", Byte.valueOf(hardwareAddress[i])));
                if (i < hardwareAddress.length - 1) {
                    macAddress.append("-");
                }
            }
            return macAddress.toString();
        } else {
            throw new VDINetworkException("No MAC address for network interface: " +
                networkInterface.getDisplayName());
        }
    }

}
