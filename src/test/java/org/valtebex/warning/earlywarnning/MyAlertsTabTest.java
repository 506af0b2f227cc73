package org.valtebex.warning.earlywarnning;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.net.URL;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.warning.AlertManger.AlertDetailInfoActivity;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;

/** Job 24: the alert tab's "my alerts" page. */
@RunWith(RobolectricTestRunner.class)
public class MyAlertsTabTest {

    @After
    public void end() {
        AlertJobs.end();
    }

    /** Two alerts of the signed-in user, the newer held for review; gives the older one's wid. */
    static String twoAlertsOneReviewing() throws Exception {
        String[] t = AlertJobs.signIn("13800000001", true);
        String active = AlertJobs.alert(t, "小明", 30.27, 120.15);
        String reviewing = AlertJobs.alert(t, "小红", 30.27, 120.15);
        new URL(System.getProperty("org.valtebex.server") + "stub/review?status=2&wid=" + reviewing).openStream().close();
        return active;
    }

    static String label(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.alert_user_name)).getText() + " "
                + ((TextView) list.getChildAt(row).findViewById(R.id.alert_statu)).getText();
    }

    @Test
    public void myAlertsAreListedReviewingOnesRefuseToOpenAndAClosedOneLeaves() throws Exception {
        String active = twoAlertsOneReviewing();
        MainActivity main = AlertJobs.startMain();
        main.findViewById(R.id.my_warnning).performClick();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.my_warnning_list);
        AppTestSupport.waitFor(() -> list.getChildCount() == 2);
        assertEquals("小红 审核中", label(list, 0));
        assertEquals("小明 预警中", label(list, 1));

        list.getChildAt(0).performClick();
        assertEquals("该预警正在审核，暂时无法查看", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        list.getChildAt(1).performClick();
        Intent open = shadowOf(main).peekNextStartedActivity();
        assertEquals(active, open.getStringExtra("id"));
        assertEquals(1, open.getIntExtra("position", -1));
        AlertDetailInfoActivity detail = AlertJobs.open(main, AlertDetailInfoActivity.class);
        AlertJobs.choose(detail, R.id.close_alert, 1);
        AppTestSupport.waitFor(() -> list.getChildCount() == 1);
        assertEquals("小红 审核中", label(list, 0));
    }

    @Test
    public void nobodySignedInIsAskedToLogIn() throws Exception {
        AppTestSupport.startServer();
        CCSERConfig.getInstance(RuntimeEnvironment.getApplication()).logout();
        MainActivity main = AlertJobs.startMain();
        main.findViewById(R.id.my_warnning).performClick();
        AppTestSupport.waitFor(() -> main.findViewById(R.id.no_login).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.some_data).getVisibility());
    }
}
