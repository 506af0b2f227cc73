/*
 * Opens the my-alerts page of the main screen and checks it. The checks cover row labels, a tap
 * that is refused for an alert under review, the opening and closing of an active alert, the
 * expired-login reload, an answer that arrives after the screen has ended, and the view shown when
 * nobody is signed in. AlertJobs prepares the server and the screen, and the @After hook ends the
 * screen.
 */
package org.valtebex.warning.earlywarnning;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.warning.AlertManger.AlertDetailInfoActivity;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;

/** The alert tab's "my alerts" page. */
@RunWith(RobolectricTestRunner.class)
public class MyAlertsTabTest {

    @After
    public void end() {
        AlertJobs.end();
    }

    @Test
    public void myAlertsAreListedReviewingOnesRefuseToOpenAndAClosedOneLeaves() throws Exception {
        // The returned wid is the older, active alert; the newer one is held for review.
        String active = AlertJobs.twoAlertsOneReviewing();
        MainActivity main = AlertJobs.startMain();
        main.findViewById(R.id.my_warnning).performClick();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.my_warnning_list);
        AppTestSupport.waitFor(() -> list.getChildCount() == 2);
        // The newer, reviewing alert is listed first, ahead of the active one.
        assertEquals("小红 审核中", AlertJobs.label(list, 0));
        assertEquals("小明 预警中", AlertJobs.label(list, 1));

        list.getChildAt(0).performClick();
        assertEquals("该预警正在审核，暂时无法查看", ShadowToast.getTextOfLatestToast());
        // Null means the tap on a reviewing alert started no screen at all.
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        list.getChildAt(1).performClick();
        // Peeking leaves the intent in place for AlertJobs.open to consume; "position" is the
        // tapped row, 1.
        Intent open = shadowOf(main).peekNextStartedActivity();
        assertEquals(active, open.getStringExtra("id"));
        assertEquals(1, open.getIntExtra("position", -1));
        AlertDetailInfoActivity detail = AlertJobs.open(main, AlertDetailInfoActivity.class);
        // Choosing item 1 in the close dialog closes the alert, and the list drops to the one
        // remaining row.
        AlertJobs.choose(detail, R.id.close_alert, 1);
        AppTestSupport.waitFor(() -> list.getChildCount() == 1);
        assertEquals("小红 审核中", AlertJobs.label(list, 0));

        // a login elsewhere: the reload answers 40000, and the list is redrawn empty
        AppTestSupport.logIn("13800000001");
        // Switching to the send tab and back makes the page load again, and that load meets the
        // expired session.
        main.findViewById(R.id.send_warnning).performClick();
        main.findViewById(R.id.my_warnning).performClick();
        AppTestSupport.waitFor(() -> "登录状态已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_data).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.some_data).getVisibility());
    }

    @Test
    public void anAnswerAfterTheAppClosedIsDropped() throws Exception {
        AlertJobs.twoAlertsOneReviewing();
        MainActivity main = AlertJobs.startMain();
        // The server holds its myWarning reply until answerAfter has run end. The test passes only
        // if that late answer, coming after the screen is destroyed, throws nothing.
        try (AppTestSupport.HeldServer held = new AppTestSupport.HeldServer("Api/Warning/myWarning",
                "{\"code\":\"40000\",\"message\":\"登录状态已过期，请重新登录\",\"resultCode\":[]}")) {
            main.findViewById(R.id.my_warnning).performClick();
            held.answerAfter(AlertJobs::end);
        }
    }

    @Test
    public void nobodySignedInIsAskedToLogIn() throws Exception {
        AppTestSupport.startServer();
        // Signing out directly in the config leaves no user, so the page shows the login prompt
        // instead of the list.
        CCSERConfig.getInstance(RuntimeEnvironment.getApplication()).logout();
        MainActivity main = AlertJobs.startMain();
        main.findViewById(R.id.my_warnning).performClick();
        AppTestSupport.waitFor(() -> main.findViewById(R.id.no_login).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.some_data).getVisibility());
    }
}
