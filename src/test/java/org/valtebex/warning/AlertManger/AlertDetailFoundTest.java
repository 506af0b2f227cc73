package org.valtebex.warning.AlertManger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.valtebex.warning.AppTestSupport.newUser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.R;

/** A found child's detail: the place masked, no contact or new clues, its clues, follow. */
public class AlertDetailFoundTest extends AlertDetailFixture {

    /** The owner's alert, closed as found. */
    private String found() throws Exception {
        User owner = newUser("13800000001");
        String wid = alert(owner);
        // One clue from another user makes the expected clue-list row count 1.
        clue(newUser("13800000002"), wid, "在公园见过");
        // Closing with type "1" and an outress is what makes this a found alert.
        owner.post("Api/Warning/closewarning", "wid", wid, "type", "1", "outress", "北京市朝阳区建国路");
        return wid;
    }

    private FindAlertDetialActivity open(String wid) {
        Bundle bundle = new Bundle();
        bundle.putString("wid", wid);
        return start(FindAlertDetialActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FindAlertDetialActivity.class).putExtra("bundle", bundle));
    }

    @Test
    public void showsTheFoundChildAndFollowsIt() throws Exception {
        String wid = found();
        // A third user becomes the app's current user, so following is allowed without the owner's
        // account.
        newUser("13800000003").useInApp();
        final FindAlertDetialActivity a = open(wid);
        final ListView clues = (ListView) a.findViewById(R.id.my_clue_list);
        // Clues load from the server asynchronously, so the test waits for the one row.
        AppTestSupport.waitFor(() -> rows(clues) == 1);
        assertEquals("小明", text(a, R.id.detial_name));
        assertEquals("北京市******", text(a, R.id.detial_loseplace));
        assertEquals(View.GONE, a.findViewById(R.id.contact_family).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.send_clue).getVisibility());
        a.findViewById(R.id.follow).performClick();
        AppTestSupport.waitFor(() -> a.findViewById(R.id.follow_alert).isSelected());
        // The follow count reads 1 after this single follow.
        assertEquals("1", text(a, R.id.follow_num));
    }

    @Test
    public void followNeedsALoginAndNoAlertCloses() throws Exception {
        final FindAlertDetialActivity a = open(found());
        AppTestSupport.waitFor(() -> a.findViewById(R.id.detaial_main).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.follow).performClick();
        // With no user logged in, tapping follow shows a dialog instead of following.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // An empty wid finishes the screen during setup and shows the toast checked below.
        assertTrue(open("").isFinishing());
        assertEquals("该预警不存在或者已关闭", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aShortLossPlaceIsMaskedToo() throws Exception {
        User owner = newUser("13800000001");
        // Even a two-character loss place gets the six-asterisk mask appended.
        String wid = AppTestSupport.publishAlert(owner, "loseress", "北京");
        owner.post("Api/Warning/closewarning", "wid", wid, "type", "1", "outress", "北京市朝阳区建国路");
        final FindAlertDetialActivity a = open(wid);
        AppTestSupport.waitFor(() -> a.findViewById(R.id.detaial_main).getVisibility() == View.VISIBLE);
        assertEquals("北京******", text(a, R.id.detial_loseplace));
    }
}
