/*
 * Tests the clue list on the alert detail and the comment screen that posts clues and replies.
 * Clues are seeded with the fixture's clue() and read back through the list adapter. Paging is
 * driven by clicking the footer row that follows the loaded rows. The comment screen starts from
 * the intent the detail fires. Photos come back as a picker result built from small PNGs written
 * to the cache directory. Posts are checked on screen and, where photos or refusals matter,
 * through replyWlist on the server.
 */
package org.valtebex.warning.AlertManger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.valtebex.warning.AppTestSupport.newUser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import me.iwf.photopicker.PhotoPickerActivity;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.R;

/** An alert's clues, 5 a page; a clue (with photos) or a reply, sent from the detail. */
public class ClueTest extends AlertDetailFixture {

    private static String row(ListView list, int i) {
        // Builds the row view from the adapter rather than from laid-out children, so rows off
        // screen can still be read.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.clue_content)).getText().toString();
    }

    private static String photo(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A small 40 by 30 PNG gives the picker result a real image file to point at.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** Taps the "add photo" tile: the picker it opens. */
    private static Intent picker(CommentActivity c) throws Exception {
        AppTestSupport.settle();
        ((RecyclerView) c.findViewById(R.id.commetn_recycler)).getChildAt(0).performClick();
        return next(c, PhotoPickerActivity.class);
    }

    private static void send(CommentActivity c, String text) {
        ((EditText) c.findViewById(R.id.clue_comment)).setText(text);
        click(c, R.id.reply);
    }

    @Test
    public void pagesFiveAtATimeUntilNoMore() throws Exception {
        String wid = alert(newUser("13800000001"));
        User helper = newUser("13800000002");
        // Six clues: one more than a page, so a second page exists.
        for (int i = 1; i <= 6; i++) clue(helper, wid, "线索" + i);
        final AlertDetailInfoActivity a = detail(wid, null);
        final ListView list = (ListView) a.findViewById(R.id.my_clue_list);
        AppTestSupport.waitFor(() -> rows(list) == 5);
        // Newest first: the last clue posted heads the list.
        assertEquals("线索6", row(list, 0));
        // With five rows loaded, index 5 is the footer; clicking it asks for the next page.
        View footer = list.getAdapter().getView(5, null, list);
        list.performItemClick(footer, 5, 5);
        AppTestSupport.waitFor(() -> rows(list) == 6);
        // Page two adds the one remaining clue, the oldest, at the end; the footer still offers
        // more because the last page was not empty.
        assertEquals("线索1", row(list, 5));
        assertEquals("点击加载更多", text(a, R.id.bottom_text));
        // With six rows the footer sits at index 6; the next page comes back empty, so the footer
        // text changes and a toast says there is no more.
        list.performItemClick(footer, 6, 6);
        AppTestSupport.waitFor(() -> "已经加载完毕了".equals(text(a, R.id.bottom_text)));
        assertEquals(a.getString(R.string.no_more_miss_clue), ShadowToast.getTextOfLatestToast());
        assertEquals(6, rows(list));
    }

    @Test
    public void aClueWithPhotosShowsOnTheDetail() throws Exception {
        String wid = alert(newUser("13800000001"));
        newUser("13800000002").useInApp();
        // Storage and camera permissions are granted so the add tile opens the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
        AlertDetailInfoActivity a = detail(wid, null);
        click(a, R.id.send_clue);
        final CommentActivity c = start(CommentActivity.class, next(a, CommentActivity.class));
        Intent picker = picker(c);
        // An empty grid allows up to 6 photos.
        assertEquals(6, picker.getIntExtra(PhotoPickerActivity.EXTRA_MAX_COUNT, 0));
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo("p1.png"));
        picked.add(photo("p2.png"));
        shadowOf(c).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", picked));
        // After two picks the limit is 6 - 2 = 4.
        assertEquals(4, picker(c).getIntExtra(PhotoPickerActivity.EXTRA_MAX_COUNT, 0)); // up to 6 in all

        // The padded text is trimmed before posting, as the row shows.
        send(c, "  在公园门口见过  ");
        AppTestSupport.waitFor(c::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        final ListView list = (ListView) a.findViewById(R.id.my_clue_list);
        AppTestSupport.waitFor(() -> rows(list) == 1);
        assertEquals("在公园门口见过", row(list, 0));
        JsonObject clue = AppTestSupport.post("Api/Warning/replyWlist", "wid", wid).getAsJsonArray("resultCode").get(0)
                .getAsJsonObject();
        // The server stored both picked photos with the clue.
        assertEquals(2, clue.getAsJsonArray("picy").size());
    }

    @Test
    public void aReplyToAClueNamesItsAuthor() throws Exception {
        String wid = alert(newUser("13800000001"));
        clue(newUser("13800000002"), wid, "在公园见过");
        newUser("13800000003").useInApp();
        AlertDetailInfoActivity a = detail(wid, null);
        final ListView list = (ListView) a.findViewById(R.id.my_clue_list);
        AppTestSupport.waitFor(() -> rows(list) == 1);
        // Clicking a clue opens the comment screen as a reply to that clue's author.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        CommentActivity c = start(CommentActivity.class, next(a, CommentActivity.class));
        // The hint names the author by the display name the server gives the second user.
        assertEquals("回复用户0002", ((EditText) c.findViewById(R.id.clue_comment)).getHint().toString());
        send(c, "几点钟？");
        AppTestSupport.waitFor(() -> rows(list) == 2);
        // The reply heads the list, prefixed with @ and the author's name.
        assertEquals("@用户0002: 几点钟？", row(list, 0));
    }

    @Test
    public void emptyIsRefusedAndAnEndedSessionAsksToLogIn() throws Exception {
        String wid = alert(newUser("13800000001"));
        newUser("13800000002").useInApp();
        CommentActivity c = start(CommentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("wid", wid));
        // Blank text is refused on the device, so the toast is read at once.
        send(c, "   ");
        assertEquals(c.getString(R.string.have_no_clue), ShadowToast.getTextOfLatestToast());
        AppTestSupport.logIn("13800000002"); // a login elsewhere ends this session
        send(c, "在公园见过");
        AppTestSupport.waitFor(() -> "您还没有登录，请先登录后再发布".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing reached the server from either attempt.
        assertEquals(0, AppTestSupport.post("Api/Warning/replyWlist", "wid", wid).getAsJsonArray("resultCode").size());
    }
}
