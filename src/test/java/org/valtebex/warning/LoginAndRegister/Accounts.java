package org.valtebex.warning.LoginAndRegister;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.GeneralUtil;

/** Test support: accounts on the server stand-in, made as a user makes them (SMS code, register), and a real login. */
public final class Accounts {

    private Accounts() {
    }

    /** Posts a form to the server stand-in and gives its answer. */
    public static JsonObject post(String path, String... keysAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("org.valtebex.server") + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return JsonParser.parseString(s.next()).getAsJsonObject();
        }
    }

    /** Registers mobile with the password pwd: SMS code, then the code back. */
    public static void register(String mobile, String pwd) throws Exception {
        post("Api/Public/getCode", "mobile", mobile, "type", "register");
        JsonObject answer = post("Api/Versionport/userRegister", "mobile", mobile, "pwd", GeneralUtil.ToMD5(pwd),
                "code", backend.Main.lastSms(mobile));
        if (!"10000".equals(answer.get("code").getAsString())) throw new AssertionError(answer);
    }

    /** Logs mobile in on the server and keeps the session as LoginPresenter does. */
    public static void logIn(Context context, String mobile, String pwd) throws Exception {
        JsonObject login = post("Api/Versionport/userLogin", "mobile", mobile, "pwd", GeneralUtil.ToMD5(pwd))
                .getAsJsonObject("resultCode");
        CCSERConfig cfg = CCSERConfig.getInstance(context);
        cfg.saveToken(login.get("token").getAsString());
        cfg.saveTokenId(login.get("tokenid").getAsString());
        cfg.savePhoneNumber(mobile);
        cfg.saveIsLogin(true);
    }
}
