package org.valtebex.warning.AlertManger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.tencentmap.mapsdk.map.MapView;
import java.util.Collections;
import java.util.Locale;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.event.CloseAlertEvent;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.R;

/** Jobs 30 and 31: the owner closes the alert for another reason, or as found at a place picked on the map. */
@RunWith(RobolectricTestRunner.class)
public class AlertDetailCloseTest {

    private AlertDetailFixture f;
    private String[] owner;
    private String wid;
    private CloseAlertEvent closed;

    @After
    public void close() {
        AlertDetailFixture.closeAll();
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(CloseAlertEvent event) {
        closed = event;
    }

    /** The owner's detail, opened from "my alerts" (row 3), with the close dialog up at the reason given. */
    private AlertDetailInfoActivity closing(int reason) throws Exception {
        f = new AlertDetailFixture();
        owner = f.user("13800000001");
        wid = f.alert(owner, "小明");
        AlertDetailFixture.login(RuntimeEnvironment.getApplication(), owner);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertDetailInfoActivity.class)
                .putExtra("id", wid).putExtra("position", 3).putExtra("source", "mywarnningfragment");
        final AlertDetailInfoActivity a = AlertDetailFixture.start(AlertDetailInfoActivity.class, intent);
        AppTestSupport.waitFor(() -> a.findViewById(R.id.close_alert).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.close_alert).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, reason, reason);
        return a;
    }

    private String status() throws Exception {
        return f.post("Api/Warning/myWarning", "token", owner[0]).getAsJsonArray("resultCode").size() == 0 ? "closed" : "open";
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void closesForAnotherReason() throws Exception {
        EventBus.getDefault().register(this);
        final AlertDetailInfoActivity a = closing(1);
        confirm();
        AppTestSupport.waitFor(a::isFinishing);
        assertEquals("关闭预警成功", ShadowToast.getTextOfLatestToast());
        assertEquals(3, closed.getPostion());
        assertEquals("closed", status());
    }

    @Test
    public void closesAsFoundAtThePlacePicked() throws Exception {
        AlertDetailInfoActivity a = closing(1);
        // cancelled, then opened again: "found" is checked and is what OK does
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        a.findViewById(R.id.close_alert).performClick();
        confirm();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ChoseFindAddressActivity.class.getName(), next.getComponent().getClassName());
        Address place = new Address(Locale.CHINA);
        place.setAddressLine(0, "北京市朝阳区建国路");
        place.setFeatureName("国贸");
        shadowOf(TencentLocationManager.getInstance(a).getGeocoder()).setFromLocation(Collections.singletonList(place));
        // a place picked on an earlier visit, left with back, doesn't count
        ((MapView) AlertDetailFixture.start(ChoseFindAddressActivity.class, next).findViewById(R.id.mymap)).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ChoseFindAddressActivity pick = AlertDetailFixture.start(ChoseFindAddressActivity.class, next);
        pick.findViewById(R.id.reply).performClick();
        assertEquals("请选择找回儿童的地址", ShadowToast.getTextOfLatestToast());
        assertEquals("open", status());

        ((MapView) pick.findViewById(R.id.mymap)).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        pick.findViewById(R.id.reply).performClick();
        AppTestSupport.waitFor(pick::isFinishing);
        AppTestSupport.waitFor(a::isFinishing);
        assertEquals("关闭预警成功", ShadowToast.getTextOfLatestToast());
        assertEquals("closed", status());
        assertEquals("10000", f.post("Api/Versionport/missingSingle", "wid", wid, "v", "1").get("code").getAsString());
    }
}
