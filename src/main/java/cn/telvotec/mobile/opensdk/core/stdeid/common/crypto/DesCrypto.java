/*
 * Computes a 4-byte DES MAC over 8-byte blocks, and wraps the javax.crypto Cipher for single-shot
 * encryption and decryption. desMac chains blocks CBC-style through encrypt with the left key
 * half. For a 16-byte key it then decrypts with the right half and encrypts with the left, the
 * retail MAC pattern. The MAC bytes are appended to the caller's list.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.common.crypto;

import android.annotation.SuppressLint;

import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.common.DebugLog;

import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DesCrypto {
    /**
     * The IV needs at least 8 bytes, and the key length must be a non-zero multiple of 8, or
     * nothing is appended. Only whole 8-byte blocks are chained, so a trailing partial block is
     * never read; pad the data first, for example with ByteArrays.pad. Keys of 8 or 24 bytes yield
     * the first 4 bytes of the plain CBC result.
     */
    public static void desMac(byte[] IV, byte[] ptInputData, byte[] key, ArrayList<Byte> Macdata) {
        int ptLen = ptInputData.length;
        int keyLen = key.length;

        if (IV.length == 0 || ptLen == 0 || keyLen == 0 || keyLen % 8 != 0) {
            DebugLog.debug("perform - params are NOT valid!");
            return;
        }

        ArrayList<Byte> keyL = new ArrayList<Byte>();
        ArrayList<Byte> keyR = new ArrayList<Byte>();

        for (int i = 0; i < 8; i++) {
            keyL.add(key[i]);
        }

        if (keyLen >= 16) {
            for (int i = 8; i < 16; i++) {
                keyR.add(key[i]);
            }
        }

        ArrayList<Byte> tmpData0 = new ArrayList<Byte>();
        ArrayList<Byte> tmpData1 = new ArrayList<Byte>();

        // chaining starts from the IV
        for (int i = 0; i < 8; i++) {
            tmpData0.add(IV[i]);
        }

        byte[] tempData = ByteUtils.toByteArray(keyL);

        // Each pass XORs the running value with the next block and encrypts it with keyL, so after
        // the loop tmpData0 holds the last CBC block.
        for (int loop = 0; loop < ptInputData.length / 8; loop++) {
            tmpData1.clear();
            for (int i = 0; i < 8; i++) {
                int index = loop * 8 + i;
                tmpData1.add((byte) (tmpData0.get(i) ^ ptInputData[index]));
            }

            tmpData0 = ByteUtils.toByteList(encrypt(tempData, ByteUtils.toByteArray(tmpData1), "DES", "/ECB/NoPadding"));
        }

        // final decrypt/encrypt step with the right and left key halves
        if (keyLen == 16) {
            tmpData0 = ByteUtils.toByteList(decrypt(ByteUtils.toByteArray(keyR), ByteUtils.toByteArray(tmpData0), "DES",
                    "/ECB/NoPadding"));
            tmpData0 = ByteUtils.toByteList(encrypt(ByteUtils.toByteArray(keyL), ByteUtils.toByteArray(tmpData0), "DES",
                    "/ECB/NoPadding"));

            for (int i = 0; i < 4; i++) {
                Macdata.add(tmpData0.get(i));
            }
        } else {
            for (int i = 0; i < 4; i++) {
                Macdata.add(tmpData0.get(i));
            }
        }
    }

    /**
     * The transformation is algorithm plus config, so "DES" and "/ECB/NoPadding" give
     * "DES/ECB/NoPadding". Any failure is logged and yields null, such as a wrong key size or
     * input that is not a whole number of blocks under NoPadding.
     */
    @SuppressLint ("TrulyRandom")
    public static byte[] encrypt(byte[] raw, byte[] clear, String algorithm, String config) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm + config);
            SecretKeySpec skeySpec = new SecretKeySpec(raw, algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            return cipher.doFinal(clear);
        } catch (Exception e) {
            DebugLog.debug(e.getMessage());
        }
        return null;
    }

    /**
     * Same steps as encrypt, in decrypt mode; any failure is logged and yields null.
     */
    public static byte[] decrypt(byte[] raw, byte[] encrypted, String algorithm, String config) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm + config);
            SecretKeySpec skeySpec = new SecretKeySpec(raw, algorithm);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            return cipher.doFinal(encrypted);
        } catch (Exception e) {
            DebugLog.debug(e.getMessage());
        }
        return null;
    }
}
