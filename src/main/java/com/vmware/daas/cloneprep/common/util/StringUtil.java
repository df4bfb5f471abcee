/*
 * Static string helpers: null becomes empty, and enum constants become their name() strings,
 * either joined by a delimiter or placed in an array.
 */
package com.vmware.daas.cloneprep.common.util;

public class StringUtil {

   public static String nullToEmpty(String string) {
      return string == null ? "" : string;
   }

   public static String enumValuesToString(final Enum<?>[] values, final String delimiter) {
      StringBuilder sb = new StringBuilder();
      for (Enum<?> value : values) {
         // The delimiter goes only between names, so A, B, C with "," gives "A,B,C"; an empty
         // array gives "".
         sb.append((sb.length() == 0 ? "" : delimiter)).append(value.name());
      }
      return sb.toString();
   }
   
   public static String [] enumValuesToStringArray (final Enum<?> [] values) {
      String [] strings = new String[values.length];
      int i = 0;
      for(Enum<?> value : values) {
         strings[i++] = value.name();
      }
      return strings;
   }
}
