package org.valtebex.warning.earlywarnning;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.mapsdk.raster.model.Marker;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;

/** Test support of the alert jobs: the app started at its map, a device fix, taps on the map, the alert form. */
public final class AlertJobs {

    private AlertJobs() {
    }

    private static ActivityController<MainActivity> main;

    /** Starts the app at its launcher screen (past the terms, location allowed) and lets its first answers arrive. */
    public static MainActivity startMain() throws Exception {
        AppTestSupport.config().saveFirstIn(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.settle();
        return main.get();
    }

    /** Ends the main screen, so that what it registered doesn't reach the next test. */
    public static void end() {
        if (main != null) main.pause().stop().destroy();
        main = null;
    }

    /** Opens the screen the given one started last, as Android would. */
    public static <T extends Activity> T open(Activity from, Class<T> screen) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        T opened = Robolectric.buildActivity(screen, next).setup().get();
        AppTestSupport.settle();
        return opened;
    }

    /** Starts the server; two alerts of the signed-in user, the newer held for review; gives the older one's wid. */
    public static String twoAlertsOneReviewing() throws Exception {
        AppTestSupport.startServer();
        User me = AppTestSupport.signUp("13800000001", null, true);
        String active = AppTestSupport.publishAlert(me, "loselat", "30.27", "loselon", "120.15");
        String reviewing = AppTestSupport.publishAlert(me, "name", "小红", "loselat", "30.27", "loselon", "120.15");
        AppTestSupport.serverHook("review", "status", "2", "wid", reviewing);
        return active;
    }

    /** A row of my alerts: the child's name and the status label. */
    public static String label(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.alert_user_name)).getText() + " "
                + ((TextView) list.getChildAt(row).findViewById(R.id.alert_statu)).getText();
    }

    /** Puts the device (location allowed) at a point the geocoder names 浙江省杭州市西湖区文三路. */
    public static void locate(double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Address a = new Address(Locale.CHINA);
        a.setAdminArea("浙江省");
        a.setLocality("杭州市");
        a.setSubLocality("西湖区");
        a.setThoroughfare("文三路");
        a.setFeatureName("黄龙体育中心");
        a.setAddressLine(0, "浙江省杭州市西湖区文三路");
        shadowOf(TencentLocationManager.getInstance(app).getGeocoder()).setFromLocation(Collections.singletonList(a));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Taps a marker's view on its map: a finger down and up on its middle. */
    public static void tap(View map, View marker) {
        float x = marker.getLeft() + marker.getTranslationX() + marker.getWidth() / 2f;
        float y = marker.getTop() + marker.getTranslationY() + marker.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views of the map's markers of a tag ("protect", "child"). */
    public static List<View> markers(ViewGroup map, String tag) {
        List<View> found = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            Object m = map.getChildAt(i).getTag();
            if (m instanceof Marker && tag.equals(((Marker) m).getTag())) found.add(map.getChildAt(i));
        }
        return found;
    }

    // ---- the alert form (SendNewAlertActivity) ----

    /** Types a text into the dialog a row of the form opens, and confirms it. */
    public static void type(Activity form, int row, String text) {
        form.findViewById(row).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editText1)).setText(text);
        d.findViewById(R.id.button_sure).performClick();
    }

    /** Opens the choice dialog of a row, picks an item (-1: the one offered), and confirms it. */
    public static void choose(Activity form, int row, int item) {
        form.findViewById(row).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        if (item >= 0) d.getListView().performItemClick(null, item, item);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the form's add-photo tile (storage and camera allowed) and answers the picker with a small JPEG. */
    public static void addPhoto(Activity form) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE");
        ((RecyclerView) form.findViewById(R.id.photo_recycler)).getChildAt(0).performClick();
        AppTestSupport.settle();
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "kid.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<String> paths = new ArrayList<>(Collections.singletonList(f.getAbsolutePath()));
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("SELECTED_PHOTOS", paths));
    }

    /** Fills a new child's form (小明, girl, born today, the first province 北京市, contact 李四 13900000000, one photo) and agrees. */
    public static void fill(Activity form) throws Exception {
        type(form, R.id.edit_name, "小明");
        choose(form, R.id.edit_sex, 1);
        choose(form, R.id.edit_age, -1);
        form.findViewById(R.id.edit_palce).performClick();
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((ListView) menu.getChildAt(0)).performItemClick(null, 0, 0);
        type(form, R.id.contact_people, "李四");
        type(form, R.id.contant_number, "13900000000");
        ((EditText) form.findViewById(R.id.text_more)).setText("红色外套");
        addPhoto(form);
        ((CheckBox) form.findViewById(R.id.check_box)).setChecked(true);
    }
}
