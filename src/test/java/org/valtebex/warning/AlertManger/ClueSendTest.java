package org.valtebex.warning.AlertManger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.R;

/** Job 34: a clue (with photos) or a reply to one, sent from the alert's detail, which then shows it. */
@RunWith(RobolectricTestRunner.class)
public class ClueSendTest {

    @After
    public void close() {
        AlertDetailFixture.closeAll();
    }

    static CommentActivity comment(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), next.getComponent().getClassName());
        return AlertDetailFixture.start(CommentActivity.class, next);
    }

    static String photo(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void aClueWithPhotosShowsOnTheDetail() throws Exception {
        AlertDetailFixture f = new AlertDetailFixture();
        String wid = f.alert(f.user("13800000001"), "小明");
        AlertDetailFixture.login(RuntimeEnvironment.getApplication(), f.user("13800000002"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
        final AlertDetailInfoActivity detail = AlertDetailFixture.open(wid, null);
        AppTestSupport.waitFor(() -> detail.findViewById(R.id.no_clue).getVisibility() == android.view.View.VISIBLE);

        detail.findViewById(R.id.send_clue).performClick();
        final CommentActivity c = comment(detail);
        ((EditText) c.findViewById(R.id.clue_comment)).setText("  在公园门口见过  ");
        ((android.support.v7.widget.RecyclerView) c.findViewById(R.id.commetn_recycler)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(c).getNextStartedActivity();
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo("p1.png"));
        picked.add(photo("p2.png"));
        shadowOf(c).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", picked));

        c.findViewById(R.id.reply).performClick();
        AppTestSupport.waitFor(c::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        final ListView list = (ListView) detail.findViewById(R.id.my_clue_list);
        AppTestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(1, ClueListTest.rows(list));
        JsonObject clue = f.post("Api/Warning/replyWlist", "wid", wid).getAsJsonArray("resultCode").get(0).getAsJsonObject();
        assertEquals("在公园门口见过", clue.get("reply").getAsString());
        assertEquals(2, clue.getAsJsonArray("picy").size());
    }

    @Test
    public void aReplyToAClueNamesItsAuthor() throws Exception {
        AlertDetailFixture f = new AlertDetailFixture();
        String wid = f.alert(f.user("13800000001"), "小明");
        f.clue(f.user("13800000002"), wid, "在公园见过");
        AlertDetailFixture.login(RuntimeEnvironment.getApplication(), f.user("13800000003"));
        final AlertDetailInfoActivity detail = AlertDetailFixture.open(wid, null);
        final ListView list = (ListView) detail.findViewById(R.id.my_clue_list);
        AppTestSupport.waitFor(() -> list.getAdapter() != null);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        CommentActivity c = comment(detail);
        assertEquals("回复用户0002", ((EditText) c.findViewById(R.id.clue_comment)).getHint().toString());
        ((EditText) c.findViewById(R.id.clue_comment)).setText("几点钟？");
        c.findViewById(R.id.reply).performClick();
        AppTestSupport.waitFor(() -> ClueListTest.rows(list) == 2);
        TextView top = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.clue_content);
        assertEquals("@用户0002: 几点钟？", top.getText().toString());
    }

    @Test
    public void emptyIsRefusedAndAnEndedSessionAsksToLogIn() throws Exception {
        AlertDetailFixture f = new AlertDetailFixture();
        String wid = f.alert(f.user("13800000001"), "小明");
        AlertDetailFixture.login(RuntimeEnvironment.getApplication(), f.user("13800000002"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("wid", wid);
        final CommentActivity c = AlertDetailFixture.start(CommentActivity.class, intent);

        ((EditText) c.findViewById(R.id.clue_comment)).setText("   ");
        c.findViewById(R.id.reply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(c.getString(R.string.have_no_clue), ShadowToast.getTextOfLatestToast());

        f.session("13800000002"); // a login elsewhere ends this session
        ((EditText) c.findViewById(R.id.clue_comment)).setText("在公园见过");
        c.findViewById(R.id.reply).performClick();
        AppTestSupport.waitFor(() -> "您还没有登录，请先登录后再发布".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, f.post("Api/Warning/replyWlist", "wid", wid).getAsJsonArray("resultCode").size());
    }
}
