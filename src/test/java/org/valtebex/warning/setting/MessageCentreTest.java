/*
 * Robolectric tests for the message centre that the settings tab opens. The @Before step signs up
 * a user, publishes an alert and creates a team. A second user then likes the first nine times,
 * posts a clue on the alert and applies to the team, which leaves eleven unread messages. Each
 * test opens the centre through MainActivity, or opens NewMessageActivity directly, and checks the
 * rows, the paging, where a click leads and the server's unread count, which is read back through
 * messageSum. The helper next scans the intents that were started, and listOf waits for the first
 * rows, so row assertions run only after the list has loaded.
 */
package org.valtebex.warning.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.warning.AlertManger.AlertDetailInfoActivity;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;
import org.valtebex.warning.Team.TeamApplyActivity;

/** The message centre from the settings tab, opening, clearing, a system message, the unread count. */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest {

    /**
     * The clue is 46 characters, longer than the 40 a row keeps, so the first test sees it cut to
     * 43 characters ending in "...".
     */
    private static final String CLUE = "在公园门口见过一个穿蓝色上衣的小男孩，由一位中年妇女带着往地铁站方向走了，大约是下午三点左右";

    private User me, helper;
    /**
     * This is the id of me's alert. The clue reply targets it, and clicking the clue row must pass
     * it on as the extra "id".
     */
    private String wid;

    /** Eleven messages for me, newest first: a team application, a clue on my alert, nine likes. */
    @Before
    public void othersActOnWhatIsMine() throws Exception {
        AppTestSupport.startPastFirstRun();
        me = AppTestSupport.newUser("13800000001");
        wid = AppTestSupport.publishAlert(me);
        me.post("Api/Versionport/tissueAdd", "name", "寻亲志愿队", "referral", "本地志愿者");
        // The first entry of me's team list is taken as the team just made. Its tid lets helper
        // apply to it below.
        String tid = me.post("Api/Versionport/tissueMemberIsList").getAsJsonArray("resultCode").get(0)
                .getAsJsonObject().get("tid").getAsString();
        helper = AppTestSupport.newUser("13800000002");
        // Each type 1 post is a like, and dotFlower turns each into a system message to me. These
        // nine fill the first page of ten from row 2 and spill one row onto page two.
        for (int i = 0; i < 9; i++) helper.post("Api/Versionport/guardian_dotflo", "uid", me.id, "type", "1");
        // The clue and the application are posted after the likes, so, newest first, the
        // application is row 0 and the clue is row 1.
        helper.post("Api/Versionport/warningReplyWarning", "wid", wid, "reply", CLUE);
        helper.post("Api/Versionport/tissueMemberAdd", "tid", tid, "referral", "我想加入");
    }

    private static Intent next(Activity from, Class<?> cls) {
        // This pops intents until one targets cls. Intents for other classes are dropped on the
        // way, so a later call cannot find them. When the queue runs dry it throws AssertionError.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    private int unread() throws Exception {
        // This is the server's own count for me, independent of what the screen shows. messageSum
        // returns it as a string in resultCode.
        return Integer.parseInt(me.post("Api/message/messageSum").get("resultCode").getAsString());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The settings tab's messages entry, as the signed-in user; the list once its first page is shown. */
    private MessageActivity openCentre() throws Exception {
        me.useInApp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_my).performClick();
        AppTestSupport.settle();
        main.findViewById(R.id.my_newmessage).performClick();
        // The click in MainActivity only queues an intent, because Robolectric starts no activity
        // by itself, so the centre is built from that intent.
        MessageActivity centre = Robolectric.buildActivity(MessageActivity.class, next(main, MessageActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // it refreshes 100 ms after it shows
        return centre;
    }

    private static ListView listOf(MessageActivity centre) throws Exception {
        ListView list = (ListView) centre.findViewById(R.id.message_list);
        // The test waits for rows rather than checking at once, because the list is filled after
        // the server replies.
        AppTestSupport.waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    @Test
    public void theCentreShowsTenAPageUnreadMarkedWithRelativeTimesThenNoMore() throws Exception {
        ListView list = listOf(openCentre());
        // The list holds ten of the eleven messages, because only the first page loads at first.
        assertEquals(10, list.getCount());
        View clue = list.getChildAt(1);
        assertEquals("新线索", text(clue, R.id.message_tip));
        // A selected tip marks an unread row. The other tests wait for it to clear after a click.
        assertTrue(clue.findViewById(R.id.message_tip).isSelected());
        // The clue was posted moments earlier, so its time shows as "just now".
        assertEquals("刚刚", text(clue, R.id.message_time));
        String shown = text(clue, R.id.message_content);
        assertEquals(43, shown.length());
        assertTrue(shown.endsWith("..."));

        list.setSelection(9); // scrolled to the end: the next page
        // Page two holds only the eleventh message.
        AppTestSupport.waitFor(() -> list.getCount() == 11);
        list.setSelection(10);
        // With all eleven loaded, reaching the end again finds nothing more. A toast says so and
        // the count stays 11.
        AppTestSupport.waitFor(() -> "没有更多消息了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(11, list.getCount());
    }

    @Test
    public void anAlertMessageOpensTheAlertAndIsMarkedRead() throws Exception {
        MessageActivity centre = openCentre();
        ListView list = listOf(centre);
        // Row 1 is the clue on me's alert, so the click opens that alert's detail with wid as
        // "id".
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent alert = next(centre, AlertDetailInfoActivity.class);
        assertEquals(wid, alert.getStringExtra("id"));
        AppTestSupport.waitFor(() -> !list.getChildAt(1).findViewById(R.id.message_tip).isSelected());
        // The count is eleven minus the one row just read.
        assertEquals(10, unread());
    }

    @Test
    public void systemMessagesOpenAsTextTeamOnesTheApplicationsAndARowBelowTheFirstScreenIsMarked() throws Exception {
        MessageActivity centre = openCentre();
        ListView list = listOf(centre);
        // Row 0 is helper's team application.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNotNull(next(centre, TeamApplyActivity.class));
        list.performItemClick(list.getChildAt(2), 2, 2);
        // Row 2 is the newest like, whose text dotFlower writes as the liker's nickname plus the
        // like wording.
        assertEquals(helper.nickname + "给您点了赞", next(centre, NewMessageActivity.class).getStringExtra(NewMessageActivity.SYSTEM_CONTENT));
        AppTestSupport.waitFor(() -> !list.getChildAt(0).findViewById(R.id.message_tip).isSelected()
                && !list.getChildAt(2).findViewById(R.id.message_tip).isSelected());

        list.setSelection(9); // the last row of the page, scrolled into view (the next page comes too)
        AppTestSupport.waitFor(() -> list.getCount() == 11 && list.getLastVisiblePosition() >= 9);
        // ListView numbers its children from the first visible row, so position 9 is found by
        // subtracting getFirstVisiblePosition.
        View last = list.getChildAt(9 - list.getFirstVisiblePosition());
        list.performItemClick(last, 9, 9);
        AppTestSupport.waitFor(() -> !last.findViewById(R.id.message_tip).isSelected());
        // Rows 0, 2 and 9 have been read: 11 − 3 = 8.
        assertEquals(8, unread());
    }

    @Test
    public void clearEmptiesTheCentre() throws Exception {
        MessageActivity centre = openCentre();
        listOf(centre);
        centre.findViewById(R.id.clear).performClick();
        AppTestSupport.waitFor(() -> centre.findViewById(R.id.no_message).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, centre.findViewById(R.id.message_frame).getVisibility());
        // The clear reaches the server as well: its count drops to 0, not only the screen.
        assertEquals(0, unread());
    }

    @Test
    public void aUserWithoutMessagesIsToldThereAreNone() throws Exception {
        me = helper; // who has no messages
        MessageActivity centre = openCentre();
        // This waits on the empty view only. With no messages the list never gets a child, so
        // listOf would never return.
        AppTestSupport.waitFor(() -> centre.findViewById(R.id.no_message).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aSystemMessageShowsItsTextIsMarkedReadAndBackLeadsToTheCentre() throws Exception {
        me.useInApp();
        // The message is taken straight from page 1 (ten per page) on the server. Index 2 is a
        // like, as in the centre's row order.
        JsonObject like = me.post("Api/message/messageList", "p", "1", "ps", "10").getAsJsonArray("resultCode").get(2)
                .getAsJsonObject();
        // The intent is built by hand with the text under SYSTEM_CONTENT and the message's "mid".
        // The unread drop below shows that mid is what gets marked read.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), NewMessageActivity.class)
                .putExtra(NewMessageActivity.SYSTEM_CONTENT, like.get("content").getAsString())
                .putExtra("mid", like.get("mid").getAsString());
        NewMessageActivity system = Robolectric.buildActivity(NewMessageActivity.class, push).setup().get();
        assertEquals(helper.nickname + "给您点了赞", ((TextView) system.findViewById(R.id.system_content)).getText().toString());
        // The count is polled, because the read mark lands after the screen shows. It takes the
        // count from eleven to ten.
        AppTestSupport.waitFor(() -> unread() == 10);

        // Back does more than close the screen. It starts the centre and then finishes, so the
        // user lands in the list even when the screen was opened on its own.
        system.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNotNull(next(system, MessageActivity.class));
        assertTrue(system.isFinishing());
    }

    @Test
    public void theSettingsTabCountsUnreadAndAtZeroClearsTheMainBadge() throws Exception {
        me.useInApp();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        View button = main.findViewById(R.id.bt);
        // The main badge is reached by position, as the second child of the parent of the bt
        // button.
        View badge = ((android.view.ViewGroup) button.getParent()).getChildAt(1);
        AppTestSupport.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.tab_my).performClick();
        TextView count = (TextView) main.findViewById(R.id.tishi_text);
        AppTestSupport.waitFor(() -> count.getVisibility() == View.VISIBLE);
        // The tab shows all eleven unread messages from the @Before step.
        assertEquals("11", count.getText().toString());

        me.post("Api/message/messageEmpty"); // all read elsewhere; back on the tab
        // Pausing and resuming makes the tab fetch the count again, which is how it sees the
        // server change.
        controller.pause().resume();
        AppTestSupport.waitFor(() -> count.getVisibility() != View.VISIBLE);
        // The badge goes INVISIBLE rather than GONE, so the test checks for that exact value.
        AppTestSupport.waitFor(() -> badge.getVisibility() == View.INVISIBLE);
        assertFalse(main.findViewById(R.id.tishi).getVisibility() == View.VISIBLE);
    }
}
