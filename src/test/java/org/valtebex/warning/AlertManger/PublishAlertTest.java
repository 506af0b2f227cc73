/*
 * Runs the publish path from the main screen. confirm opens the new-alert form, fills it and
 * reaches the confirmation screen, keeping the form in a field. The first press of the
 * confirmation's send button only hands over an SMS to 12110 and publishes nothing; the second
 * press publishes. One test follows the alert onto the server and into the main screen's own list.
 * The other ends the app's session between the presses and expects the screen to stay open.
 */
package org.valtebex.warning.AlertManger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import com.google.gson.JsonObject;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;
import org.valtebex.warning.earlywarnning.AlertJobs;

/** Confirming an alert (the SMS to 12110 first), then publishing it with its photo, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PublishAlertTest {

    @After
    public void end() {
        AlertJobs.end();
    }

    /**
     * Set by confirm so that a test can later check that the form closed as well.
     */
    private SendNewAlertActivity form;

    /** From the map's send button to the confirmation screen, with the form filled. */
    private EnsureAlertActivity confirm(MainActivity main) throws Exception {
        main.findViewById(R.id.send_button).performClick();
        // Lets the press's work finish before the opened screen is looked up.
        AppTestSupport.settle();
        form = AlertJobs.open(main, SendNewAlertActivity.class);
        AlertJobs.fill(form);
        form.findViewById(R.id.send_new_alert).performClick();
        return AlertJobs.open(form, EnsureAlertActivity.class);
    }

    @Test
    public void theSmsComesFirstThenTheAlertIsPublishedAndListedAsMine() throws Exception {
        AppTestSupport.startServer();
        User me = AppTestSupport.signUp("13800000001", null, true);
        AlertJobs.locate(30.2741, 120.1551);
        MainActivity main = AlertJobs.startMain();
        EnsureAlertActivity ensure = confirm(main);

        ensure.findViewById(R.id.send_message).performClick();
        // The SMS is handed over as an ACTION_SENDTO intent, with its text in sms_body.
        Intent sms = shadowOf(ensure).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:12110", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("小明 女 0岁于"));
        assertEquals("发布预警前，需要将该短信发送给12110报警平台，否则会影响您的正常预警", ShadowToast.getTextOfLatestToast());
        // After the first press the server must hold no alert for this user yet.
        assertEquals(0, me.post("Api/Warning/myWarning").getAsJsonArray("resultCode").size());

        ensure.findViewById(R.id.send_message).performClick();
        // Publishing is answered on OkHttp's threads, so the test waits for the screen to finish
        // instead of checking at once.
        AppTestSupport.waitFor(ensure::isFinishing);
        assertEquals("发布预警成功", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        JsonObject alert = me.post("Api/Warning/myWarning")
                .getAsJsonArray("resultCode").get(0).getAsJsonObject();
        assertEquals("小明", alert.get("name").getAsString());
        // The stored photo's URL must be served with HTTP 200.
        HttpURLConnection pic = (HttpURLConnection) new URL(alert.getAsJsonArray("picy").get(0).getAsString()).openConnection();
        assertEquals(200, pic.getResponseCode());

        // the alert tab turns to "my alerts", which lists it
        AppTestSupport.waitFor(() -> main.findViewById(R.id.my_warnning_list) != null
                && ((RecyclerView) main.findViewById(R.id.my_warnning_list)).getChildCount() == 1);
        // The "my alerts" tab must be the selected one, and its single row must carry the child's
        // name and status.
        assertTrue(main.findViewById(R.id.my_warnning).isSelected());
        assertEquals("小明 预警中", AlertJobs.label((RecyclerView) main.findViewById(R.id.my_warnning_list), 0));
    }

    @Test
    public void aRefusalIsShownAndTheScreenStaysForAnotherTry() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.signUp("13800000001", null, true);
        AlertJobs.locate(30.2741, 120.1551);
        MainActivity main = AlertJobs.startMain();
        EnsureAlertActivity ensure = confirm(main);
        // This first press is the SMS step, so the next press is the one that publishes.
        ensure.findViewById(R.id.send_message).performClick();
        // a login on another device ends this one's session
        AppTestSupport.logIn("13800000001");

        // The publish request now carries the ended session, and the test expects the refusal
        // toast.
        ensure.findViewById(R.id.send_message).performClick();
        AppTestSupport.waitFor(() -> "登录状态已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // The screen stays open so the user can try again.
        assertFalse(ensure.isFinishing());
    }
}
