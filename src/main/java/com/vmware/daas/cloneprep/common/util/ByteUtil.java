package com.vmware.daas.cloneprep.common.util;

/**
 * Utility to work with byte
 */
public class ByteUtil {

    /**
     * Convert a byte array to an upper-case hex string
     * @param byteArray
     * @return hex characters in string format
     */
    public static String byteArrayToHexString(byte[] byteArray) {
        // Masking with 0xFF turns a negative byte into 0..255, so the right shift yields the high
        // nibble without sign bits. For example, (byte) 0xAB becomes 171 and then "AB". An empty
        // array gives "".
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexValue = new char[byteArray.length * 2];

        for (int i = 0; i < byteArray.length; i++) {
            int currentByte = byteArray[i] & 0xFF;
            hexValue[i * 2 + 1] = hexArray[currentByte & 0x0F];
            hexValue[i * 2] = hexArray[currentByte >> 4];
        }

        return String.valueOf(hexValue);
    }
}
