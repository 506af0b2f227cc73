package org.valtebex.warning.AlertManger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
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
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.R;

/**
 * What the detail jobs' tests start from, made through the server stand-in's own endpoints (users
 * who registered and logged in, alerts they published, clues), and the screens they open, closed
 * after each test (a detail screen stays subscribed to EventBus until destroyed).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AlertDetailFixture {

    private static final String PWD = "e10adc3949ba59abbe56e057f20f883e";
    private final List<ActivityController<?>> open = new ArrayList<>();
    String base;

    @Before
    public void startServer() throws Exception {
        base = AppTestSupport.startServer();
        login(null);
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : open) c.pause().stop().destroy();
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
        post("Api/Versionport/userRegister", "mobile", mobile, "pwd", PWD, "code", http("stub/sms?mobile=" + mobile, null));
        return session(mobile);
    }

    /** Logs in (again): a new session, which ends the one before. */
    String[] session(String mobile) throws Exception {
        JsonObject t = post("Api/Versionport/userLogin", "mobile", mobile, "pwd", PWD).getAsJsonObject("resultCode");
        return new String[]{t.get("token").getAsString(), t.get("tokenid").getAsString()};
    }

    /** The app holds this login (none for null), as LoginPresenter keeps it; CCSERConfig outlives a test. */
    static void login(String[] user) {
        CCSERConfig cfg = CCSERConfig.getInstance(RuntimeEnvironment.getApplication());
        cfg.saveToken(user == null ? "" : user[0]);
        cfg.saveTokenId(user == null ? "" : user[1]);
        cfg.saveIsLogin(user != null);
    }

    /** Publishes an alert for a new child "小明" of this user; gives its wid. */
    String alert(String[] user) throws Exception {
        post("Api/Versionport/familyChildmessage", "token", user[0], "warning", "1", "name", "小明", "sex", "1",
                "birth", "2018-03-01", "pic", base + "stub/files/a1," + base + "stub/files/a2,",
                "losetime", "2024-05-01 10:30", "loseress", "北京市朝阳区公园", "mend", "穿红色外套",
                "fastmobile", "13900000009", "loselat", "39.9", "loselon", "116.4");
        return post("Api/Warning/myWarning", "token", user[0]).getAsJsonArray("resultCode").get(0).getAsJsonObject()
                .get("wid").getAsString();
    }

    void clue(String[] user, String wid, String text) throws Exception {
        post("Api/Versionport/warningReplyWarning", "token", user[0], "wid", wid, "reply", text, "v", "2");
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        open.add(c);
        return c.setup().get();
    }

    /** The detail as the lists open it (extra "id"; "mid" from a message), once loaded. */
    AlertDetailInfoActivity detail(String wid, String mid) throws Exception {
        final AlertDetailInfoActivity a = start(AlertDetailInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AlertDetailInfoActivity.class).putExtra("id", wid).putExtra("mid", mid));
        AppTestSupport.waitFor(() -> a.findViewById(R.id.detaial_main).getVisibility() == View.VISIBLE);
        return a;
    }

    /** Taps an item of the detail's "more" menu. */
    static void more(Activity a, int item) {
        a.findViewById(R.id.more).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int rows(ListView list) {
        return list.getAdapter() == null ? -1 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** The screen the activity started last (of this class, when given). */
    static Intent next(Activity a, Class<?> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        if (type != null) org.junit.Assert.assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }
}
