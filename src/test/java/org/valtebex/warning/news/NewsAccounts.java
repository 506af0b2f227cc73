package org.valtebex.warning.news;

import android.content.Context;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import org.valtebex.Utils.CCSERConfig;

/**
 * Other users of the platform for the news, ranking, profile and message tests: they register and act
 * through the server stand-in's API, as their own apps would.
 */
public final class NewsAccounts {

    /** A registered, signed-in user of the server stand-in. */
    public static final class User {
        public String id, token, tokenid, nickname;

        /** Calls an API path as this user (token and tokenid added); the envelope's JSON. */
        public JsonObject call(String path, String... kv) throws Exception {
            String[] all = new String[kv.length + 4];
            System.arraycopy(kv, 0, all, 0, kv.length);
            all[kv.length] = "token";
            all[kv.length + 1] = token;
            all[kv.length + 2] = "tokenid";
            all[kv.length + 3] = tokenid;
            return post(path, all);
        }

        /** Makes the app signed in as this user, as its login and its user info request leave it. */
        public void signInApp(Context context) {
            CCSERConfig cfg = CCSERConfig.getInstance(context);
            cfg.saveToken(token);
            cfg.saveTokenId(tokenid);
            cfg.saveIsLogin(true);
            cfg.saveUserId(id);
        }
    }

    private NewsAccounts() {
    }

    /**
     * The app as after its terms were agreed to, signed out: CCSERConfig keeps the preferences of the
     * first test's application for the whole run, so what an earlier test saved there is cleared.
     */
    public static void signedOutApp(Context context) {
        forgetApp(context);
        CCSERConfig.getInstance(context).saveFirstIn(false);
    }

    /** Leaves CCSERConfig as on a first run for the tests that come next. */
    public static void forgetApp(Context context) {
        CCSERConfig.getInstance(context).getSharePreferences().edit().clear().commit();
    }

    /** Posts a form to the server stand-in. */
    public static JsonObject post(String path, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(kv[i], "UTF-8")).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("org.valtebex.server") + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) text.write(buf, 0, n);
        }
        JsonObject env = JsonParser.parseString(text.toString("UTF-8")).getAsJsonObject();
        if (!"10000".equals(env.get("code").getAsString())) throw new AssertionError(path + " " + env);
        return env;
    }

    /** Registers a phone number with the SMS code the stand-in sent, and logs it in. */
    public static User register(String mobile) throws Exception {
        post("Api/Public/getCode", "mobile", mobile, "type", "register");
        String pwd = "e10adc3949ba59abbe56e057f20f883e";
        post("Api/Versionport/userRegister", "mobile", mobile, "pwd", pwd, "code", backend.Main.lastSms(mobile));
        JsonObject login = post("Api/Versionport/userLogin", "mobile", mobile, "pwd", pwd).getAsJsonObject("resultCode");
        User u = new User();
        u.token = login.get("token").getAsString();
        u.tokenid = login.get("tokenid").getAsString();
        JsonObject info = u.call("Api/Userinfo/userMessage").getAsJsonObject("resultCode");
        u.id = info.get("id").getAsString();
        u.nickname = info.get("nickname").getAsString();
        return u;
    }

    /** Publishes an alert for a new child of this user; its wid. */
    public static String publishAlert(User owner, String child) throws Exception {
        owner.call("Api/Versionport/familyChildmessage", "warning", "1", "name", child, "sex", "1", "birth", "2012-05-01",
                "pic", System.getProperty("org.valtebex.server") + "stub/files/none", "losetime", "2016-12-01 10:00",
                "loseress", "人民公园", "mend", "蓝色上衣", "fastmobile", "13900000000");
        JsonObject list = owner.call("Api/Warning/myWarning", "p", "1", "ps", "10");
        return list.getAsJsonArray("resultCode").get(0).getAsJsonObject().get("wid").getAsString();
    }
}
