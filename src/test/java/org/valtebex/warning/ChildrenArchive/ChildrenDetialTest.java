/*
 * Tests the archive detail, opened by archive id, and its edit mode for the name and the photos.
 * Results are checked on the server through the picy array of chldMessage, and through whether the
 * upload store still serves a photo's URL. setUp logs in, grants storage and camera permissions
 * and uploads two photos, p1 and p2. Each test sets cid, either directly or through
 * editingArchiveWith, before pics() reads it.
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
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.google.gson.JsonArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.R;

/** An archive's detail, opened from the list, and its edit (name and photos). */
@RunWith(RobolectricTestRunner.class)
public class ChildrenDetialTest {

    private Application app;
    private User me;
    /**
     * p1 and p2 are URLs returned by the upload store; cid is the archive each test works on.
     */
    private String p1, p2, cid;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startPastFirstRun();
        app = RuntimeEnvironment.getApplication();
        me = Family.use(AppTestSupport.newUser("13800000001"), true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        p1 = Family.upload(Family.photo(app, "1.png"));
        p2 = Family.upload(Family.photo(app, "2.png"));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The delete icon of a photo in edit mode (row 0 is the add-photo tile). */
    private static void remove(Activity detail, int photo) throws Exception {
        RecyclerView photos = (RecyclerView) detail.findViewById(R.id.archive_add_photo);
        // Child 0 is the add-photo tile, so photo n sits at child n + 1.
        photos.getChildAt(photo + 1).findViewById(R.id.delete_icon).performClick();
        AppTestSupport.settle();
    }

    private static ChildrenDetialActivity detail(Intent intent) throws Exception {
        ChildrenDetialActivity detail = Robolectric.buildActivity(ChildrenDetialActivity.class, intent).setup().get();
        // A non-empty name shows the detail's data has arrived.
        AppTestSupport.waitFor(() -> text(detail, R.id.archive_add_name).length() > 0);
        return detail;
    }

    /** Switches the detail to edit mode. */
    private static void startEditing(ChildrenDetialActivity detail) throws Exception {
        detail.findViewById(R.id.edit_some).performClick();
        AppTestSupport.settle();
    }

    /** The detail of a new archive of 小明 with this photo, opened by its id, in edit mode. */
    private ChildrenDetialActivity editingArchiveWith(String pic) throws Exception {
        cid = Family.archive(me, "小明", pic);
        ChildrenDetialActivity detail = detail(new Intent().putExtra("chldid", cid));
        startEditing(detail);
        return detail;
    }

    private JsonArray pics() throws Exception {
        return me.post("Api/Family/chldMessage", "chldid", cid)
                .getAsJsonObject("resultCode").getAsJsonArray("picy");
    }

    @Test
    public void anEditedNameAndPhotosAreSavedAndTheRemovedPhotoLeavesTheStore() throws Exception {
        // The archive holds p1 then p2. It is opened by tapping the list, so the detail gets the
        // intent the list started.
        cid = Family.archive(me, "小明", p1, p2);
        ChildrenArchivesListActivity screen = Family.list("1", 1);
        Family.tap(screen, 0);
        ChildrenDetialActivity detail = detail(shadowOf(screen).getNextStartedActivity());
        assertEquals("小明", text(detail, R.id.archive_add_name));
        // Only the unit suffix is checked, because the age follows from the fixed birth date and
        // the current date.
        assertTrue(text(detail, R.id.archive_add_age).endsWith("岁"));
        assertEquals("男", text(detail, R.id.archive_add_sex));
        // Family.archive posts sex "1" and place "110000", which the detail shows as these labels.
        assertEquals("北京市", text(detail, R.id.archive_add_place));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.yaoqingjianhuren).getVisibility());

        startEditing(detail);
        name(detail, "小明明");
        // Removes photo 1, which is p2. After the new picture is added, the saved picy should be
        // p1 followed by the new upload.
        remove(detail, 1);
        pick(detail, "3.png");
        save(detail, "保存成功");

        JsonArray pics = pics();
        assertEquals(2, pics.size());
        assertEquals(p1, pics.get(0).getAsString());
        assertTrue(Family.stored(pics.get(1).getAsString()));
        // The removed photo leaves the store some time after the save's toast, so the check polls.
        AppTestSupport.waitFor(() -> !Family.stored(p2));
        // The list screen, still open, picks up the new name.
        AppTestSupport.waitFor(() -> "小明明".equals(Family.row(screen, 0)));
        assertEquals("小明明", text(detail, R.id.archive_add_name));
    }

    @Test
    public void aSaveWithoutPhotosIsRefusedAndKeepsThem() throws Exception {
        ChildrenDetialActivity detail = editingArchiveWith(p1);
        // Removing the only photo leaves none, so the save is refused. The server still has one
        // photo, and p1 is still stored.
        remove(detail, 0);
        save(detail, "儿童照片不能为空");
        AppTestSupport.settle();
        assertEquals(1, pics().size());
        assertTrue(Family.stored(p1));
    }

    @Test
    public void aSecondEditInTheSameVisitCanRemoveThePhotoTheFirstKept() throws Exception {
        ChildrenDetialActivity detail = editingArchiveWith(p1);
        // The first save keeps p1 and adds a new picture. The second edit, in the same visit, then
        // removes p1 at index 0, leaving only the new picture and dropping p1 from the store.
        pick(detail, "3.png");
        save(detail, "保存成功");
        startEditing(detail);
        remove(detail, 0);
        save(detail, "保存成功");
        assertEquals(1, pics().size());
        assertTrue(Family.stored(pics().get(0).getAsString()));
        AppTestSupport.waitFor(() -> !Family.stored(p1));
    }
}
