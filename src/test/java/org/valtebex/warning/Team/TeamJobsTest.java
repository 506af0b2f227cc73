/*
 * Drives the team screens under Robolectric against the test server, mixing UI clicks with direct
 * API posts through AppTestSupport. The fixtures build on each other in order. teamWithApplicant
 * signs up a manager who creates a team, then a second user who applies to it. teamWithMember then
 * signs the manager back in and accepts that application. The tests check validation toasts in the
 * order the screens raise them, wait for lists that fill after the server answers, and read the
 * server's state back through teams().
 */
package org.valtebex.warning.Team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.Bean.Team;
import org.valtebex.warning.AlertManger.WarnningStatmentActivity;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.R;
import org.valtebex.warning.Team.TeamManage.TeamManageActivity;

/** Teams: from "my team" through search, join, review, members, edits and disbanding. */
@RunWith(RobolectricTestRunner.class)
public class TeamJobsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test and fixture below has a server to post to.
        AppTestSupport.startServer();
    }

    private static void click(Activity activity, int id) {
        // Clicks through the view so the activity's own listener runs; an id absent from the
        // current layout gives null here and the click throws.
        activity.findViewById(id).performClick();
    }

    private static void waitToast(final String text) throws Exception {
        // Polls until the newest toast matches exactly. Only the latest toast counts, so a later
        // toast hides an earlier one; this is used after clicks whose answer comes back
        // asynchronously.
        AppTestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static JsonArray teams() throws Exception {
        // Reads the teams of whoever is signed in. The tests treat row 0 as the only team and
        // expect an empty array once the member has quit or the team is disbanded.
        return AppTestSupport.post("Api/Versionport/tissueMemberIsList", "v", "5").getAsJsonArray("resultCode");
    }

    private static Team team(JsonObject row) {
        // Maps a JSON row onto the Team bean by field name, giving the Parcelable that the screens
        // read from the "team" extra.
        return new com.google.gson.Gson().fromJson(row, Team.class);
    }

    /** The manager makes a team; the user who signs up next applies to it. Returns the team. */
    private static Team teamWithApplicant() throws Exception {
        // Order matters: the team is created while the manager is signed in, and only the later
        // sign-up makes the apply post go out as the applicant.
        AppTestSupport.signUp("13800000001", "老王", true);
        AppTestSupport.post("Api/Versionport/tissueAdd", "name", "寻亲志愿队", "referral", "帮助走失儿童回家", "type", "2");
        // The list is read right after creation, and its first row is taken as the new team.
        Team team = team(teams().get(0).getAsJsonObject());
        AppTestSupport.signUp("13800000002", "小李", false);
        AppTestSupport.post("Api/Versionport/tissueMemberAdd", "tid", team.getTid(), "referral", "我想加入");
        return team;
    }

    /** The team of teamWithApplicant, whose manager, logged in again, has let the applicant in. */
    private static Team teamWithMember() throws Exception {
        Team team = teamWithApplicant();
        // The last sign-up was the applicant's, so the manager must sign in again before reading
        // and answering pending applications.
        AppTestSupport.logIn("13800000001").useInApp();
        // Accepts the first pending application by its mid, with ist set to 1; with a single
        // applicant, row 0 is that applicant.
        AppTestSupport.post("Api/Versionport/tissueMemberTy", "mid",
                AppTestSupport.post("Api/Versionport/tissueMemberJiaruList").getAsJsonArray("resultCode")
                        .get(0).getAsJsonObject().get("mid").getAsString(), "ist", "1");
        return team;
    }

    private static void confirm() {
        // Takes the most recently shown dialog, so this must come right after the click that opens
        // the confirmation.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void createTeamChecksInOrderThenListsIt() throws Exception {
        // The user has not yet passed real-name verification, so the first check the form makes
        // refuses creation.
        AppTestSupport.signUp("13800000003", "老张", false);
        TeamActivity activity = Robolectric.buildActivity(TeamActivity.class).setup().get();
        AppTestSupport.settle();
        // The first click on creat_team opens the creation form, and the settle lets it attach;
        // the second click, on the same id, submits the form.
        click(activity, R.id.creat_team);
        AppTestSupport.settle();
        click(activity, R.id.creat_team);
        assertEquals("您的账号尚未完成实名认证,无法创建团队", ShadowToast.getTextOfLatestToast());

        // From here each submit hits the next check in turn: the authorization, then the name,
        // then the introduction. Fixing one exposes the next.
        AppTestSupport.verifyRealName();
        click(activity, R.id.creat_team);
        assertEquals("请同意授权函", ShadowToast.getTextOfLatestToast());
        // Tapping my_chose satisfies the authorization check and also starts the statement screen,
        // and the assertion consumes that started intent.
        click(activity, R.id.my_chose);
        assertEquals(WarnningStatmentActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, R.id.creat_team);
        assertEquals("团队名称不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.team_name)).setText("寻亲志愿队");
        click(activity, R.id.creat_team);
        assertEquals("团队简介不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.team_referral)).setText("帮助走失儿童回家");
        click(activity, R.id.creat_team);
        waitToast("创建团队成功");

        // Leaving the form returns to the my-team list, which fills from the server; the wait
        // below expects the single new team.
        activity.getSupportFragmentManager().popBackStack();
        AppTestSupport.settle();
        final ListView list = (ListView) activity.findViewById(R.id.my_team);
        AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Clicking row 0 starts the team's screen with the Team under "team", so its name must
        // survive the parcel round trip.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals("寻亲志愿队", ((Team) info.getParcelableExtra("team")).getName());
    }

    @Test
    public void searchAndApplyToJoin() throws Exception {
        AppTestSupport.signUp("13800000001", "老王", true);
        AppTestSupport.post("Api/Versionport/tissueAdd", "name", "寻亲志愿队", "referral", "帮助走失儿童回家", "type", "2");
        AppTestSupport.signUp("13800000002", "小李", false);
        TeamActivity activity = Robolectric.buildActivity(TeamActivity.class).setup().get();
        AppTestSupport.settle();
        // The search page needs a settle before its fields exist; its results fill only after the
        // server answers, so the partial name must yield exactly one hit.
        click(activity, R.id.join_team);
        AppTestSupport.settle();
        ((EditText) activity.findViewById(R.id.serach_content)).setText("寻亲");
        click(activity, R.id.serach);
        final ListView results = (ListView) activity.findViewById(R.id.jieguo_list);
        AppTestSupport.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        // The row is built through the adapter and its isjoin button clicked directly, which leads
        // to the join form.
        results.getAdapter().getView(0, null, results).findViewById(R.id.isjoin).performClick();
        AppTestSupport.settle();

        // An empty message is refused locally, so the toast is asserted at once; the filled one
        // needs waitToast.
        click(activity, R.id.sub_jointeam);
        assertEquals("请补充留言", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.join_content)).setText("我想加入");
        click(activity, R.id.sub_jointeam);
        waitToast("申请成功，请耐心等待审核结果");
    }

    @Test
    public void managerSeesTheApplicationAndAgrees() throws Exception {
        Team team = teamWithApplicant();
        AppTestSupport.logIn("13800000001").useInApp();
        TeamManageActivity manage = Robolectric.buildActivity(TeamManageActivity.class,
                new Intent().putExtra("team", team)).setup().get();
        // The manage screen's badge shows the number of pending applications, so the wait ends
        // when the single applicant is counted.
        AppTestSupport.waitFor(() -> "1".equals(badgeText(manage)));

        TeamApplyActivity apply = Robolectric.buildActivity(TeamApplyActivity.class).setup().get();
        final ListView rows = (ListView) apply.findViewById(R.id.team_apply);
        AppTestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        View row = rows.getAdapter().getView(0, null, rows);
        row.findViewById(R.id.agree).performClick();
        waitToast("操作成功");
        JsonArray members = AppTestSupport.post("Api/Versionport/tissueMemberIsNum", "tid", team.getTid())
                .getAsJsonArray("resultCode");
        // The accepted member is expected at index 1 of the member list, with type 3.
        assertEquals("小李", members.get(1).getAsJsonObject().get("nickname").getAsString());
        assertEquals("3", members.get(1).getAsJsonObject().get("type").getAsString());
    }

    /**
     * Looks for a visible BadgeView among myteamapply's siblings. It returns null while none is
     * visible, which keeps the wait above polling.
     */
    private static String badgeText(TeamManageActivity manage) {
        View target = manage.findViewById(R.id.myteamapply);
        android.view.ViewGroup parent = (android.view.ViewGroup) target.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            if (v instanceof com.jauker.widget.BadgeView && v.getVisibility() == View.VISIBLE) {
                return ((TextView) v).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void memberSeesMembersAndQuits() throws Exception {
        Team team = teamWithMember();
        AppTestSupport.logIn("13800000002").useInApp();

        TeamInfoActivity info = Robolectric.buildActivity(TeamInfoActivity.class,
                new Intent().putExtra("team", team)).setup().get();
        final RecyclerView members = (RecyclerView) info.findViewById(R.id.team_member_list);
        // Two members are expected: the manager and the accepted applicant.
        AppTestSupport.waitFor(() -> members.getAdapter() != null && members.getAdapter().getItemCount() == 2);
        // A plain member sees the quit button but no manage entry.
        assertEquals(View.VISIBLE, info.findViewById(R.id.tuichu).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.manage).getVisibility());
        click(info, R.id.tuichu);
        confirm();
        waitToast("退出成功");
        // After quitting, the screen closes and the member's own team list is empty.
        assertTrue(info.isFinishing());
        assertEquals(0, teams().size());
    }

    @Test
    public void managerRenamesKicksAndDisbands() throws Exception {
        // teamWithMember leaves the manager signed in, so no log-in step is needed here.
        Team team = teamWithMember();
        TeamManageActivity manage = Robolectric.buildActivity(TeamManageActivity.class,
                new Intent().putExtra("team", team)).setup().get();
        AppTestSupport.settle();

        click(manage, R.id.changeinfo);
        AppTestSupport.settle();
        click(manage, R.id.change_team_name);
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.editText1)).setText("寻亲志愿二队");
        name.findViewById(R.id.button_sure).performClick();
        waitToast("修改成功");
        // An unchanged introduction is refused before anything is posted, hence the immediate
        // assertion.
        click(manage, R.id.jubao_sub);
        assertEquals("团队简介没有改变，无需提交", ShadowToast.getTextOfLatestToast());
        ((EditText) manage.findViewById(R.id.myteam_info)).setText("一起帮孩子回家");
        click(manage, R.id.jubao_sub);
        // The wait is on the referral because its post completes after the click; the rename,
        // confirmed earlier by toast, is then read from the same row.
        AppTestSupport.waitFor(() -> "一起帮孩子回家".equals(teams().get(0).getAsJsonObject().get("referral").getAsString()));
        assertEquals("寻亲志愿二队", teams().get(0).getAsJsonObject().get("name").getAsString());

        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(manage.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // The picture change is a chain of popup, gallery pick, and crop request, each answered
        // with receiveResult in the order the activity started them.
        click(manage, R.id.change_team_pic);
        AppTestSupport.settle();
        shadowOf(manage.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_pick_photo).performClick();
        Intent pick = shadowOf(manage).getNextStartedActivityForResult().intent;
        shadowOf(manage).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://media/external/images/media/1")));
        Intent crop = shadowOf(manage).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop answer carries a 150×150 bitmap under "data", which is uploaded; the stored pic
        // path must then point under /stub/files/.
        shadowOf(manage).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data",
                android.graphics.Bitmap.createBitmap(150, 150, android.graphics.Bitmap.Config.ARGB_8888)));
        waitToast("上传成功");
        assertTrue(teams().get(0).getAsJsonObject().get("pic").getAsString().contains("/stub/files/"));

        manage.getSupportFragmentManager().popBackStack();
        AppTestSupport.settle();
        click(manage, R.id.myteammate);
        AppTestSupport.settle();
        final ListView mates = (ListView) manage.findViewById(R.id.team_teammate);
        // The teammate list holds one row, the member, so the kick targets them.
        AppTestSupport.waitFor(() -> mates.getAdapter() != null && mates.getAdapter().getCount() == 1);
        mates.getAdapter().getView(0, null, mates).findViewById(R.id.tichu).performClick();
        confirm();
        waitToast("已将该成员移出团队");

        manage.getSupportFragmentManager().popBackStack();
        AppTestSupport.settle();
        // Disbanding needs the confirmation dialog; afterwards the manager's team list is empty.
        click(manage, R.id.disbandteam);
        confirm();
        waitToast("解散成功");
        assertEquals(0, teams().size());
    }
}
