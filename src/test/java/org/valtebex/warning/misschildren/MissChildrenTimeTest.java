/*
 * openWith seeds n alerts, saves the device position near them and opens the lose tab's time list.
 * The tests then page through it, refresh it with a pull gesture, and break loads by pointing the
 * app at a closed port or at a held non-JSON answer. The fields keep the user for later seeding,
 * the newest wid for the detail check, and the controller, activity and list the helpers read. A
 * test that changes the server property sets it back so its later loads reach the working server.
 */
package org.valtebex.warning.misschildren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.warning.AlertManger.AlertDetailInfoActivity;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;

/** The "lose" tab's alerts, newest first, 10 a page. */
@RunWith(RobolectricTestRunner.class)
public class MissChildrenTimeTest {

    private User user;
    /**
     * Wid of 孩子1, published last in openWith's loop and lost most recently.
     */
    private String newest;
    /**
     * Kept so a test can pause, stop and destroy the activity.
     */
    private ActivityController<MainActivity> app;
    private MainActivity main;
    private ListView list;

    /** Publishes n alerts lost a day apart (the newest one 3 hours ago) 1.1 km apart, and opens the tab. */
    private void openWith(int n) throws Exception {
        AppTestSupport.startServer();
        user = AppTestSupport.newUser("13800000001");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Three hours before now, which the first row must show as 3小时前.
        long latest = System.currentTimeMillis() - 3 * 3600 * 1000;
        // Counts down so 孩子1 is published last; child i is lost i-1 days before latest and 0.01·i
        // degrees north, e.g. 孩子1 at 39.91, about 1.1 km from the saved position.
        for (int i = n; i >= 1; i--)
            newest = Seed.alert(user, "孩子" + i, f.format(new Date(latest - (i - 1) * 86400000L)), "北京市海淀区", 39.9 + i * 0.01, 116.4);
        CCSERConfig cfg = CCSERConfig.getInstance(RuntimeEnvironment.getApplication());
        // The position distances are measured from, saved before the activity starts.
        cfg.saveLatitude(39.9f);
        cfg.saveLongitude(116.4f);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        main = app.get();
        main.findViewById(R.id.tab_lose).performClick();
        list = (ListView) main.findViewById(R.id.miss_name_list);
        // Also waits for laid-out children, so the scrolling below acts on a drawn list.
        AppTestSupport.waitForAsTimePasses(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10
                && list.getChildCount() > 0);
    }

