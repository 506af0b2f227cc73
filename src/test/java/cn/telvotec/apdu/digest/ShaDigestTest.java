package cn.telvotec.apdu.digest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.telvotec.apdu.ByteUtils;

import org.junit.Test;

/** The SHA-1 and SHA-256 digests that an RSA eID signature covers, against FIPS 180's "abc" vectors. */
public class ShaDigestTest {

    @Test
    public void hashesAbc() {
        Sha1Digest sha1 = new Sha1Digest();
        assertTrue(sha1.init());
        sha1.update("abc".getBytes());
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", ByteUtils.toHex(sha1.digest()));
        Sha256Digest sha256 = new Sha256Digest();
        assertTrue(sha256.init());
        sha256.update("abc".getBytes());
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
                ByteUtils.toHex(sha256.digest()));
    }
}
