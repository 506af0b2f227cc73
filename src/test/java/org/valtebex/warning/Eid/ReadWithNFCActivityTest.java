package org.valtebex.warning.Eid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.widget.EditText;
import devices.EidCard;
import devices.ShadowCardIsoDep;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class ReadWithNFCActivityTest {

    @Test
    public void cardSignsAndAccountIsVerified() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppTestSupport.startServer();
        RealNameTestSupport.login("nfc1");
        EidCard card = new EidCard("123456", true, "01", 0x01);
        backend.Main.issueCard(card.getCertificate());
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        org.robolectric.util.ReflectionHelpers.setStaticField(cn.telvotec.tools.nfc.NFCManager.class, "oneInstance", null);
        shadowOf(cn.telvotec.tools.nfc.NFCManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getAdapter()).setEnabled(true);
        ActivityController<ReadWithNFCActivity> c = Robolectric.buildActivity(ReadWithNFCActivity.class).setup();
        ReadWithNFCActivity a = c.get();
        AppTestSupport.settle();
        MyPINDlg pin = (MyPINDlg) ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.dlg_pin)).setText("123456");
        pin.findViewById(R.id.dlg_positive).performClick();
        c.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowCardIsoDep.tag(card)));
        AppTestSupport.waitFor(() -> a.isFinishing() || ShadowDialog.getLatestDialog() != pin);
        AppTestSupport.settle();
        assertTrue(CCSERConfig.getInstance(a).getIsAuthed());
    }
}
