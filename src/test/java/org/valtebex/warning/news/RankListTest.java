/*
 * Tests the ranking on the news tab of the main screen under Robolectric against the test server.
 * @Before publishes an alert from one new user and creates helper, a second user whose only points
 * come from replying to it. Opening the news tab already requests the ranking. The empty-answer
 * tests therefore act on that first request, and the tab switch in showRanking loads the ranking
 * again.
 */
package org.valtebex.warning.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;

/** The points ranking on the news tab; a row opens that user's profile. */
@RunWith(RobolectricTestRunner.class)
public class RankListTest {

    /**
     * Set by openNewsTab and null until a test calls it. app is kept so a test can drive the
     * activity's lifecycle itself.
     */
    private ActivityController<MainActivity> app;
    private MainActivity main;
    private User helper;
    private String wid;

    @Before
    public void someoneHasAnAlertOut() throws Exception {
        AppTestSupport.startPastFirstRun();
        wid = AppTestSupport.publishAlert(AppTestSupport.newUser("13800000001"));
        helper = AppTestSupport.newUser("13800000002");
    }

    private void openNewsTab() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        main = app.get();
        main.findViewById(R.id.tab_news).performClick();
        // Advances the main looper's clock by 200 ms, so tasks that the tab switch posted or
        // delayed run before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private ListView showRanking() throws Exception {
        ((TabLayout) main.findViewById(R.id.news_tabs)).getTabAt(1).select();
        ListView list = (ListView) main.findViewById(R.id.rank_listView);
        // Rows arrive asynchronously after the tab is selected. The wait keeps getChildAt(0) from
        // reading an empty list.
        AppTestSupport.waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    @Test
    public void theRankingShowsWhoEarnedPointsAndARowOpensTheirProfile() throws Exception {
        helper.post("Api/Versionport/warningReplyWarning", "wid", wid, "reply", "在公园门口见过");
        openNewsTab();
        ListView list = showRanking();
        assertEquals(helper.nickname, ((TextView) list.getChildAt(0).findViewById(R.id.rank_nickname)).getText().toString());
        // A single reply to the alert puts helper in the first row with a count of 5.
        assertEquals("5", ((TextView) list.getChildAt(0).findViewById(R.id.rank_count)).getText().toString());

        // Clicking row 0 is expected to start PersonActivity for that row's user, with the user's
        // id in the string extra "id".
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(helper.id, profile.getStringExtra("id"));
    }

    @Test
    public void anEmptyRankingSaysSoAndIsFetchedAgainWhenShown() throws Exception {
        openNewsTab();
        AppTestSupport.waitFor(() -> "没有更多排名了".equals(ShadowToast.getTextOfLatestToast()));
        helper.post("Api/Versionport/warningReplyWarning", "wid", wid, "reply", "在公园门口见过");
        // The reply comes after the first load found nothing, so one row here shows that selecting
        // the ranking tab loads the ranking again.
        ListView list = showRanking();
        assertEquals(1, list.getCount());
    }

    @Test
    public void aRankingFirstAnsweredAsAnEmptyListShowsTheRowsOfTheNextLoad() throws Exception {
        // The held integralRank request is answered with a success code and an empty list. The
        // later load must still show helper's row.
        try (AppTestSupport.HeldServer held = new AppTestSupport.HeldServer("Api/Versionport/integralRank",
                "{\"code\":\"10000\",\"message\":\"\",\"resultCode\":[]}")) {
            openNewsTab();
            held.answerAfter(() -> { });
        }
        helper.post("Api/Versionport/warningReplyWarning", "wid", wid, "reply", "在公园门口见过");
        ListView list = showRanking();
        assertEquals(1, list.getCount());
    }

    @Test
    public void anEmptyRankingAnsweredAfterTheAppClosedIsDropped() throws Exception {
        try (AppTestSupport.HeldServer held = new AppTestSupport.HeldServer("Api/Versionport/integralRank",
                "{\"code\":\"20000\",\"message\":\"暂无排行数据\",\"resultCode\":[]}")) {
            openNewsTab();
            // The error answer is released only after the activity has been paused, stopped and
            // destroyed. The test has no assertion and passes as long as handling that late answer
            // throws nothing.
            held.answerAfter(() -> app.pause().stop().destroy());
        }
    }
}
