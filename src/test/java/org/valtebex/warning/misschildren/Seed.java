package org.valtebex.warning.misschildren;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Puts data into the server stand-in through its own endpoints, as another user's phone would, and
 * lets the app's screens run (answers, the delayed first loads and the lists' layout) until a
 * condition holds.
 */
public final class Seed {

    private Seed() {
    }

    /** Runs the main looper, advancing its clock, until the condition holds (at most 10 s). */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public static JsonObject post(String path, String... kv) throws Exception {
        StringBuilder form = new StringBuilder("ccserm=k");
        for (int i = 0; i < kv.length; i += 2)
            form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("org.valtebex.server") + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        }
        return new JsonParser().parse(body.toString("UTF-8")).getAsJsonObject();
    }

    /** Registers and logs in a user; gives {token, tokenid}. */
    public static String[] user(String mobile) throws Exception {
        String pwd = "e10adc3949ba59abbe56e057f20f883e";
        post("Api/Public/getCode", "mobile", mobile, "type", "register");
        post("Api/Versionport/userRegister", "mobile", mobile, "pwd", pwd, "code", backend.Main.lastSms(mobile));
        JsonObject login = post("Api/Versionport/userLogin", "mobile", mobile, "pwd", pwd).getAsJsonObject("resultCode");
        return new String[]{login.get("token").getAsString(), login.get("tokenid").getAsString()};
    }

    /** Publishes an alert for a new child lost at losetime ("yyyy-MM-dd HH:mm") at lat/lon; gives its wid. */
    public static String alert(String[] user, String name, String losetime, String loseress, double lat, double lon)
            throws Exception {
        post("Api/Versionport/familyChildmessage", "token", user[0], "tokenid", user[1], "name", name, "sex", "1",
                "birth", "2015-01-01", "warning", "1", "losetime", losetime, "loseress", loseress, "mend", "穿红衣服",
                "loselat", String.valueOf(lat), "loselon", String.valueOf(lon), "fastname", "家长",
                "fastmobile", "13900000000", "pic", System.getProperty("org.valtebex.server") + "stub/files/none", "v", "2");
        int wid = 0;
        for (JsonElement a : post("Api/Warning/myWarning", "token", user[0], "tokenid", user[1]).getAsJsonArray("resultCode"))
            wid = Math.max(wid, a.getAsJsonObject().get("wid").getAsInt());
        return String.valueOf(wid);
    }
}
