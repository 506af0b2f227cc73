/*
 * Places the device at a fixed location and seeds alerts due north of it, turning kilometres into
 * latitude at 111.195 km per degree. It then checks the distance tab of the lose tab. The list
 * loads one band at a time and asks for the next band when scrolled to its end. One test counts
 * the band parameter sent to a server that always fails, one re-attaches the tab's fragment, and
 * one closes the activity while a load-more is held. openAtFix and openWithTwelveNear set the
 * screen and list fields that row and the tests read.
 */
package org.valtebex.warning.misschildren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;

/** The alerts by distance bands (100 km wide) from the current fix. */
@RunWith(RobolectricTestRunner.class)
public class MissChildrenDistanceTest {

    /**
     * Kept so a test can pause, stop and destroy the activity while a load is under way.
     */
    private ActivityController<MainActivity> screen;
    /**
     * The distance list, set by openAtFix.
     */
    private ListView list;

    /** The device stands at 30N 110E; the distance tab of the "lose" tab is opened. */
    private void openAtFix() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before the activity starts, so it can read the
        // last known GPS location set below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30);
        fix.setLongitude(110);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The location is in place before setup, so the activity has it from its first start.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        main.findViewById(R.id.tab_lose).performClick();
        main.findViewById(R.id.distance).performClick();
        list = (ListView) main.findViewById(R.id.miss_distance_list);
    }

    /**
     * Joins name and distance with a space, e.g. "孩子5 5.0km", building each row view fresh from
     * the adapter.
     */
    private String row(int i) {
        TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.ceshi_name);
        TextView km = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.distance);
        return name.getText() + " " + km.getText();
    }

    @Test
    public void listsTheNearestBandThenTheNextOnesUntilNoMore() throws Exception {
        AppTestSupport.startServer();
        User u = AppTestSupport.newUser("13800000002");
        // Seeded out of order; 150 km, for example, becomes latitude 30 + 150/111.195 ≈ 31.349 at
        // the same longitude.
        for (int km : new int[]{150, 5, 350, 50})
            Seed.alert(u, "孩子" + km, "2024-01-01 10:00", "某地", 30 + km / 111.195, 110);
        openAtFix();
        // scrolled to the end each time, the list asks for the next band (200-300 km holds none)
        AppTestSupport.waitForAsTimePasses(() -> {
            // The adapter can still be null before the first band answers, hence the check before
            // scrolling.
            if (list.getAdapter() != null) list.setSelection(list.getAdapter().getCount() - 1);
            return "没有更多失联儿童了".equals(ShadowToast.getTextOfLatestToast());
        });
        assertEquals(4, list.getAdapter().getCount());
        // Rows come nearest first whatever the seeding order, with one decimal in the distance.
        assertEquals("孩子5 5.0km", row(0));
        assertEquals("孩子50 50.0km", row(1));
        assertEquals("孩子150 150.0km", row(2));
        assertEquals("孩子350 350.0km", row(3));
    }

    @Test
    public void aFailedLoadIsRetriedWithTheSameBandFiveTimesThenShowsWhatItHas() throws Exception {
        // Collects each dies value the failing server receives; the handler runs on the server's
        // own thread, hence the locks.
        final List<String> bands = new ArrayList<>();
        // Port 0 lets the system pick a free port.
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        down.createContext("/", ex -> {
            String form = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            if (form.contains("dies="))
                synchronized (bands) {
                    // Keeps only the digits after dies=, e.g. "0" for a form containing dies=0.
                    bands.add(form.replaceAll(".*dies=(\\d+).*", "$1"));
                }
            // Every request gets a 503 with no body, so every load fails.
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        down.start();
        // The returned address is what the server property is set back to in finally.
        String server = AppTestSupport.startServer();
        try {
            // Points the app at the failing server before the activity starts.
            System.setProperty("org.valtebex.server", "http://127.0.0.1:" + down.getAddress().getPort() + "/");
            openAtFix();
            AppTestSupport.waitForAsTimePasses(() -> list.getAdapter() != null);
            // Once the retries are used up, the list shows with no rows.
            assertEquals(0, list.getAdapter().getCount());
            synchronized (bands) {
                // Six requests, all with band 0: the first load and five retries, none of them
                // moving on to the next band.
                assertEquals(Arrays.asList("0", "0", "0", "0", "0", "0"), bands);
            }
        } finally {
            // Runs even when an assertion fails, so later tests reach the normal server.
            down.stop(0);
            System.setProperty("org.valtebex.server", server);
        }
    }

    /** Twelve alerts 1 to 12 km away, more than the screen shows, so the list asks for more only when scrolled. */
    private void openWithTwelveNear() throws Exception {
        AppTestSupport.startServer();
        User u = AppTestSupport.newUser("13800000002");
        // e.g. km 12 gives latitude 30 + 12/111.195 ≈ 30.108; all twelve fall inside the first 100
        // km band.
        for (int km = 1; km <= 12; km++)
            Seed.alert(u, "孩子" + km, "2024-01-01 10:00", "某地", 30 + km / 111.195, 110);
        openAtFix();
        // All twelve arrive without scrolling, since they share the first band.
        AppTestSupport.waitForAsTimePasses(() -> list.getAdapter() != null && list.getAdapter().getCount() == 12);
    }

    @Test
    public void aNewViewOfTheTabGetsTheList() throws Exception {
        openWithTwelveNear();
        // Looks for the distance fragment among the children of the lose-tab fragment.
        Fragment tab = null;
        for (Fragment lose : screen.get().getSupportFragmentManager().getFragments())
            if (lose instanceof MissChildrenFragment)
                for (Fragment f : lose.getChildFragmentManager().getFragments())
                    if (f instanceof MissChildrenDistance) tab = f;
        // Detaching and re-attaching destroys and rebuilds the fragment's view while keeping the
        // same fragment, so the new view has to be filled again.
        tab.getFragmentManager().beginTransaction().detach(tab).commitNow();
        tab.getFragmentManager().beginTransaction().attach(tab).commitNow();
        // Looked up again because the old list view is gone after the re-attach.
        ListView again = (ListView) screen.get().findViewById(R.id.miss_distance_list);
        AppTestSupport.waitForAsTimePasses(() -> again.getAdapter() != null && again.getAdapter().getCount() == 12);
    }

    @Test
    public void aLoadMoreThatFailsAfterTheAppClosedIsDropped() throws Exception {
        openWithTwelveNear();
        // warningList is answered with the body "no", which is not JSON; no assertion follows, so
        // the test passes if closing the activity around that answer throws nothing.
        try (AppTestSupport.HeldServer notJson = new AppTestSupport.HeldServer("Api/Warning/warningList", "no")) {
            // Selecting the last of the twelve rows asks for the next band.
            list.setSelection(11);
            notJson.answerAfter(() -> screen.pause().stop().destroy());
        }
    }
}
