package org.valtebex.warning.misschildren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;

@RunWith(RobolectricTestRunner.class)
public class MissChildrenDistanceTest {

    @Test
    public void distanceTabListsBandByBand() throws Exception {
        AppTestSupport.startServer();
        String[] u = Seed.user("13800000002");
        double[] km = {150, 5, 350, 50};
        for (double k : km) Seed.alert(u, "孩子" + (int) k, "2024-01-01 10:00", "某地", 30 + k / 111.2, 110);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30);
        fix.setLongitude(110);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_lose).performClick();
        main.findViewById(R.id.distance).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        final ListView list = (ListView) main.findViewById(R.id.miss_distance_list);
        AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        for (int i = 0; i < 40; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20); }
        for (int k = 0; k < 4; k++) {
        list.setSelection(list.getAdapter().getCount() - 1);
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20); }
        System.out.println("count " + list.getAdapter().getCount() + " toast " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("count " + list.getAdapter().getCount() + " toast " + ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println(((TextView) list.getChildAt(i).findViewById(R.id.ceshi_name)).getText() + " " + ((TextView) list.getChildAt(i).findViewById(R.id.distance)).getText());
    }
}
