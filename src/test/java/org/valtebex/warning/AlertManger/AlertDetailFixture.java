package org.valtebex.warning.AlertManger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.warning.AppTestSupport;

/**
 * What the detail jobs start from, made through the server stand-in's own endpoints: users who
 * registered and logged in, alerts they published, clues others sent.
 */
final class AlertDetailFixture {

    /** Detail screens stay subscribed to EventBus until destroyed, so each test closes its own. */
    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    private static final String PWD = "e10adc3949ba59abbe56e057f20f883e";

    final String base;

    AlertDetailFixture() throws Exception {
        base = AppTestSupport.startServer();
    }

    static AlertDetailInfoActivity open(String wid, String mid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertDetailInfoActivity.class)
                .putExtra("id", wid).putExtra("mid", mid);
        return start(AlertDetailInfoActivity.class, intent);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        OPEN.add(c);
        return c.setup().get();
    }

    static void closeAll() {
        for (ActivityController<?> c : OPEN) c.pause().stop().destroy();
        OPEN.clear();
    }

    /** POSTs a form (key, value, …) to an API path and gives the answer's envelope. */
    JsonObject post(String path, String... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        return JsonParser.parseString(http(path, form.toString())).getAsJsonObject();
    }

    private String http(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /** Registers the number and logs in: {token, tokenid}. */
    String[] user(String mobile) throws Exception {
        post("Api/Public/getCode", "mobile", mobile, "type", "register");
        String code = http("stub/sms?mobile=" + mobile, null);
        post("Api/Versionport/userRegister", "mobile", mobile, "pwd", PWD, "code", code);
        return session(mobile);
    }

    /** Logs in (again): a new session, which ends the one before. */
    String[] session(String mobile) throws Exception {
        JsonObject t = post("Api/Versionport/userLogin", "mobile", mobile, "pwd", PWD).getAsJsonObject("resultCode");
        return new String[]{t.get("token").getAsString(), t.get("tokenid").getAsString()};
    }

    /** The app holds this login, as LoginPresenter keeps it. */
    static void login(Context context, String[] user) {
        CCSERConfig cfg = CCSERConfig.getInstance(context);
        cfg.saveToken(user[0]);
        cfg.saveTokenId(user[1]);
        cfg.saveIsLogin(true);
    }

    /** Publishes an alert for a new child of this user; gives its wid. */
    String alert(String[] user, String name) throws Exception {
        post("Api/Versionport/familyChildmessage", "token", user[0], "tokenid", user[1], "warning", "1",
                "name", name, "sex", "1", "birth", "2018-03-01", "pic", base + "stub/files/a1," + base + "stub/files/a2,",
                "losetime", "2024-05-01 10:30", "loseress", "北京市朝阳区公园", "mend", "穿红色外套",
                "fastmobile", "13900000009", "loselat", "39.9", "loselon", "116.4");
        JsonObject list = post("Api/Warning/myWarning", "token", user[0], "tokenid", user[1]);
        return list.getAsJsonArray("resultCode").get(0).getAsJsonObject().get("wid").getAsString();
    }

    /** A clue on the alert from this user: the answer's code. */
    String clue(String[] user, String wid, String text) throws Exception {
        return post("Api/Versionport/warningReplyWarning", "token", user[0], "tokenid", user[1], "wid", wid,
                "reply", text, "rid", "", "pic", "", "v", "2").get("code").getAsString();
    }
}
