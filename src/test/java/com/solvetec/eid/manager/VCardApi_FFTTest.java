package com.solvetec.eid.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvetec.eid.bean.Result;
import com.solvetec.eid.constant.ChannelType;
import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import com.solvetec.eid.utils.FCharUtils;

import devices.EidCard;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSecureElementService;
import org.robolectric.shadows.ShadowSecureElementService.MockApplet;

/** The SIM's eID applet through VCardApi_FFT, on the OMAPI fake whose reader SIM1 holds the stand-in card. */
@RunWith(RobolectricTestRunner.class)
public class VCardApi_FFTTest {
    private static final String AID = "A000000003454944";

    private final VCardApi_FFT api = VCardApi_FFT.getInstance(RuntimeEnvironment.getApplication());

    /** Calls openChannel off the main thread, where the OMA service reports its connection. */
    private ArrayList<ChannelType> openChannel() throws Exception {
        FutureTask<ArrayList<ChannelType>> task = new FutureTask<>(new Callable<ArrayList<ChannelType>>() {
            @Override
            public ArrayList<ChannelType> call() {
                return api.openChannel(AID);
            }
        });
        new Thread(task).start();
        while (!task.isDone()) {
            // The clock moves too: the wrapper's wait ends on it should the wake-up come before the wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return task.get();
    }

    @After
    public void release() {
        api.closeChannel();
        api.releaseChannel();
    }

    @Test
    public void opensTheSimAppletAndSendsTheCommandsOfItsFilter() throws Exception {
        final EidCard card = new EidCard("123456", true, "01", 1);
        MockApplet applet = new MockApplet("SIM1", ByteUtils.hexToBytes(AID)) {
            @Override
            public byte[] processRequestApdu(byte[] apdu) {
                super.processRequestApdu(apdu);
                return card.transceive(apdu);
            }
        };
        ShadowSecureElementService.addMockApplet(applet);

        assertEquals(Collections.singletonList(ChannelType.OMA), openChannel());
        assertArrayEquals(card.transceive(ByteUtils.hexToBytes("00A40400" + FCharUtils.hexStr2LV(AID))),
                api.getOpenChannelResponse(ChannelType.OMA));
        assertEquals("9000", api.sendApdu(ChannelType.OMA, ByteUtils.hexToBytes("00A40000024000")).getMessage());
        // The ability file holds the id carrier at bytes 8 to 15.
        Result read = api.sendApdu(ChannelType.OMA, ByteUtils.hexToBytes("00B0000808"));
        assertEquals(ByteUtils.toHex(card.getIdCarrier()) + "9000", read.getMessage());

        Result challenge = api.sendApdu(ChannelType.OMA, ByteUtils.hexToBytes("0084000008"));
        assertFalse(challenge.isFlag());
        assertEquals("sendDataApdu: 指令格式错误-->0084000008", api.getErrorInfo());
        // The applet's SELECT, the file's SELECT and the READ BINARY reached the card, the GET CHALLENGE did not.
        assertEquals(3, applet.getAdpuRequests().size());
    }

    @Test
    public void aSimWithoutTheAppletGivesNoChannel() throws Exception {
        ShadowSecureElementService.addMockApplet(new MockApplet("SIM1", ByteUtils.hexToBytes("A0000001515350")));

        assertNull(openChannel());
        assertEquals("openChannel: SIM卡中没有eID应用-->" + AID, api.getErrorInfo());
    }
}
