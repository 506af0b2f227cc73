/*
 * Starts the push intent service registered with PushAgent with a JSON "body" extra for each
 * custom type, first with MainActivity up and then after the app's process is reported as
 * background. In the foreground "warning", "messageWarning" and "systemMessage" must only make
 * MainActivity's badge visible with no notification, "guardian" must start AlertDialogActivity
 * directly, and the nearby alert must pop a single dialog. In the background the same types post
 * one notification whose content intent names the screen to open, while the nearby alert posts
 * nothing. Background is signalled by setting the process importance on the ActivityManager
 * shadow.
 */
package org.valtebex.Umeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.jauker.widget.BadgeView;
import com.umeng.message.PushAgent;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.warning.AlertDialogActivity;
import org.valtebex.warning.AlertManger.AlertDetailInfoActivity;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;
import org.valtebex.warning.setting.MessageActivity;
import org.valtebex.warning.setting.NewMessageActivity;

/** Section 11: each custom push type as the push service stand-in delivers it, in the foreground and background. */
@RunWith(RobolectricTestRunner.class)
public class PushIntentServiceTest {

    private Application app;
    private MainActivity main;

    @Before
    public void startApp() throws Exception {
        AppTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.settle();
        // Drops activities started while MainActivity set up, so later getNextStartedActivity
        // calls see only what the pushes start.
        shadowOf(app).clearNextStartedActivities();
    }

