/*
 * Stand-in for the vSphere Automation SDK (vAPI) transport interface, written from the
 * project's callers (JsonProtocolConnectionFactory.createHttpTransport returns it).
 */
package com.vmware.vapi.internal.protocol.client.rpc;

public interface CorrelatingClient {
}
