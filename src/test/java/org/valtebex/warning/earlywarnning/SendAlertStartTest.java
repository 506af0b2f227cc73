/*
 * Each test starts the local server, sets up who is signed in, opens MainActivity through
 * AlertJobs.startMain and taps the send button through the send helper. The test then checks which
 * activity that tap started. For the verified user the target changes once one child is
 * registered. The signed-out and unverified cases share one test, and it calls AlertJobs.end
 * between its two screens before starting the server again.
 */
package org.valtebex.warning.earlywarnning;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.warning.AlertManger.SendNewAlertActivity;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.ChildrenArchive.ChildrenArchivesListActivity;
import org.valtebex.warning.LoginAndRegister.LoginActivity;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;
import org.valtebex.warning.person.RealNameAcitivity;

/** The map's "send an alert" button, for a verified user, a user not verified, and nobody. */
@RunWith(RobolectricTestRunner.class)
public class SendAlertStartTest {

    /**
     * Runs after every test, pass or fail, with the same call the second test makes between its
     * two screens.
     */
    @After
    public void end() {
        AlertJobs.end();
    }

    /**
     * Clicks the send button, settles, then pops the next intent the shadow recorded for main; the
     * result is null when the click started no activity, as for the unverified user, who gets a
     * dialog instead.
     */
    private static Intent send(MainActivity main) throws Exception {
        main.findViewById(R.id.send_button).performClick();
        AppTestSupport.settle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void aVerifiedUserGetsTheNewChildFormOrElseTheArchivesToChooseFrom() throws Exception {
        AppTestSupport.startServer();
        // The last argument is true here and false for the unverified user in the other test.
        User me = AppTestSupport.signUp("13800000001", null, true);
        MainActivity main = AlertJobs.startMain();
        // With no child on record yet, the button opens the new-alert form.
        assertEquals(SendNewAlertActivity.class.getName(), send(main).getComponent().getClassName());

        // Registering one child through the API changes where the next tap leads.
        me.post("Api/Versionport/familyChildmessage", "name", "小红",
                "sex", "2", "birth", "2017-06-01", "place", "110000", "pic", "u1,");
        Intent archives = send(main);
        assertEquals(ChildrenArchivesListActivity.class.getName(), archives.getComponent().getClassName());
        // The ChArchives extra is checked as the string "2", not as a number.
        assertEquals("2", archives.getStringExtra("ChArchives"));
    }

    @Test
    public void nobodyIsSentToLogInAndAnUnverifiedUserIsOfferedRealNameVerification() throws Exception {
        AppTestSupport.startServer();
        // The device is marked signed out before the activity starts.
        CCSERConfig.getInstance(RuntimeEnvironment.getApplication()).saveIsLogin(false);
        MainActivity main = AlertJobs.startMain();
        Intent login = send(main);
        // The login intent is resolved through the package manager instead of read from its
        // component, so the check holds however the intent names its target.
        assertEquals(LoginActivity.class.getName(),
                main.getPackageManager().resolveActivity(login, 0).activityInfo.name);
        // Ends the signed-out screen before the server is started again for the second user.
        AlertJobs.end();

        AppTestSupport.startServer();
        AppTestSupport.signUp("13800000002", null, false);
        main = AlertJobs.startMain();
        // null means the tap started nothing; the dialog read below appears instead.
        assertEquals(null, send(main));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("您的账号尚未认证，现在去认证吗？", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Only accepting the dialog starts real-name verification.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle();
        assertEquals(RealNameAcitivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
