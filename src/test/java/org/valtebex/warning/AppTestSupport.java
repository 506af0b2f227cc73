package org.valtebex.warning;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.valtebex.Bean.User_Info;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.ConstantValues;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.warning.earlywarnning.SendWarningFragment;

/**
 * Test support shared by the job tests: the server stand-in in-process, accounts registered and logged
 * in through it as their own phones would, forms posted to it, and waiting for its answers.
 */
public final class AppTestSupport {

    /** The password of every account registered here. */
    public static final String PASSWORD = "secret1";

    private static final OkHttpClient HTTP = new OkHttpClient();

    private AppTestSupport() {
    }

    /**
     * Starts the server stand-in (once), forgets what earlier tests stored (on the server, and the
     * app's singletons, kept across tests with an earlier test's Application), and points the app at it.
     */
    public static String startServer() throws Exception {
        String base = backend.Main.start();
        backend.Main.reset();
        CCSERConfig.ccserConfig = null;
        // screens of earlier tests, still registered, hear no more events
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // nor is the map page an earlier main screen kept through statics shown again
        ReflectionHelpers.setStaticField(SendWarningFragment.class, "mCustMapFragment", null);
        SendWarningFragment.mapView = null;
        System.setProperty("org.valtebex.server", base);
        return base;
    }

    /** Starts the server stand-in as startServer does, with the app past its first run (terms agreed to). */
    public static CCSERConfig startPastFirstRun() throws Exception {
        startServer();
        config().saveFirstIn(false);
        return config();
    }

    /** The server stand-in's base URL, "http://127.0.0.1:<port>/". */
    public static String serverUrl() {
        return System.getProperty("org.valtebex.server");
    }

