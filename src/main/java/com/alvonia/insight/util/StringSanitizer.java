/*
 * Small string helpers: dropping null and empty entries from an array, removing control
 * characters, stripping one pair of surrounding quotes, and masking a value by anonymization
 * level.
 */
package com.alvonia.insight.util;

import com.alvonia.insight.enums.AnonymizationLevel;

import java.util.ArrayList;

public class StringSanitizer {

    private static final String TAG = "h";

    public static String[] removeEmpty(String[] input) {
        ArrayList<String> result = new ArrayList<>();

        for (String s : input) {
            if (s == null)
                continue;

            if (s.length() == 0)
                continue;

            result.add(s);
        }

        String[] arr = new String[result.size()];

        return result.toArray(arr);
    }

    public static String stripControlChars(String s) {
        if (s == null)
            return "";

        // Characters 0x00 to 0x1F, which include tab and newline, are removed before trimming;
        // null becomes an empty string.
        return s.replaceAll("[\\x00-\\x1F]", "").trim();
    }

    public static String unquote(String s) {
        // A single character is returned as is, so a lone quote is not taken as both the opening
        // and the closing quote.
        if (s.length() <= 1)
            return s;

        if (s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }

        return s;
    }

    public static String anonymize(String s, AnonymizationLevel level) {
        if (s == null) {
            s = "";
        }

        // Anonymized keeps all but the last three characters, so "abcdef" gives "abc***" and three
        // or fewer characters give "***". Full returns the input, and any other level returns an
        // empty string.
        switch (level) {
            case Anonymized:
                if (s.length() > 3) {
                    return s.substring(0, s.length() - 3) + "***";
                } else
                    return "***";

            case Full:
                return s;

            default:
                return "";
        }
    }
}
