/*
 * Checks the alert detail as any viewer sees it. Each test opens it through detail() or start() on
 * an alert seeded through the fixture and compares views against the values alert() posts. Side
 * effects are confirmed on the server, such as read state or the follow flag, or as the intents
 * the activity starts. Which controls show depends on whether the user signed into the app owns
 * the alert. With no user signed in, owner controls stay hidden and following asks for a login.
 */
package org.valtebex.warning.AlertManger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.valtebex.warning.AppTestSupport.newUser;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import java.util.Arrays;
import me.iwf.photopicker.PhotoPagerActivity;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.LoginAndRegister.LoginActivity;
import org.valtebex.warning.R;

/** An alert's detail; following it; calling the family and the photos. */
public class AlertDetailTest extends AlertDetailFixture {

    @Test
    public void showsTheAlert() throws Exception {
        final AlertDetailInfoActivity a = detail(alert(newUser("13800000001")), null);
        assertEquals("小明", text(a, R.id.detial_name));
        assertEquals("男", text(a, R.id.detial_sex));
        // The age is computed, so only its unit suffix is fixed.
        assertTrue(text(a, R.id.detial_age).endsWith("岁"));
        assertEquals("北京市朝阳区公园", text(a, R.id.detial_loseplace));
        assertEquals("穿红色外套", text(a, R.id.detial_style));
        assertEquals("0", text(a, R.id.follow_num));
        // No user is signed into the app here, so the owner-only controls stay hidden.
        assertEquals(View.GONE, a.findViewById(R.id.close_alert).getVisibility()); // not the owner's
        assertEquals(View.GONE, a.findViewById(R.id.edit_icon).getVisibility());
        // The no-clue view appears only after the clue list has loaded empty, hence the wait.
        AppTestSupport.waitFor(() -> a.findViewById(R.id.no_clue).getVisibility() == View.VISIBLE);
    }

    @Test
    public void fromAMessageMarksItRead() throws Exception {
        final User owner = newUser("13800000001");
        String wid = alert(owner);
        // A clue from another user leaves a message for the owner; its mid is taken from the
        // owner's message list.
        clue(newUser("13800000002"), wid, "在公园见过");
        String mid = owner.post("Api/message/messageList").getAsJsonArray("resultCode")
                .get(0).getAsJsonObject().get("mid").getAsString();
        owner.useInApp();
        AlertDetailInfoActivity a = detail(wid, mid);
        // Opening the detail with the message id marks it read on the server, so the owner's
        // unread sum drops to zero.
        AppTestSupport.waitFor(() -> "0".equals(owner.post("Api/message/messageSum").get("resultCode").getAsString()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_icon).getVisibility()); // the owner's
        assertEquals(View.VISIBLE, a.findViewById(R.id.close_alert).getVisibility());
    }

    @Test
    public void anUnknownAlertSaysSoAndCloses() throws Exception {
        // No alert with this id was seeded, so the detail's load fails and it finishes itself.
        final AlertDetailInfoActivity a = start(AlertDetailInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AlertDetailInfoActivity.class).putExtra("id", "999"));
        AppTestSupport.waitFor(a::isFinishing);
        assertEquals("该预警不存在或者已关闭", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void followThenUnfollow() throws Exception {
        String wid = alert(newUser("13800000001"));
        User me = newUser("13800000002");
        me.useInApp();
        AlertDetailInfoActivity a = detail(wid, null);
        // The star's selected state shows whether the viewer follows; following starts from the
        // follow container, unfollowing from the star.
        final View star = a.findViewById(R.id.follow_alert);
        a.findViewById(R.id.follow).performClick();
        AppTestSupport.waitFor(star::isSelected);
        assertEquals("1", text(a, R.id.follow_num));
        // The server also records the follow: isfocus reads 1 for this user.
        assertEquals("1", me.post("Api/Warning/singleWarning", "wid", wid).getAsJsonObject("resultCode")
                .get("isfocus").getAsString());
        star.performClick();
        AppTestSupport.waitFor(() -> !star.isSelected());
        assertEquals("0", text(a, R.id.follow_num));
    }

    @Test
    public void followWithoutALoginAsksToLogIn() throws Exception {
        AlertDetailInfoActivity a = detail(alert(newUser("13800000001")), null);
        a.findViewById(R.id.follow).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Accepting the prompt leads to the login screen, and the star stays unselected.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(a, LoginActivity.class);
        assertFalse(a.findViewById(R.id.follow_alert).isSelected());
    }

    @Test
    public void callsTheFamilyAndShowsThePhotos() throws Exception {
        AlertDetailInfoActivity a = detail(alert(newUser("13800000001")), null);
        click(a, R.id.contact_parent);
        Intent dial = next(a, null);
        // ACTION_DIAL only fills the dialer with the family's number; nothing is called.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000009", dial.getDataString());
        click(a, R.id.detial_pic);
        // Photo URLs are the test server's base plus each stored file path, in posting order.
        assertEquals(Arrays.asList(base + "stub/files/a1", base + "stub/files/a2"),
                next(a, PhotoPagerActivity.class).getStringArrayListExtra("photos"));
    }
}
