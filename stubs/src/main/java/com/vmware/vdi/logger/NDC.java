/*
 * Stand-in for the vendor logging library's nested diagnostic context:
 * hands on to log4j 1.2's NDC.
 */
package com.vmware.vdi.logger;

public class NDC {

   private NDC() {
   }

   public static void push(String message) {
      org.apache.log4j.NDC.push(message);
   }

   public static String pop() {
      return org.apache.log4j.NDC.pop();
   }
}