    /** Delivers one message to the service CcserApplication registered and lets it finish. */
    private void push(String custom, String extra) throws Exception {
        // The class comes from PushAgent rather than being named here, so the test runs whichever
        // service the application registered.
        Class<? extends Service> cls = PushAgent.getInstance(app).getPushIntentServiceClass();
        // The extra argument is spliced in raw, so callers pass already quoted key-value pairs, or
        // "" for an empty extra object.
        String body = "{\"title\":\"标题\",\"text\":\"内容\",\"ticker\":\"提示\",\"custom\":\"" + custom + "\",\"extra\":{" + extra + "}}";
        final Service service = Robolectric.buildService(cls, new Intent(app, cls).putExtra("body", body)).create().startCommand(0, 1).get();
        // The service stopping itself is the signal that the message has been fully handled.
        AppTestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    private void toBackground() {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        // Reporting the app's own pid at BACKGROUND importance is what switches later pushes to
        // the notification path in these tests; the single-entry list replaces any earlier process
        // list.
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The screen the one notification posted opens. */
    private Intent notified() {
        // Exactly one notification must exist and carry the ticker "提示" that push() puts in every
        // body; the saved intent of its PendingIntent tells which screen a tap would open.
        assertEquals(1, notifications().size());
        assertEquals("提示", notifications().get(0).tickerText);
        return shadowOf(notifications().get(0).contentIntent).getSavedIntent();
    }

    private View badge() {
        // The badge is a sibling of R.id.bt, so it is found by scanning bt's parent for a
        // BadgeView child; finding none fails the test.
        ViewGroup box = (ViewGroup) main.findViewById(R.id.bt).getParent();
        for (int i = 0; i < box.getChildCount(); i++) if (box.getChildAt(i) instanceof BadgeView) return box.getChildAt(i);
        throw new AssertionError("no badge");
    }

    /** In the foreground the "update" broadcast shows MainActivity's badge. */
    private void pushShowsTheBadge(String custom, String extra) throws Exception {
        // Starting invisible proves the push, not setup, made the badge visible; the empty
        // notification list shows the foreground path posts nothing.
        assertEquals(View.INVISIBLE, badge().getVisibility());
        push(custom, extra);
        AppTestSupport.waitFor(() -> badge().getVisibility() == View.VISIBLE);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void warningShowsTheBadgeOrANotificationThatOpensTheAlertAndMarksTheMessageRead() throws Exception {
        User near = AppTestSupport.newUser("13800000011");
        // The near user is placed at 30,110 and the alert's loss point at 30.01,110; the first
        // entry of near's message list then supplies the mid sent in the push.
        near.post("Api/Userinfo/userLonLat", "lat", "30", "lon", "110");
        String wid = AppTestSupport.publishAlert(AppTestSupport.newUser("13800000012"), "loselat", "30.01", "loselon", "110");
        String mid = near.post("Api/message/messageList", "p", "1", "ps", "10")
                .getAsJsonArray("resultCode").get(0).getAsJsonObject().get("mid").getAsString();
        String extra = "\"wid\":\"" + wid + "\",\"mid\":\"" + mid + "\"";
        pushShowsTheBadge("warning", extra);

        toBackground();
        push("warning", extra);
        Intent open = notified();
        assertEquals(AlertDetailInfoActivity.class.getName(), open.getComponent().getClassName());
        // Saving near's token and tokenid makes the detail screen act as near, so opening it ends
        // with the notification cleared and near's messageSum at "0".
        CCSERConfig cfg = CCSERConfig.getInstance(app);
        cfg.saveToken(near.token);
        cfg.saveTokenId(near.tokenid);
        final AlertDetailInfoActivity detail = Robolectric.buildActivity(AlertDetailInfoActivity.class, open).setup().get();
        // publishAlert was given no name here, and the detail shows "小明" once loaded.
        AppTestSupport.waitFor(() -> "小明".equals(((TextView) detail.findViewById(R.id.detial_name)).getText().toString()));
        AppTestSupport.waitFor(() -> notifications().isEmpty()
                && "0".equals(near.post("Api/message/messageSum").get("resultCode").getAsString()));
    }

    @Test
    public void guardianOpensTheInvitationAtOnceOrFromANotification() throws Exception {
        String extra = "\"uname\":\"张三\",\"mobile\":\"13800000013\",\"chldname\":\"小红\",\"chldid\":\"8\"";
        // In the foreground a guardian push starts AlertDialogActivity at once, with the extra
        // fields as string extras.
        push("guardian", extra);
        Intent invite = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertDialogActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals("8", invite.getStringExtra("chldid"));
        assertEquals("张三", invite.getStringExtra("uname"));

        toBackground();
        push("guardian", extra);
        Intent open = notified();
        assertEquals(AlertDialogActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("小红", open.getStringExtra("chldname"));
        // In the background nothing is started directly; the invitation is reached only through
        // the notification.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void messageWarningShowsTheBadgeOrANotificationThatOpensTheMessages() throws Exception {
        pushShowsTheBadge("messageWarning", "");
        toBackground();
        push("messageWarning", "");
        Intent open = notified();
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
        // The messages screen is opened with extra "biao" set to "biao", although this push
        // carried an empty extra.
        assertEquals("biao", open.getStringExtra("biao"));
    }

    @Test
    public void systemMessageShowsTheBadgeOrANotificationThatOpensItsText() throws Exception {
        String extra = "\"message\":\"系统维护通知\",\"mid\":\"3\"";
        pushShowsTheBadge("systemMessage", extra);
        toBackground();
        push("systemMessage", extra);
        Intent open = notified();
        assertEquals(NewMessageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("系统维护通知", open.getStringExtra(NewMessageActivity.SYSTEM_CONTENT));
        assertEquals("3", open.getStringExtra("mid"));
    }

    @Test
    public void nearbyAlertPopsUpOnceInTheForegroundAndIsDroppedInTheBackground() throws Exception {
        push("zhoubianyujingtishi", "\"message\":\"附近三公里内有走失儿童\"");
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("附近三公里内有走失儿童", ((TextView) popup.findViewById(R.id.alert_show)).getText().toString());
        // A second nearby alert while the first dialog shows must not add another: the
        // shown-dialog count stays 1.
        push("zhoubianyujingtishi", "\"message\":\"又一条\"");
        AppTestSupport.settle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        toBackground();
        push("zhoubianyujingtishi", "\"message\":\"后台\"");
        AppTestSupport.settle();
        // In the background this type posts no notification at all.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aPushWhileOnlyThePushServiceRunsPostsANotification() throws Exception {
        // IMPORTANCE_SERVICE stands for only the push service running; it takes the notification
        // path, like background.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
        push("messageWarning", "");
        assertEquals(MessageActivity.class.getName(), notified().getComponent().getClassName());
    }
}
