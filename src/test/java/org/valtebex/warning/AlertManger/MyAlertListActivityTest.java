/*
 * Checks the owner's alert list reached from the settings tab of the main screen, with AlertJobs
 * seeding two alerts of which one is still under review. Rows show name and state. Tapping the row
 * under review only toasts and starts nothing. Tapping the active row opens the detail with that
 * alert's id.
 */
package org.valtebex.warning.AlertManger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;
import org.valtebex.warning.earlywarnning.AlertJobs;

/** My alerts, reached from the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class MyAlertListActivityTest {

    @After
    public void end() {
        AlertJobs.end();
    }

    @Test
    public void settingsListMyAlertsAndOpensTheActiveOne() throws Exception {
        String active = AlertJobs.twoAlertsOneReviewing();
        MainActivity main = AlertJobs.startMain();
        main.findViewById(R.id.tab_my).performClick();
        AppTestSupport.settle();
        main.findViewById(R.id.myalertbtn).performClick();
        MyAlertListActivity mine = AlertJobs.open(main, MyAlertListActivity.class);

        RecyclerView list = (RecyclerView) mine.findViewById(R.id.recyclerview_vertical);
        // The rows come from the server, so the test waits until both are bound.
        AppTestSupport.waitFor(() -> list.getChildCount() == 2);
        // The alert under review is listed first, then the active one.
        assertEquals("小红 审核中", AlertJobs.label(list, 0));
        assertEquals("小明 预警中", AlertJobs.label(list, 1));
        list.getChildAt(0).performClick();
        assertEquals("该预警正在审核，暂时无法查看", ShadowToast.getTextOfLatestToast());
        // No activity started: an alert under review cannot be opened.
        assertEquals(null, shadowOf(mine).getNextStartedActivity());
        list.getChildAt(1).performClick();
        Intent open = shadowOf(mine).getNextStartedActivity();
        assertEquals(AlertDetailInfoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(active, open.getStringExtra("id"));
        // Opened from this list, the detail gets no "source" extra.
        assertFalse(open.hasExtra("source"));
    }
}
