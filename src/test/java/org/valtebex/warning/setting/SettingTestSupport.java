package org.valtebex.warning.setting;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import org.robolectric.RuntimeEnvironment;
import org.valtebex.Bean.User_Info;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.warning.AppTestSupport;

/**
 * The settings tests' start: the server stand-in, a fresh CCSERConfig past the first run, and
 * accounts made and logged in through the stand-in, whose answers fill CCSERConfig as a login does.
 */
public final class SettingTestSupport {

    private SettingTestSupport() {
    }

    /** Starts the stand-in and forgets the previous test's CCSERConfig (it keeps its first context). */
    public static CCSERConfig start() throws Exception {
        AppTestSupport.startServer();
        CCSERConfig.ccserConfig = null;
        CCSERConfig cfg = CCSERConfig.getInstance(RuntimeEnvironment.getApplication());
        cfg.saveFirstIn(false);
        return cfg;
    }

    /** Posts a form to the stand-in and gives its envelope {code, message, resultCode}. */
    public static JsonObject call(String path, String... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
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

    /** Registers the number with the password (via its SMS code) and logs it in. */
    public static CCSERConfig loginPhone(String mobile, String pwd) throws Exception {
        call("Api/Public/getCode", "mobile", mobile, "type", "register");
        call("Api/Versionport/userRegister", "mobile", mobile, "pwd", GeneralUtil.ToMD5(pwd),
                "code", backend.Main.lastSms(mobile));
        return keep(call("Api/Versionport/userLogin", "mobile", mobile, "pwd", GeneralUtil.ToMD5(pwd)));
    }

    /** Logs in with a QQ ("3"), WeChat ("2") or Weibo ("4") account, which makes a user with only that binding. */
    public static CCSERConfig loginThree(String source, String openid) throws Exception {
        return keep(call("Api/Versionport/userLogin", "source", source, "three", openid, "access_token", "t"));
    }

    private static CCSERConfig keep(JsonObject login) throws Exception {
        CCSERConfig cfg = CCSERConfig.getInstance(RuntimeEnvironment.getApplication());
        JsonObject r = login.getAsJsonObject("resultCode");
        cfg.saveToken(r.get("token").getAsString());
        cfg.saveTokenId(r.get("tokenid").getAsString());
        cfg.saveIsLogin(true);
        JsonObject info = call("Api/Userinfo/userMessage", "token", cfg.getToken(), "tokenid", cfg.getTokenId());
        cfg.saveUserInfo(new Gson().fromJson(info.get("resultCode"), User_Info.class));
        return cfg;
    }
}
