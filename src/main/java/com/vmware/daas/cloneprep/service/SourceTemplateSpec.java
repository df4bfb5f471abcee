/*
 * Identifies the source VM by instance UUID or moid, and its snapshot by id or creation time, with
 * an optional customization type and spec name.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOptional;

@VmodlDataClass
public class SourceTemplateSpec {
   @VmodlOptional(reason = "Not needed if vmMoId is present")
   public String    vmInstanceUuid;

   @VmodlOptional(reason = "Not needed if vmInstanceUuid is present")
   public String    vmMoId;

   /**
    * As a primitive long this field can't be null; when unset it holds 0, so its absence shows
    * only as that value.
    */
   @VmodlOptional(reason = "Not needed if snapshotId is present")
   public long      snapshotCreateTime;

   @VmodlOptional(reason = "Not needed if snapshotCreateTime is present")
   public String    snapshotId;

   @VmodlOptional(reason = "Not needed if type is cloneprep")
   public String    customizationType;

   @VmodlOptional(reason = "Not needed if type is cloneprep")
   public String    customizationSpecName;
}
