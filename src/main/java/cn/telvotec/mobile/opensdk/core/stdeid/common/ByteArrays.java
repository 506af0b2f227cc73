/*
 * Prepares byte arrays for block ciphers: expandKey builds a 24-byte key from a 16-byte one, and
 * pad extends data to a block boundary with a 0x80 byte and then zeros.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.common;

import cn.telvotec.mobile.opensdk.core.common.ByteUtils;

import java.util.ArrayList;

public class ByteArrays {
    /**
     * The result is bytes 0-15 followed by bytes 0-7 again, the K1 K2 K1 layout of a two-key
     * triple-DES key. A null key, or any length but 16, gives null.
     */
    public static byte[] expandKey(byte[] key) {
        if (key == null || key.length != 16) {
            return null;
        }

        int expectedKeyLenInBytes = 24;

        byte[] expandedKey = new byte[expectedKeyLenInBytes];
        java.util.Arrays.fill(expandedKey, (byte) 0);
        System.arraycopy(key, 0, expandedKey, 0, 16);
        System.arraycopy(key, 0, expandedKey, 16, 8);

        return expandedKey;
    }

    /**
     * Example: 13 bytes with alignment 8 get 0x80 0x00 0x00 appended, giving 16. Aligned input
     * comes back as the same array unless forcePadding adds a whole block, which is 0x80 and seven
     * zeros for alignment 8.
     */
    public static byte[] pad(byte[] array, int alignment, boolean forcePadding) {
        int size = array.length;
        int remainder = size % alignment;

        // from here on, remainder holds the number of padding bytes
        if (0 == remainder) {
            if (!forcePadding) {
                return array;
            } else {
                remainder = alignment;
            }
        } else {
            remainder = alignment - remainder;
        }

        ArrayList<Byte> byteList = new ArrayList<Byte>();

        for (int i = 0; i < size; i++) {
            byteList.add(array[i]);
        }

        if (0 != remainder) {
            byteList.add((byte) 0x80);
        }

        for (int i = 0; i < remainder - 1; i++) {
            byteList.add((byte) 0);
        }

        return ByteUtils.toByteArray(byteList);
    }
}
