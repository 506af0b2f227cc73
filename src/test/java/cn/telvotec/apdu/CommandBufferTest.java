/*
 * Unit tests that check the bytes CommandBuffer builds for each command layout, and the ByteUtils
 * conversions between bytes, numbers and hex.
 */
package cn.telvotec.apdu;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

/** The APDU layouts the card commands are built with, and the byte conversions their replies go through. */
public class CommandBufferTest {

    /**
     * Compares whole commands as uppercase hex strings.
     */
    private static String apdu(CommandBuffer cmd) {
        return ByteUtils.toHex(cmd.getBuffer());
    }

    @Test
    public void buildsHeaderLcDataAndLe() {
        ArrayList<Byte> aid = ByteUtils.toByteList(ByteUtils.hexToBytes("A000000003454944"));
        // Lc is the one-byte data length: the 16 hex digits make 8 bytes, so Lc is 08.
        ArrayList<Byte> lc = ByteUtils.intToByteList(aid.size(), 1);

        CommandBuffer select = new CommandBuffer(4096);
        select.setCommandLists((byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00, lc, aid);
        assertEquals("00A4040008A000000003454944", apdu(select));

        CommandBuffer sign = new CommandBuffer(4096);
        sign.setCommandFromHeaderWithTrailer(ByteUtils.hexToBytes("804E0000"), lc, aid, (byte) 0x00);
        // Same header, Lc and data as above, with the trailer byte 00 appended last.
        assertEquals("804E000008A00000000345494400", apdu(sign));

        CommandBuffer hash = new CommandBuffer(4096, CommandBuffer.CardType.EID_SMART_CARD);
        hash.setCommandDataList((byte) 0x80, (byte) 0xC4, (byte) 0x02, (byte) 0x01, new byte[]{4},
                ByteUtils.toByteList(ByteUtils.hexToBytes("C1021234")));
        // setCommandDataList takes Lc as a ready byte array, here 04 for the four data bytes.
        assertEquals("80C4020104C1021234", apdu(hash));

        CommandBuffer read = new CommandBuffer(4096, CommandBuffer.CardType.EID_TF);
        read.setCommandData((byte) 0x00, (byte) 0xB0, (byte) 0x01, (byte) 0x2C, new byte[]{(byte) 0xF0});
        // For EID_TF, the expected bytes start with two extra zero bytes before the header
        // 00B0012C and the final F0.
        assertEquals("000000B0012CF0", apdu(read));
    }

    @Test
    public void convertsStatusWordsAndFields() {
        // Two bytes read big-endian give 0x63C2, while bytesToIntLittle reads the low byte first,
        // so 34 12 gives 0x1234.
        assertEquals(0x63C2, ByteUtils.bytesToIntBig(new byte[]{0x63, (byte) 0xC2}));
        assertEquals((short) 0x0103, ByteUtils.bytesToShort(new byte[]{0x01, 0x03}));
        assertEquals(0x1234, ByteUtils.bytesToIntLittle(new byte[]{0x34, 0x12}));
        assertEquals("0E02", ByteUtils.toHex(ByteUtils.toByteArray(ByteUtils.intToByteList(0x0E02, 2))));
        // The two bytes 01 02 come back reversed as 02 01.
        assertEquals("0201", ByteUtils.toHex(ByteUtils.toByteArray(ByteUtils.toReversedByteList(new byte[]{1, 2}, 2))));
        // Lowercase hex is accepted, and toHex writes uppercase.
        assertEquals("00FF7F", ByteUtils.toHex(ByteUtils.hexToBytes("00ff7f")));
    }
}
