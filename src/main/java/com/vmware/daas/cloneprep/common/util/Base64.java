package com.vmware.daas.cloneprep.common.util;

/**
 * Base64 helpers used by SslUtil and Util; they hand on to java.util.Base64.
 */
public final class Base64 {

   private Base64() {
   }

   public static byte[] encode(byte[] data) {
      return java.util.Base64.getEncoder().encode(data);
   }

   public static byte[] decode(byte[] data) {
      // The MIME decoder skips line breaks, so output of encodeToString decodes whatever line
      // length was used.
      return java.util.Base64.getMimeDecoder().decode(data);
   }

   /**
    * Encodes to a string with a line break after every lineBreaksAt characters
    * (no line breaks when lineBreaksAt is 0 or less).
    */
   public static String encodeToString(byte[] data, int lineBreaksAt) {
      if (lineBreaksAt <= 0) {
         return java.util.Base64.getEncoder().encodeToString(data);
      }
      // The MIME encoder rounds lineBreaksAt down to a multiple of 4, so 65 gives 64-character
      // lines and 1 to 3 give no breaks. No separator follows the last line.
      return java.util.Base64.getMimeEncoder(lineBreaksAt, new byte[] {'\n'}).encodeToString(data);
   }
}
