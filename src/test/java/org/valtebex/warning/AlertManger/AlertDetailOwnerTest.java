/*
 * Drives the alert detail screen as the alert's owner under Robolectric and checks each action
 * against the server the tests post to. Each test first calls mine(). It creates an owner, posts
 * an alert, signs the owner into the app and waits for the close button, so owner and wid are set
 * before mend() or open() read server state. close() works the close dialog. The found path goes
 * on into the map picker. Only the other-reason test registers on the default EventBus to catch
 * the CloseAlertEvent, and the @After hook removes that registration.
 */
package org.valtebex.warning.AlertManger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.valtebex.warning.AppTestSupport.newUser;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import com.tencent.map.geolocation.TencentLocationManager;
import java.util.Collections;
import java.util.Locale;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.event.CloseAlertEvent;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.R;

/** The owner edits the alert's text, closes it for another reason, or as found at a place picked on the map. */
public class AlertDetailOwnerTest extends AlertDetailFixture {

    /**
     * Set by mine(); open() posts as this user, so it lists only this owner's alerts.
     */
    private User owner;
    private String wid;
    /**
     * Last CloseAlertEvent seen while this test was registered; it stays null in tests that never
     * register.
     */
    private CloseAlertEvent closed;

    @Subscribe
    public void onEvent(CloseAlertEvent event) {
        closed = event;
    }

    @After
    public void unsubscribe() {
        // Most tests never register, so the check keeps them from unregistering an object the bus
        // does not hold.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
    }

