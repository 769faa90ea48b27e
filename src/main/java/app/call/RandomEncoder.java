/*
 * Turns text into an encoded string by putting the Base64 of its UTF-8 bytes between two runs of
 * random letters and digits, each of the requested length, then reversing the whole string.
 * Getting the text back means reversing it, dropping that many characters from each end and
 * decoding the Base64.
 */
package app.call;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Random;

public final class RandomEncoder {

    /**
     * Builds the string recursively, one character per call, so the length must be non-negative
     * and the recursion stops only at 0.
     */
    public static String randomPadding(int length) {
        if (length == 0) {
            return "";
        }
        String thisId = "";

        int rand = new Random().nextInt(3);
        if (rand == 0) {
            // Picks one of three classes with equal chance: a digit 0 to 8, a lowercase letter
            // from 97 ('a') to 119 ('w'), or an uppercase letter from 65 ('A') to 87 ('W').
            thisId += new Random().nextInt(9);
        } else if (rand == 1) {
            thisId += Character.toString((char) (new Random().nextInt(23) + 97));
        } else {
            thisId += Character.toString((char) (new Random().nextInt(23) + 65));
        }
        return thisId + randomPadding(length - 1);
    }

    public static String encodeString(String txt, int randomPadding) throws UnsupportedEncodingException {
        // Base64.DEFAULT inserts line breaks in long output and ends with a newline, so after
        // reversal the result starts with padding characters preceded by that newline.
        String id = randomPadding(randomPadding) +
                (Base64.encodeToString((txt).getBytes("UTF-8"), Base64.DEFAULT)) +
                randomPadding(randomPadding);

        // The concatenation is never null, so only an empty result from empty text and zero
        // padding reaches the else branch.
        if (id != null && !id.equals("")) {
            return new StringBuilder(id).reverse().toString();
        } else {
            return "";
        }
    }
}
