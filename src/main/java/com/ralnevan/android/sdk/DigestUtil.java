package com.ralnevan.android.sdk;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class DigestUtil {
    /**
     * Converts the given byte array into a hex string representation.
     * 
     * @param data
     * @return hex string
     */
    public static String toHex(byte[] data, int offset, int len) {
        // Each byte becomes two uppercase digits, high nibble first. For example, 0x3C becomes
        // "3C".
        char[] lookup = new char[] { '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', };
        int c = offset + len; // stopping condition

        StringBuffer out = new StringBuffer();

        for (int j = offset; j < c; j++) {
            // The mask before the shift keeps negative bytes inside 0..15, so byte -1 gives "FF".
            char nibble1 = lookup[ (data[j] & 0xF0) >> 4];
            char nibble2 = lookup[ (data[j] & 0x0F)];

            out.append(nibble1).append(nibble2);
        }

        return out.toString();
    }

    /**
     * Convenience method that computes the SHA-1 and return the output as the
     * hex string.
     * 
     * @param input
     * @return hex string
     * @throws NoSuchAlgorithmException
     */
    public static String sha1Hex(String input) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");

        sha1.update(input.getBytes());

        // A SHA-1 digest is 20 bytes, so the result is always 40 hex characters.
        return toHex(sha1.digest(), 0, sha1.getDigestLength());
    }

}
