/*
 * Reaches the personal info page the way a user does, through the main screen's "my" tab, then
 * checks each edit both in the cached CCSERConfig and on the server. open returns the activity
 * controller rather than the activity, so tests can pause, resume or recreate the page. cfg is
 * filled by open and is the cache the page writes to. Results from the gallery, camera and crop
 * are fed back with receiveResult, so each step asserts the intent the page started and then
 * answers it.
 */
package org.valtebex.warning.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;
import org.valtebex.warning.news.PersonActivity;

/** The personal info page, reached from the tab "my": its fields and the edits it offers. */
@RunWith(RobolectricTestRunner.class)
public class PerinfoTest {

    private CCSERConfig cfg;

    /** Logs in, opens the tab "my" and, once the header has the account, the personal info page. */
    private ActivityController<SettingPerinfoActivity> open() throws Exception {
        cfg = AppTestSupport.startPastFirstRun();
        // The header is awaited until it shows the new account's nickname, so the account data has
        // arrived before the info page is opened.
        AppTestSupport.signUp("13900000001", null, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioButton) main.findViewById(R.id.tab_my)).performClick();
        final TextView name = (TextView) main.findViewById(R.id.icon_name);
        AppTestSupport.waitFor(() -> "用户0001".equals(name.getText().toString()));
        main.findViewById(R.id.perinfobtn).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityController<SettingPerinfoActivity> info = Robolectric.buildActivity(SettingPerinfoActivity.class, next).setup();
        // Lets the page's own loading finish before a test reads its fields.
        AppTestSupport.settle();
        return info;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads one field of the server's user message, so assertions see what was stored.
     */
    private String server(String key) throws Exception {
        return AppTestSupport.post("Api/Userinfo/userMessage")
                .getAsJsonObject("resultCode").get(key).getAsString();
    }

