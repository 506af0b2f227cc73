/*
 * Walks the account screen under Robolectric with the test server behind it. Helpers reach the
 * account screen and the screens behind it by tapping an entry and building the activity from the
 * intent that tap started. Other helpers ask the server directly (server, assertLogsIn), so each
 * test asserts both what the screen shows and what the server stored. Toasts shown at once are
 * read directly; those that follow a server answer are awaited with toast.
 */
package org.valtebex.warning.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.R;

/** "Account and password", from the personal info page: bindings, the phone number, the password. */
@RunWith(RobolectricTestRunner.class)
public class AccTest {

    private CCSERConfig cfg;

    /**
     * Takes the next intent that from started and builds its activity up to the resumed state.
     * Each call consumes one intent, so it must come right after the tap that started the screen.
     */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** The account screen, opened from the personal info page of the account logged in. */
    private AccAndPassActitity openAcc() {
        // Built with no intent, so the page shows whichever account the test has put in the app.
        SettingPerinfoActivity info = Robolectric.buildActivity(SettingPerinfoActivity.class).setup().get();
        info.findViewById(R.id.change_user_acount).performClick();
        return next(info, AccAndPassActitity.class);
    }

    /** Taps an entry of the account screen and gives the screen it opens. */
    private <T extends Activity> T open(AccAndPassActitity acc, int entry, Class<T> type) {
        acc.findViewById(entry).performClick();
        return next(acc, type);
    }

