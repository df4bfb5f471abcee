/*
 * Stand-in for the vSphere Automation SDK (vAPI) compute policy tag usage types, written
 * from the project's callers: the filter spec with its builder and the usage summary.
 */
package com.vmware.vcenter.compute.policies;

import com.vmware.vapi.bindings.Structure;

import java.util.Set;

public interface TagUsageTypes {

   /**
    * This stub's FilterSpec is immutable, with no setters, unlike the SDK class, which can be
    * changed after build.
    */
   class FilterSpec implements Structure {

      private final Set<String> policies;
      private final Set<String> tagTypes;

      private FilterSpec(Set<String> policies, Set<String> tagTypes) {
         this.policies = policies;
         this.tagTypes = tagTypes;
      }

      public Set<String> getPolicies() {
         return policies;
      }

      public Set<String> getTagTypes() {
         return tagTypes;
      }

      public static class Builder {

         private Set<String> policies;
         private Set<String> tagTypes;

         public Builder() {
         }

         public Builder setPolicies(Set<String> policies) {
            this.policies = policies;
            return this;
         }

         public Builder setTagTypes(Set<String> tagTypes) {
            this.tagTypes = tagTypes;
            return this;
         }

         public FilterSpec build() {
            return new FilterSpec(policies, tagTypes);
         }
      }
   }

   class Summary implements Structure {

      private final String tag;
      private final String tagType;
      private final String policy;

      public Summary(String tag, String tagType, String policy) {
         this.tag = tag;
         this.tagType = tagType;
         this.policy = policy;
      }

      public String getTag() {
         return tag;
      }

      public String getTagType() {
         return tagType;
      }

      public String getPolicy() {
         return policy;
      }
   }
}
