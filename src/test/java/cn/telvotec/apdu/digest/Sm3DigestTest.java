/*
 * Checks Sm3Digest, and the SDK's own Sm3Digest class, against the standard SM3 test vectors.
 */
package cn.telvotec.apdu.digest;

import static org.junit.Assert.assertEquals;

import cn.telvotec.apdu.ByteUtils;
import org.junit.Test;

/** The SM3 digest that the eID signature hashes its challenge with, against GB/T 32905's vectors. */
public class Sm3DigestTest {

    /**
     * Expected digest of abc, shared by both tests.
     */
    private static final String ABC = "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0";

    /**
     * Resets, feeds all the data at once and writes the 32-byte digest. The hex is lowercased
     * because toHex writes uppercase.
     */
    private static String sm3(byte[] data) {
        Sm3Digest digest = new Sm3Digest();
        digest.reset();
        digest.update(data);
        byte[] out = new byte[32];
        digest.doFinal(out);
        return ByteUtils.toHex(out).toLowerCase();
    }

    @Test
    public void hashesTheStandardVectors() {
        assertEquals(ABC, sm3("abc".getBytes()));
        StringBuilder sixtyFour = new StringBuilder();
        // Sixteen times abcd is 64 bytes, one full block, so the padding needs a second block.
        for (int i = 0; i < 16; i++) sixtyFour.append("abcd");
        assertEquals("debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732",
                sm3(sixtyFour.toString().getBytes()));
    }

    /**
     * Both classes must give the abc digest straight after construction. The SDK class ends with
     * finish instead of doFinal, writing into the same buffer.
     */
    @Test
    public void aNewDigestHashesWithoutAResetFirst() {
        byte[] out = new byte[32];
        Sm3Digest digest = new Sm3Digest();
        digest.update("abc".getBytes());
        digest.doFinal(out);
        assertEquals(ABC, ByteUtils.toHex(out).toLowerCase());
        cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.Sm3Digest sdkDigest =
                new cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.Sm3Digest();
        sdkDigest.update("abc".getBytes());
        sdkDigest.finish(out);
        assertEquals(ABC, ByteUtils.toHex(out).toLowerCase());
    }
}
