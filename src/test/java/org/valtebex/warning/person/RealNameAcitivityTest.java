/*
 * Drives RealNameAcitivity under Robolectric against the test server, with a newly signed-up
 * account from setUp. One test reaches the screen through the dialog on the children archive list
 * and expects the account to end up marked verified in CCSERConfig. The other feeds bad input and
 * expects each attempt to be refused, with the flag left false.
 */
package org.valtebex.warning.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.ChildrenArchive.ChildrenArchivesListActivity;
import org.valtebex.warning.R;

/** Real-name verification by name and ID number (ID_APPROVW), reached from a "not verified" dialog. */
@RunWith(RobolectricTestRunner.class)
public class RealNameAcitivityTest {

    @Before
    public void setUp() throws Exception {
        // Only the server is started here, and a new account is signed up before every test.
        AppTestSupport.startServer();
        AppTestSupport.signUp("13800000067", null, false);
    }

    @Test
    public void nameAndIdNumberFromTheNotVerifiedDialogVerifyTheAccount() throws Exception {
        ChildrenArchivesListActivity archives = Robolectric.buildActivity(ChildrenArchivesListActivity.class,
                new Intent().putExtra(ChildrenArchivesListActivity.TAG, "1")).setup().get();
        ListView list = archives.findViewById(R.id.archive_list);
        // The footer view is fetched by its field name through reflection, and only after the list
        // has an adapter.
        AppTestSupport.waitFor(() -> list.getAdapter() != null);
        ((View) ReflectionHelpers.getField(archives, "footview")).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("您的账号尚未认证，现在去认证吗？", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Accepting the dialog starts the real-name screen, which is then built from that intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        RealNameAcitivity realName = Robolectric.buildActivity(RealNameAcitivity.class,
                shadowOf(archives).getNextStartedActivity()).setup().get();
        submit(realName, "张三", "11010519491231002X");
        AppTestSupport.waitFor(realName::isFinishing);
        // The success toast and the cached verified flag are checked once the screen has closed
        // itself.
        assertEquals("恭喜你认证成功", ShadowToast.getTextOfLatestToast());
        assertTrue(CCSERConfig.getInstance(realName).getIsAuthed());
    }

    @Test
    public void nameAndIdNumberAreRequiredAndAWrongNumberIsRefused() throws Exception {
        RealNameAcitivity realName = Robolectric.buildActivity(RealNameAcitivity.class).setup().get();
        submit(realName, "", "11010519491231002X");
        // Empty fields are refused on the spot, so these toasts are read without waiting.
        assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
        submit(realName, "张三", "");
        assertEquals("请输入你的身份证号", ShadowToast.getTextOfLatestToast());
        // This number differs from the accepted one only in its last character. Its refusal
        // arrives asynchronously and leaves the screen open and the account unverified.
        submit(realName, "张三", "110105194912310021");
        AppTestSupport.waitFor(() -> "身份证号码不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(realName.isFinishing());
        assertFalse(CCSERConfig.getInstance(realName).getIsAuthed());
    }

    /**
     * Sets both fields, even to empty strings, before tapping send, so each call submits a
     * complete new input.
     */
    private static void submit(RealNameAcitivity realName, String name, String idNumber) {
        ((EditText) realName.findViewById(R.id.put_your_name)).setText(name);
        ((EditText) realName.findViewById(R.id.put_your_id)).setText(idNumber);
        realName.findViewById(R.id.send_real).performClick();
    }
}
