package org.valtebex.warning.Eid;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import cn.telvotec.tools.nfc.NFCManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.valtebex.Utils.CCSERConfig;

/** Signs a new user in through the server stand-in (a WeChat login) and keeps its session as the app does. */
public final class RealNameTestSupport {

    private RealNameTestSupport() {
    }

    /** The device has NFC, switched on or off (NFCManager keeps the adapter it first saw). */
    public static void nfc(boolean enabled) {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ReflectionHelpers.setStaticField(NFCManager.class, "oneInstance", null);
        shadowOf(NFCManager.getInstance(RuntimeEnvironment.getApplication()).getAdapter()).setEnabled(enabled);
    }

    /** The device has no NFC. */
    public static void noNfc() {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        ReflectionHelpers.setStaticField(NFCManager.class, "oneInstance", null);
    }

    public static void login(String openid) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("org.valtebex.server")
                + "Api/Versionport/userLogin").openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(("source=2&three=" + URLEncoder.encode(openid, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        String text;
        try (InputStream in = http.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            text = s.next();
        }
        JsonObject session = JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("resultCode");
        CCSERConfig config = CCSERConfig.getInstance(RuntimeEnvironment.getApplication());
        config.saveToken(session.get("token").getAsString());
        config.saveTokenId(session.get("tokenid").getAsString());
        config.saveIsLogin(true);
        config.saveIsAuthed(false);
    }
}
