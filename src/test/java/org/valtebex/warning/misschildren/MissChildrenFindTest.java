/*
 * Seeds one open alert and eleven alerts closed as found through closewarning. It then opens the
 * found tab of the lose tab and checks paging, the end-of-list toast and the detail intent. The
 * loop over all eleven rows checks that only closed alerts are listed, by their name prefix.
 */
package org.valtebex.warning.misschildren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.warning.AlertManger.FindAlertDetialActivity;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;

/** The children found, 10 a page. */
@RunWith(RobolectricTestRunner.class)
public class MissChildrenFindTest {

    @Test
    public void listsTheFoundChildrenTenAPageAndOpensTheTappedOne() throws Exception {
        AppTestSupport.startServer();
        User u = AppTestSupport.newUser("13800000004");
        // This alert stays open, so it must not appear in the found list.
        Seed.alert(u, "还在找", "2024-01-01 10:00", "某地", 30, 110);
        for (int i = 1; i <= 11; i++) {
            String wid = Seed.alert(u, "找到" + i, "2024-01-01 10:00", "某地", 30, 110);
            // Closes each new alert as found, with type 1 and a place.
            u.post("Api/Warning/closewarning", "wid", wid, "type", "1", "outress", "家附近");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_lose).performClick();
        main.findViewById(R.id.find).performClick();
        final ListView list = (ListView) main.findViewById(R.id.miss_find_list);
        // The first page holds ten of the eleven.
        AppTestSupport.waitForAsTimePasses(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);

        // Selecting the tenth row, the last one loaded, asks for the second page, which holds one.
        list.setSelection(9);
        AppTestSupport.waitForAsTimePasses(() -> list.getAdapter().getCount() == 11);
        // Selecting the eleventh asks again, gets nothing, and the toast says so.
        list.setSelection(10);
        AppTestSupport.waitForAsTimePasses(() -> "没有更多儿童了".equals(ShadowToast.getTextOfLatestToast()));
        for (int i = 0; i < 11; i++)
            assertEquals(true, ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.ceshi_name))
                    .getText().toString().startsWith("找到"));

        // Tapping the first row opens the found-alert detail, with that row's wid inside a bundle
        // extra named bundle.
        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(FindAlertDetialActivity.class.getName(), detail.getComponent().getClassName());
        // The wid is read from the adapter's item, so the check holds whatever order the rows come
        // in.
        assertEquals(((org.valtebex.Bean.Alert) list.getAdapter().getItem(0)).getWid(),
                detail.getBundleExtra("bundle").getString("wid"));
    }
}
