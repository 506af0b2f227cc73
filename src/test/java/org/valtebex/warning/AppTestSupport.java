package org.valtebex.warning;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import java.util.concurrent.Callable;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.valtebex.Bean.User_Info;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.ConstantValues;
import org.valtebex.Utils.GeneralUtil;

/** Test support shared by the job tests: the server stand-in in-process, and waiting for its answers. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Starts the server stand-in (once), forgets what earlier tests stored (on the server, and the
     * app's CCSERConfig, kept across tests with an earlier test's Application), and points the app at it.
     */
    public static String startServer() throws Exception {
        String base = backend.Main.start();
        backend.Main.reset();
        CCSERConfig.ccserConfig = null;
        // screens of earlier tests, still registered, hear no more events
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        System.setProperty("org.valtebex.server", base);
        return base;
    }

    /** Runs the main looper until the condition holds (answers arrive from OkHttp's threads), at most 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Lets pending answers reach the main thread when there is nothing visible to wait for. */
    public static void settle() throws Exception {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers an account with the server stand-in (SMS code, register, log in, user info) and keeps
     * the login in CCSERConfig as the login screen does; optionally sets a nickname and verifies the
     * account's real name. Returns the account's user id.
     */
    public static String signUp(String mobile, String nickname, boolean verified) throws Exception {
        post("Api/Public/getCode", "mobile", mobile, "type", "register");
        post("Api/Versionport/userRegister", "mobile", mobile, "code", backend.Main.lastSms(mobile),
                "pwd", GeneralUtil.ToMD5("secret1"), "type", "3", "v", "1");
        logIn(mobile);
        if (nickname != null) post("Api/Versionport/userAlterUserm", "nickname", nickname);
        if (verified) verifyRealName();
        return logIn(mobile);
    }

    /** Logs a signed-up account in and keeps the login and user info in CCSERConfig; returns its user id. */
    public static String logIn(String mobile) throws Exception {
        JsonObject login = post("Api/Versionport/userLogin", "mobile", mobile, "pwd", GeneralUtil.ToMD5("secret1"),
                "v", "1").getAsJsonObject("resultCode");
        CCSERConfig cfg = CCSERConfig.getInstance(RuntimeEnvironment.getApplication());
        cfg.saveToken(login.get("token").getAsString());
        cfg.saveTokenId(login.get("tokenid").getAsString());
        cfg.savePhoneNumber(mobile);
        cfg.saveIsLogin(true);
        User_Info info = new Gson().fromJson(post("Api/Userinfo/userMessage").get("resultCode"), User_Info.class);
        cfg.saveUserInfo(info);
        return info.getId();
    }

    /** Verifies the logged-in account's real name by ID number and keeps the user info as the app does. */
    public static void verifyRealName() throws Exception {
        CCSERConfig cfg = CCSERConfig.getInstance(RuntimeEnvironment.getApplication());
        post("Api/Userinfo/idApprove", "name", "王小明", "idcard", idNumber(cfg.getPhoneNumber()));
        logIn(cfg.getPhoneNumber());
    }

    /** A GB 11643 identity number (Beijing, born 1990-01-01) whose sequence comes from the phone number. */
    private static String idNumber(String mobile) {
        String body = "11010119900101" + mobile.substring(8);
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (body.charAt(i) - '0') * weights[i];
        return body + "10X98765432".charAt(sum % 11);
    }

    /** A form POST to the server stand-in as the logged-in account; fails unless the answer is 10000. */
    public static JsonObject post(String path, String... fields) throws Exception {
        CCSERConfig cfg = CCSERConfig.getInstance(RuntimeEnvironment.getApplication());
        FormEncodingBuilder form = new FormEncodingBuilder().add("ccserm", ConstantValues.CCSERM)
                .add("token", cfg.getToken()).add("tokenid", cfg.getTokenId());
        for (int i = 0; i < fields.length; i += 2) form.add(fields[i], fields[i + 1]);
        String body = new OkHttpClient().newCall(new Request.Builder()
                .url(System.getProperty("org.valtebex.server") + path).post(form.build()).build())
                .execute().body().string();
        JsonObject answer = new Gson().fromJson(body, JsonObject.class);
        if (!"10000".equals(answer.get("code").getAsString())) throw new AssertionError(path + ": " + body);
        return answer;
    }
}
