package org.valtebex.Umeng;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valtebex.warning.AlertManger.AlertDetailInfoActivity;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.R;
import org.valtebex.warning.setting.NewMessageActivity;

/** Section 11: a tapped push notification opens the screen its message names. */
@RunWith(RobolectricTestRunner.class)
public class CustomNotificationHandlerTest {

    @Test
    public void aTappedAlertOpensItsDetailAndANamedActivityGetsTheExtras() throws Exception {
        // The server must be running before publishAlert, since the alert is created through its
        // endpoints and the detail screen later fetches it by wid.
        AppTestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        String wid = AppTestSupport.publishAlert(AppTestSupport.newUser("13800000021"), "name", "小刚");

        PushAgent.getInstance(app).getNotificationClickHandler().handleMessage(app, new UMessage(new JSONObject(
                "{\"title\":\"预警\",\"after_open\":\"custom\",\"custom\":\"warning\",\"extra\":{\"wid\":\"" + wid + "\"}}")));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertDetailInfoActivity.class.getName(), open.getComponent().getClassName());
        final AlertDetailInfoActivity detail = Robolectric.buildActivity(AlertDetailInfoActivity.class, open).setup().get();
        // The name comes back from the server asynchronously, so the test polls the view instead
        // of reading it once.
        AppTestSupport.waitFor(() -> "小刚".equals(((TextView) detail.findViewById(R.id.detial_name)).getText().toString()));

        PushAgent.getInstance(app).getNotificationClickHandler().handleMessage(app, new UMessage(new JSONObject(
                "{\"title\":\"系统消息\",\"after_open\":\"open_activity\",\"activity\":\"" + NewMessageActivity.class.getName()
                        + "\",\"extra\":{\"system_conten\":\"版本更新\",\"alert_id\":\"5\"}}")));
        // getNextStartedActivity takes intents off the queue in order, so this reads the second
        // message's intent, not the detail screen's again.
        open = shadowOf(app).getNextStartedActivity();
        assertEquals(NewMessageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("版本更新", open.getStringExtra(NewMessageActivity.SYSTEM_CONTENT));
        assertEquals("5", open.getStringExtra("alert_id"));
    }
}
