/*
 * Checks the map screen that the alert form opens from its loss-address field. The position set
 * with AlertJobs.locate becomes the map's centre. A long press after panning names the centre
 * through the stubbed geocoder. Confirming finishes the map screen and hands the address text and
 * coordinates back to the form, which stays open. Confirming with nothing picked also finishes the
 * map screen and leaves the form as it was.
 */
package org.valtebex.warning.AlertManger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.widget.TextView;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.tencentmap.mapsdk.map.MapView;
import java.util.Collections;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.R;
import org.valtebex.warning.earlywarnning.AlertJobs;

/** The loss place picked on a map by a long press, handed back to the alert form. */
@RunWith(RobolectricTestRunner.class)
public class ChoseAddressTest {

    @After
    public void end() {
        AlertJobs.end();
    }

    @Test
    public void aLongPressNamesThePlaceAndTheFormTakesItBack() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.signUp("13800000001", null, true);
        AlertJobs.locate(30.2741, 120.1551);
        // The form is built directly, not reached from the main screen, so settle waits for its
        // own startup work.
        SendNewAlertActivity form = Robolectric.buildActivity(SendNewAlertActivity.class).setup().get();
        AppTestSupport.settle();
        form.findViewById(R.id.lose_address).performClick();
        ChoseAddressActivity chose = AlertJobs.open(form, ChoseAddressActivity.class);
        MapView map = (MapView) chose.findViewById(R.id.mymap);
        // The map opens centred on the located latitude.
        assertEquals(30.2741, map.getMap().getMapCenter().getLatitude(), 1e-6);

        Address there = new Address(Locale.CHINA);
        there.setAddressLine(0, "浙江省杭州市西湖区北山街");
        there.setFeatureName("断桥");
        // The stubbed geocoder answers with this one address, so the long press has a place to
        // name.
        shadowOf(TencentLocationManager.getInstance(RuntimeEnvironment.getApplication()).getGeocoder())
                .setFromLocation(Collections.singletonList(there));
        LatLng point = new LatLng(30.2790, 120.1500);
        map.getMap().setCenter(point); // the user pans there, and presses long
        // The press takes the map centre, not a touch point: the coordinates handed back equal the
        // panned centre.
        map.performLongClick();
        AppTestSupport.settle();

        chose.findViewById(R.id.reply).performClick();
        assertTrue(chose.isFinishing());
        // The form shows the address line followed by the feature name, with no separator.
        assertEquals("浙江省杭州市西湖区北山街断桥", ((TextView) form.findViewById(R.id.lose_address)).getText().toString());
        // The form keeps the coordinates as strings, so they are parsed back before comparing.
        assertEquals(point.getLatitude(), Double.parseDouble(form.getLat()), 1e-9);
        assertEquals(point.getLongitude(), Double.parseDouble(form.getLon()), 1e-9);
    }

    @Test
    public void confirmingWithoutAPickKeepsTheForm() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.signUp("13800000001", null, true);
        SendNewAlertActivity form = Robolectric.buildActivity(SendNewAlertActivity.class).setup().get();
        AppTestSupport.settle();
        form.findViewById(R.id.lose_address).performClick();
        ChoseAddressActivity chose = AlertJobs.open(form, ChoseAddressActivity.class);
        // Confirming with no pick closes only the map screen; the form stays open.
        chose.findViewById(R.id.reply).performClick();
        assertTrue(chose.isFinishing());
        assertFalse(form.isFinishing());
    }
}
