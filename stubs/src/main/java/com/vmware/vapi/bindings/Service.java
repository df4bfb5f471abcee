/*
 * Stand-in for the vSphere Automation SDK (vAPI) marker interface of service stubs,
 * written from the project's callers (StubFactory.createStub bounds).
 */
package com.vmware.vapi.bindings;

public interface Service {
}
