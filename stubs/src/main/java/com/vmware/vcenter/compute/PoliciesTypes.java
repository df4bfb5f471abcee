/*
 * Stand-in for the vSphere Automation SDK (vAPI) compute policy types, written from the
 * project's callers: the policy summary.
 */
package com.vmware.vcenter.compute;

import com.vmware.vapi.bindings.Structure;

public interface PoliciesTypes {

   class Summary implements Structure {

      private final String policy;
      private final String name;
      private final String capability;

      public Summary(String policy, String name, String capability) {
         this.policy = policy;
         this.name = name;
         this.capability = capability;
      }

      public String getPolicy() {
         return policy;
      }

      public String getName() {
         return name;
      }

      public String getCapability() {
         return capability;
      }
   }
}
