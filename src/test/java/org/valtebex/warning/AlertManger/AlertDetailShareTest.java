/*
 * Tests the share panel on the alert and news detail screens, and the report form reached from the
 * alert detail's menu. Both share tests use one helper. It taps a tile in the latest dialog, waits
 * for the success toast and unwraps the shared text from the intent the activity starts. The alert
 * test then polls the sharer's profile until the points show. Report tests fill the two fields
 * through report(), which submits at once. They then check either the confirmation dialog and its
 * timed dismissal, or the toasts that refuse input before anything is sent.
 */
package org.valtebex.warning.AlertManger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.valtebex.warning.AppTestSupport.newUser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import com.google.gson.Gson;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.Bean.News;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.R;
import org.valtebex.warning.news.NewDetialActivity;

/** Sharing an alert (points for the sharer) or news; reporting an alert (≤200 characters, content and contact). */
public class AlertDetailShareTest extends AlertDetailFixture {

    /** Taps WeChat in the share panel just shown; gives the text handed on to the share. */
    private static String shareToWeChat(Activity from) throws Exception {
        // The latest dialog is the panel the calling test's share button just opened.
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        panel.findViewById(R.id.view_share_weixin).performClick();
        // The success toast comes after the panel's work finishes, so the wait precedes reading
        // the started intent.
        AppTestSupport.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        // next() gives the activity's next started intent; the share content is wrapped inside it
        // as EXTRA_INTENT, with the message in EXTRA_TEXT.
        return next(from, null).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static void report(ReportActivity r, String content, String contact) {
        ((EditText) r.findViewById(R.id.report_con)).setText(content);
        ((EditText) r.findViewById(R.id.report_contact)).setText(contact);
        // Submits straight away; callers then read the toast or dialog that results.
        click(r, R.id.jubao_sub);
    }

    @Test
    public void sharingAnAlertEarnsPoints() throws Exception {
        // One user posts the alert and a second shares it, so the points check reads the sharer's
        // profile, not the owner's.
        String wid = alert(newUser("13800000001"));
        final User me = newUser("13800000002");
        me.useInApp();
        AlertDetailInfoActivity a = detail(wid, null);
        more(a, R.id.rea_share);
        String text = shareToWeChat(a);
        // The text opens with the child's name and sex and carries the loss time and place the
        // alert was posted with.
        assertTrue(text, text.startsWith("小明 男 ") && text.contains("于2024-05-01 10:30在北京市朝阳区公园丢失"));
        assertTrue(text, text.contains("stub/alert/" + wid));
        // Points come from a separate request after the share, so the integral is polled until it
        // reaches the expected 2.
        AppTestSupport.waitFor(() -> "2".equals(me.post("Api/Userinfo/userMessage")
                .getAsJsonObject("resultCode").get("integral").getAsString()));
    }

    @Test
    public void sharingNewsHandsOnItsTitleAndLink() throws Exception {
        // Takes the first item of news page 1 from the server, parses it into the News bean and
        // hands it to the detail as "newdata".
        News news = new Gson().fromJson(AppTestSupport.post("Api/News/newsList", "p", "1").getAsJsonArray("resultCode").get(0),
                News.class);
        NewDetialActivity a = start(NewDetialActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewDetialActivity.class).putExtra("newdata", news));
        click(a, R.id.share);
        String text = shareToWeChat(a);
        assertTrue(text, text.startsWith(news.getTitle()) && text.contains(news.getLink()));
    }

    @Test
    public void aReportIsConfirmedAndTheFormCleared() throws Exception {
        String wid = alert(newUser("13800000001"));
        AlertDetailInfoActivity a = detail(wid, null);
        more(a, R.id.rea_jubao);
        Intent next = next(a, ReportActivity.class);
        // The report screen learns which alert it reports only from the "wid" extra.
        assertEquals(wid, next.getStringExtra("wid"));
        final ReportActivity r = start(ReportActivity.class, next);
        report(r, "照片不是本人", " 13900000001 ");
        // Waits until the latest dialog is the one holding alert_show, which is the report
        // confirmation.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.alert_show) != null);
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        assertEquals(r.getString(R.string.report_dialog_done), ((TextView) done.findViewById(R.id.alert_show)).getText().toString());
        // Three seconds of looper time are enough for the confirmation to dismiss itself and for
        // the content field to be cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(done.isShowing());
        assertEquals("", text(r, R.id.report_con));
    }

    @Test
    public void reportTextIsKeptTo200AndBothFieldsAreRequired() throws Exception {
        ReportActivity r = start(ReportActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class).putExtra("wid", "1"));
        EditText content = (EditText) r.findViewById(R.id.report_con);
        // 200 copies of one character, exactly the allowed length.
        String long200 = new String(new char[200]).replace('\0', '字');
        content.setText(long200);
        content.setSelection(200);
        // Inserting one more at the end is rejected, so the text stays at 200 characters and a
        // toast names the limit.
        content.getText().insert(200, "多");
        assertEquals(long200, content.getText().toString());
        assertEquals("举报内容不能超过200个字", ShadowToast.getTextOfLatestToast());
        report(r, "", "13900000001");
        assertEquals("举报内容不能为空", ShadowToast.getTextOfLatestToast());
        report(r, "照片不是本人", "");
        assertEquals("联系方式不能为空", ShadowToast.getTextOfLatestToast());
        // settle lets pending work run first, so a late confirmation dialog would show up in the
        // check below.
        AppTestSupport.settle();
        assertEquals(null, ShadowDialog.getLatestDialog()); // nothing sent
    }
}
