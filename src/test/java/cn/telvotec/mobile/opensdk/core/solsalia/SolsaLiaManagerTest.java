/*
 * Wires Robolectric's secure-element shadow to an EidCard: the UICC OMAPI feature is turned on and
 * a MockApplet on reader SIM1 hands every incoming APDU to the card. SolsaLiaManager then lists
 * channels under the OMA policy, sends a GET CHALLENGE, and after release must refuse further
 * sends with an error code and message.
 */
package cn.telvotec.mobile.opensdk.core.solsalia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannel;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannelList;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDResultCode;

import devices.EidCard;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSecureElementService;
import org.robolectric.shadows.ShadowSecureElementService.MockApplet;
import org.solsalia.sdk.defines.SolsaLiaChannelSelectPolicy;

/** The OMA channel to the SIM's eID applet, on the OMAPI fake whose reader SIM1 holds the stand-in card. */
@RunWith(RobolectricTestRunner.class)
public class SolsaLiaManagerTest {

    @Test
    public void opensTheOmaChannelAndSendsGetChallenge() {
        Application app = RuntimeEnvironment.getApplication();
        // The feature is declared before the manager is created, since channels are queried
        // against this package manager.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SE_OMAPI_UICC, true);
        // The OMA service reports its connection on the calling thread.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        final EidCard card = new EidCard("123456", true, "01", 1);
        // Each APDU for this AID on SIM1 is answered by the EidCard, status word included.
        ShadowSecureElementService.addMockApplet(new MockApplet("SIM1", ByteUtils.hexToBytes("A000000003454944")) {
            @Override
            public byte[] processRequestApdu(byte[] apdu) {
                return card.transceive(apdu);
            }
        });
        SolsaLiaManager manager = SolsaLiaManager.getInstance(app);

        TeIDChannelList channels = new TeIDChannelList();
        assertEquals(TeIDResultCode.RC_00.getIndex(), manager.queryChannels(SolsaLiaChannelSelectPolicy.CH_OMA, channels));
        // Under the OMA policy exactly one channel, CH_OMA, is reported.
        assertEquals(Collections.singletonList(TeIDChannel.CH_OMA), channels.channels);
        StringResult challenge = new StringResult();
        // Le 08 asks for 8 bytes; the reply comes back as hex, so 16 characters, with no status
        // word in the data.
        assertEquals(TeIDResultCode.RC_00.getIndex(), manager.sendApdu(ByteUtils.hexToBytes("0084000008"), challenge));
        assertEquals(16, challenge.data.length());

        manager.release();
        // After release the same send returns RC_03 with an error message rather than throwing.
        assertEquals(TeIDResultCode.RC_03.getIndex(), manager.sendApdu(ByteUtils.hexToBytes("0084000008"), challenge));
        assertEquals("通道未打开", manager.getErrorMessage());
    }
}
