package org.valtebex.warning.ChildrenArchive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.R;

/** Test support for the archive jobs: archives and uploads made through the server stand-in's own API; the list and forms. */
final class Family {

    private static final OkHttpClient HTTP = new OkHttpClient();

    private Family() {
    }

    /** The app is logged in as this user; authed as the real-name check says. Gives the user. */
    static User use(User user, boolean authed) throws Exception {
        user.useInApp();
        AppTestSupport.config().saveIsAuthed(authed);
        return user;
    }

    /** Creates an archive for the user with uploaded photos, and gives its id. */
    static String archive(User user, String name, String... pics) throws Exception {
        StringBuilder pic = new StringBuilder();
        for (String p : pics) pic.append(p).append(',');
        user.post("Api/Versionport/familyChildmessage", "name", name, "sex", "1",
                "birth", "2015-03-04", "place", "110000", "pic", pic.toString(), "tla", "", "v", "2");
        return user.post("Api/Family/chldList").getAsJsonArray("resultCode").get(0).getAsJsonObject().get("chldid").getAsString();
    }

    /** The owner invites the user with this phone to guard the child. */
    static void invite(User owner, String phone, String cid) throws Exception {
        owner.post("Api/Versionport/familyChildmessage", "tla", phone, "cid", cid, "v", "2");
    }

    /** Publishes an alert for an archived child; with review, the platform holds it for review. */
    static void alert(User user, String cid, boolean review) throws Exception {
        String wid = AppTestSupport.publishAlert(user, "cid", cid, "losetime", "2020-01-01 10:00");
        if (review) AppTestSupport.serverHook("review", "status", "2", "wid", wid);
    }

    /** Stores a photo in the upload store and gives its URL. */
    static String upload(File file) throws Exception {
        RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/png"), file)).build();
        String answer = HTTP.newCall(new Request.Builder().url(AppTestSupport.serverUrl() + "stub/upload").post(body).build())
                .execute().body().string();
        return new JsonParser().parse(answer).getAsJsonObject().get("url").getAsString();
    }

    /** Whether the upload store still serves the file at this URL. */
    static boolean stored(String url) throws Exception {
        com.squareup.okhttp.Response r = HTTP.newCall(new Request.Builder().url(url).build()).execute();
        r.body().close();
        return r.code() == 200;
    }

    /** A small real picture on disk, as the photo picker hands back. */
    static File photo(Context context, String name) throws Exception {
        File f = new File(context.getCacheDir(), name);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    // ---- the list screen ----

    /** The archive list started by this intent, once it shows this many archives. */
    static ChildrenArchivesListActivity list(Intent intent, int archives) throws Exception {
        ChildrenArchivesListActivity screen = Robolectric.buildActivity(ChildrenArchivesListActivity.class, intent).setup().get();
        AppTestSupport.waitFor(() -> rows(screen).getAdapter() != null && rows(screen).getAdapter().getCount() == archives + 1);
        return screen;
    }

    static ChildrenArchivesListActivity list(String mode, int archives) throws Exception {
        return list(new Intent("org.ccser.warning.archive.list").putExtra("ChArchives", mode), archives);
    }

    static ListView rows(ChildrenArchivesListActivity screen) {
        return (ListView) screen.findViewById(R.id.archive_list);
    }

    /** A row as shown: the name, and the badge after it when it shows. */
    static String row(ChildrenArchivesListActivity screen, int i) {
        View v = rows(screen).getAdapter().getView(i, null, rows(screen));
        TextView badge = (TextView) v.findViewById(R.id.child_list_alert_tv);
        String name = ((TextView) v.findViewById(R.id.child_name_tv)).getText().toString();
        return badge.getVisibility() == View.VISIBLE ? name + " " + badge.getText() : name;
    }

    static void tap(ChildrenArchivesListActivity screen, int i) {
        ListView l = rows(screen);
        l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
    }

    /** Clicks a button of the alert dialog showing. */
    static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- the form screens (new archive, detail) ----

    /** Types a name into the name dialog. */
    static void name(Activity form, String name) {
        form.findViewById(R.id.new_children_add_name).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editText1)).setText(name);
        d.findViewById(R.id.button_sure).performClick();
    }

    /** Taps the add-photo tile and picks a new picture in the photo picker. */
    static void pick(Activity form, String file) throws Exception {
        ((RecyclerView) form.findViewById(R.id.archive_add_photo)).getChildAt(0).performClick();
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo(form, file).getAbsolutePath());
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", picked));
    }

    /** Saves and waits for the toast. */
    static void save(Activity form, String message) throws Exception {
        ShadowToast.reset();
        form.findViewById(R.id.save).performClick();
        AppTestSupport.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
    }
}
