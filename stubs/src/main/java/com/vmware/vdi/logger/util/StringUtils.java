/*
 * Stand-in for the vendor logging library's string helpers: the one member called.
 */
package com.vmware.vdi.logger.util;

public class StringUtils {

   public static final String EMPTY = "";

   private StringUtils() {
   }
}
