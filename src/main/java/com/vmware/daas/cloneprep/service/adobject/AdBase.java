/*
 * Root of the directory data classes. Jackson records each concrete class in an "@class" property
 * for polymorphic deserialization.
 */
package com.vmware.daas.cloneprep.service.adobject;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS,
        include = JsonTypeInfo.As.PROPERTY,
        property = "@class")
public class AdBase {
}
