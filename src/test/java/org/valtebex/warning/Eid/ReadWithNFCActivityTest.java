/*
 * Tests the NFC real-name screen with a simulated eID card: ShadowCardIsoDep answers the app's
 * card reads from the EidCard. Each test opens the screen, types a PIN into its pinDlg, then
 * delivers a tech-discovered intent through the controller's newIntent, as if the card touched the
 * phone. Results are read from CCSERConfig's authed flag, from toasts and from the MyPromptDlg
 * that reports a failure. setUp starts the server, signs up a fresh unauthed user and turns NFC
 * on; a test that needs the server to accept the card issues the card's certificate first.
 */
package org.valtebex.warning.Eid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;
import devices.EidCard;
import devices.ShadowCardIsoDep;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.R;
import org.valtebex.warning.person.RealNameAcitivity;

/**
 * Real-name verification with an eID card over NFC (PIN, signed server time, ID_BY_NFC). The
 * server knows the cards issued to it (backend.Main.issueCard) and checks the posted issuer's and
 * card's serial numbers, which the app reads from the card's certificate, and the signature.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class ReadWithNFCActivityTest {

    /**
     * The tests show this card accepts "123456" and locks after three wrong PINs; its other
     * constructor arguments are used as given.
     */
    private final EidCard card = new EidCard("123456", true, "01", 0x01);
    /**
     * Kept so that enterPin reaches the open activity's pinDlg and tap delivers its intent to that
     * same activity.
     */
    private ActivityController<ReadWithNFCActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.signUp("13800000068", null, false);
        RealNameTestSupport.nfc(true);
    }

    @Test
    public void cardFromTheRealNameScreenVerifiesTheAccount() throws Exception {
        backend.Main.issueCard(card.getCertificate());
        RealNameAcitivity realName = Robolectric.buildActivity(RealNameAcitivity.class).setup().get();
        realName.findViewById(R.id.nfc_real).performClick();
        // The real-name screen's NFC button starts this activity, and its intent is reused here.
        ReadWithNFCActivity nfc = open(shadowOf(realName).getNextStartedActivity());
        enterPin("123456");
        tap();
        AppTestSupport.waitFor(nfc::isFinishing);
        assertTrue(CCSERConfig.getInstance(nfc).getIsAuthed());
        assertEquals("恭喜您实名认证成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortPinIsRefusedAndEachWrongPinCountsDownThenAsksAgain() throws Exception {
        backend.Main.issueCard(card.getCertificate());
        ReadWithNFCActivity nfc = open(new Intent());
        // A three-digit PIN is refused with a toast and the dialog stays open. A tap afterwards
        // leaves the same PIN dialog as the latest one, so no read is started.
        MyPINDlg pin = enterPin("123");
        assertEquals(nfc.getString(R.string.invalid_pin), ShadowToast.getTextOfLatestToast());
        assertTrue(pin.isShowing());
        tap();
        AppTestSupport.settle();
        assertSame(pin, ShadowDialog.getLatestDialog());

        // left counts 2 then 1: the first wrong PIN reports two tries left. OK then brings back
        // the same PIN dialog.
        for (int left = 2; left > 0; left--) {
            enterPin("654321");
            tap();
            MyPromptDlg failed = failurePrompt();
            assertEquals("密码错误,剩余错误次数为" + left, ((TextView) failed.findViewById(R.id.dlg_text)).getText().toString());
            failed.findViewById(R.id.dlg_positive).performClick();
            assertSame(pin, ShadowDialog.getLatestDialog());
            assertTrue(pin.isShowing());
        }

        // After two wrong PINs, the right one still verifies the account.
        enterPin("123456");
        tap();
        AppTestSupport.waitFor(nfc::isFinishing);
        assertTrue(CCSERConfig.getInstance(nfc).getIsAuthed());
    }

    @Test
    public void theLastWrongPinTellsTheCardIsLockedAndOkClosesTheScreen() throws Exception {
        ReadWithNFCActivity nfc = open(new Intent());
        // No certificate is issued, since a locked card never reaches the server. The third wrong
        // PIN reports the lock, and its negative button finishes the screen.
        for (int left = 2; left > 0; left--) {
            enterPin("654321");
            tap();
            failurePrompt().findViewById(R.id.dlg_positive).performClick();
        }
        enterPin("654321");
        tap();
        MyPromptDlg locked = failurePrompt();
        assertEquals("卡片已锁死，请解锁后再尝试。", ((TextView) locked.findViewById(R.id.dlg_text)).getText().toString());
        locked.findViewById(R.id.dlg_negative).performClick();
        assertTrue(nfc.isFinishing());
    }

    @Test
    public void anUploadTheNetworkLosesIsTold() throws Exception {
        backend.Main.issueCard(card.getCertificate());
        ReadWithNFCActivity nfc = open(new Intent());
        enterPin("123456");
        // Set after the PIN and before the tap, so the card read goes ahead and only the upload
        // fails, as the prompt and the unauthed flag confirm.
        System.setProperty("org.valtebex.server", "http://127.0.0.1:1/");
        tap();
        assertEquals("上传数据失败，请重新贴卡", ((TextView) failurePrompt().findViewById(R.id.dlg_text)).getText().toString());
        assertFalse(CCSERConfig.getInstance(nfc).getIsAuthed());
    }

    @Test
    public void aCardTheIssuerDoesNotKnowIsRefused() throws Exception {
        // The card's certificate was never issued, so the server rejects the signature with code
        // 103 and the screen stays open.
        ReadWithNFCActivity nfc = open(new Intent());
        enterPin("123456");
        tap();
        TextView text = failurePrompt().findViewById(R.id.dlg_text);
        assertEquals("签名验证失败 错误码:103", text.getText().toString());
        assertFalse(nfc.isFinishing());
        assertFalse(CCSERConfig.getInstance(nfc).getIsAuthed());
    }

    @Test
    public void nfcOffPromptsForTheSettings() throws Exception {
        RealNameTestSupport.nfc(false);
        ReadWithNFCActivity nfc = open(new Intent());
        // With NFC off, opening the screen shows a prompt, and its positive button opens the
        // system NFC settings.
        MyPromptDlg off = (MyPromptDlg) ShadowDialog.getLatestDialog();
        assertEquals(nfc.getString(R.string.nfc_closed), ((TextView) off.findViewById(R.id.dlg_text)).getText().toString());
        off.findViewById(R.id.dlg_positive).performClick();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(nfc).getNextStartedActivity().getAction());
    }

    private ReadWithNFCActivity open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(ReadWithNFCActivity.class, intent).setup();
        AppTestSupport.settle();
        return controller.get();
    }

    /** The prompt of a failed read, once shown (the progress dialog of the read comes first). */
    private static MyPromptDlg failurePrompt() throws Exception {
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MyPromptDlg
                && !(ShadowDialog.getLatestDialog() instanceof MyPINDlg));
        return (MyPromptDlg) ShadowDialog.getLatestDialog();
    }

    private MyPINDlg enterPin(String text) {
        // pinDlg is read from the activity's field, so every attempt uses the same dialog, as the
        // assertSame checks rely on.
        MyPINDlg pin = controller.get().pinDlg;
        ((EditText) pin.findViewById(R.id.dlg_pin)).setText(text);
        pin.findViewById(R.id.dlg_positive).performClick();
        return pin;
    }

    private void tap() {
        // The tag comes from ShadowCardIsoDep.tag(card) and is delivered as a new intent to the
        // activity, which is already open.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowCardIsoDep.tag(card)));
    }
}
