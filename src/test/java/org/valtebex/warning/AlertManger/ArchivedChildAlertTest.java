/*
 * Walks one path from the main screen's send button, through the child archive list, to a
 * published alert, against the test server AppTestSupport starts. The child is stored through
 * familyChildmessage before anything opens. The device position is set with AlertJobs.locate
 * before the main screen starts, and the same coordinates are used for the nearby-list query at
 * the end. AlertJobs.open moves from an activity to the next one it started. The @After hook calls
 * AlertJobs.end after each test.
 */
package org.valtebex.warning.AlertManger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.ChildrenArchive.ChildrenArchivesListActivity;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;
import org.valtebex.warning.earlywarnning.AlertJobs;

/** An alert for a child already on file, chosen from the archives the send button offers. */
@RunWith(RobolectricTestRunner.class)
public class ArchivedChildAlertTest {

    @After
    public void end() {
        AlertJobs.end();
    }

    @Test
    public void theFormComesFilledFromTheArchiveAndPublishesForThatChild() throws Exception {
        AppTestSupport.startServer();
        User me = AppTestSupport.signUp("13800000001", null, true);
        // The stored sex and place reach the form as text rather than codes, and the single "pic"
        // entry becomes the form's one photo.
        me.post("Api/Versionport/familyChildmessage", "name", "小红",
                "sex", "2", "birth", "2017-06-01", "place", "110000", "pic", "u1,");
        AlertJobs.locate(30.2741, 120.1551);
        MainActivity main = AlertJobs.startMain();
        main.findViewById(R.id.send_button).performClick();
        // settle lets the send button's work finish before the archive list is looked for.
        AppTestSupport.settle();
        ChildrenArchivesListActivity list = AlertJobs.open(main, ChildrenArchivesListActivity.class);
        ((ListView) list.findViewById(R.id.archive_list)).performItemClick(null, 0, 0);
        SendNewAlertActivity form = AlertJobs.open(list, SendNewAlertActivity.class);
        assertEquals(me.post("Api/Family/chldList").getAsJsonArray("resultCode")
                .get(0).getAsJsonObject().get("chldid").getAsString(), form.getIntent().getStringExtra("child"));
        assertEquals("小红|女|北京市", text(form, R.id.name_children) + "|" + text(form, R.id.sex_child) + "|" + text(form, R.id.place_children));
        assertEquals(1, ((RecyclerView) form.findViewById(R.id.photo_recycler)).getAdapter().getItemCount());
        // For an archived child the name is fixed, so its field has no click handler.
        assertFalse(form.findViewById(R.id.edit_name).hasOnClickListeners());

        ((CheckBox) form.findViewById(R.id.check_box)).setChecked(true);
        form.findViewById(R.id.send_new_alert).performClick();
        // With the checkbox set and the extra text empty, sending is refused with the
        // input_child_losemore prompt.
        assertEquals(form.getString(R.string.input_child_losemore), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.text_more)).setText("扎马尾");
        form.findViewById(R.id.send_new_alert).performClick();
        EnsureAlertActivity ensure = AlertJobs.open(form, EnsureAlertActivity.class);
        ensure.findViewById(R.id.send_message).performClick();
        // A second tap before finishing; the nearby list still returning one alert shows it
        // published only once.
        ensure.findViewById(R.id.send_message).performClick();
        AppTestSupport.waitFor(ensure::isFinishing);

        assertEquals("发布预警成功", ShadowToast.getTextOfLatestToast());
        JsonObject alert = me.post("Api/Warning/myWarning")
                .getAsJsonArray("resultCode").get(0).getAsJsonObject();
        // The alert keeps the archive's name, the typed extra text and the loss address from the
        // located position.
        assertEquals("小红|扎马尾|浙江省杭州市西湖区文三路", alert.get("name").getAsString() + "|" + alert.get("mend").getAsString()
                + "|" + alert.get("loseress").getAsString());
        // Queries the public list at the located coordinates; the new alert must be its only
        // result.
        JsonObject near = AppTestSupport.post("Api/Warning/warningList", "dies", "0", "diex", "100", "lat", "30.2741", "lon", "120.1551");
        assertEquals(1, near.getAsJsonArray("resultCode").size());
    }

    private static String text(SendNewAlertActivity form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }
}
