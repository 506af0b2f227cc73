package org.valtebex.warning.misschildren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;

@RunWith(RobolectricTestRunner.class)
public class MissChildrenAddressTest {

    @Test
    public void provincePopupFiltersTheList() throws Exception {
        AppTestSupport.startServer();
        String[] u = Seed.user("13800000003");
        Seed.alert(u, "北京孩子", "2024-01-01 10:00", "北京市海淀区", 39.9, 116.4);
        Seed.alert(u, "广州孩子", "2024-01-02 10:00", "广东省广州市", 23.1, 113.3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_lose).performClick();
        AppTestSupport.settle();
        main.findViewById(R.id.miss_city).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView provinces = (ListView) popup.getContentView().findViewById(R.id.province_list);
        System.out.println("provinces " + provinces.getAdapter().getCount());
        int beijing = -1;
        for (int i = 0; i < provinces.getAdapter().getCount(); i++) {
            View row = provinces.getAdapter().getView(i, null, provinces);
            String n = ((TextView) row.findViewById(R.id.province_name)).getText().toString();
            if (i < 3) System.out.println(n);
            if (n.equals("北京市")) beijing = i;
        }
        provinces.performItemClick(null, beijing, beijing);
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20); }
        ListView list = (ListView) main.findViewById(R.id.miss_address_list);
        System.out.println("label " + ((TextView) main.findViewById(R.id.miss_city)).getText() + " count " + list.getAdapter().getCount()
             + " showing " + popup.isShowing());
        System.out.println(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.ceshi_name)).getText());
        main.findViewById(R.id.city).performClick();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        provinces = (ListView) popup.getContentView().findViewById(R.id.province_list);
        provinces.performItemClick(null, 2, 2);
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20); }
        System.out.println("label " + ((TextView) main.findViewById(R.id.miss_city)).getText() + " nodata " + main.findViewById(R.id.address_nodata).getVisibility()
             + " frame " + main.findViewById(R.id.miss_address_frame).getVisibility());
    }
}
