/*
 * Stand-in for the vSphere Automation SDK (vAPI) marker interface of data structures,
 * written from the project's callers (compute policy create specs are passed as Structure).
 */
package com.vmware.vapi.bindings;

public interface Structure {
}
