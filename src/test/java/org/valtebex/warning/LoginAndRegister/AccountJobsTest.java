/*
 * Runs each account flow end to end against the test server, checking what the app saved through
 * the CCSERConfig instance held in cfg. Helpers build the login screen from its intent action,
 * type into fields, and click, then drain the main looper. They also wait for toasts and dialogs
 * that only arrive after a server reply. Where a screen starts another, the test takes the intent
 * Robolectric recorded and builds the next screen from it, so each step follows the app's own
 * navigation. Results of screens started for a result are passed back by hand with receiveResult.
 * The nested Contacts provider supplies the address book that the invite screen reads.
 */
package org.valtebex.warning.LoginAndRegister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.view.cascadingmenu.NotifyActivity;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.LawActivity;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;

/** Log in by phone or QQ/Weibo/WeChat, privacy page, register, reset password, invite contacts, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * An 11-digit phone number, the length the login and register screens accept.
     */
    private static final String PHONE = "13900000001";

    private final Application app = RuntimeEnvironment.getApplication();
    private CCSERConfig cfg;

    @Before
    public void setUp() throws Exception {
        // Returns the config the app saves its session to, so every assertion on cfg sees what the
        // screens wrote.
        cfg = AppTestSupport.startPastFirstRun();
    }

    /** The login screen, reached through the app's login action. */
    private LoginActivity loginScreen() {
        // The screen is reached through its action string. The assert checks that the manifest
        // resolves that action to LoginActivity before the screen is built with the same intent.
        Intent action = new Intent("org.ccser.warning.login");
        assertEquals(LoginActivity.class.getName(),
                app.getPackageManager().resolveActivity(action, 0).activityInfo.name);
        return Robolectric.buildActivity(LoginActivity.class, action).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Runs the work the click handler posted to the main looper, so local checks such as
        // empty-field toasts are visible at once. Replies from the server still need a wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the login screen so a test can look at what it started and whether it is finishing.
     */
    private LoginActivity logIn(String phone, String pwd) {
        LoginActivity login = loginScreen();
        type(login, R.id.phone_edittext, phone);
        type(login, R.id.password_edittext, pwd);
        click(login, R.id.login_btn);
        return login;
    }

    private static void waitForToast(String text) throws Exception {
        // Compares only the latest toast, so the wait ends once that toast carries the text,
        // whatever toasts came before.
        AppTestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for the screen's dialog and taps its positive button. */
    private static void confirmDialog() throws Exception {
        // The dialog is shown only after the server's reply, so the latest dialog is polled until
        // it is an AlertDialog.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the button's listener posted, such as finishing the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String nextStarted(Activity screen) {
        // getNextStartedActivity removes the intent it returns, so a second call gives the
        // following start or null.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void phoneLoginSavesTheSessionAndTheFirstOneOpensTheInviteScreen() throws Exception {
        AppTestSupport.register(PHONE);
        LoginActivity login = logIn(PHONE, AppTestSupport.PASSWORD);
        // Login completes after the server replies; a non-empty user id marks that the session was
        // saved.
        AppTestSupport.waitFor(() -> !cfg.getUserId().isEmpty());
        assertTrue(cfg.getIsLogin());
        assertFalse(cfg.getToken().isEmpty());
        assertFalse(cfg.getTokenId().isEmpty());
        assertEquals(PHONE, cfg.getPhoneNumber());
        assertEquals("用户0001", cfg.getUserNickName());
        // The first login opens the invite screen and finishes the login screen.
        assertEquals(InviteFriendsActivity.class.getName(), nextStarted(login));
        assertTrue(login.isFinishing());
        // The first-login flag is cleared, so the next login does not open the invite screen
        // again.
        assertFalse(cfg.getIsFristLogin());

        login = logIn(PHONE, AppTestSupport.PASSWORD);
        // On the second login the screen still finishes, but the assertion below shows it starts
        // no other activity.
        AppTestSupport.waitFor(login::isFinishing);
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void phoneLoginRefusesEmptyOrShortPhonesAnEmptyOrWrongPasswordAndUnknownPhones() throws Exception {
        AppTestSupport.register(PHONE);
        // A phone of a single space gets the empty-phone message, so a blank entry counts as
        // empty.
        LoginActivity login = logIn(" ", AppTestSupport.PASSWORD);
        assertEquals(login.getString(R.string.error_field_phoneempty), ShadowToast.getTextOfLatestToast());
        // Ten digits: one short of the 11 required.
        logIn("1390000000", AppTestSupport.PASSWORD);
        assertEquals(login.getString(R.string.error_phone_number_require_11), ShadowToast.getTextOfLatestToast());
        // An empty password is refused on the device, so its toast is there at once without a
        // wait.
        logIn(PHONE, "");
        assertEquals(login.getString(R.string.error_field_passwordempty), ShadowToast.getTextOfLatestToast());
        logIn(PHONE, "wrong");
        // A wrong password and an unknown phone are refused by the server, so these toasts are
        // waited for.
        waitForToast("密码错误");
        logIn("13900000009", AppTestSupport.PASSWORD);
        waitForToast("该手机号未注册");
        assertFalse(cfg.getIsLogin());
    }

    @Test
    public void qqWeiboAndWechatLogInThroughSignInAndComeBackToTheSameUser() throws Exception {
        // The first icon is repeated at the end, so the last round logs in to the same platform
        // again and its user can be compared with the first round's.
        int[] icons = {R.id.login_qq, R.id.login_weibo, R.id.login_weixin, R.id.login_qq};
        String[] platforms = {"QQ", "微博", "微信", "QQ"};
        String[] users = new String[icons.length];
        for (int i = 0; i < icons.length; i++) {
            click(loginScreen(), icons[i]);
            // The user id is empty at the start of each round because the previous round logged
            // out, so this wait sees the new login.
            AppTestSupport.waitFor(() -> !cfg.getUserId().isEmpty());
            assertTrue(cfg.getIsLogin());
            // The array puts each platform's saved nickname at the index of its round, so nicks[i]
            // is the one this round's login set.
            String[] nicks = {cfg.getNickNameQQ(), cfg.getNickNameSINA(), cfg.getNickNameWEIXIN(), cfg.getNickNameQQ()};
            assertTrue(nicks[i].startsWith(platforms[i]));
            users[i] = cfg.getUserId();
            cfg.logout();
        }
        // Different platforms give different users, and the same platform twice gives the same
        // user.
        assertNotEquals(users[0], users[1]);
        assertEquals(users[0], users[3]);
    }

    /** The page opened in NotifyActivity has its title and loads from the server, which serves it. */
    private static void assertPageFromServer(Intent page, String title, String file) throws Exception {
        // Both links open NotifyActivity, which is built from the recorded intent to see what it
        // loads.
        assertEquals(NotifyActivity.class.getName(), page.getComponent().getClassName());
        NotifyActivity notify = Robolectric.buildActivity(NotifyActivity.class, page).setup().get();
        assertEquals(title, ((TextView) notify.findViewById(R.id.toolbar_title)).getText().toString());
        String url = shadowOf((WebView) notify.findViewById(R.id.web_notify)).getLastLoadedUrl();
        // The page URL is the server base plus static/ and the file name, e.g. serverUrl() +
        // "static/privacy.html".
        assertEquals(AppTestSupport.serverUrl() + "static/" + file, url);
        // The page is fetched directly with OkHttp, since the WebView shadow records the URL but
        // does not load it.
        Response answer = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
        assertEquals(200, answer.code());
        assertTrue(answer.body().string().contains("<h1>" + title + "</h1>"));
    }

    @Test
    public void thePrivacyAndTermsLinksOpenTheirPagesFromTheServer() throws Exception {
        LoginActivity login = loginScreen();
        TextView privacy = (TextView) login.findViewById(R.id.tv_privacy);
        ((Spanned) privacy.getText()).getSpans(0, privacy.length(), ClickableSpan.class)[0].onClick(privacy);
        assertPageFromServer(shadowOf(login).getNextStartedActivity(), "隐私协议", "privacy.html");

        // The user manual link lives in LawActivity, not on the login screen.
        LawActivity law = Robolectric.buildActivity(LawActivity.class).setup().get();
        law.findViewById(R.id.law_manual).performClick();
        assertPageFromServer(shadowOf(law).getNextStartedActivity(), "用户手册", "terms.html");
    }

    @Test
    public void registerSendsACodeCountsDownAndLogsTheNewAccountIn() throws Exception {
        LoginActivity login = loginScreen();
        click(login, R.id.register_tv);
        // Register is started for a result; the record is kept so the result can be handed back to
        // the login screen later.
        ShadowActivity.IntentForResult open = shadowOf(login).getNextStartedActivityForResult();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, open.intent).setup().get();
        TextView getCode = (TextView) register.findViewById(R.id.get_verif_code);
        type(register, R.id.input_phone_number, PHONE);
        click(register, R.id.get_verif_code);
        waitForToast("短信验证码已发送，请注意查收");
        assertFalse(getCode.isEnabled());
        // Advancing the looper clock 30 s runs the countdown. The label may read "29s" or "30s"
        // depending on where the tick falls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(getCode.getText().toString().matches("(29|30)s"));
        // After 61 s in all the countdown has ended and the button is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(getCode.isEnabled());

        // The code is read from the last SMS the test server recorded for this phone.
        type(register, R.id.verif_code, backend.Main.lastSms(PHONE));
        type(register, R.id.input_password, "newpass1");
        click(register, R.id.register);
        confirmDialog();
        assertTrue(register.isFinishing());
        // Hands the register screen's result to LoginActivity, which then logs the new account in;
        // the user id below shows it did.
        shadowOf(login).receiveResult(open.intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        AppTestSupport.waitFor(() -> !cfg.getUserId().isEmpty());
        assertEquals(PHONE, cfg.getPhoneNumber());
    }

    @Test
    public void registerRefusesABadPhoneMissingFieldsAWrongCodeAndATakenPhone() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // "12345" fails the phone format check on the device, so no code is requested.
        type(register, R.id.input_phone_number, "12345");
        click(register, R.id.get_verif_code);
        assertEquals(register.getString(R.string.phone_type_error), ShadowToast.getTextOfLatestToast());
        type(register, R.id.input_phone_number, PHONE);
        // Registering with no code or password gets the fill-in-everything message at once.
        click(register, R.id.register);
        assertEquals(register.getString(R.string.besure_message), ShadowToast.getTextOfLatestToast());

        click(register, R.id.get_verif_code);
        waitForToast("短信验证码已发送，请注意查收");
        String code = backend.Main.lastSms(PHONE);
        // Picks a code that cannot match: if the real code is 000000 it sends 111111, otherwise
        // 000000.
        type(register, R.id.verif_code, code.equals("000000") ? "111111" : "000000");
        type(register, R.id.input_password, "newpass1");
        click(register, R.id.register);
        waitForToast("验证码错误");

        // The second phone is registered through the server helper, so the screen's own request is
        // the one refused.
        AppTestSupport.register("13900000002");
        type(register, R.id.input_phone_number, "13900000002");
        // The earlier code request started a countdown that keeps the button disabled; 61 s lets
        // it end so the new request can go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the countdown ends
        click(register, R.id.get_verif_code);
        waitForToast("该手机号已注册");
    }

    @Test
    public void aForgottenPasswordIsResetBySmsAndTheNewOneLogsIn() throws Exception {
        AppTestSupport.register(PHONE);
        LoginActivity login = loginScreen();
        click(login, R.id.forget_pwd_tv);
        // The forget-password screen is started by an implicit intent; the assert checks the
        // manifest resolves it to ForgetPasswordActivity.
        Intent action = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgetPasswordActivity.class.getName(),
                app.getPackageManager().resolveActivity(action, 0).activityInfo.name);
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class, action).setup().get();
        type(forget, R.id.find_password_phone, PHONE);
        click(forget, R.id.find_password_getverifcode);
        waitForToast(forget.getString(R.string.message_successed));
        type(forget, R.id.find_password_veridcode, backend.Main.lastSms(PHONE));
        type(forget, R.id.find_password_password, "newpass2");
        click(forget, R.id.setpassword);
        confirmDialog();
        assertTrue(forget.isFinishing());

        // The old password is refused and the new one logs in, so the reset changed it on the
        // server.
        logIn(PHONE, AppTestSupport.PASSWORD);
        waitForToast("密码错误");
        logIn(PHONE, "newpass2");
        AppTestSupport.waitFor(() -> cfg.getIsLogin());
    }

    @Test
    public void passwordResetRefusesUnknownPhonesMissingFieldsAndAWrongCode() throws Exception {
        AppTestSupport.register(PHONE);
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        // A code request for an unregistered phone is refused by the server.
        type(forget, R.id.find_password_phone, "13900000009");
        click(forget, R.id.find_password_getverifcode);
        waitForToast("该手机号未注册");
        type(forget, R.id.find_password_phone, PHONE);
        // Setting a password with no code or password gets the fill-in-everything message without
        // contacting the server.
        click(forget, R.id.setpassword);
        assertEquals(forget.getString(R.string.besure_message), ShadowToast.getTextOfLatestToast());
        click(forget, R.id.find_password_getverifcode);
        waitForToast(forget.getString(R.string.message_successed));
        String code = backend.Main.lastSms(PHONE);
        // As in register, picks a code that cannot equal the one sent.
        type(forget, R.id.find_password_veridcode, code.equals("000000") ? "111111" : "000000");
        type(forget, R.id.find_password_password, "newpass2");
        click(forget, R.id.setpassword);
        waitForToast("验证码错误");
    }

    /** The phone's contacts, as the contacts provider answers InviteFriendsActivity. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor rows = new MatrixCursor(new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            rows.addRow(new Object[]{"Ann", "+86 139 0000 0003"});
            rows.addRow(new Object[]{"Bob", "139 0000 0002"});
            rows.addRow(new Object[]{"Bob", "13900000002"});
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void theInviteScreenListsJoinedContactsFirstAndInvitesOthersBySms() throws Exception {
        AppTestSupport.register(PHONE);
        AppTestSupport.register("13900000002");
        // Created under the contacts authority, so the invite screen's contact queries reach this
        // provider.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        // Granted before login so the invite screen can read contacts when it opens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The first login of this account starts the invite screen; its recorded intent builds
        // that screen.
        LoginActivity login = logIn(PHONE, AppTestSupport.PASSWORD);
        AppTestSupport.waitFor(login::isFinishing);
        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        RecyclerView list = (RecyclerView) invite.findViewById(R.id.have_recycler);
        // The adapter is set only after the screen checks the contacts with the server, so the
        // test waits for it.
        AppTestSupport.waitFor(() -> list.getAdapter() != null);
        // A RecyclerView creates its child views only on layout, so it is measured and laid out at
        // 1080x1920; without this getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The three provider rows give three list items.
        assertEquals(3, list.getAdapter().getItemCount());
        View joined = list.getChildAt(0);
        // The contact who has an account is listed first and marked by a selected flag.
        assertEquals("13900000002", ((TextView) joined.findViewById(R.id.contact_number)).getText().toString());
        assertTrue(joined.findViewById(R.id.contact_flag).isSelected());
        View other = list.getChildAt(2);
        // The +86 prefix and the spaces are stripped, so "+86 139 0000 0003" shows as 13900000003.
        assertEquals("13900000003", ((TextView) other.findViewById(R.id.contact_number)).getText().toString());

        joined.findViewById(R.id.join_and_invivate).performClick();
        // Tapping the button on a joined contact starts nothing.
        assertEquals(null, shadowOf(invite).getNextStartedActivity());
        other.findViewById(R.id.join_and_invivate).performClick();
        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // For a contact without an account it opens an SMS draft addressed to the bare number.
        assertEquals("smsto:13900000003", sms.getDataString());

        click(invite, R.id.skip);
        assertTrue(invite.isFinishing());
    }

    @Test
    public void logOutFromSettingsClearsWhatTheLoginSaved() throws Exception {
        AppTestSupport.register(PHONE);
        // Waits for the login screen to finish, so the session is written before the main screen
        // is built.
        AppTestSupport.waitFor(logIn(PHONE, AppTestSupport.PASSWORD)::isFinishing);
        AppTestSupport.waitFor(() -> !cfg.getUserId().isEmpty());
        // The token is kept to check afterwards that the server no longer accepts it.
        String token = cfg.getToken();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.tab_my);
        // Lets the settings tab's fragment appear so its exit button can be clicked.
        AppTestSupport.settle();
        click(main, R.id.exitbtn);
        assertEquals("用户已注销", ShadowToast.getTextOfLatestToast());
        assertFalse(cfg.getIsLogin());
        for (String saved : new String[]{cfg.getToken(), cfg.getTokenId(), cfg.getPhoneNumber(), cfg.getUserId(),
                cfg.getUserNickName(), cfg.getUserSex(), cfg.getHeadUrl(), cfg.getPushStatus(),
                cfg.getNickNameQQ(), cfg.getNickNameSINA(), cfg.getNickNameWEIXIN()}) {
            // Each saved field is reset to an empty string, not left null.
            assertEquals("", saved);
        }
        assertFalse(cfg.getIsAuthed());
        // the server ends the session too
        AppTestSupport.waitFor(() -> {
            try {
                AppTestSupport.post("Api/Userinfo/userMessage", "token", token);
                return false;
            } catch (AssertionError e) {
                return e.getMessage().contains("\"40000\"");
            }
        });
        // After logout the exit button is no longer visible.
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.exitbtn).getVisibility());
    }
}
