/*
 * Starts the test server and checks the app's start once: the manifest's application class, the
 * launcher activity, and MainActivity's four tabs with the alert tab checked. It also checks that
 * LawActivity is started, since this run has not yet passed the first-run terms.
 */
package org.valtebex.warning.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.RadioGroup;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.LawActivity;
import org.valtebex.warning.R;

/** The start: the manifest's application and launcher, MainActivity's four tabs, and the terms on a first run. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startOpensMainWithFourTabsAndTheTermsOnAFirstRun() throws Exception {
        AppTestSupport.startServer();
        // The running application is the one the manifest names.
        assertEquals(CcserApplication.class, RuntimeEnvironment.getApplication().getClass());
        // The launcher query is limited to this package, so its first match is the app's own
        // launcher activity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        assertEquals(MainActivity.class.getName(), launchers.get(0).activityInfo.name);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Lets work posted during startup finish before the tabs and started activities are read.
        AppTestSupport.settle();
        RadioGroup tabs = (RadioGroup) activity.findViewById(R.id.tab_menu);
        assertEquals(4, tabs.getChildCount());
        assertNotNull(activity.findViewById(R.id.tab_alert));
        assertNotNull(activity.findViewById(R.id.tab_lose));
        assertNotNull(activity.findViewById(R.id.tab_news));
        assertNotNull(activity.findViewById(R.id.tab_my));
        // The alert tab is the one checked on start.
        assertEquals(R.id.tab_alert, tabs.getCheckedRadioButtonId());

        // On a first run the main screen starts the terms screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LawActivity.class.getName(), next.getComponent().getClassName());
    }
}
