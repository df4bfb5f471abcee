/*
 * Stand-in for the vSphere Automation SDK (vAPI) compute policy capability types, written
 * from the project's callers (returned, no member read): they carry the capability id.
 */
package com.vmware.vcenter.compute.policies;

import com.vmware.vapi.bindings.Structure;

public interface CapabilitiesTypes {

   class Summary implements Structure {

      private final String capability;

      public Summary(String capability) {
         this.capability = capability;
      }

      public String getCapability() {
         return capability;
      }
   }

   class Info implements Structure {

      private final String capability;

      public Info(String capability) {
         this.capability = capability;
      }

      public String getCapability() {
         return capability;
      }
   }
}
