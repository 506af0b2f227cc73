/*
 * Wraps a SHA-1 MessageDigest that init creates, returning false if no provider has it. Until then
 * update does nothing and finish returns null. finish returns the 20-byte digest, and because
 * digest() resets the engine, the object is ready for the next message.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.common.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Digest {
    MessageDigest digest;

    public Sha1Digest() {
        digest = null;
    }

    public boolean init() {
        try {
            if (digest == null) {
                digest = MessageDigest.getInstance("SHA-1");
            }
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
        return true;
    }

    public void update(byte[] input) {
        if (digest != null) {
            digest.update(input);
        }
    }

    public byte[] finish() {
        if (digest != null) {
            return digest.digest();
        }

        return null;
    }
}
