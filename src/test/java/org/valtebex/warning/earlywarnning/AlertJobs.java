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
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.mapsdk.raster.model.Marker;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;

/** Test support of the alert jobs: accounts made through the server stand-in, a device fix, taps on the map. */
public final class AlertJobs {

    private AlertJobs() {
    }

    /** Posts a form to the server stand-in and gives its envelope. */
    public static JsonObject post(String path, String... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        URLConnection c = new URL(System.getProperty("org.valtebex.server") + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        return JsonParser.parseString(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getAsJsonObject();
    }

    /** Registers and logs in a phone number (password "secret1"); gives {token, tokenid}. */
    public static String[] account(String mobile) throws Exception {
        post("Api/Public/getCode", "mobile", mobile, "type", "register");
        String pwd = GeneralUtil.ToMD5("secret1");
        post("Api/Versionport/userRegister", "mobile", mobile, "pwd", pwd, "code", backend.Main.lastSms(mobile));
        JsonObject in = post("Api/Versionport/userLogin", "mobile", mobile, "pwd", pwd).getAsJsonObject("resultCode");
        return new String[]{in.get("token").getAsString(), in.get("tokenid").getAsString()};
    }

    private static ActivityController<MainActivity> main;

    /** Starts the app at its launcher screen (past the terms, location allowed) and lets its first answers arrive. */
    public static MainActivity startMain() throws Exception {
        CCSERConfig.getInstance(RuntimeEnvironment.getApplication()).saveFirstIn(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // a new process: no map page kept by a main screen an earlier test left open
        ReflectionHelpers.setStaticField(SendWarningFragment.class, "mCustMapFragment", null);
        SendWarningFragment.mapView = null;
        main = Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.settle();
        return main.get();
    }

    /**
     * Ends the main screen, so its map page and event subscriptions don't reach the next test, and
     * gives the next test a new install's settings (CCSERConfig keeps one store for the whole run).
     */
    public static void end() {
        if (main != null) main.pause().stop().destroy();
        main = null;
        CCSERConfig.getInstance(RuntimeEnvironment.getApplication()).getSharePreferences().edit().clear().commit();
    }

    /** Opens the screen the given one started last, as Android would. */
    public static <T extends Activity> T open(Activity from, Class<T> screen) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        T opened = Robolectric.buildActivity(screen, next).setup().get();
        AppTestSupport.settle();
        return opened;
    }

    /** Publishes an alert for a new child through the server; gives its wid. */
    public static String alert(String[] t, String name, double lat, double lon) throws Exception {
        post("Api/Versionport/familyChildmessage", "token", t[0], "tokenid", t[1], "name", name, "sex", "1",
                "birth", "2018-03-01", "warning", "1", "losetime", "2024-05-01 10:00", "loseress", "北京市东城区",
                "mend", "蓝上衣", "loselat", "" + lat, "loselon", "" + lon, "fastmobile", "13900000000", "pic", "u1,");
        return post("Api/Warning/myWarning", "token", t[0], "tokenid", t[1]).getAsJsonArray("resultCode")
                .get(0).getAsJsonObject().get("wid").getAsString();
    }

    /** Two alerts of the signed-in user, the newer held for review; gives the older one's wid. */
    public static String twoAlertsOneReviewing() throws Exception {
        String[] t = signIn("13800000001", true);
        String active = alert(t, "小明", 30.27, 120.15);
        String reviewing = alert(t, "小红", 30.27, 120.15);
        new URL(System.getProperty("org.valtebex.server") + "stub/review?status=2&wid=" + reviewing).openStream().close();
        return active;
    }

    /** A row of my alerts: the child's name and the status label. */
    public static String label(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.alert_user_name)).getText() + " "
                + ((TextView) list.getChildAt(row).findViewById(R.id.alert_statu)).getText();
    }

    /** Starts the server, and signs this device in as a new user (real-name verified if asked). */
    public static String[] signIn(String mobile, boolean authed) throws Exception {
        AppTestSupport.startServer();
        String[] t = account(mobile);
        CCSERConfig cfg = CCSERConfig.getInstance(RuntimeEnvironment.getApplication());
        cfg.saveLatitude(0); // nothing kept from an earlier fix
        cfg.saveLongitude(0);
        cfg.saveUserAddress("");
        cfg.saveToken(t[0]);
        cfg.saveTokenId(t[1]);
        cfg.saveIsLogin(true);
        cfg.saveIsAuthed(false);
        if (authed) {
            post("Api/Userinfo/idApprove", "token", t[0], "tokenid", t[1], "name", "张三", "idcard", "11010519491231002X");
            cfg.saveIsAuthed(true);
        }
        return t;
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
