/*
 * Seeds two alerts in different provinces, opens the lose tab, and picks provinces from the popup
 * with choose. It checks the list filter, the shortened label, the empty state and the return to
 * the whole country. Each call to choose also checks the popup's fixed content: 35 rows with the
 * nationwide entry first. Three different views open the popup. After each choice the test waits
 * for the screen to change instead of for a set delay.
 */
package org.valtebex.warning.misschildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;

/** The alerts of one province, chosen from the province popup. */
@RunWith(RobolectricTestRunner.class)
public class MissChildrenAddressTest {

    /**
     * Set by the test before choose runs, because choose reads its views from it.
     */
    private MainActivity main;

    /**
     * Builds a fresh row view from the adapter instead of reading an on-screen child, so rows that
     * are not laid out can still be read.
     */
    private static String name(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /** Opens the popup from the given view and taps the province of that name. */
    private void choose(int from, String province) throws Exception {
        // After the click, the application's latest popup window is taken to be the one this view
        // opened.
        main.findViewById(from).performClick();
        ListView provinces = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.province_list);
        ListAdapter all = provinces.getAdapter();
        // Scans from the top until the name matches; a name that is not in the list ends the test
        // with an error once i passes the last row.
        int i = 0;
        while (!name(provinces, i, R.id.province_name).equals(province)) i++;
        assertEquals("全国", name(provinces, 0, R.id.province_name));
        assertEquals(35, all.getCount());
        // The matching position is passed as both position and id, and no view is given.
        provinces.performItemClick(null, i, i);
    }

    @Test
    public void aProvinceFromThePopupFiltersTheListAndAnEmptyOneShowsNoData() throws Exception {
        AppTestSupport.startServer();
        User u = AppTestSupport.newUser("13800000003");
        Seed.alert(u, "北京孩子", "2024-01-01 10:00", "北京市海淀区", 39.9, 116.4);
        Seed.alert(u, "广州孩子", "2024-01-02 10:00", "广东省广州市", 23.1, 113.3);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_lose).performClick();
        AppTestSupport.settle();

        // Choosing 北京市 leaves the label reading 北京, as asserted below, and narrows the list to the
        // one Beijing alert.
        choose(R.id.miss_city, "北京市");
        TextView label = (TextView) main.findViewById(R.id.miss_city);
        final ListView list = (ListView) main.findViewById(R.id.miss_address_list);
        AppTestSupport.waitForAsTimePasses(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("北京", label.getText().toString());
        assertEquals("北京孩子", name(list, 0, R.id.ceshi_name));
        // The popup is closed once a choice is made.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // the tab's own first load, 100 ms after its view was made, answers before the next choice
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AppTestSupport.settle();

        final View nodata = main.findViewById(R.id.address_nodata);
        // Tianjin has no alerts, so the no-data view shows and the list frame is hidden.
        choose(R.id.city, "天津市");
        AppTestSupport.waitForAsTimePasses(() -> nodata.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.miss_address_frame).getVisibility());

        // The nationwide entry brings both alerts back, with the Guangzhou child, lost a day
        // later, on top.
        choose(R.id.btn_location, "全国");
        AppTestSupport.waitForAsTimePasses(() -> list.getAdapter().getCount() == 2 && nodata.getVisibility() == View.GONE);
        assertEquals("广州孩子", name(list, 0, R.id.ceshi_name));
    }
}
