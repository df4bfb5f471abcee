/*
 * Stand-in for the vSphere Automation SDK (vAPI) API provider interface, written from
 * the project's callers (ProtocolConnection.getApiProvider, new StubFactory(provider)).
 */
package com.vmware.vapi.core;

public interface ApiProvider {
}
