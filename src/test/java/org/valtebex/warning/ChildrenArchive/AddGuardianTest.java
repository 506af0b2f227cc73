/*
 * Tests the guardian screen of one child archive, reached in every test from the archive detail's
 * invite button. setUp logs the app in as the first user, creates a second user and one archive
 * with one uploaded photo. Invitations and acceptances made by the helpers go straight to the
 * server API through Family and each user's post, while deletes and custody moves go through the
 * screen's long-press dialog and are checked by their toasts. The list is read back as one string,
 * so a whole list state, including which row holds the main role, is compared in a single
 * assertion.
 */
package org.valtebex.warning.ChildrenArchive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.R;

/** A child's guardians, from the archive's detail: invite by phone, delete, move the main custody. */
@RunWith(RobolectricTestRunner.class)
public class AddGuardianTest {

    private Application app;
    private User me, other;
    /**
     * Id of the archive every test works on; it is created in setUp before any activity is built,
     * so the detail can load it by id.
     */
    private String cid;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startPastFirstRun();
        app = RuntimeEnvironment.getApplication();
        me = AppTestSupport.newUser("13800000001");
        other = AppTestSupport.newUser("13900000002");
        // The app runs as the first user, marked as real-name authed, before any screen starts;
        // this user owns the archive and is its main guardian.
        Family.use(me, true);
        // Family.archive returns element 0 of the user's archive list, and this user has no other
        // archive, so the id is the one just created.
        cid = Family.archive(me, "小明", Family.upload(Family.photo(app, "1.png")));
    }

    /**
     * Opens the detail by archive id and waits for the invite button to turn visible, which
     * happens once the detail has loaded. It then clicks the button and builds AddGuardianActivity
     * from the very intent the detail started, so whatever extras the detail passes carry over.
     */
    private AddGuardianActivity guardians() throws Exception {
        ChildrenDetialActivity detail = Robolectric.buildActivity(ChildrenDetialActivity.class,
                new Intent().putExtra("chldid", cid)).setup().get();
        AppTestSupport.waitFor(() -> detail.findViewById(R.id.yaoqingjianhuren).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.yaoqingjianhuren).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(AddGuardianActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AddGuardianActivity.class, intent).setup().get();
    }

    /**
     * Builds each row with a null convertView, so the text reflects the adapter's current data.
     * Each row gives its name, then "*" if the guardian_juese view is visible, then ";". For
     * example, a list holding only the owner gives "用户0001*;".
     */
    private static String rows(AddGuardianActivity screen) {
        ListView l = (ListView) screen.findViewById(R.id.guardian_list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            View v = l.getAdapter().getView(i, null, l);
            sb.append(((TextView) v.findViewById(R.id.guardian_name)).getText());
            if (v.findViewById(R.id.guardian_juese).getVisibility() == View.VISIBLE) sb.append("*");
            sb.append(';');
        }
        return sb.toString();
    }

    private static void invite(AddGuardianActivity screen, String phone) {
        ((EditText) screen.findViewById(R.id.guardian_number)).setText(phone);
        screen.findViewById(R.id.btn_add_guardian).performClick();
    }

    /** Long-presses a guardian and picks a row of the dialog. */
    private static void manage(AddGuardianActivity screen, int row, int choice) throws Exception {
        // The toast is reset first so the wait below can only end on a toast raised by this
        // action, not one left by an earlier step.
        ShadowToast.reset();
        ListView l = (ListView) screen.findViewById(R.id.guardian_list);
        // The long-click listener is called directly with the row index as both position and id.
        l.getOnItemLongClickListener().onItemLongClick(l, l.getAdapter().getView(row, null, l), row, row);
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    /** Invites a user by phone; with accept, the user accepts. */
    private void join(String phone, boolean accept) throws Exception {
        // The second user already exists from setUp and is reused. Any other phone registers a new
        // user, so within one test each such phone must be new.
        User who = phone.equals("13900000002") ? other : AppTestSupport.newUser(phone);
        Family.invite(me, phone, cid);
        // The invited user answers with type "1". Without this call the guardian stays pending and
        // is shown with "（待确认）".
        if (accept) who.post("Api/Family/isInviteY", "chldid", cid, "type", "1");
    }

    @Test
    public void anInvitationByPhoneReachesTheInvitedUsersArchiveList() throws Exception {
        AddGuardianActivity screen = guardians();
        // Before any invitation, the list holds only the owner, marked as main.
        assertEquals("用户0001*;", rows(screen));
        invite(screen, "13900000002");
        // Lets the invite request finish before the app switches to the invited user.
        AppTestSupport.settle();

        // The app now runs as the invited user. Their mode-"1" list shows one archive, and tapping
        // it asks whether to accept.
        Family.use(other, true);
        Family.tap(Family.list("1", 1), 0);
        assertEquals("您是否接受成为该儿童的监护人？",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void anInvitationNeedsAPhoneNumberOfAUser() throws Exception {
        AddGuardianActivity screen = guardians();
        invite(screen, "1390000000");
        assertEquals(app.getString(R.string.phone_type_error), ShadowToast.getTextOfLatestToast());
        invite(screen, "13600000009");
        AppTestSupport.waitFor(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aGuardianIsDeletedAndTheMainCustodyMovesOnlyToOneWhoAccepted() throws Exception {
        join("13900000002", true);
        join("13700000003", true);
        join("13600000004", false);
        AddGuardianActivity screen = guardians();
        // The order is the main guardian, then the two who accepted, then the pending one, which
        // matches the order of the join calls.
        assertEquals("用户0001*;用户0002;用户0003;用户0004（待确认）;", rows(screen));

        // Row 2 is the second accepted guardian. After the delete, the pending guardian moves up
        // to row 2.
        manage(screen, 2, R.id.dialog_delete);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("用户0001*;用户0002;用户0004（待确认）;", rows(screen));

        // Row 2 is now the pending guardian, so the move is refused. Row 1 accepted, so the move
        // succeeds and the star passes to it once the list reloads.
        manage(screen, 2, R.id.dialog_set);
        assertEquals("对方尚未接受监护邀请", ShadowToast.getTextOfLatestToast());
        manage(screen, 1, R.id.dialog_set);
        assertEquals("移交监护权成功", ShadowToast.getTextOfLatestToast());
        AppTestSupport.waitFor(() -> rows(screen).equals("用户0001;用户0002*;用户0004（待确认）;"));
    }

    @Test
    public void twoGuardiansDeletedBeforeEitherAnswerBothLeaveTheList() throws Exception {
        join("13900000002", true);
        join("13700000003", true);
        join("13600000004", false);
        AddGuardianActivity screen = guardians();
        // Row 0 is the main guardian, and deleting it is refused.
        manage(screen, 0, R.id.dialog_delete);
        assertEquals("不能删除主监护人", ShadowToast.getTextOfLatestToast());

        ListView l = (ListView) screen.findViewById(R.id.guardian_list);
        // Both deletes are sent back to back, before either answer arrives. Row 3 is taken from
        // the list as it stood before the first delete, and the wait shows that both the third and
        // fourth guardian leave.
        for (int row : new int[]{2, 3}) {
            l.getOnItemLongClickListener().onItemLongClick(l, l.getAdapter().getView(row, null, l), row, row);
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete).performClick();
        }
        AppTestSupport.waitFor(() -> rows(screen).equals("用户0001*;用户0002;"));
    }
}
