/*
 * The @Before step starts the app past its first run, has the owner publish an alert, and has the
 * helper reply to it with a clue, which gives the helper's profile one feed row. open builds
 * PersonActivity for a user's id and waits until its main layout shows. Each test reads texts from
 * that screen or clicks its like and flower buttons. Counts are checked both on screen and,
 * through the userpersonal endpoint, in what the server stored.
 */
package org.valtebex.warning.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.google.gson.JsonObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.warning.AlertManger.AlertDetailInfoActivity;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.R;

/** A user's public profile and clue feed, and liking them or sending them a flower. */
@RunWith(RobolectricTestRunner.class)
public class PersonActivityTest {

    /**
     * owner publishes the alert; helper replies to it and is the profile every test opens.
     */
    private User owner, helper;
    /**
     * Wid of the owner's alert, which the feed row must lead back to.
     */
    private String wid;

    @Before
    public void aHelperGaveAClue() throws Exception {
        AppTestSupport.startPastFirstRun();
        owner = AppTestSupport.newUser("13800000001");
        wid = AppTestSupport.publishAlert(owner);
        helper = AppTestSupport.newUser("13800000002");
        // This reply text is what the single feed row must show.
        helper.post("Api/Versionport/warningReplyWarning", "wid", wid, "reply", "在公园门口见过");
    }

    /** The profile as a ranking row, a clue's head or a team member opens it. */
    private PersonActivity open(User who) throws Exception {
        // The user's id goes in the id extra.
        PersonActivity person = Robolectric.buildActivity(PersonActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PersonActivity.class).putExtra("id", who.id)).setup().get();
        // Waits until main_layout is visible before any view is read.
        AppTestSupport.waitFor(() -> person.findViewById(R.id.main_layout).getVisibility() == View.VISIBLE);
        return person;
    }

    private static String text(PersonActivity person, int id) {
        return ((TextView) person.findViewById(id)).getText().toString();
    }

    @Test
    public void theProfileShowsTheUserAndAFeedRowOpensItsAlert() throws Exception {
        PersonActivity person = open(helper);
        assertEquals(helper.nickname, text(person, R.id.person_name));
        assertEquals("ID:" + helper.id, text(person, R.id.myid));
        assertEquals("5", text(person, R.id.person_num));
        // No likes yet.
        assertEquals("0", text(person, R.id.dianzan_num));

        RecyclerView feed = (RecyclerView) person.findViewById(R.id.dongtai);
        // The one reply makes one feed row.
        AppTestSupport.waitFor(() -> feed.getChildCount() == 1);
        TextView row = (TextView) feed.getChildAt(0).findViewById(R.id.id_num);
        assertEquals("在公园门口见过", row.getText().toString());
        row.performClick();
        Intent alert = shadowOf(person).getNextStartedActivity();
        assertEquals(AlertDetailInfoActivity.class.getName(), alert.getComponent().getClassName());
        // The alert id goes in the id extra.
        assertEquals(wid, alert.getStringExtra("id"));
    }

    @Test
    public void aSignedInUserLikesAndSendsAFlowerAndTheCountsGoUp() throws Exception {
        // The owner signs in on the device, so the like and flower come from someone other than
        // the profile's user.
        owner.useInApp();
        PersonActivity person = open(helper);
        person.findViewById(R.id.dotlike).performClick();
        // Each action waits for its success toast before its count is read.
        AppTestSupport.waitFor(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", text(person, R.id.dianzan_num));
        person.findViewById(R.id.sendflower).performClick();
        AppTestSupport.waitFor(() -> "送花成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", text(person, R.id.flower_num));

        // resultCode of userpersonal holds the stored counts as strings.
        JsonObject stored = AppTestSupport.post("Api/Versionport/userpersonal", "uid", helper.id).getAsJsonObject("resultCode");
        assertEquals("1", stored.get("dotlike").getAsString());
        assertEquals("1", stored.get("flowers").getAsString());
    }

    @Test
    public void noLikeForOneselfNorWithoutSigningIn() throws Exception {
        // Nobody is signed in yet, so liking is refused with a toast at once, without any wait.
        PersonActivity signedOut = open(helper);
        signedOut.findViewById(R.id.dotlike).performClick();
        assertEquals("请在登录之后再进行该操作", ShadowToast.getTextOfLatestToast());

        // Signed in as the profile's own user, sending a flower is refused.
        helper.useInApp();
        PersonActivity self = open(helper);
        self.findViewById(R.id.sendflower).performClick();
        assertEquals("不可以给自己送花", ShadowToast.getTextOfLatestToast());
        // Settles before reading, so the zero below is not read ahead of a late change.
        AppTestSupport.settle();
        assertEquals("0", text(self, R.id.flower_num));
        JsonObject stored = AppTestSupport.post("Api/Versionport/userpersonal", "uid", helper.id).getAsJsonObject("resultCode");
        // The server stored neither the like nor the flower.
        assertEquals("0", stored.get("dotlike").getAsString());
        assertEquals("0", stored.get("flowers").getAsString());
    }
}
