/*
 * Stand-in for the vSphere Automation SDK (vAPI) stub factory, written from the
 * project's callers. createStub hands out implementations of the service interfaces
 * that work on the JVM-wide in-memory store (com.vmware.vcsim.vapi.VapiStore).
 */
package com.vmware.vapi.bindings;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vcsim.vapi.VapiEndpoint;
import com.vmware.vcsim.vapi.VapiServices;

public class StubFactory {

   private final ApiProvider provider;

   public StubFactory(ApiProvider provider) {
      if (!(provider instanceof VapiEndpoint)) {
         throw new IllegalArgumentException("Unsupported API provider: " + provider);
      }
      this.provider = provider;
   }

   public <T extends Service> T createStub(Class<T> serviceClass, StubConfiguration config) {
      return VapiServices.create(serviceClass, (VapiEndpoint) provider, config);
   }
}
