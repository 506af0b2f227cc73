package org.valtebex.Umeng;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import com.umeng.message.PushAgent;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.Main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PushIntentServiceTest {

    private static void push(String json) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Class<? extends android.app.Service> cls = PushAgent.getInstance(app).getPushIntentServiceClass();
        Robolectric.buildService(cls, new Intent(app, cls).putExtra("body", json)).create().startCommand(0, 1);
    }

    @Test
    public void explore() throws Exception {
        AppTestSupport.startServer();
        Context app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.settle();
        push("{\"title\":\"附近预警\",\"text\":\"有儿童走失\",\"custom\":\"zhoubianyujingtishi\",\"extra\":{\"message\":\"附近高发\"}}");
        Thread.sleep(500);
        AppTestSupport.settle();
        System.out.println("dialog " + ShadowDialog.getLatestDialog());
        push("{\"title\":\"t\",\"text\":\"x\",\"custom\":\"guardian\",\"extra\":{\"uname\":\"张三\",\"mobile\":\"13800000000\",\"chldname\":\"小明\",\"chldid\":\"5\"}}");
        Thread.sleep(500);
        AppTestSupport.settle();
        System.out.println("started " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf(am).setProcesses(Collections.singletonList(p));
        push("{\"title\":\"预警\",\"text\":\"有儿童走失\",\"ticker\":\"tk\",\"custom\":\"warning\",\"extra\":{\"wid\":\"7\",\"mid\":\"9\"}}");
        Thread.sleep(500);
        AppTestSupport.settle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications())
            System.out.println("notif " + n.tickerText + " " + shadowOf(n.contentIntent).getSavedIntent() + " " + shadowOf(n.contentIntent).getSavedIntent().getExtras());
    }
}
