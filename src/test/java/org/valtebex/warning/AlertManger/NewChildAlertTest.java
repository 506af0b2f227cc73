/*
 * Drives the new-alert form through each of its checks in turn. Every press of the send button
 * must show the next expected toast and start no screen, and then one step clears just that check.
 * Once all checks pass and a photo is added, the press must start EnsureAlertActivity. Its extras
 * carry the form as a map, the photo's file path and a prepared message text under "baojing".
 */
package org.valtebex.warning.AlertManger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.view.SerializableMap;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.R;
import org.valtebex.warning.earlywarnning.AlertJobs;

/** The form for a new child's alert: its checks in order, then the alert handed to the confirmation screen. */
@RunWith(RobolectricTestRunner.class)
public class NewChildAlertTest {

    /**
     * Runs after each test in this class, also when the test fails.
     */
    @After
    public void end() {
        AlertJobs.end();
    }

    @Test
    public void theChecksRunInTheCodesOrderThenTheAlertGoesToConfirmation() throws Exception {
        AppTestSupport.startServer();
        User me = AppTestSupport.signUp("13800000002", null, true);
        SendNewAlertActivity form = Robolectric.buildActivity(SendNewAlertActivity.class).setup().get();
        AppTestSupport.settle();
        // Entry fix[i] clears the check that produced said[i]. Two entries type a contact number:
        // the first is invalid, so it trips the next check, whose toast is said[7].
        Runnable[] fix = {
                () -> ((CheckBox) form.findViewById(R.id.check_box)).setChecked(true),
                () -> AlertJobs.type(form, R.id.edit_name, "小明"),
                () -> AlertJobs.choose(form, R.id.edit_age, -1),
                () -> AlertJobs.choose(form, R.id.edit_sex, 1),
                () -> AlertJobs.locate(30.2741, 120.1551),
                () -> ((EditText) form.findViewById(R.id.text_more)).setText("红色外套"),
                () -> AlertJobs.type(form, R.id.contant_number, "12345678901"),
                () -> AlertJobs.type(form, R.id.contant_number, "13900000000"),
        };
        // There are nine expected toasts and eight steps. The last toast, from the photo check,
        // has no step in the loop and is cleared by addPhoto below.
        String[] said = {"您没有同意《预警协议》,无法发布预警。", form.getString(R.string.input_child_name),
                form.getString(R.string.input_child_birth), form.getString(R.string.input_child_sex),
                form.getString(R.string.input_child_loseplace), form.getString(R.string.input_child_losemore),
                form.getString(R.string.input_contact_number), form.getString(R.string.input_contact_number_eror),
                form.getString(R.string.input_contact_pic_eror)};
        // Trace: at i = 0 the box is unchecked and fix[0] checks it, so i = 1 stops at the empty
        // name, and so on until i = 8 stops at the photo.
        for (int i = 0; i < said.length; i++) {
            form.findViewById(R.id.send_new_alert).performClick();
            assertEquals(said[i], ShadowToast.getTextOfLatestToast());
            // A failing check must not move on to the confirmation screen.
            assertEquals(null, shadowOf(form).getNextStartedActivity());
            if (i < fix.length) fix[i].run();
            // Lets queued main-thread work run before the next press.
            AppTestSupport.settle();
        }
        AlertJobs.addPhoto(form);
        form.findViewById(R.id.send_new_alert).performClick();

        Intent ensure = shadowOf(form).getNextStartedActivity();
        assertEquals(EnsureAlertActivity.class.getName(), ensure.getComponent().getClassName());
        Map<String, String> m = ((SerializableMap) ensure.getSerializableExtra("map")).getMap();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Joining the fields into one string shows every mismatch at once. The second sex choice
        // is expected as "2", and the age chosen with -1 is expected to leave the birth date as
        // today.
        assertEquals(me.token + "|小明|2|" + today + "|1|浙江省杭州市西湖区文三路|红色外套|13900000000", m.get("token") + "|" + m.get("name")
                + "|" + m.get("sex") + "|" + m.get("birth") + "|" + m.get("warning") + "|" + m.get("loseress")
                + "|" + m.get("mend") + "|" + m.get("fastmobile"));
        // Only the date part of the loss time is fixed, because the clock time differs from run to
        // run.
        assertTrue(m.get("losetime").startsWith(today));
        // The coordinates given to locate come back as text and are compared within 1e-6.
        assertEquals(30.2741, Double.parseDouble(m.get("loselat")), 1e-6);
        assertEquals(120.1551, Double.parseDouble(m.get("loselon")), 1e-6);
        // Exactly one photo path must come through, and it must point at a non-empty file.
        String[] files = ensure.getStringArrayExtra("filekey");
        assertEquals(1, files.length);
        assertTrue(new File(files[0]).length() > 0);
        // The message text reuses the map's own losetime, so it matches whatever time was stamped.
        assertEquals("小明 女 0岁于" + m.get("losetime") + "在浙江省杭州市西湖区文三路丢失，联系电话13900000000",
                ensure.getStringExtra("baojing"));
    }
}
