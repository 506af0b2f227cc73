/*
 * Places the device with AlertJobs.locate or seeds the server with users and alerts, then starts
 * the main screen and checks what its map shows. The checks cover the map's centre, the position
 * uploaded to the server, the guardian cluster, alert markers, and the banner of children helped.
 * Each test prepares the server before startMain, so the screen finds that state as it starts. The
 * @After hook destroys the activity even when a test fails.
 */
package org.valtebex.warning.earlywarnning;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.tencent.tencentmap.mapsdk.map.MapView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.warning.AlertManger.AlertDetailInfoActivity;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;

/** The alert tab's map: the user's fix, guardians, active alerts and the helped-children banner. */
@RunWith(RobolectricTestRunner.class)
public class AlertMapTest {

    @After
    public void end() {
        AlertJobs.end();
    }

    @Test
    public void locatesTheUserCentresTheMapAndUploadsThePosition() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.signUp("13800000001", null, false);
        // The fix is placed before the screen starts, so it is present when the map first centres.
        AlertJobs.locate(30.2741, 120.1551);
        MainActivity main = AlertJobs.startMain();

        MapView map = (MapView) main.findViewById(R.id.map);
        assertEquals(30.2741, map.getMap().getMapCenter().getLatitude(), 1e-5);
        assertEquals(120.1551, map.getMap().getMapCenter().getLongitude(), 1e-5);
        // The config keeps latitude as a float, so a float is compared with a 1e-5 tolerance.
        assertEquals(30.2741f, AppTestSupport.config().getLatitude(), 1e-5);
        assertEquals("浙江省杭州市西湖区文三路", AppTestSupport.config().getUserAddress());
        // One guardian entry at the fix, with a count of 1, shows that the app uploaded the user's
        // own position.
        JsonObject here = AppTestSupport.post("Api/Versionport/guardians", "m", "15")
                .getAsJsonObject("resultCode").getAsJsonArray("list").get(0).getAsJsonObject();
        assertEquals(1, here.get("count").getAsInt());
        assertEquals(30.2741, here.get("lat").getAsDouble(), 1e-4);
    }

    @Test
    public void guardiansNearbyShowAsOneClusterThatTellsTheirNumber() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.config().logout(); // nobody signed in here: only the two other users beside the fix count
        for (int i = 1; i <= 2; i++) {
            // For i=1 the user sits at 30.2743, 120.1553, and for i=2 at 30.2745, 120.1555: each
            // is within 0.0004° of the fix.
            AppTestSupport.newUser("1370000000" + i).post("Api/Userinfo/userLonLat", "lat", "" + (30.2741 + 0.0002 * i),
                    "lon", "" + (120.1551 + 0.0002 * i));
        }
        AlertJobs.locate(30.2741, 120.1551);
        MainActivity main = AlertJobs.startMain();

        MapView map = (MapView) main.findViewById(R.id.map);
        List<View> clusters = AlertJobs.markers(map, "protect");
        // Both users fall into a single "protect" cluster, and tapping it reports the count of 2
        // in a toast.
        assertEquals(1, clusters.size());
        AlertJobs.tap(map, clusters.get(0));
        assertEquals("此处有2位守护者", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void activeAlertsAreMarkedAndATapOpensTheAlert() throws Exception {
        AppTestSupport.startServer();
        String wid = AppTestSupport.publishAlert(AppTestSupport.newUser("13700000009"),
                "loselat", "30.2745", "loselon", "120.1555");
        AlertJobs.locate(30.2741, 120.1551);
        MainActivity main = AlertJobs.startMain();

        MapView map = (MapView) main.findViewById(R.id.map);
        // Tapping the alert's "child" marker opens the detail screen, passing the alert's wid as
        // the "id" extra.
        AlertJobs.tap(map, AlertJobs.markers(map, "child").get(0));
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(AlertDetailInfoActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(wid, detail.getStringExtra("id"));
    }

    @Test
    public void bannerTellsHowManyChildrenThePlatformHelpedFind() throws Exception {
        AppTestSupport.startServer();
        User me = AppTestSupport.signUp("13800000001", null, false);
        String wid = AppTestSupport.publishAlert(me, "loselat", "30.2745", "loselon", "120.1555");
        // The one closed alert is what the banner and the stored children number both count as 1.
        me.post("Api/Warning/closewarning", "wid", wid, "type", "1", "outress", "西湖");
        MainActivity main = AlertJobs.startMain();

        assertEquals(View.VISIBLE, main.findViewById(R.id.suceedtitle).getVisibility());
        // The expected date is formatted from today's date, so the assertion holds on any day it
        // runs.
        assertEquals("截止" + new SimpleDateFormat("yyyy年MM月dd日").format(new Date()) + "，平台已协助",
                ((TextView) main.findViewById(R.id.ccser_time)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.ccser_num)).getText().toString());
        assertEquals("1", AppTestSupport.config().getChildrenNum());
    }
}
