package com.unicom.push.shell.utils;

/**
 * Base64 of the push messages' custom payloads.
 */
public class Base64 {

    public static byte[] decode(String text) {
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }
}
