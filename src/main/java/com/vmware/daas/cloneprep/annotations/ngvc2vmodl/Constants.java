/*
 * String codes for service types, defined once so code that compares or passes a type uses one
 * spelling.
 */
package com.vmware.daas.cloneprep.annotations.ngvc2vmodl;

public class Constants {
   public static final String SERVICE_TYPE_AD = "AD";
   public static final String SERVICE_TYPE_INVENTORY = "INVENTORY";
   public static final String SERVICE_TYPE_VCINVENTORY = "VCINVENTORY";
   public static final String SERVICE_TYPE_CLONE = "CLONE";
   public static final String SERVICE_TYPE_FULL_CLONE = "FULLCLONE";
}
