/*
 * Tests adding a child archive. The list's last row, its footer, starts the add form for a result.
 * The form is filled through its own dialogs and area popup, then saved, and its result is handed
 * back to the list, which must then show the new archive first. Other tests cover an area list
 * that failed to load at first, the real-name prompt for an unverified account, and the order in
 * which saving reports what is missing.
 */
package org.valtebex.warning.ChildrenArchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.valtebex.warning.ChildrenArchive.Family.name;
import static org.valtebex.warning.ChildrenArchive.Family.pick;
import static org.valtebex.warning.ChildrenArchive.Family.save;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.google.gson.JsonObject;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.R;
import org.valtebex.warning.person.RealNameAcitivity;

/** A new archive, from the list's footer; its checks in the code's order. */
@RunWith(RobolectricTestRunner.class)
public class AddChildrenArchivesTest {

    private Application app;
    /**
     * A fresh account for each test; setUp registers it without keeping its login in the app.
     */
    private User me;

    @Before
    public void setUp() throws Exception {
        // Past the first run, so the terms screen is not in the way.
        AppTestSupport.startPastFirstRun();
        app = RuntimeEnvironment.getApplication();
        me = AppTestSupport.newUser("13800000001");
        // Storage and camera are granted up front, so no permission request stands between the
        // tests and the photo steps.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
    }

    private static void footer(ChildrenArchivesListActivity screen) {
        ListView l = Family.rows(screen);
        // The footer is the adapter's last position. Its view is built fresh and its click
        // listener is run directly.
        l.getAdapter().getView(l.getCount() - 1, null, l).performClick();
    }

    private static void positive() {
        Family.button(DialogInterface.BUTTON_POSITIVE);
    }

    private static void place(AddChildrenArchivesActivity form, int row) throws Exception {
        // The area list loads from the server after the form opens, so the popup is opened only
        // once provinceList has areas to show.
        AppTestSupport.waitFor(() -> !((List<?>) ReflectionHelpers.getField(form, "provinceList")).isEmpty());
        form.findViewById(R.id.new_children_add_place).performClick();
        PopupWindow popup = shadowOf(form.getApplication()).getLatestPopupWindow();
        // The popup's first child is taken as the area list.
        ListView areas = (ListView) ((android.view.ViewGroup) popup.getContentView()).getChildAt(0);
        // Row 1 leads to 天津市 in the tests below.
        areas.performItemClick(areas.getAdapter().getView(row, null, areas), row, row);
    }

    @Test
    public void theFooterAddsAnArchiveWithItsUploadedPhotoAtTheTopOfTheList() throws Exception {
        Family.use(me, true);
        String pic = Family.upload(Family.photo(app, "old.png"));
        Family.archive(me, "小明", pic);
        ChildrenArchivesListActivity screen = Family.list("1", 1);
        footer(screen);
        // The footer starts the form for a result, so the list can react when the form comes back.
        Intent add = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(AddChildrenArchivesActivity.class.getName(), add.getComponent().getClassName());

        AddChildrenArchivesActivity form = Robolectric.buildActivity(AddChildrenArchivesActivity.class, add).setup().get();
        name(form, "小红");
        form.findViewById(R.id.new_children_add_sex).performClick();
        AlertDialog sex = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1, the second choice, is expected to be stored as sex "2", as asserted below.
        sex.getListView().performItemClick(sex.getListView().getChildAt(1), 1, 1);
        positive();
        form.findViewById(R.id.new_children_add_age).performClick();
        // Accepting the date dialog unchanged is enough to pass the birth check.
        positive();
        place(form, 1);
        pick(form, "new.png");
        save(form, "保存成功");
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // Handing the form's OK result to the list makes it reload.
        shadowOf(screen).receiveResult(add, Activity.RESULT_OK, null);
        // Three rows: the two archives plus the footer.
        AppTestSupport.waitFor(() -> Family.rows(screen).getAdapter().getCount() == 3);
        assertEquals("小红", Family.row(screen, 0));
        // The test takes the first archive on the server's list as the one just saved.
        String cid = me.post("Api/Family/chldList")
                .getAsJsonArray("resultCode").get(0).getAsJsonObject().get("chldid").getAsString();
        JsonObject child = me.post("Api/Family/chldMessage", "chldid", cid).getAsJsonObject("resultCode");
        assertEquals("2", child.get("sex").getAsString());
        assertEquals("天津市", child.get("place").getAsString());
        String url = child.getAsJsonArray("picy").get(0).getAsString();
        assertTrue(url.startsWith(AppTestSupport.serverUrl()) && Family.stored(url));
    }

    @Test
    public void aPlaceCanBeChosenWhenTheAreasFailedToLoadAtFirst() throws Exception {
        Family.use(me, true);
        String server = AppTestSupport.serverUrl();
        // Nothing is expected to listen on port 1, so the area load at creation fails. The finally
        // block restores the server URL for all later requests.
        System.setProperty("org.valtebex.server", "http://127.0.0.1:1/");
        AddChildrenArchivesActivity form;
        try {
            form = Robolectric.buildActivity(AddChildrenArchivesActivity.class).setup().get();
            AppTestSupport.settle();
        } finally {
            System.setProperty("org.valtebex.server", server);
        }
        // This click comes while the area list is still empty; place then waits for the list to
        // fill before clicking again.
        form.findViewById(R.id.new_children_add_place).performClick();
        place(form, 1);
        assertEquals("天津市", ((TextView) form.findViewById(R.id.archive_add_place)).getText().toString());
    }

    @Test
    public void withoutRealNameTheFooterOffersTheRealNameScreen() throws Exception {
        Family.use(me, false);
        ChildrenArchivesListActivity screen = Family.list("1", 0);
        footer(screen);
        // Accepts the prompt the footer shows for an account without a verified real name.
        positive();
        assertEquals(RealNameAcitivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savingChecksNameBirthSexPlaceAndPhotoInTurn() throws Exception {
        Family.use(me, true);
        AddChildrenArchivesActivity form = Robolectric.buildActivity(AddChildrenArchivesActivity.class).setup().get();
        // Each save must show the toast for the first check still failing, and each step after it
        // clears exactly that check.
        save(form, app.getString(R.string.input_child_name));
        name(form, "小红");
        save(form, app.getString(R.string.input_child_birth));
        form.findViewById(R.id.new_children_add_age).performClick();
        positive();
        save(form, app.getString(R.string.input_child_sex));
        form.findViewById(R.id.new_children_add_sex).performClick();
        // Accepting the sex dialog without picking an item is enough to pass the sex check.
        positive();
        save(form, app.getString(R.string.input_child_place));
        place(form, 0);
        // Everything but the photo is set, so the photo check is the last to fail.
        save(form, app.getString(R.string.input_contact_pic_eror));
        // None of the failed saves may have created an archive on the server.
        assertEquals(0, me.post("Api/Family/chldList").getAsJsonArray("resultCode").size());
    }
}