    /** The app's settings. */
    public static CCSERConfig config() {
        return CCSERConfig.getInstance(RuntimeEnvironment.getApplication());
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

    /** As waitFor, but the main looper's clock runs on too, for delayed loads and the lists' layout. */
    public static void waitForAsTimePasses(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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

    /** A logged-in session of an account of the server stand-in. */
    public static final class User {
        public final String token, tokenid, id, nickname;

        private User(JsonObject login) throws Exception {
            token = login.get("token").getAsString();
            tokenid = login.get("tokenid").getAsString();
            JsonObject info = post("Api/Userinfo/userMessage").getAsJsonObject("resultCode");
            id = info.get("id").getAsString();
            nickname = info.get("nickname").getAsString();
        }

        /** A form POST to the server stand-in as this user; fails unless the answer is 10000. */
        public JsonObject post(String path, String... fields) throws Exception {
            return send(token, tokenid, path, fields);
        }

        /** Makes the app logged in as this user, as the login screen and its user info request leave it. */
        public User useInApp() throws Exception {
            CCSERConfig cfg = config();
            cfg.saveToken(token);
            cfg.saveTokenId(tokenid);
            cfg.saveIsLogin(true);
            cfg.saveUserInfo(new Gson().fromJson(post("Api/Userinfo/userMessage").get("resultCode"), User_Info.class));
            return this;
        }
    }

    /** Registers the number with the server stand-in through the SMS code it sends, with PASSWORD. */
    public static void register(String mobile) throws Exception {
        post("Api/Public/getCode", "mobile", mobile, "type", "register");
        post("Api/Versionport/userRegister", "mobile", mobile, "code", backend.Main.lastSms(mobile),
                "pwd", GeneralUtil.ToMD5(PASSWORD));
    }

    /** Logs a registered number in: a new session, which ends the one before. */
    public static User logIn(String mobile) throws Exception {
        return logInWith("mobile", mobile, "pwd", GeneralUtil.ToMD5(PASSWORD));
    }

    /** Logs in with these fields (a phone and password, or a QQ/WeChat/Weibo account): a new session. */
    public static User logInWith(String... fields) throws Exception {
        return new User(post("Api/Versionport/userLogin", fields).getAsJsonObject("resultCode"));
    }

    /** Registers the number and logs it in, as another user's phone would; the app is left as it is. */
    public static User newUser(String mobile) throws Exception {
        register(mobile);
        return logIn(mobile);
    }

    /**
     * Registers an account and keeps its login in the app; optionally sets a nickname and verifies the
     * account's real name. Returns the account's session, the one the app holds.
     */
    public static User signUp(String mobile, String nickname, boolean verified) throws Exception {
        newUser(mobile).useInApp();
        if (nickname != null) post("Api/Versionport/userAlterUserm", "nickname", nickname);
        if (verified) verifyRealName();
        return logIn(mobile).useInApp();
    }

    /** Verifies the logged-in account's real name by ID number and keeps the user info as the app does. */
    public static void verifyRealName() throws Exception {
        String mobile = config().getPhoneNumber();
        post("Api/Userinfo/idApprove", "name", "王小明", "idcard", idNumber(mobile));
        logIn(mobile).useInApp();
    }

    /** A GB 11643 identity number (Beijing, born 1990-01-01) whose sequence comes from the phone number. */
    private static String idNumber(String mobile) {
        String body = "11010119900101" + mobile.substring(8);
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (body.charAt(i) - '0') * weights[i];
        return body + "10X98765432".charAt(sum % 11);
    }

    /**
     * Publishes an alert for a new child of the owner (小明, lost 2024-01-01 10:00 at 北京市东城区, unless
     * the fields say otherwise); gives its wid.
     */
    public static String publishAlert(User owner, String... fields) throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        String[] child = {"warning", "1", "name", "小明", "sex", "1", "birth", "2015-01-01",
                "pic", serverUrl() + "stub/files/none", "losetime", "2024-01-01 10:00", "loseress", "北京市东城区",
                "mend", "穿红衣服", "fastmobile", "13900000000"};
        for (int i = 0; i < child.length; i += 2) form.put(child[i], child[i + 1]);
        for (int i = 0; i < fields.length; i += 2) form.put(fields[i], fields[i + 1]);
        owner.post("Api/Versionport/familyChildmessage", form.entrySet().stream()
                .flatMap(field -> Stream.of(field.getKey(), field.getValue())).toArray(String[]::new));
        int wid = 0;
        for (JsonElement alert : owner.post("Api/Warning/myWarning").getAsJsonArray("resultCode"))
            wid = Math.max(wid, alert.getAsJsonObject().get("wid").getAsInt());
        return String.valueOf(wid);
    }

    /** A form POST to the server stand-in as the app's logged-in account (if any); fails unless the answer is 10000. */
    public static JsonObject post(String path, String... fields) throws Exception {
        return send(config().getToken(), config().getTokenId(), path, fields);
    }

    private static JsonObject send(String token, String tokenid, String path, String... fields) throws Exception {
        FormEncodingBuilder form = new FormEncodingBuilder().add("ccserm", ConstantValues.CCSERM)
                .add("token", token).add("tokenid", tokenid);
        for (int i = 0; i < fields.length; i += 2) form.add(fields[i], fields[i + 1]);
        String body = HTTP.newCall(new Request.Builder().url(serverUrl() + path).post(form.build()).build())
                .execute().body().string();
        JsonObject answer = new Gson().fromJson(body, JsonObject.class);
        if (!"10000".equals(answer.get("code").getAsString())) throw new AssertionError(path + ": " + body);
        return answer;
    }

    /** Calls one of the server stand-in's own hooks ("review", "release", …) and gives its answer. */
    public static String serverHook(String path, String... fields) throws Exception {
        FormEncodingBuilder form = new FormEncodingBuilder();
        for (int i = 0; i < fields.length; i += 2) form.add(fields[i], fields[i + 1]);
        Response answer = HTTP.newCall(new Request.Builder().url(serverUrl() + "stub/" + path).post(form.build()).build())
                .execute();
        if (!answer.isSuccessful()) throw new AssertionError(path + ": " + answer.code());
        return answer.body().string();
    }

    /**
     * A server of the test's own that the app is pointed at until it is closed. Each request to the
     * path is counted down in arrived and held until letGo, then answered with the body; any other
     * request gets a 503 at once.
     */
    public static final class HeldServer implements AutoCloseable {
        private final CountDownLatch arrived = new CountDownLatch(1);
        private final CountDownLatch letGo = new CountDownLatch(1);
        private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        private final String before = System.getProperty("org.valtebex.server");

        public HeldServer(String path, String body) throws IOException {
            server.createContext("/", ex -> {
                if (!ex.getRequestURI().getPath().endsWith(path)) {
                    ex.sendResponseHeaders(503, -1);
                    ex.close();
                    return;
                }
                arrived.countDown();
                try {
                    letGo.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                byte[] answer = body.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, answer.length);
                ex.getResponseBody().write(answer);
                ex.close();
            });
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            System.setProperty("org.valtebex.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        }

        /** Waits for the held request, runs leave (the user leaving, or nothing), then lets its answer reach the app. */
        public void answerAfter(Runnable leave) throws Exception {
            waitForAsTimePasses(() -> arrived.getCount() == 0);
            leave.run();
            letGo.countDown();
            settle();
        }

        @Override
        public void close() {
            letGo.countDown();
            server.stop(0);
            System.setProperty("org.valtebex.server", before);
        }
    }
}
