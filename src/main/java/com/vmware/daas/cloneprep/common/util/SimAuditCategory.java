/*
 * Defines an enum type whose only constant is AdSubsystem.
 */
package com.vmware.daas.cloneprep.common.util;

public enum SimAuditCategory {
   AdSubsystem,
}
