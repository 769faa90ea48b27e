/*
 * Produces a hex digest, via DigestUtil, of the installation id followed by the decimal TimeInfo
 * timestamp; null or empty inputs, or a digest that comes back null, give null.
 */
package com.alvonia.insight.util;

import com.alvonia.insight.crypto.digest.DigestUtil;
import com.alvonia.insight.data.TimeInfo;

import java.io.UnsupportedEncodingException;

public class TimestampHasher {
    public static String computeHash(TimeInfo ti, String installationId) {
        if (ti == null || installationId == null)
            return null;

        if (installationId.length() == 0)
            return null;

        // The parts are joined as text: id "ab" and TimestampMillis 1500 give "ab1500" before
        // UTF-8 encoding.
        String s = installationId + ti.TimestampMillis;

        byte[] hash = null;

        try {
            hash = DigestUtil.digest(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (hash == null)
            return null;

        return HexEncoder.toHex(hash);
    }
}
