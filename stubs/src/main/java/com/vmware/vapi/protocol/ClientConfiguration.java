/*
 * Stand-in for the vSphere Automation SDK (vAPI) client configuration, written from the
 * project's callers: only passed along (the project passes null).
 */
package com.vmware.vapi.protocol;

public class ClientConfiguration {
}
