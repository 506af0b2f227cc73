package org.valtebex.warning.AlertManger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.LoginAndRegister.LoginActivity;
import org.valtebex.warning.R;

/** Job 28: follow and unfollow an alert from its detail; without a login the user is asked to log in. */
@RunWith(RobolectricTestRunner.class)
public class AlertDetailFollowTest {

    @After
    public void close() {
        AlertDetailFixture.closeAll();
    }

    @Test
    public void followThenUnfollow() throws Exception {
        AlertDetailFixture f = new AlertDetailFixture();
        String wid = f.alert(f.user("13800000001"), "小明");
        String[] me = f.user("13800000002");
        AlertDetailFixture.login(org.robolectric.RuntimeEnvironment.getApplication(), me);
        final AlertDetailInfoActivity a = AlertDetailFixture.open(wid, null);
        AppTestSupport.waitFor(() -> a.findViewById(R.id.detaial_main).getVisibility() == View.VISIBLE);
        final View star = a.findViewById(R.id.follow_alert);

        a.findViewById(R.id.follow).performClick();
        AppTestSupport.waitFor(star::isSelected);
        assertEquals("1", AlertDetailTest.text(a, R.id.follow_num));
        assertEquals("1", f.post("Api/Warning/singleWarning", "wid", wid, "token", me[0]).getAsJsonObject("resultCode")
                .get("isfocus").getAsString());

        star.performClick();
        AppTestSupport.waitFor(() -> !star.isSelected());
        assertEquals("0", AlertDetailTest.text(a, R.id.follow_num));
    }

    @Test
    public void withoutALoginAsksToLogIn() throws Exception {
        AlertDetailFixture f = new AlertDetailFixture();
        String wid = f.alert(f.user("13800000001"), "小明");
        final AlertDetailInfoActivity a = AlertDetailFixture.open(wid, null);
        AppTestSupport.waitFor(() -> a.findViewById(R.id.detaial_main).getVisibility() == View.VISIBLE);

        a.findViewById(R.id.follow).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(a.findViewById(R.id.follow_alert).isSelected());
    }
}
