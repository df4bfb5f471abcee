/*
 * Stand-in for the vSphere Automation SDK (vAPI) protocol connection, written from the
 * project's callers.
 */
package com.vmware.vapi.protocol;

import com.vmware.vapi.core.ApiProvider;

public interface ProtocolConnection {

   ApiProvider getApiProvider();
}
