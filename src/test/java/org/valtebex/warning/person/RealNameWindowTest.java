/*
 * Opens the real-name choice window from the personal info page and taps its options against the
 * test server. openWindow builds info once per test and reuses it, so later signUp or logIn calls
 * act on the same page and on its CCSERConfig. The wallet option is tapped only after it turns
 * selected. It succeeds only once backend.Main.issueWallet has received the SDK's carrier and key,
 * and it is refused after the reported manufacturer is changed from the one set in setUp.
 */
package org.valtebex.warning.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;
import com.huawei.wallet.eidsdk.EIDAuthApi;
import java.net.ServerSocket;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.Eid.ReadWithNFCActivity;
import org.valtebex.warning.Eid.RealNameTestSupport;
import org.valtebex.warning.Eid.ScanActivity;
import org.valtebex.warning.R;

/** The real-name choice on the personal info page, and the wallet eID (GETSIGNCMD → sign → SIGNVERTIFY → status). */
@RunWith(RobolectricTestRunner.class)
public class RealNameWindowTest {

    /**
     * Null at the start of each test, since JUnit makes a new instance for every test.
     */
    private SettingPerinfoActivity info;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        ShadowBuild.setManufacturer("HUAWEI");
    }

    @Test
    public void walletEidVerifiesTheAccount() throws Exception {
        backend.Main.issueWallet(EIDAuthApi.getIdCarrier(), EIDAuthApi.getPublicKey());
        AppTestSupport.signUp("13800000066", null, false);
        PopupWindow window = openWindow();
        tapWallet(window);
        AppTestSupport.waitFor(() -> CCSERConfig.getInstance(info).getIsAuthed());
        assertEquals("实名认证成功", ShadowToast.getTextOfLatestToast());
        assertFalse(window.isShowing());
        assertTrue(info.findViewById(R.id.user_isauthed).isSelected());
        info.findViewById(R.id.change_user_isauthed).performClick();
        // Once the account is verified, the entry answers with a toast instead of opening the
        // window.
        assertEquals("您已经实名认证成功，无需再次认证", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void walletRefusals() throws Exception {
        // No wallet has been issued yet, so the signature check fails.
        AppTestSupport.signUp("13800000001", null, false);
        tapWallet(openWindow());
        assertToast("eID签名验证失败");

        backend.Main.issueWallet(EIDAuthApi.getIdCarrier(), EIDAuthApi.getPublicKey());
        AppTestSupport.signUp("13800000002", null, false);
        tapWallet(openWindow());
        assertToast("实名认证成功");
        // A second account using the same eID is refused and stays unverified.
        AppTestSupport.signUp("13800000003", null, false);
        tapWallet(openWindow());
        assertToast("该eID已绑定其他用户");
        assertFalse(CCSERConfig.getInstance(info).getIsAuthed());

        AppTestSupport.logIn("13800000002").useInApp();
        // The cached flag is cleared so that openWindow's check that the window shows can pass.
        // The server still knows this account is verified and refuses the request.
        CCSERConfig.getInstance(info).saveIsAuthed(false);
        tapWallet(openWindow());
        assertToast("您已完成实名认证，无需重复申请");
    }

    @Test
    public void aVerifyLostToTheNetworkClosesTheProgress() throws Exception {
        backend.Main.issueWallet(EIDAuthApi.getIdCarrier(), EIDAuthApi.getPublicKey());
        AppTestSupport.signUp("13800000066", null, false);
        PopupWindow window = openWindow();
        String server = System.getProperty("org.valtebex.server");
        try {
            tapWallet(window);
            // Port 0 picks a free port, and the socket closes when the block ends. The server
            // address thus points at a port where nothing listens, and requests sent after the
            // switch fail.
            try (ServerSocket closed = new ServerSocket(0)) {
                System.setProperty("org.valtebex.server", "http://127.0.0.1:" + closed.getLocalPort() + "/");
            }
            assertToast("签名校验失败！");
        } finally {
            // Restores the address for the tests that follow, even when the toast never comes.
            System.setProperty("org.valtebex.server", server);
        }
        // The failed request must also close the progress dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void eachMethodOpensItsScreen() throws Exception {
        AppTestSupport.signUp("13800000066", null, false);
        // With NFC reported as present, each option closes the window and starts its own screen.
        RealNameTestSupport.nfc(true);
        assertOpens(openWindow(), R.id.real_by_nfc, ReadWithNFCActivity.class);
        assertOpens(openWindow(), R.id.real_by_card, RealNameAcitivity.class);
        assertOpens(openWindow(), R.id.real_by_scan, ScanActivity.class);

        RealNameTestSupport.noNfc();
        ShadowBuild.setManufacturer("other");
        PopupWindow window = openWindow();
        // settle takes the place of the wait for the selected state in tapWallet, letting pending
        // work finish before the tap.
        AppTestSupport.settle();
        window.getContentView().findViewById(R.id.real_by_wallet).performClick();
        assertEquals("您的手机不支持钱包Eid功能，请选择其他方式认证。", ShadowToast.getTextOfLatestToast());
        window.getContentView().findViewById(R.id.real_by_nfc).performClick();
        assertEquals("您的手机不支持NFC功能，请选择其他方式认证。", ShadowToast.getTextOfLatestToast());
        // Refused options leave the window open so that another method can be chosen.
        assertTrue(window.isShowing());
    }

    private PopupWindow openWindow() {
        if (info == null) {
            info = Robolectric.buildActivity(SettingPerinfoActivity.class).setup().get();
        }
        info.findViewById(R.id.change_user_isauthed).performClick();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return window;
    }

    private void tapWallet(PopupWindow window) throws Exception {
        View wallet = window.getContentView().findViewById(R.id.real_by_wallet);
        // The wallet option turns selected asynchronously, and it is tapped only after that.
        AppTestSupport.waitFor(wallet::isSelected);
        wallet.performClick();
    }

    private void assertToast(String text) throws Exception {
        AppTestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void assertOpens(PopupWindow window, int option, Class<?> screen) {
        window.getContentView().findViewById(option).performClick();
        assertFalse(window.isShowing());
        // Each call consumes one started intent, so the three calls above read their screens in
        // order.
        assertEquals(screen.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }
}
