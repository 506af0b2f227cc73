/*
 * Checks NFCReader over a plain shadow IsoDep: the device state before open, after open and after
 * close, and how sendApdu splits a reply, with the last two bytes as the status word and the rest
 * as data. Two error codes cover a reply too short to hold a status word and a command longer than
 * IsoDep's maximum transceive length.
 */
package cn.telvotec.reader.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.tech.IsoDep;

import cn.telvotec.apdu.ByteUtils;
import cn.telvotec.defines.ByteResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowIsoDep;

/** The NFC reader that carries every card APDU over IsoDep. */
@RunWith(RobolectricTestRunner.class)
public class NFCReaderTest {

    @Test
    public void splitsTheReplyIntoDataAndStatusWord() {
        IsoDep isoDep = ShadowIsoDep.newInstance();
        NFCReader reader = new NFCReader(isoDep);
        // Before openDevice the state is a nonzero code; closeDevice brings back the same code.
        assertEquals(0xE0150002L, reader.getDeviceState());
        assertEquals(0, reader.openDevice());
        assertEquals(0, reader.getDeviceState());

        ByteResult data = new ByteResult();
        ByteResult sw = new ByteResult();
        shadowOf(isoDep).setTransceiveResponse(ByteUtils.hexToBytes("0102039000"));
        assertEquals(0, reader.sendApdu(ByteUtils.hexToBytes("00B0000003"), data, sw));
        assertArrayEquals(ByteUtils.hexToBytes("010203"), data.data);
        assertArrayEquals(ByteUtils.hexToBytes("9000"), sw.data);

        shadowOf(isoDep).setTransceiveResponse(new byte[]{(byte) 0x90});
        // A one-byte reply has no room for a two-byte status word.
        assertEquals(0xE0150007L, reader.sendApdu(ByteUtils.hexToBytes("00B0000003"), data, sw));
        shadowOf(isoDep).setMaxTransceiveLength(4);
        // The 5-byte command is over the 4-byte maximum, so sendApdu fails with its own code.
        assertEquals(0xE0150004L, reader.sendApdu(ByteUtils.hexToBytes("00B0000003"), data, sw));
        assertEquals(0, reader.closeDevice());
        assertEquals(0xE0150002L, reader.getDeviceState());
    }
}