    /**
     * Builds a fresh row view from the adapter, so rows off screen can be read.
     */
    private String text(int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private void scrollToEnd() {
        // Selecting the last row is what asks for the next page.
        list.setSelection(list.getAdapter().getCount() - 1);
    }

    private View pullDown() throws Exception {
        // Scrolls to the top and waits until the list cannot scroll further up, so the drag starts
        // from the top.
        list.setSelection(0);
        AppTestSupport.waitForAsTimePasses(() -> !list.canScrollVertically(-1));
        View frame = main.findViewById(R.id.miss_time_frame);
        long t = SystemClock.uptimeMillis();
        // Down at y 10, moves to 100 and then 400, up at 400, all at x 100 with one timestamp: a
        // 390-pixel downward drag on the frame around the list.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 400},
                {MotionEvent.ACTION_UP, 400}})
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        // Returned so a test can look at the frame's first child.
        return frame;
    }

    @Test
    public void listsNewestFirstTenAPageUntilNoMoreAndOpensTheTappedAlert() throws Exception {
        openWith(12);
        assertEquals("孩子1", text(0, R.id.ceshi_name));
        assertEquals("北京市海淀区走失", text(0, R.id.ceshi_distance));
        // Seed gives every child the same 2015 birth date, so the age shown is the current year
        // minus 2015.
        assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 2015) + "岁", text(0, R.id.ceshi_age));
        assertEquals("1.1km", text(0, R.id.distance));
        assertEquals("3小时前", text(0, R.id.ceshi_time));
        // Row 9, the last of the first page, is 孩子10.
        assertEquals("孩子10", text(9, R.id.ceshi_name));

        // The second page adds the last two, 孩子11 and 孩子12.
        scrollToEnd();
        AppTestSupport.waitForAsTimePasses(() -> list.getAdapter().getCount() == 12);
        assertEquals("孩子12", text(11, R.id.ceshi_name));
        // A third request finds nothing and shows the no-more toast.
        scrollToEnd();
        AppTestSupport.waitForAsTimePasses(() -> "没有更多失联儿童了".equals(ShadowToast.getTextOfLatestToast()));

        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(AlertDetailInfoActivity.class.getName(), detail.getComponent().getClassName());
        // The detail is keyed by the wid of the newest alert, the top row.
        assertEquals(newest, detail.getStringExtra(AlertDetailInfoActivity.ALERT_ID));
    }

    @Test
    public void pullingDownReloadsFromTheFirstPage() throws Exception {
        openWith(11);
        // Loads the second page first, so the refresh below has a row beyond the first page to
        // drop.
        scrollToEnd();
        AppTestSupport.waitForAsTimePasses(() -> list.getAdapter().getCount() == 11);
        // Lost now, so it becomes the newest alert.
        Seed.alert(user, "刚走失", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()), "北京市朝阳区", 39.9, 116.4);

        pullDown();
        // The refresh keeps only a first page: ten rows instead of eleven, with the new alert on
        // top.
        AppTestSupport.waitForAsTimePasses(() -> list.getAdapter().getCount() == 10 && text(0, R.id.ceshi_name).equals("刚走失"));
    }

    @Test
    public void aFailedLoadMoreSaysSoKeepsTheRowsAndAsksForTheSamePageAgain() throws Exception {
        openWith(11);
        String server = System.getProperty("org.valtebex.server");
        // Binding port 0 and closing the socket at once gives a port with nothing listening, so
        // the load-more cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("org.valtebex.server", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        try {
            scrollToEnd();
            AppTestSupport.waitForAsTimePasses(() -> "加载失败,请检查您的网络状态".equals(ShadowToast.getTextOfLatestToast()));
            // The ten rows of the first page stay after the failure.
            assertEquals(10, list.getAdapter().getCount());
        } finally {
            System.setProperty("org.valtebex.server", server);
        }
        // With the server restored, the same request brings 孩子11, so the failure did not move on
        // to the next page.
        scrollToEnd();
        AppTestSupport.waitForAsTimePasses(() -> list.getAdapter().getCount() == 11);
        assertEquals("孩子11", text(10, R.id.ceshi_name));
    }

    @Test
    public void aRefreshAnsweredWithoutJsonSaysNoMoreAndStopsRefreshing() throws Exception {
        openWith(11);
        // warningList is answered with the body "no", which is not JSON.
        try (AppTestSupport.HeldServer notJson = new AppTestSupport.HeldServer("Api/Warning/warningList", "no")) {
            ViewGroup frame = (ViewGroup) pullDown();
            // No action runs before the answer is given.
            notJson.answerAfter(() -> { });
            AppTestSupport.waitForAsTimePasses(() -> "没有更多失联儿童了".equals(ShadowToast.getTextOfLatestToast()));
            // The frame's first child must be GONE after the non-JSON answer; this is how the test
            // sees that refreshing stopped.
            assertEquals(View.GONE, frame.getChildAt(0).getVisibility());
        }
    }

    @Test
    public void aLoadMoreAnsweredAfterTheAppClosedIsDropped() throws Exception {
        openWith(11);
        try (AppTestSupport.HeldServer notJson = new AppTestSupport.HeldServer("Api/Warning/warningList", "no")) {
            scrollToEnd();
            // No assertion follows: the test passes if nothing throws when the answer arrives
            // after the activity is destroyed.
            notJson.answerAfter(() -> app.pause().stop().destroy());
        }
    }
}
