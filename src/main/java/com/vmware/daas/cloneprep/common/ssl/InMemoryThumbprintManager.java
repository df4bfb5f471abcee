/*
 * Process-wide store of CertificateInfo entries, keyed by the string NetworkAddressUtil builds
 * from host and port. CPTrustManager reads it during handshakes, and addThumbprint and
 * deleteThumbprint replace or drop entries.
 */
package com.vmware.daas.cloneprep.common.ssl;

import com.vmware.daas.vimclient.ssl.NetworkAddressUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryThumbprintManager {

    private static InMemoryThumbprintManager instance = new InMemoryThumbprintManager();

    /**
     * A concurrent map lets handshake threads read while other threads add or delete; a second add
     * for the same host and port replaces the first entry.
     */
    private Map<String, CertificateInfo> thumbprintMap = new ConcurrentHashMap<>();

    public static InMemoryThumbprintManager getInstance() {
        return instance;
    }

    /**
     * Returns null when nothing was added for the pair, which CPTrustManager treats as a failed
     * check.
     */
    public CertificateInfo getTrustedThumbprint(String hostname, int port) {
        return this.thumbprintMap.get(NetworkAddressUtil.buildSocketAddressString(hostname, port));
    }

    public void addThumbprint(String hostname, int port, CertificateInfo certInfo) {
        this.thumbprintMap.put(NetworkAddressUtil.buildSocketAddressString(hostname, port), certInfo);
    }

    public void deleteThumbprint(String hostname, int port) {
        this.thumbprintMap.remove(NetworkAddressUtil.buildSocketAddressString(hostname, port));
    }
}
