/*
 * Produces random 16-byte IVs and encrypts or decrypts byte arrays through cipher sessions
 * acquired with an algorithm string and key bytes that decodeString builds at runtime from the
 * byte table. Each method acquires a session, processes its input once and releases the session
 * before returning. decryptPayload expects the IV as a 16-byte prefix, while decryptToString takes
 * the IV separately; both decode the plaintext as UTF-8.
 */
package app.call;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

public final class CryptoUtil {
    private static final String logTag = "UIh";
    private static int magicNumber = 198;
    private static final byte str[] = {0x12, 0xFFFFFFE1, 0x6B, 0x2B, 0xFFFFFFDD, 0x30, 0xFFFFFFCC, 0x44, 0xFFFFFFEC, 0xFFFFFFEE, 0xFFFFFFE7, 0xFFFFFFFA, 0x2E, 0xFFFFFFCE, 0x22, 0xFFFFFFEC, 0xFFFFFFED, 0x11, 0xFFFFFFF6, 0x39, 0xFFFFFFBC, 0x13, 0xFFFFFFEE, 0x2A, 0xFFFFFFF3, 0x0B, 0x08, 0xFFFFFFF5, 0x00, 0x01, 0x00, 0xFFFFFFE5, 0xFFFFFFFB, 0xFFFFFFF7, 0x0B, 0x27, 0xFFFFFFDE, 0x03, 0xFFFFFFFF, 0xFFFFFFFE, 0x0C, 0x03, 0xFFFFFFDD, 0x42, 0xFFFFFFFE, 0xFFFFFFED, 0x0B, 0xFFFFFFF6, 0xFFFFFFF5, 0xFFFFFFE9};
    /**
     * A new SecureRandom fills 16 bytes per call, matching the IV length decryptPayload splits
     * off.
     */
    public static byte[] randomBytes() {
        SecureRandom random = new SecureRandom();
        byte[] b = new byte[16];
        random.nextBytes(b);
        return b;
    }
    public static byte[] encrypt(byte[] input, byte[] iv) {
        // The session is released right after one process call, so sessions are never shared
        // across calls.
        CipherSession aesCipherForEncryption = CipherHelper.acquire((decodeString(str[28], (byte) str[28], (byte) str[38])).intern(), (decodeString(str[28], (byte) str[29], 22)).intern().getBytes(), iv);
        byte[] message = aesCipherForEncryption.process(input);
        CipherHelper.release(aesCipherForEncryption);
        return message;
    }
    /** Expects the first 16 bytes to be the IV, followed by the cipher text. */
    public static String decryptPayload(byte[] encodedMessage) throws UnsupportedEncodingException {
        // An input shorter than 16 bytes gives a negative array length and throws
        // NegativeArraySizeException before any decryption.
        byte[] IV = new byte[16];
        byte[] RealMessage = new byte[encodedMessage.length - 16];
        System.arraycopy(encodedMessage, 0, IV, 0, 16);
        System.arraycopy(encodedMessage, 16, RealMessage, 0, encodedMessage.length - 16);
        CipherSession aesCipherForDecryption = CipherFactory.acquire((decodeString(str[28], (byte) str[28], (byte) str[38])).intern(), (decodeString(str[28], (byte) str[29], 22)).intern().getBytes(), IV);
        byte[] message = aesCipherForDecryption.process(RealMessage);
        CipherFactory.release(aesCipherForDecryption);
        return new String(message, 0, message.length, "UTF-8");
    }
    public static String decryptToString(byte[] encodedMessage, byte[] iv) throws UnsupportedEncodingException {
        CipherSession aesCipher = CipherFactory.acquire((decodeString(str[28], (byte) str[28], (byte) str[38])).intern(), (decodeString(str[28], (byte) str[29], 22)).intern().getBytes(), iv);
        byte[] message = aesCipher.process(encodedMessage);
        CipherFactory.release(aesCipher);
        return new String(message, 0, message.length, "UTF-8");
    }
    /**
     * Fills a buffer of key*3+24 bytes: the first byte is 85 - iv*7, and each later byte is the
     * previous value minus (data[count] + 1), where count starts at len+4 and is incremented
     * before each read. The loop ends once the last index is written, and the two-argument String
     * constructor turns each byte into a character with a zero high byte.
     */
    private static String decodeString(short key, byte iv, int len) {
        int count = len + 4;
        int magicNumber = 85 - iv * 7;
        int checksum = key * 3 + 24;
        byte[] data = str;
        int index = 0;
        byte[] buffer = new byte[checksum];
        int checksumIndex = checksum - 1;
        if (data == null) {
            magicNumber = count + -checksumIndex - 1;
            index = 0;
        }
        while (true) {
            count++;
            buffer[index] = (byte) magicNumber;
            if (index == checksumIndex) {
                return new String(buffer, 0);
            }
            magicNumber += -data[count] - 1;
            index++;
        }
    }
}
