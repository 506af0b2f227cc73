/*
 * Checks the main screen's start-up jobs and controls against the test server. setUp registers the
 * test object on the default EventBus, and tearDown unregisters it, so location and new-message
 * events are counted in the two fields. start builds MainActivity and waits for its work to
 * settle. answerTerms opens the terms screen from the recorded intent, presses a button and passes
 * its result back. serverHook shapes the server's answers for the update checks.
 */
package org.valtebex.warning.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jauker.widget.BadgeView;
import com.umeng.message.PushAgent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.event.LocationEvent;
import org.valtebex.event.NewMessageEvent;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.LawActivity;
import org.valtebex.warning.R;

/** The main screen: terms and location, push id, update, session, badge, tabs and help, nearby popup. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    /**
     * The shared config the tests read and set, e.g. the first-run flag before start().
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private CCSERConfig cfg;
    /**
     * Counted by the subscribers below; a test reads them after driving the screen.
     */
    private int locationEvents;
    private int messageEvents;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        cfg = CCSERConfig.getInstance(app);
        // Registers on the default bus, which is shared by the whole process, so this instance
        // receives events the app posts.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregisters so this test's instance stops receiving events once the test ends.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onLocation(LocationEvent event) {
        locationEvents++;
    }

    @Subscribe
    public void onNewMessage(NewMessageEvent event) {
        messageEvents++;
    }

    private MainActivity start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.settle();
        return main;
    }

    /** The terms screen's answer, given back to MainActivity. */
    private void answerTerms(MainActivity main, int button) {
        // Removes the terms request from the activity's record, so a later call sees the next
        // start.
        ShadowActivity.IntentForResult law = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LawActivity.class.getName(), law.intent.getComponent().getClassName());
        LawActivity terms = Robolectric.buildActivity(LawActivity.class, law.intent).setup().get();
        terms.findViewById(button).performClick();
        assertTrue(terms.isFinishing());
        // Delivers the terms screen's result code and intent to MainActivity, as returning from
        // that screen would.
        shadowOf(main).receiveResult(law.intent, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstRunAgreesToTheTermsThenAsksForLocationAndLaterRunsAskAtOnce() throws Exception {
        MainActivity main = start();
        answerTerms(main, R.id.law_agree);
        // Agreeing clears the first-run flag.
        assertFalse(cfg.getFirstIn());
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
        // The permission answer is delivered by hand, since no user answers the prompt. Granting
        // it produces exactly one location event.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, locationEvents);

        // a later run: no terms, the permission is asked at once
        MainActivity again = start();
        // On the later run, the next intent started for a result has no component, so it is not
        // the terms screen.
        assertNull(shadowOf(again).getNextStartedActivityForResult().intent.getComponent());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(again).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void declinedTermsAskNothingAndShowAgain() throws Exception {
        MainActivity main = start();
        answerTerms(main, R.id.law_disagree);
        // Declining requests no permission and leaves the first-run flag set, so the next start
        // shows the terms again.
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertTrue(cfg.getFirstIn());
        assertEquals(LawActivity.class.getName(),
                shadowOf(start()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startSavesThePushRegistrationIdAsTheDeviceToken() throws Exception {
        // The device token is empty before the first start.
        assertEquals("", cfg.getDiviceToken());
        start();
        String token = cfg.getDiviceToken();
        assertFalse(token.isEmpty());
        start();
        // A second start saves the same token again.
        assertEquals(token, cfg.getDiviceToken());
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aNewerVersionIsOfferedAndOpensItsLink() throws Exception {
        start();
        // With the server's default release answer, no update dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());

        // The server's release answer now reports version 6 with a download link and minver 1.
        AppTestSupport.serverHook("release", "ver", "6", "link", "http://app.example/v6.apk", "minver", "1");
        MainActivity main = start();
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        // The message names the version reported by the server.
        assertEquals("发现了新的版本V6，是否立刻更新？",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Accepting opens the link in a viewer and leaves the main screen open.
        assertEquals("http://app.example/v6.apk", open.getDataString());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aForcedUpdateClosesTheAppWhenPutOff() throws Exception {
        // This release answer sets minver to 6, and the dialog below shows the forced-update text.
        AppTestSupport.serverHook("release", "ver", "7", "minver", "6");
        MainActivity main = start();
        AlertDialog dialog = latestDialog();
        assertEquals(main.getString(R.string.force_update),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Putting off a forced update finishes the main screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theLocationUploadKeepsAValidSessionAndLogsOutAnExpiredOne() throws Exception {
        // Signs up and saves the session in the app, so start() runs with a valid token.
        AppTestSupport.signUp("13800000001", null, false);
        String token = cfg.getToken();
        start();
        assertEquals(token, cfg.getToken());
        assertTrue(cfg.getIsLogin());

        // logging in elsewhere ends this session
        AppTestSupport.logIn("13800000001");
        start();
        // The app clears its session only after the server refuses the old token, so the wait
        // polls for the empty token.
        AppTestSupport.waitFor(() -> cfg.getToken().isEmpty());
        assertFalse(cfg.getIsLogin());
        assertEquals("", cfg.getPhoneNumber());
        assertEquals("您的登录状态已过期，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    private static BadgeView badge(MainActivity main) {
        // The badge is not in the layout by id; it is a BadgeView among the siblings of R.id.bt.
        // Finding none throws an AssertionError.
        ViewGroup holder = (ViewGroup) main.findViewById(R.id.bt).getParent();
        for (int i = 0; i < holder.getChildCount(); i++) {
            if (holder.getChildAt(i) instanceof BadgeView) return (BadgeView) holder.getChildAt(i);
        }
        throw new AssertionError("no badge");
    }

    @Test
    public void unreadMessagesShowTheBadgeAndTheUpdateBroadcastSetsIt() throws Exception {
        String me = AppTestSupport.signUp("13800000002", null, false).id;
        MainActivity main = start();
        assertEquals(View.INVISIBLE, badge(main).getVisibility());

        // another user likes me: one unread message
        AppTestSupport.signUp("13800000003", null, false);
        // A different account posts to this user's id, which gives the user one unread message.
        AppTestSupport.post("Api/Versionport/guardian_dotflo", "uid", me, "type", "1");
        // Logs the user in again and puts that session in the app, so the next main screen asks
        // about that user's messages.
        AppTestSupport.logIn("13800000002").useInApp();
        main = start();
        assertEquals(View.VISIBLE, badge(main).getVisibility());

        // The "update" broadcast with status "2" hides the badge; status "1" shows it again.
        app.sendBroadcast(new Intent("update").putExtra("status", "2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, badge(main).getVisibility());
        app.sendBroadcast(new Intent("update").putExtra("status", "1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, badge(main).getVisibility());
        // The broadcasts also led to at least one NewMessageEvent on the bus.
        assertTrue(messageEvents > 0);
    }

    @Test
    public void tabsSwitchPagesAndTheHelpPagesCloseAfterTheLast() throws Exception {
        // Clearing the first-run flag keeps the terms screen from starting, so clicks reach the
        // tabs.
        cfg.saveFirstIn(false);
        MainActivity main = start();
        TextView title = (TextView) main.findViewById(R.id.toolbar_title);
        View help = main.findViewById(R.id.help);
        // The alert tab comes last so the loop ends on the only tab that shows help.
        int[] tabs = {R.id.tab_lose, R.id.tab_news, R.id.tab_my, R.id.tab_alert};
        String[] titles = {"失联儿童", "平台动态", "个人设置", "中国儿童失踪预警平台"};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            AppTestSupport.settle();
            assertEquals(titles[i], title.getText().toString());
            assertEquals(tabs[i] == R.id.tab_alert ? View.VISIBLE : View.GONE, help.getVisibility());
            // The tag is built the way the main screen names its fragments, from the container id
            // and the tab id, so a found fragment shows the tab was really switched.
            assertNotNull(main.getSupportFragmentManager().findFragmentByTag(
                    new FragmentFactory(null, main).makeName(R.id.main_content, tabs[i])));
        }

        // Drops the starts recorded so far, so the help intent is the next one.
        shadowOf(main).clearNextStartedActivities();
        help.performClick();
        Intent helpIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), helpIntent.getComponent().getClassName());
        Activity pages = Robolectric.buildActivity(HelpActivity.class, helpIntent).setup().get();
        ViewPager pager = (ViewPager) pages.findViewById(R.id.vp_help);
        assertEquals(6, pager.getAdapter().getCount());
        // Jumps to the last of the six pages without animation; staying there does not finish the
        // screen.
        pager.setCurrentItem(5, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pages.isFinishing());
        pager.beginFakeDrag();
        // A negative drag moves the pages left, i.e. past the last page, which finishes the help
        // screen.
        pager.fakeDragBy(-50);
        pager.endFakeDrag();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pages.isFinishing());
    }

    @Test
    public void aSecondMainScreenClosedLeavesTheFirstOnesTabsWorking() throws Exception {
        cfg.saveFirstIn(false);
        MainActivity main = start();
        // A second main screen is built and destroyed; the first one's tabs must still switch
        // fragments afterwards.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        main.findViewById(R.id.tab_news).performClick();
        AppTestSupport.settle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(
                new FragmentFactory(null, main).makeName(R.id.main_content, R.id.tab_news)));
    }

    @Test
    public void aNearbyAlertPushPopsUpOncePerMainScreen() throws Exception {
        cfg.saveFirstIn(false);
        start();
        // The push body is JSON: a title, a text, a custom type and, in extra, the message the
        // popup shows.
        Intent push = new Intent().putExtra("body", "{\"title\":\"附近预警\",\"text\":\"t\",\"custom\":\"zhoubianyujingtishi\","
                + "\"extra\":{\"message\":\"您附近3公里内有儿童走失\"}}");
        // The push service class is taken from the push agent, and the service is started with the
        // push intent directly.
        Class<? extends android.app.Service> service = PushAgent.getInstance(app).getPushIntentServiceClass();
        Robolectric.buildService(service, push).create().get().onStartCommand(push, 0, 1);
        // The popup appears only after the service's work reaches the main screen, so the test
        // waits for it.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("您附近3公里内有儿童走失", ((TextView) popup.findViewById(R.id.alert_show)).getText().toString());
        popup.findViewById(R.id.close).performClick();
        assertFalse(popup.isShowing());

        // A second "update" broadcast with status "open" does not open a new dialog: the latest
        // dialog is still the first popup.
        app.sendBroadcast(new Intent("update").putExtra("status", "open").putExtra("message", "again"));
        AppTestSupport.settle();
        assertEquals(popup, ShadowDialog.getLatestDialog());
    }
}
