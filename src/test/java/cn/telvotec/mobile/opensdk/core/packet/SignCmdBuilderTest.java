/*
 * Builds server sign commands byte by byte with signCmd and checks how SignCmdBuilder.parseSignCmd
 * accepts them, exposing relation id, APDU or text, or rejects them with a message.
 * TeIDSignEngineTest reuses signCmd and RELATION_ID, so this layout must match what the parser
 * reads.
 */
package cn.telvotec.mobile.opensdk.core.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's sign command as the eID engine reads it. */
@RunWith(RobolectricTestRunner.class)
public class SignCmdBuilderTest {
    /**
     * 32 ASCII characters, filling the 32-byte relation-id field exactly, so the parser should
     * hand it back unchanged.
     */
    public static final String RELATION_ID = "0123456789abcdef0123456789ABCDEF";

    /** Version, chat type, 32-byte relation id, the count n, an n-byte little-endian length, payload. */
    public static String signCmd(int version, int type, byte[] length, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(version);
        out.write(type);
        out.write(RELATION_ID.getBytes(StandardCharsets.UTF_8), 0, 32);
        // The count byte is the length array's size; an empty array writes a count of 0, which one
        // rejection case uses.
        out.write(length.length);
        out.write(length, 0, length.length);
        out.write(payload, 0, payload.length);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Test
    public void readsTheApduOfAWalletCommandWithALittleEndianLength() {
        byte[] payload = new byte[259];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) i;
        }
        SignCmdBuilder builder = new SignCmdBuilder();
        // Length bytes 03 01 read little-endian give 0x0103 = 259, the payload size; the APDU
        // comes back as hex, 259 × 2 = 518 characters, and since (byte) i wraps at 256 the payload
        // ends FF 00 01 02.
        assertTrue(builder.parseSignCmd(4, signCmd(1, 4, new byte[]{0x03, 0x01}, payload)));
        assertEquals(RELATION_ID, builder.getRelationId());
        assertEquals(518, builder.getOmaApdu().length());
        assertTrue(builder.getOmaApdu().startsWith("000102"));
        assertTrue(builder.getOmaApdu().endsWith("FF000102"));
        // A successful parse leaves the message empty.
        assertEquals("", builder.getMessage());
    }

    @Test
    public void readsTheTextToSignOfAnNfcCommand() {
        byte[] text = "1600000000:8841:a1B2c3".getBytes(StandardCharsets.UTF_8);
        SignCmdBuilder builder = new SignCmdBuilder();
        // Chat type 1 with a one-byte length: the payload comes back as text to sign, not as an
        // APDU.
        assertTrue(builder.parseSignCmd(1, signCmd(1, 1, new byte[]{(byte) text.length}, text)));
        assertEquals(RELATION_ID, builder.getRelationId());
        assertEquals("1600000000:8841:a1B2c3", builder.getDataToSign());
    }

    @Test
    public void rejectsACommandThatIsNotBase64() {
        SignCmdBuilder builder = new SignCmdBuilder();
        assertFalse(builder.parseSignCmd(4, "AQQAA"));
        // A Base64 decode failure has its own message.
        assertEquals("signCmd不是有效的Base64", builder.getMessage());
    }

    @Test
    public void rejectsMalformedCommands() {
        byte[] apdu = {0x00, (byte) 0x88, 0x00, 0x00};
        // Each row holds the chatType passed to the parser, the command, and the expected message:
        // an unaccepted chatType, 33 bytes against a header of 1 + 1 + 32 + 1 = 35, version 2,
        // type 9, no length bytes, a length of 0, and a length of 5 over a 4-byte APDU.
        String[][] cases = {
                {"255", signCmd(1, 4, new byte[]{4}, apdu), "chatType无效"},
                {"4", Base64.getEncoder().encodeToString(new byte[33]), "signCmd长度不够"},
                {"4", signCmd(2, 4, new byte[]{4}, apdu), "signCmd的版本不支持"},
                {"4", signCmd(1, 9, new byte[]{4}, apdu), "signCmd的通信类型不支持"},
                {"4", signCmd(1, 4, new byte[0], apdu), "签名指令包长度值的字节数无效"},
                {"4", signCmd(1, 4, new byte[]{0}, apdu), "签名指令包长度值无效"},
                {"4", signCmd(1, 4, new byte[]{5}, apdu), "signCmd长度不够"},
        };
        for (String[] c : cases) {
            // A new builder per case, so a message left by an earlier case cannot satisfy the
            // check.
            SignCmdBuilder builder = new SignCmdBuilder();
            assertFalse(c[2], builder.parseSignCmd(Integer.parseInt(c[0]), c[1]));
            assertEquals(c[2], builder.getMessage());
        }
    }
}
