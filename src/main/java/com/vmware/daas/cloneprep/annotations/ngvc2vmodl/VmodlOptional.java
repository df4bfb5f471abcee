package com.vmware.daas.cloneprep.annotations.ngvc2vmodl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * annotation to mark the field of input attribute as optional
 * 
 * @vsphere.ignore
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.PARAMETER })
public @interface VmodlOptional {

   /**
    * @return the optional
    */
   String value() default "@Optional";

   // Both members have defaults, so a bare @VmodlOptional is valid on any field or parameter.
   String reason() default "nullable for NGVC";
}
