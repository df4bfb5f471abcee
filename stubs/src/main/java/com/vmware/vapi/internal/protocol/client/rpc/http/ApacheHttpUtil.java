/*
 * Stand-in for the vSphere Automation SDK (vAPI) Apache HTTP helper, written from the
 * project's callers: only the user agent constant is used.
 */
package com.vmware.vapi.internal.protocol.client.rpc.http;

public final class ApacheHttpUtil {

   /**
    * Fixed text of this stub, not the SDK's own user agent string.
    */
   public static final String VAPI_USER_AGENT = "vAPI Java client (stand-in)";

   private ApacheHttpUtil() {
   }
}
