/*
 * Stand-in for the vSphere Automation SDK (vAPI) create spec of the compute policy
 * capability "disable DRS vMotion", written from the project's callers.
 */
package com.vmware.vcenter.compute.policies.capabilities.disable_drs_vmotion;

import com.vmware.vapi.bindings.Structure;

/**
 * There are no setters in this stub, unlike the SDK class.
 */
public class CreateSpec implements Structure {

   private final String vmTag;
   private final String name;
   private final String description;

   private CreateSpec(String vmTag, String name, String description) {
      this.vmTag = vmTag;
      this.name = name;
      this.description = description;
   }

   public String getVmTag() {
      return vmTag;
   }

   public String getName() {
      return name;
   }

   public String getDescription() {
      return description;
   }

   public static class Builder {

      private final String vmTag;
      private final String name;
      private final String description;

      public Builder(String vmTag, String name, String description) {
         this.vmTag = vmTag;
         this.name = name;
         this.description = description;
      }

      public CreateSpec build() {
         return new CreateSpec(vmTag, name, description);
      }
   }
}
