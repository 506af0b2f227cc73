/*
 * Robolectric tests for the "my" tab of MainActivity. Each test starts past the first run, opens
 * the tab through openMyTab and checks one feature against the backend, changing server state
 * mid-test through AppTestSupport. Two tests end a session by logging the same number in again,
 * which the backend's login treats as ending the earlier session; they then pause and resume so
 * the screen reloads and meets the refusal. A started activity is not launched, so each follow-on
 * screen is built by hand from the intent its click queued.
 */
package org.valtebex.warning.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import java.util.HashMap;
import java.util.Map;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.AlertManger.AlertDetailInfoActivity;
import org.valtebex.warning.AlertManger.FindAlertDetialActivity;
import org.valtebex.warning.R;
import org.valtebex.warning.person.MyFollowActivity;
import org.valtebex.warning.setting.AboutUs.AboutUsActivity;

/** The tab "my" of the app's start: the account header, the update check, about us, my follows. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    private ActivityController<MainActivity> openMyTab() throws Exception {
        // This returns the controller rather than the activity, so tests can pause and resume it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((RadioButton) main.get().findViewById(R.id.tab_my)).performClick();
        // The idle runs the work that the tab click posted to the main looper before the tab is
        // used.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void headerShowsTheAccountAndAnExpiredSessionLogsOut() throws Exception {
        CCSERConfig cfg = AppTestSupport.startPastFirstRun();
        AppTestSupport.signUp("13800000001", null, false);
        // The stored nickname is emptied, so the header must fill it from the server, which also
        // writes it back (checked below).
        cfg.saveUserNickName("");
        ActivityController<MainActivity> app = openMyTab();
        MainActivity main = app.get();
        final TextView name = (TextView) main.findViewById(R.id.icon_name);
        // The backend names a new account "用户" plus the number from index 7, so 13800000001 gives
        // 用户0001.
        AppTestSupport.waitFor(() -> "用户0001".equals(name.getText().toString()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.exitbtn).getVisibility());
        assertEquals("用户0001", cfg.getUserNickName());

        // a login elsewhere ends this session: the next USER_INFO answers 40000
        AppTestSupport.logIn("13800000001");
        // Resuming fetches the user info again with the old token, which is now refused.
        app.pause().resume();
        AppTestSupport.waitFor(() -> "登录/注册".equals(name.getText().toString()));
        assertFalse(cfg.getIsLogin());
        assertEquals("您的登陆状态已过期，请重新登陆", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.exitbtn).getVisibility());
    }

    @Test
    public void updateCheckOffersANewVersionOrSaysThisIsTheNewest() throws Exception {
        AppTestSupport.startPastFirstRun();
        MainActivity main = openMyTab().get();
        AppTestSupport.settle();
        main.findViewById(R.id.check_update).performClick();
        // The app shows its own wording here, which differs from the failure text the backend's
        // update route returns when the version is current.
        AppTestSupport.waitFor(() -> "当前版本已经是最新版无需更新。".equals(ShadowToast.getTextOfLatestToast()));

        // After this hook the update check offers version 6 with this link, as the dialog text and
        // the view intent below expect.
        AppTestSupport.serverHook("release", "ver", "6", "link", "http://app.example/v6.apk");
        main.findViewById(R.id.check_update).performClick();
        // The test waits for the dialog, because the check answers after a server round trip.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现了新的版本V6，是否立刻更新？",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://app.example/v6.apk", view.getDataString());
        // An optional update leaves the app running after the link opens.
        assertFalse(main.isFinishing());

        // below the lowest version still served, the update is forced: declining closes the app
        AppTestSupport.serverHook("release", "ver", "7", "minver", "6");
        // The app was offered version 6 above, so it runs below 6. With minver 6, the update
        // route's "mine < min" test sets force to "1".
        main.findViewById(R.id.check_update).performClick();
        // The test waits for a new dialog, because the optional one stays the latest until the
        // forced one shows.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        AlertDialog forced = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.force_update),
                ((TextView) forced.findViewById(android.R.id.message)).getText().toString());
        forced.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aboutUsShowsTheCompanyInfo() throws Exception {
        AppTestSupport.startPastFirstRun();
        MainActivity main = openMyTab().get();
        main.findViewById(R.id.aboutusbtn).performClick();
        // The about entry only queues an intent, and the screen is built from it.
        Intent next = shadowOf(main).getNextStartedActivity();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, next).setup().get();
        final TextView info = (TextView) about.findViewById(R.id.about_info);
        // The text comes from the server's company entry, so the test waits for the phone line
        // before checking how the text starts.
        AppTestSupport.waitFor(() -> info.getText().toString().contains("电话：400-000-0000"));
        assertTrue(info.getText().toString().startsWith("平台联合各地公安机关"));
    }

    @Test
    public void myFollowsListTheAlertsAndOpenEachByItsState() throws Exception {
        AppTestSupport.startPastFirstRun();
        User owner = AppTestSupport.newUser("13800000002");
        String[] wids = new String[3];
        // Three alerts are published by owner. Their wids decide which row should open which
        // screen.
        for (int i = 0; i < 3; i++) wids[i] = AppTestSupport.publishAlert(owner, "name", "孩子" + i);
        // This is the follower the app shows. Logging this number in again near the end is what
        // ends its session.
        AppTestSupport.signUp("13800000003", null, false);
        for (String wid : wids) AppTestSupport.post("Api/Warning/focusWarning", "wid", wid);
        // Type 1 with a place marks wids[1] as found, and type 2 marks wids[2] as closed, as the
        // status texts below expect. wids[0] stays active.
        owner.post("Api/Warning/closewarning", "wid", wids[1], "type", "1", "outress", "车站");
        owner.post("Api/Warning/closewarning", "wid", wids[2], "type", "2");

        MainActivity main = openMyTab().get();
        main.findViewById(R.id.myfollow).performClick();
        ActivityController<MyFollowActivity> screen = Robolectric.buildActivity(MyFollowActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        MyFollowActivity follow = screen.get();
        final RecyclerView list = (RecyclerView) follow.findViewById(R.id.my_follow_recyclerview);
        // The test waits for the adapter and all three rows, because the list fills after the
        // server replies.
        AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3);
        // Each status text is mapped to its row, so the checks hold in whatever order the list
        // shows them; this relies on the three texts differing.
        Map<String, Integer> row = new HashMap<>();
        for (int i = 0; i < 3; i++) {
            TextView status = (TextView) list.getChildAt(i).findViewById(R.id.alert_status);
            row.put(status.getText().toString(), i);
        }
        list.getChildAt(row.get("预警中")).performClick();
        Intent open = shadowOf(follow).getNextStartedActivity();
        // An active alert opens its detail, with the wid as "id".
        assertEquals(AlertDetailInfoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(wids[0], open.getStringExtra("id"));
        list.getChildAt(row.get("已找到")).performClick();
        open = shadowOf(follow).getNextStartedActivity();
        assertEquals(FindAlertDetialActivity.class.getName(), open.getComponent().getClassName());
        // The found screen gets the wid from a bundle extra named "bundle" instead.
        assertEquals(wids[1], open.getBundleExtra("bundle").getString("wid"));
        list.getChildAt(row.get("已关闭")).performClick();
        // A closed alert opens nothing and only shows a toast.
        assertEquals("该预警已关闭", ShadowToast.getTextOfLatestToast());

        // a login elsewhere: the reload on resume answers 40000, and the list is redrawn empty
        AppTestSupport.logIn("13800000003");
        // Resuming reloads the list with the ended session.
        screen.pause().resume();
        AppTestSupport.waitFor(() -> "登录状态已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // The empty view shows because the refused reload leaves no rows.
        assertEquals(View.VISIBLE, follow.findViewById(R.id.follow_no_data).getVisibility());
    }
}
