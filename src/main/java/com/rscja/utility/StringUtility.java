/*
 * Static helpers that turn byte replies into ints and chars.
 */
package com.rscja.utility;

/**
 * Conversions of the byte replies that the device's native library returns.
 */
public class StringUtility {

    public static boolean DEBUG = false;
    public static final String TAG = "DeviceAPI_";

    /**
     * Four bytes, most significant first, to an int.
     */
    public static int bytesToInt(byte[] bytes) {
        // Big-endian and needs at least four bytes: {0,0,1,2} gives 258, and {-1,-1,-1,-1} gives
        // -1.
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16)
                | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }

    /**
     * The first len bytes, each as one char.
     */
    public static char[] bytesTochars(byte[] bytes, int len) {
        // A len beyond bytes.length throws; & 0xFF makes byte -1 char 255, not a negative value.
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = (char) (bytes[i] & 0xFF);
        }
        return chars;
    }
}