    private static void typeNewPassword(ResetPasswordActivity reset, String password) {
        type(reset, R.id.new_password, password);
        type(reset, R.id.new_password_two, password);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /**
     * Polls until the latest toast has exactly this text. Used for messages that only appear after
     * a server answer.
     */
    private static void toast(String text) throws Exception {
        AppTestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Reads one field of the resultCode object in the server's user message as a string.
     * Assertions thus see what was stored, not what the screen shows.
     */
    private static String server(String key) throws Exception {
        return AppTestSupport.post("Api/Userinfo/userMessage").getAsJsonObject("resultCode").get(key).getAsString();
    }

    /** A new account of this phone number, logged in in the app. */
    private void signUp(String mobile) throws Exception {
        cfg = AppTestSupport.startPastFirstRun();
        AppTestSupport.signUp(mobile, null, false);
    }

    /** The server takes this password for the number now. */
    private static void assertLogsIn(String mobile, String password) throws Exception {
        // The password is sent as its MD5 digest. "10000" is the code these tests treat as
        // success.
        assertEquals("10000", AppTestSupport.post("Api/Versionport/userLogin", "mobile", mobile,
                "pwd", GeneralUtil.ToMD5(password)).get("code").getAsString());
    }

    /** Asks for an SMS code for the number on the phone screen and types it in. */
    private static void smsCode(Activity phone, int field, int button, int codeField, String mobile, String sent)
            throws Exception {
        type(phone, field, mobile);
        phone.findViewById(button).performClick();
        // Waiting for the sent toast makes sure the code has been issued before lastSms reads it.
        toast(sent);
        type(phone, codeField, backend.Main.lastSms(mobile));
    }

    @Test
    public void aQqUserBindsAndDropsWeChatThenAPhoneAndAPasswordAndOnlyThenMayDropQq() throws Exception {
        // Logs in through QQ alone, so the account starts with one way in, no phone and no
        // password.
        cfg = AppTestSupport.startPastFirstRun();
        AppTestSupport.logInWith("source", "3", "three", "qq-openid-0001", "access_token", "t").useInApp();
        final AccAndPassActitity acc = openAcc();
        assertEquals("QQ用户0001", text(acc, R.id.nickqq));
        assertEquals("未绑定", text(acc, R.id.fragment_phone_num));
        // Unbinding the only way in and changing the password without a phone are both refused on
        // the spot, so each toast is read without waiting.
        acc.findViewById(R.id.bang_qq).performClick();
        assertEquals("您当前只有该一个账号,无法解绑", ShadowToast.getTextOfLatestToast());
        acc.findViewById(R.id.password).performClick();
        assertEquals("修改密码前，请先绑定您的手机号", ShadowToast.getTextOfLatestToast());

        acc.findViewById(R.id.bang_weixin).performClick();
        // Binding completes asynchronously, and the button turns selected once the server has
        // accepted it.
        AppTestSupport.waitFor(() -> acc.findViewById(R.id.bang_weixin).isSelected());
        assertEquals(server("nickthree"), text(acc, R.id.nickweixin));
        assertTrue(text(acc, R.id.nickweixin).startsWith("微信用户"));
        acc.findViewById(R.id.bang_weixin).performClick();
        // Unbinding WeChat asks for confirmation first. After that, the label returns to the
        // unbound text and the server clears nickthree.
        confirm();
        AppTestSupport.waitFor(() -> "未绑定".equals(text(acc, R.id.nickweixin)));
        assertEquals("", server("nickthree"));
        acc.findViewById(R.id.bang_qq).performClick();
        assertEquals("您当前只有该一个账号,无法解绑", ShadowToast.getTextOfLatestToast());

        // binding a phone number (a "wxbound" code) makes QQ no longer the last way in
        AccChangeMobileActivity phone = open(acc, R.id.phone_num, AccChangeMobileActivity.class);
        smsCode(phone, R.id.fragment_phone, R.id.fragment_getcode, R.id.fragment_veri, "13600000001",
                "短信验证码已成功发送过去，请注意查收");
        phone.findViewById(R.id.fragment_sendcode).performClick();
        toast("手机号绑定成功");
        assertEquals("13600000001", text(acc, R.id.fragment_phone_num));
        assertEquals("13600000001", server("mobile"));

        // with no password yet, none is asked for
        ResetPasswordActivity reset = open(acc, R.id.password, ResetPasswordActivity.class);
        assertEquals(View.GONE, reset.findViewById(R.id.old_password).getVisibility());
        typeNewPassword(reset, "first");
        reset.findViewById(R.id.resetpassword).performClick();
        toast("设置密码成功");
        assertTrue(reset.isFinishing());

        // With a phone number and a password in place, QQ may now be unbound after confirmation.
        // The phone number and password alone must still log in.
        acc.findViewById(R.id.bang_qq).performClick();
        confirm();
        AppTestSupport.waitFor(() -> "未绑定".equals(text(acc, R.id.nickqq)));
        assertEquals("", server("nickqq"));
        assertLogsIn("13600000001", "first");
    }

    @Test
    public void phoneNumberIsChangedByAnSmsCodeAfterTheChecks() throws Exception {
        signUp("13600000002");
        AccAndPassActitity acc = openAcc();
        AccChangeMobileActivity phone = open(acc, R.id.phone_num, AccChangeMobileActivity.class);
        // A seven-digit number fails the local format check, so the toast is there without
        // waiting.
        type(phone, R.id.fragment_phone, "1360000");
        phone.findViewById(R.id.fragment_getcode).performClick();
        assertEquals("手机号格式不正确，请重新输入", ShadowToast.getTextOfLatestToast());
        type(phone, R.id.fragment_phone, "13600000002");
        phone.findViewById(R.id.fragment_getcode).performClick();
        // The number this account signed up with is refused by the server.
        toast("该手机号已被其他账号绑定");

        smsCode(phone, R.id.fragment_phone, R.id.fragment_getcode, R.id.fragment_veri, "13600000003",
                "短信验证码已成功发送过去，请注意查收");
        // Once a code has been sent, the request button stays disabled.
        assertFalse(phone.findViewById(R.id.fragment_getcode).isEnabled());
        String code = text(phone, R.id.fragment_veri);
        type(phone, R.id.fragment_veri, "");
        phone.findViewById(R.id.fragment_sendcode).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        // Types a code that surely differs from the real one: "111111" if the SMS carried
        // "000000", otherwise "000000".
        type(phone, R.id.fragment_veri, code.equals("000000") ? "111111" : "000000");
        phone.findViewById(R.id.fragment_sendcode).performClick();
        toast("验证码错误");
        type(phone, R.id.fragment_veri, code);
        phone.findViewById(R.id.fragment_sendcode).performClick();
        // Only the real code changes the number. The change reaches the cached config, the account
        // screen still open underneath, and the server.
        toast("手机号修改成功");
        assertEquals("13600000003", cfg.getPhoneNumber());
        assertEquals("13600000003", text(acc, R.id.fragment_phone_num));
        assertEquals("13600000003", server("mobile"));
    }

    @Test
    public void passwordChangeNeedsTheOldOneAndTwoEqualNewOnes() throws Exception {
        signUp("13600000004");
        AccAndPassActitity acc = openAcc();
        ResetPasswordActivity reset = open(acc, R.id.password, ResetPasswordActivity.class);
        // This account was signed up with a password, so this time the old password field is
        // shown.
        assertEquals(View.VISIBLE, reset.findViewById(R.id.old_password).getVisibility());
        typeNewPassword(reset, "better");
        reset.findViewById(R.id.resetpassword).performClick();
        // An empty old password is refused first, even though both new ones match.
        assertEquals("请输入您的旧密码", ShadowToast.getTextOfLatestToast());
        type(reset, R.id.old_password, "wrong");
        type(reset, R.id.new_password_two, "bett3r");
        reset.findViewById(R.id.resetpassword).performClick();
        // The two new passwords are compared locally, so the mismatch is caught before the wrong
        // old password reaches the server.
        assertEquals("新密码必须保持一致！", ShadowToast.getTextOfLatestToast());
        type(reset, R.id.new_password_two, "better");
        reset.findViewById(R.id.resetpassword).performClick();
        // The server refuses the wrong old password, and the screen stays open for another try.
        toast("原密码错误");
        assertFalse(reset.isFinishing());
        type(reset, R.id.old_password, AppTestSupport.PASSWORD);
        reset.findViewById(R.id.resetpassword).performClick();
        toast("设置密码成功");
        assertTrue(reset.isFinishing());
        // The new password must now log in at the server.
        assertLogsIn("13600000004", "better");
    }

    @Test
    public void theLegacyPhoneScreenChangesTheNumberToo() throws Exception {
        signUp("13600000005");
        // Built directly, not from the account screen. It uses its own field and button ids and
        // its own sent message.
        ChangeUserPhoneActivity phone = Robolectric.buildActivity(ChangeUserPhoneActivity.class).setup().get();
        smsCode(phone, R.id.bind_phone, R.id.bind_getverifcode, R.id.bind_veridcode, "13600000006", "验证码已发送，请注意查收");
        phone.findViewById(R.id.bind_number).performClick();
        toast("手机号修改成功");
        // This screen closes itself after a successful change.
        assertTrue(phone.isFinishing());
        assertEquals("13600000006", cfg.getPhoneNumber());
        assertEquals("13600000006", server("mobile"));
    }
}
