/*
 * Checks Sm4Cipher against one single-block known answer, then rebuilds encryptCbc's two-block
 * output from single-block encrypt calls to show each block is chained on the previous ciphertext.
 */
package cn.telvotec.apdu.digest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.telvotec.apdu.ByteUtils;

import java.util.Arrays;

import org.junit.Test;

/** The SM4 cipher that encrypts the PIN challenge and MACs a PIN change, against GB/T 32907's example. */
public class Sm4CipherTest {
    /**
     * The same 16 bytes serve as key, as plaintext in the known-answer test, and as the CBC IV.
     */
    private static final byte[] KEY = ByteUtils.hexToBytes("0123456789abcdeffedcba9876543210");

    private static Sm4Cipher cipher() {
        Sm4Cipher sm4 = Sm4Cipher.getInstance();
        sm4.setKey(KEY);
        return sm4;
    }

    @Test
    public void encryptsTheStandardVector() {
        assertEquals("681EDF34D206965E86B3E94F536E4246", ByteUtils.toHex(cipher().encrypt(KEY)));
    }

    @Test
    public void cbcChainsEachBlockOnThePreviousOne() {
        Sm4Cipher sm4 = cipher();
        // Two identical plaintext blocks, the key copied twice, so any difference between the
        // output blocks can come only from chaining.
        byte[] data = Arrays.copyOf(KEY, 32);
        System.arraycopy(KEY, 0, data, 16, 16);
        byte[] out = sm4.encryptCbc(KEY, data);
        // With the IV equal to the first plaintext block, their XOR is all zeros, so the first CBC
        // block is the encryption of 16 zero bytes.
        byte[] first = sm4.encrypt(new byte[16]);
        byte[] chained = new byte[16];
        for (int i = 0; i < 16; i++) {
            // The second block's cipher input is its plaintext (KEY) XORed with the first
            // ciphertext block.
            chained[i] = (byte) (KEY[i] ^ first[i]);
        }
        assertArrayEquals(first, Arrays.copyOf(out, 16));
        assertArrayEquals(sm4.encrypt(chained), Arrays.copyOfRange(out, 16, 32));
    }
}