    @Test
    public void infoPageShowsTheCachedAccountAndOpensMyHomepage() throws Exception {
        SettingPerinfoActivity info = open().get();
        assertEquals("用户0001", text(info, R.id.user_name));
        assertEquals("男", text(info, R.id.user_sex));
        // A fresh account starts with a count of 0, unverified, and with push turned on.
        assertEquals("0", text(info, R.id.my_count));
        assertFalse(info.findViewById(R.id.user_isauthed).isSelected());
        assertTrue(((CheckBox) info.findViewById(R.id.accept_status)).isChecked());

        info.findViewById(R.id.myzhuye).performClick();
        Intent home = shadowOf(info).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), home.getComponent().getClassName());
        // My homepage is PersonActivity opened with the logged-in user's own id. It loads the
        // nickname asynchronously.
        assertEquals(cfg.getUserId(), home.getStringExtra("id"));
        final PersonActivity person = Robolectric.buildActivity(PersonActivity.class, home).setup().get();
        AppTestSupport.waitFor(() -> "用户0001".equals(text(person, R.id.person_name)));
    }

    @Test
    public void avatarFromTheGalleryIsCroppedUploadedAndBecomesTheHead() throws Exception {
        // The gallery path needs mounted external storage and read permission, so both are set
        // before the page is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SettingPerinfoActivity info = open().get();
        info.findViewById(R.id.change_pic_tv).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.btn_pick_photo).performClick();
        Intent pick = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A real 300x200 JPEG is written to the cache dir so that the crop request points at a
        // file that exists.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(info).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(photo), crop.getData());
        // The crop asks for an output 150 pixels wide. The result below is therefore a 150x150
        // bitmap in the "data" extra.
        assertEquals(150, crop.getIntExtra("outputX", 0));

        shadowOf(info).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
        // The upload completes asynchronously. The head URL then points at the test server's stub
        // files, and the server's user_logoy must hold the same URL.
        AppTestSupport.waitFor(() -> cfg.getHeadUrl().startsWith(System.getProperty("org.valtebex.server") + "stub/files/"));
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        assertEquals(cfg.getHeadUrl(), server("user_logoy"));
    }

    @Test
    public void avatarPathsTheCameraACancelAndNoStorage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SettingPerinfoActivity> screen = open();
        SettingPerinfoActivity info = screen.get();
        info.findViewById(R.id.change_pic_tv).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_take_photo).performClick();
        // The camera is started for a result, with EXTRA_OUTPUT set to a content uri under the
        // app's file provider authority.
        ShadowActivity.IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("org.valtebex.warning.provider", out.getAuthority());
        // the screen is made anew while the camera is open
        info = screen.recreate().get();
        // The result goes to the recreated instance with null data. The crop must still receive
        // the camera's output uri, so the page has to keep that uri across recreation.
        shadowOf(info).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        Intent crop = shadowOf(info).getNextStartedActivity();
        assertEquals(out, crop.getData());

        // a cancelled crop uploads nothing
        shadowOf(info).receiveResult(crop, Activity.RESULT_CANCELED, null);
        // settle lets pending work run first, so an empty user_logoy shows that the cancelled crop
        // sent nothing.
        AppTestSupport.settle();
        assertEquals("", server("user_logoy"));

        // a gallery pick with no storage mounted is refused
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        info.findViewById(R.id.change_pic_tv).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_pick_photo).performClick();
        Intent pick = shadowOf(info).getNextStartedActivity();
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        // The pick intent still starts, and the refusal comes when its result arrives, so the
        // toast is read at once.
        assertEquals("未找到存储卡，无法存储照片！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nicknameIsChangedAndAnEmptyOneIsRefused() throws Exception {
        ActivityController<SettingPerinfoActivity> info = open();
        info.get().findViewById(R.id.change_user_nickname).performClick();
        ChangeUserNameActivity edit = Robolectric.buildActivity(ChangeUserNameActivity.class,
                shadowOf(info.get()).getNextStartedActivity()).setup().get();
        EditText field = (EditText) edit.findViewById(R.id.user_nick_name);
        // The edit screen opens prefilled with the current nickname.
        assertEquals("用户0001", field.getText().toString());

        field.setText("");
        edit.findViewById(R.id.save).performClick();
        AppTestSupport.waitFor(() -> "昵称不能为空".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());

        field.setText("小明");
        edit.findViewById(R.id.save).performClick();
        AppTestSupport.waitFor(edit::isFinishing);
        assertEquals("小明", server("nickname"));
        // The info page is paused and resumed before the check, and then shows the new name.
        info.pause().resume();
        assertEquals("小明", text(info.get(), R.id.user_name));
    }

    @Test
    public void sexIsSentOnlyWhenTheChoiceDiffers() throws Exception {
        SettingPerinfoActivity info = open().get();
        chooseSex(info, 1);
        // Choosing item 1 caches "女" and stores sex "2" on the server.
        AppTestSupport.waitFor(() -> "女".equals(cfg.getUserSex()));
        assertEquals("2", server("sex"));
        assertEquals("女", text(info, R.id.user_sex));

        // changed elsewhere to male: choosing female again, as cached, sends nothing
        AppTestSupport.post("Api/Versionport/userAlterUserm", "sex", "1");
        // Item 1 now equals the cached choice, so nothing is sent. The server keeps the "1" set
        // directly above, and the label keeps the cached value.
        chooseSex(info, 1);
        AppTestSupport.settle();
        assertEquals("1", server("sex"));
        assertEquals("女", text(info, R.id.user_sex));
    }

    /**
     * Taps the sex entry, clicks the item at position which in the latest dialog's list, and
     * confirms with the positive button. It then idles the main looper so the work the choice
     * posted has run.
     */
    private static void chooseSex(SettingPerinfoActivity info, int which) {
        info.findViewById(R.id.change_user_sex).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, which, which);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushSwitchIsSaved() throws Exception {
        SettingPerinfoActivity info = open().get();
        // Each tap flips the switch. The cached push status and the server's ispush change
        // together, first to "0" and then back to "1".
        info.findViewById(R.id.accept_status).performClick();
        AppTestSupport.waitFor(() -> "0".equals(cfg.getPushStatus()));
        assertEquals("0", server("ispush"));
        info.findViewById(R.id.accept_status).performClick();
        AppTestSupport.waitFor(() -> "1".equals(cfg.getPushStatus()));
        assertEquals("1", server("ispush"));
    }
}
