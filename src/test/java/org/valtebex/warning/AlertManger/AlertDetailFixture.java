package org.valtebex.warning.AlertManger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.R;

/**
 * What the detail jobs' tests start from, made through the server stand-in's own endpoints (alerts
 * published, clues), and the screens they open, closed after each test (a detail screen stays
 * subscribed to EventBus until destroyed).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AlertDetailFixture {

    private final List<ActivityController<?>> open = new ArrayList<>();
    String base;

    @Before
    public void startServer() throws Exception {
        base = AppTestSupport.startServer();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : open) c.pause().stop().destroy();
    }

    /** Publishes an alert for a new child "小明" of this user, with two photos; gives its wid. */
    String alert(User user) throws Exception {
        return AppTestSupport.publishAlert(user, "birth", "2018-03-01", "pic", base + "stub/files/a1," + base + "stub/files/a2,",
                "losetime", "2024-05-01 10:30", "loseress", "北京市朝阳区公园", "mend", "穿红色外套",
                "fastmobile", "13900000009", "loselat", "39.9", "loselon", "116.4");
    }

    static void clue(User user, String wid, String text) throws Exception {
        user.post("Api/Versionport/warningReplyWarning", "wid", wid, "reply", text, "v", "2");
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
