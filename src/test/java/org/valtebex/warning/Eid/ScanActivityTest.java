/*
 * Drives ScanActivity against the test server that setUp starts, with a freshly signed-up account.
 * Each test opens the scanner, reads its camera out of the zxing view by reflection, and encodes
 * an eID code string as a QR image. It then hands that image to the camera as one preview frame.
 * One path reaches the scanner from the real-name screen with a current timestamp and expects the
 * account to be authed. The other uses a fixed past timestamp and expects the error prompt, a
 * released camera and a new camera after retry. The scan field is set by open and read by camera
 * and show, so open must run first.
 */
package org.valtebex.warning.Eid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.widget.TextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.R;
import org.valtebex.warning.person.RealNameAcitivity;
import org.valtebex.warning.person.SettingPerinfoActivity;

/** Real-name verification by scanning an eID QR code (the camera hands the view a frame; ID_BY_SCAN). */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    /**
     * Set by open; camera() and show() go through its views, so calling them before open fails on
     * a null field.
     */
    private ScanActivity scan;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.signUp("13800000069", null, false);
        // Any media the activity prepares is given a 200 ms length and no preparation delay, so
        // the media player shadow can prepare it without a registered source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    @Test
    public void qrCodeFromTheRealNameScreenVerifiesTheAccount() throws Exception {
        // The camera permission is granted before any screen is built, so the scanner can open its
        // camera during setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RealNameAcitivity realName = Robolectric.buildActivity(RealNameAcitivity.class).setup().get();
        realName.findViewById(R.id.scan_real).performClick();
        // The intent the scan button started is handed to the scanner's controller, so
        // ScanActivity gets the extras the real-name screen put in it.
        open(Robolectric.buildActivity(ScanActivity.class, shadowOf(realName).getNextStartedActivity()));
        // The time field is the current moment as a 14-digit stamp in the yyyyMMddHHmmss pattern,
        // so the code is not expired.
        show(code(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date())));
        // Verification finishes after the server replies, so the test polls the saved flag instead
        // of checking it at once.
        AppTestSupport.waitFor(() -> CCSERConfig.getInstance(scan).getIsAuthed());
        assertEquals("恭喜您实名认证成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(SettingPerinfoActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anExpiredCodeIsRefusedAndRetryScansAgain() throws Exception {
        open(Robolectric.buildActivity(ScanActivity.class));
        // The camera is captured before the scan so that its release can be checked after the
        // failure, when the view may hold another one.
        Camera camera = camera();
        show(code("20200101120000"));
        // The prompt appears only after the server's reply, so the latest dialog is polled until
        // it is a MyPromptDlg.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MyPromptDlg);
        MyPromptDlg failed = (MyPromptDlg) ShadowDialog.getLatestDialog();
        assertEquals("二维码已过期，请刷新后重试 错误码:E0140007", ((TextView) failed.findViewById(R.id.dlg_text)).getText().toString());
        assertFalse(CCSERConfig.getInstance(scan).getIsAuthed());
        // A failed verification releases the camera while the prompt is open.
        assertTrue(shadowOf(camera).isReleased());
        failed.findViewById(R.id.dlg_positive).performClick();
        // Tapping the positive button opens a camera again, so the view's camera field is set once
        // more.
        assertNotNull(camera());
    }

    private void open(ActivityController<ScanActivity> controller) {
        // setup() runs the activity through create, start, resume and visible, so the zxing view
        // has opened its camera before the test reads it.
        scan = controller.setup().get();
    }

    private Camera camera() {
        // Reads the view's private mCamera field by reflection; it holds whatever camera the view
        // opened last.
        return ReflectionHelpers.getField(scan.findViewById(R.id.zxingview), "mCamera");
    }

    /** An eID QR code: version, id length, id, time, serial, reserve, SHA-1 sign type, HMAC (Base64 of 20 bytes), MAC. */
    private static String code(String time) {
        // The fields are joined with no separators: version "1", id length "12" for the
        // 12-character id, the 14-digit time, a 5-digit serial, a 5-digit reserve, sign type "1",
        // the Base64 HMAC and the MAC. Only the time changes between tests.
        return "1" + "12" + "A1B2C3D4E5F6" + time + "00001" + "00000" + "1" + "q83vEjRWeJq83vEjRWeJq83vEjQ=" + "9F3A";
    }

    /** The camera hands the view one preview frame (NV21) showing the code. */
    private void show(String text) throws Exception {
        Camera camera = camera();
        // The QR code is encoded at exactly the preview size, so matrix cell (x, y) maps to frame
        // pixel (x, y).
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 holds width*height luma bytes followed by width*height/2 chroma bytes; for a
        // 640x480 preview that is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the luma plane is filled, with dark modules as 0 and light ones as 255. The
                // chroma bytes stay 0.
                frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        // Delivers the frame to the preview callback the view registered on the camera, as a real
        // preview would.
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
