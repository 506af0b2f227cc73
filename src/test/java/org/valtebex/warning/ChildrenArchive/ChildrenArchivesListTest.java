package org.valtebex.warning.ChildrenArchive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;

/** Jobs 41–43 and 46: the archive list, reached from the settings tab and from "send alert". */
@RunWith(RobolectricTestRunner.class)
public class ChildrenArchivesListTest {

    private Application app;
    private String[] me;
    private String pic;

    @Before
    public void setUp() throws Exception {
        Family.start();
        app = RuntimeEnvironment.getApplication();
        me = Family.signUp("13800000001");
        Family.use(app, me, true);
        pic = Family.upload(Family.photo(app, "a.png"));
    }

    private static ListView list(ChildrenArchivesListActivity a) {
        return (ListView) a.findViewById(R.id.archive_list);
    }

    private static String row(ListView l, int i) {
        View v = l.getAdapter().getView(i, null, l);
        TextView badge = (TextView) v.findViewById(R.id.child_list_alert_tv);
        String name = ((TextView) v.findViewById(R.id.child_name_tv)).getText().toString();
        return badge.getVisibility() == View.VISIBLE ? name + " " + badge.getText() : name;
    }

    @Test
    public void settingsEntryListsMyArchivesNewestFirstWithTheirBadges() throws Exception {
        String a = Family.archive(me, "小明", pic);
        String b = Family.archive(me, "小红", pic);
        Family.archive(me, "小刚", pic);
        Family.alert(me, a, false);
        Family.alert(me, b, true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.settle();
        main.findViewById(R.id.tab_my).performClick();
        AppTestSupport.settle();
        main.findViewById(R.id.childarchbtn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChildrenArchivesListActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        final ChildrenArchivesListActivity screen = Robolectric.buildActivity(ChildrenArchivesListActivity.class, intent).setup().get();
        AppTestSupport.waitFor(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getCount() == 4);
        ListView l = list(screen);
        assertEquals("小刚", row(l, 0));
        assertEquals("小红 审核中", row(l, 1));
        assertEquals("小明 预警中", row(l, 2));
        assertEquals(1, l.getFooterViewsCount());
    }
}