    /** The owner's detail, opened from "my alerts" (its row 3). */
    private AlertDetailInfoActivity mine() throws Exception {
        // A fresh owner and alert per call, so each test starts with exactly one alert of this
        // user's.
        owner = newUser("13800000001");
        wid = alert(owner);
        owner.useInApp();
        // Position 3 and this source mark the detail as opened from the owner's own list;
        // closesForAnotherReason expects the same 3 back in the close event.
        final AlertDetailInfoActivity a = start(AlertDetailInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AlertDetailInfoActivity.class).putExtra("id", wid).putExtra("position", 3).putExtra("source", "mywarnningfragment"));
        // The close button is an owner-only control, so its showing means the detail has loaded
        // and recognised the owner.
        AppTestSupport.waitFor(() -> a.findViewById(R.id.close_alert).getVisibility() == View.VISIBLE);
        return a;
    }

    private String mend() throws Exception {
        // Reads the saved supplementary text from the server rather than the screen, so a refused
        // save cannot pass by showing the typed text.
        return AppTestSupport.post("Api/Warning/singleWarning", "wid", wid).getAsJsonObject("resultCode").get("mend").getAsString();
    }

    private boolean open() throws Exception {
        // True while the owner's list still holds the one alert posted by mine(); a successful
        // close leaves it empty.
        return owner.post("Api/Warning/myWarning").getAsJsonArray("resultCode").size() == 1;
    }

    /** Opens the close dialog, checks a reason and taps a button. */
    private static void close(AlertDetailInfoActivity a, int reason, int button) {
        click(a, R.id.close_alert);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A negative reason clicks no item, so whatever the dialog already has checked stays
        // checked.
        if (reason >= 0) dialog.getListView().performItemClick(null, reason, reason);
        dialog.getButton(button).performClick();
    }

    @Test
    public void editsTheText() throws Exception {
        final AlertDetailInfoActivity a = mine();
        click(a, R.id.edit_icon);
        // The edit icon is what makes the otherwise locked text field editable.
        assertTrue(a.findViewById(R.id.detial_style).isEnabled());
        ((EditText) a.findViewById(R.id.detial_style)).setText("穿蓝色外套，戴帽子");
        click(a, R.id.save);
        // Save hides once the change is accepted, which is why the test waits on it before reading
        // the server.
        AppTestSupport.waitFor(() -> a.findViewById(R.id.save).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.back).getVisibility());
        assertEquals("穿蓝色外套，戴帽子", mend());
    }

    @Test
    public void emptyOrBlankTextIsRefused() throws Exception {
        AlertDetailInfoActivity a = mine();
        click(a, R.id.edit_icon);
        EditText style = (EditText) a.findViewById(R.id.detial_style);
        style.setText("");
        click(a, R.id.save);
        // The empty text is refused on the device: the toast is read at once, with no wait for a
        // response.
        assertEquals("补充信息不能为空", ShadowToast.getTextOfLatestToast());
        // Clearing the toast makes the next wait succeed only on a new one.
        ShadowToast.reset();
        style.setText("   "); // refused by the server, whose answer names why
        click(a, R.id.save);
        AppTestSupport.waitFor(() -> "补充信息不能为空".equals(ShadowToast.getTextOfLatestToast()));
        // Save stays visible and the server keeps the text the alert was created with, so neither
        // refusal changed anything.
        assertEquals(View.VISIBLE, a.findViewById(R.id.save).getVisibility());
        assertEquals("穿红色外套", mend());
    }

    @Test
    public void closesForAnotherReason() throws Exception {
        // Registered before the detail starts so the event posted when the alert closes is not
        // missed.
        EventBus.getDefault().register(this);
        AlertDetailInfoActivity a = mine();
        // Reason 1 confirmed with the positive button closes at once, without the map picker.
        close(a, 1, DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.waitFor(a::isFinishing);
        assertEquals("关闭预警成功", ShadowToast.getTextOfLatestToast());
        // The event carries the list position passed in by mine(), so the owner's list can drop
        // that row.
        assertEquals(3, closed.getPostion());
        assertEquals(false, open());
    }

    @Test
    public void closesAsFoundAtThePlacePicked() throws Exception {
        AlertDetailInfoActivity a = mine();
        // The negative button leaves this first dialog without closing; the alert stays open until
        // the pick below.
        close(a, 1, DialogInterface.BUTTON_NEGATIVE);
        close(a, -1, DialogInterface.BUTTON_POSITIVE); // opened again, "found" is checked
        // With "found" checked, the positive button opens the map picker instead of closing;
        // next() also checks the started activity's class.
        Intent pick = next(a, ChoseFindAddressActivity.class);
        Address place = new Address(Locale.CHINA);
        place.setAddressLine(0, "北京市朝阳区建国路");
        place.setFeatureName("国贸");
        // The stubbed geocoder now answers lookups with this one address, so a long press has a
        // place to name.
        shadowOf(TencentLocationManager.getInstance(a).getGeocoder()).setFromLocation(Collections.singletonList(place));
        // a place picked on an earlier visit, left with back, doesn't count
        start(ChoseFindAddressActivity.class, pick).findViewById(R.id.mymap).performLongClick();
        // A fresh picker from the same intent must start with no place, even though an earlier one
        // had one.
        ChoseFindAddressActivity p = start(ChoseFindAddressActivity.class, pick);
        click(p, R.id.reply);
        // Confirming with no pick only toasts; the alert is still open on the server.
        assertEquals("请选择找回儿童的地址", ShadowToast.getTextOfLatestToast());
        assertEquals(true, open());

        p.findViewById(R.id.mymap).performLongClick();
        // Idling the main looper lets the geocoder answer reach the picker before confirming.
        shadowOf(Looper.getMainLooper()).idle();
        click(p, R.id.reply);
        AppTestSupport.waitFor(a::isFinishing);
        // A confirmed pick finishes both the picker and the detail beneath it.
        assertTrue(p.isFinishing());
        assertEquals("关闭预警成功", ShadowToast.getTextOfLatestToast());
        // The found close is checked through the missingSingle endpoint for this alert, not
        // through open().
        assertEquals("10000", AppTestSupport.post("Api/Versionport/missingSingle", "wid", wid).get("code").getAsString());
    }
}
