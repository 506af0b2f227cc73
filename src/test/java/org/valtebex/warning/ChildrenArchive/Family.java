package org.valtebex.warning.ChildrenArchive;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.valtebex.Utils.CCSERConfig;
import org.valtebex.warning.AppTestSupport;

/** Test support for the archive jobs: users, archives and uploads made through the server stand-in's own API. */
final class Family {

    private static final OkHttpClient HTTP = new OkHttpClient();
    static String base;

    private Family() {
    }

    static void start() throws Exception {
        base = AppTestSupport.startServer();
    }

    /** Posts a form to an endpoint and gives the envelope. */
    static JsonObject post(String path, String... kv) throws Exception {
        FormEncodingBuilder form = new FormEncodingBuilder();
        for (int i = 0; i < kv.length; i += 2) form.add(kv[i], kv[i + 1]);
        String body = HTTP.newCall(new Request.Builder().url(base + path).post(form.build()).build()).execute().body().string();
        return new JsonParser().parse(body).getAsJsonObject();
    }

    /** Registers a user, logs in and gives {token, tokenid}. */
    static String[] signUp(String mobile) throws Exception {
        String pwd = "e10adc3949ba59abbe56e057f20f883e";
        post("Api/Public/getCode", "mobile", mobile, "type", "register");
        post("Api/Versionport/userRegister", "mobile", mobile, "pwd", pwd, "code", backend.Main.lastSms(mobile));
        JsonObject tok = post("Api/Versionport/userLogin", "mobile", mobile, "pwd", pwd).getAsJsonObject("resultCode");
        return new String[]{tok.get("token").getAsString(), tok.get("tokenid").getAsString()};
    }

    /** The app is logged in as this user (past its first run); authed as the real-name check says. */
    static void use(Context context, String[] tok, boolean authed) {
        CCSERConfig cfg = CCSERConfig.getInstance(context);
        cfg.saveFirstIn(false);
        cfg.saveToken(tok[0]);
        cfg.saveTokenId(tok[1]);
        cfg.saveIsLogin(true);
        cfg.saveIsAuthed(authed);
    }

    /** Creates an archive for the user with uploaded photos, and gives its id. */
    static String archive(String[] tok, String name, String... pics) throws Exception {
        StringBuilder pic = new StringBuilder();
        for (String p : pics) pic.append(p).append(',');
        post("Api/Versionport/familyChildmessage", "token", tok[0], "tokenid", tok[1], "name", name, "sex", "1",
                "birth", "2015-03-04", "place", "110000", "pic", pic.toString(), "tla", "", "v", "2");
        return post("Api/Family/chldList", "token", tok[0], "tokenid", tok[1])
                .getAsJsonArray("resultCode").get(0).getAsJsonObject().get("chldid").getAsString();
    }

    /** Publishes an alert for an archived child; with review, the platform holds it for review. */
    static void alert(String[] tok, String cid, boolean review) throws Exception {
        post("Api/Versionport/familyChildmessage", "token", tok[0], "tokenid", tok[1], "cid", cid, "warning", "1",
                "losetime", "2020-01-01 10:00", "loseress", "北京市东城区", "mend", "穿红衣服", "v", "2");
        if (!review) return;
        String wid = post("Api/Warning/myWarning", "token", tok[0], "tokenid", tok[1])
                .getAsJsonArray("resultCode").get(0).getAsJsonObject().get("wid").getAsString();
        HTTP.newCall(new Request.Builder().url(base + "stub/review?status=2&wid=" + wid).build()).execute().body().close();
    }

    /** Stores a photo in the upload store and gives its URL. */
    static String upload(File file) throws Exception {
        RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/png"), file)).build();
        String answer = HTTP.newCall(new Request.Builder().url(base + "stub/upload").post(body).build()).execute().body().string();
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
}
