/*
 * Static checks that throw CPAssertException when a condition or argument fails, giving one
 * unchecked failure type for precondition checks.
 */
package com.vmware.daas.cloneprep.common.util;

import com.vmware.daas.cloneprep.common.CPAssertException;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class Assert {
   
   /**
    * Formats only when arguments are given, so a bare message with a literal % is thrown as is;
    * that(n > 0, "bad count %d", n) with n = 0 throws "bad count 0".
    */
   public static void that(boolean assertion, String message, Object... msgArgs) {
      if (!assertion) {
         if (msgArgs.length == 0) {
            throw new CPAssertException(message);
         } else {
            throw new CPAssertException(String.format(message, msgArgs));
         }
      }
   }
   
   public static void that(boolean assertion) {
      if (!assertion) {
         throw new CPAssertException();
      }
   }
   
   public static void notNull(Object obj, String message) {
      if (obj == null) {
         throw new CPAssertException(message);
      }
   }
   
   /**
    * Null and "" fail; a whitespace-only string passes, since isEmpty does not trim.
    */
   public static void notNullOrEmpty(String str, String message) {
      if (StringUtils.isEmpty(str)) {
         throw new CPAssertException(message);
      }
   }
   
   public static <T> void notNullOrEmpty(T[] t, String message) {
      if (t == null || t.length == 0) {
         throw new CPAssertException(message);
      }
   }
   
   public static <T> void notNullOrEmpty(Collection<T> t, String message) {
      if (t == null || t.size() == 0) {
         throw new CPAssertException(message);
      }
   }
   
   public static void fail(String message) {
      throw new CPAssertException(message);
   }
   
   public static void fail(String message, Throwable t) {
      throw new CPAssertException(message, t);
   }
   
   /**
    * Returns rather than throws, so callers write throw Assert.notYetImplemented() and the
    * compiler sees the method end.
    */
   public static CPAssertException notYetImplemented() {
      return new CPAssertException("Not Yet Implemented!!!");
   }
}
