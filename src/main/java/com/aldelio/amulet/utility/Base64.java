package com.aldelio.amulet.utility;

/**
 * Base64 for upload bodies: one line, no line breaks, standard alphabet with padding.
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
