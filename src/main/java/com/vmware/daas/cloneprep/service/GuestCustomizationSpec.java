/*
 * Describes how a clone's guest is customized: which customization flow to use, which domain join
 * path applies, and an optional customization strategy.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOptional;

@VmodlDataClass
public class GuestCustomizationSpec {
   public enum CloneCustomizationType {
      CLONEPREP, SYSPREP
   }

   public enum DomainJoinType {
      HORIZON, MICROSOFT_SYSPREP
   }

   public CloneCustomizationType custType;
   public DomainJoinType joinType;
   @VmodlOptional
   public CustomizationStrategy     custStrategy;
}
