package com.vmware.daas.cloneprep.common.util;

import org.apache.xerces.util.XMLChar;

/**
 * Utils class for XML related stuff.
 */

public class XmlUtils {
  /**
   * Exclude invalid xml chars from the message.
   * @param message the message input to be excluded from
   * @return the message string with invalid xml chars excluded
   */
  public static final String excludeInvalidXMLChars(String message) {
    // Null is returned unchanged.
    if (message == null) {
      return message;
    }

    char ch[] = message.toCharArray();
    StringBuilder builder = new StringBuilder(ch.length);
    for (char c : ch) { // NOSONAR
      // Each UTF-16 char is tested on its own, and rejected chars are dropped. The kept chars stay
      // in order.
      if (XMLChar.isValid(c)) {
        builder.append(c);
      }
    }
    return builder.toString();
  }
}
