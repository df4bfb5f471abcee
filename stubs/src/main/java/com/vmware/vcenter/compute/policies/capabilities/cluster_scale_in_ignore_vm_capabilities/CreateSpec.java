/*
 * Stand-in for the vSphere Automation SDK (vAPI) create spec of the compute policy
 * capability "cluster scale-in ignores VM capabilities", written from the project's callers.
 */
package com.vmware.vcenter.compute.policies.capabilities.cluster_scale_in_ignore_vm_capabilities;

import com.vmware.vapi.bindings.Structure;

import java.util.Set;

/**
 * Fields are final and there are no setters here, unlike the SDK class, which has setters.
 */
public class CreateSpec implements Structure {

   private final String vmTag;
   private final Set<String> capabilities;
   private final String name;
   private final String description;

   private CreateSpec(String vmTag, Set<String> capabilities, String name, String description) {
      this.vmTag = vmTag;
      this.capabilities = capabilities;
      this.name = name;
      this.description = description;
   }

   public String getVmTag() {
      return vmTag;
   }

   public Set<String> getCapabilities() {
      return capabilities;
   }

   public String getName() {
      return name;
   }

   public String getDescription() {
      return description;
   }

   public static class Builder {

      private final String vmTag;
      private final Set<String> capabilities;
      private final String name;
      private final String description;

      public Builder(String vmTag, Set<String> capabilities, String name, String description) {
         this.vmTag = vmTag;
         this.capabilities = capabilities;
         this.name = name;
         this.description = description;
      }

      public CreateSpec build() {
         return new CreateSpec(vmTag, capabilities, name, description);
      }
   }
}
