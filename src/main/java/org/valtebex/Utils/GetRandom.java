package org.valtebex.Utils;

import java.security.SecureRandom;

/**
 * Random parts of the data an eID card signs.
 */
public class GetRandom {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A random number of 8 digits.
     */
    public static String getRandom() {
        return String.valueOf(10000000 + RANDOM.nextInt(90000000));
    }

    /**
     * length random letters and digits.
     */
    public static String getCharAndNumr(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
