package org.valtebex.warning.ChildrenArchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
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
import org.valtebex.warning.AlertManger.SendNewAlertActivity;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;

/** Jobs 41–43 and 46: the archive list, reached from the settings tab and from "send alert". */
@RunWith(RobolectricTestRunner.class)
public class ChildrenArchivesListTest {

    private Application app;
    private String[] me;
    private String pic;

    @Before
    public void setUp() throws Exception {
        Family.start();
        app = RuntimeEnvironment.getApplication();
        me = Family.signUp("13800000001");
        Family.use(app, me, true);
        pic = Family.upload(Family.photo(app, "a.png"));
    }

    private static ListView list(ChildrenArchivesListActivity a) {
        return (ListView) a.findViewById(R.id.archive_list);
    }

    private static String row(ListView l, int i) {
        View v = l.getAdapter().getView(i, null, l);
        TextView badge = (TextView) v.findViewById(R.id.child_list_alert_tv);
        String name = ((TextView) v.findViewById(R.id.child_name_tv)).getText().toString();
        return badge.getVisibility() == View.VISIBLE ? name + " " + badge.getText() : name;
    }

    @Test
    public void settingsEntryListsMyArchivesNewestFirstWithTheirBadges() throws Exception {
        String a = Family.archive(me, "小明", pic);
        String b = Family.archive(me, "小红", pic);
        Family.archive(me, "小刚", pic);
        Family.alert(me, a, false);
        Family.alert(me, b, true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.settle();
        main.findViewById(R.id.tab_my).performClick();
        AppTestSupport.settle();
        main.findViewById(R.id.childarchbtn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChildrenArchivesListActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        final ChildrenArchivesListActivity screen = Robolectric.buildActivity(ChildrenArchivesListActivity.class, intent).setup().get();
        AppTestSupport.waitFor(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getCount() == 4);
        ListView l = list(screen);
        assertEquals("小刚", row(l, 0));
        assertEquals("小红 审核中", row(l, 1));
        assertEquals("小明 预警中", row(l, 2));
        assertEquals(1, l.getFooterViewsCount());
    }

    private ChildrenArchivesListActivity open(String mode, int rows) throws Exception {
        Intent intent = new Intent("org.ccser.warning.archive.list").putExtra("ChArchives", mode);
        final ChildrenArchivesListActivity screen = Robolectric.buildActivity(ChildrenArchivesListActivity.class, intent).setup().get();
        AppTestSupport.waitFor(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getCount() == rows + 1);
        return screen;
    }

    private static void tap(ChildrenArchivesListActivity screen, int i) {
        ListView l = list(screen);
        l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anInvitationIsAcceptedIntoTheDetailOrRefusedOutOfTheList() throws Exception {
        String[] owner = Family.signUp("13900000002");
        String a = Family.archive(owner, "小明", pic);
        Family.post("Api/Versionport/familyChildmessage", "token", owner[0], "tokenid", owner[1], "tla", "13800000001", "cid", a, "v", "2");
        String b = Family.archive(owner, "小红", pic);
        Family.post("Api/Versionport/familyChildmessage", "token", owner[0], "tokenid", owner[1], "tla", "13800000001", "cid", b, "v", "2");

        ChildrenArchivesListActivity screen = open("1", 2);
        tap(screen, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChildrenDetialActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(a, detail.getStringExtra("chldid"));

        tap(screen, 0);
        answer(DialogInterface.BUTTON_NEGATIVE);
        AppTestSupport.waitFor(() -> list(screen).getAdapter().getCount() == 2);
        assertEquals("小明", row(list(screen), 0));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void anAnswerToAWithdrawnInvitationShowsTheServersMessage() throws Exception {
        String[] owner = Family.signUp("13900000002");
        String a = Family.archive(owner, "小明", pic);
        Family.post("Api/Versionport/familyChildmessage", "token", owner[0], "tokenid", owner[1], "tla", "13800000001", "cid", a, "v", "2");
        ChildrenArchivesListActivity screen = open("1", 1);
        Family.post("Api/Family/delChld", "token", owner[0], "tokenid", owner[1], "chldid", a);

        tap(screen, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.waitFor(() -> "该儿童档案不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, list(screen).getAdapter().getCount());
    }

    private static void longPress(ChildrenArchivesListActivity screen, int i) {
        ListView l = list(screen);
        l.getOnItemLongClickListener().onItemLongClick(l, l.getAdapter().getView(i, null, l), i, i);
    }

    @Test
    public void aLongPressDeletesTheArchiveOnceConfirmedUnlessItIsAlerting() throws Exception {
        String a = Family.archive(me, "小明", pic);
        Family.archive(me, "小红", pic);
        Family.alert(me, a, false);
        ChildrenArchivesListActivity screen = open("1", 2);

        longPress(screen, 0);
        answer(DialogInterface.BUTTON_NEGATIVE);
        longPress(screen, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.waitFor(() -> "该儿童正在预警中，不能删除".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, list(screen).getAdapter().getCount());

        longPress(screen, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.waitFor(() -> list(screen).getAdapter().getCount() == 2);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("小明 预警中", row(list(screen), 0));
        assertEquals(1, Family.post("Api/Family/chldList", "token", me[0], "tokenid", me[1]).getAsJsonArray("resultCode").size());
    }

    @Test
    public void sendAlertOpensTheListInMode2WhereOnlyChildrenNotAlertingAreAlertedFor() throws Exception {
        String a = Family.archive(me, "小明", pic);
        String b = Family.archive(me, "小红", pic);
        Family.alert(me, a, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.settle();
        main.findViewById(R.id.send_button).performClick();
        AppTestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChildrenArchivesListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("ChArchives"));

        final ChildrenArchivesListActivity screen = Robolectric.buildActivity(ChildrenArchivesListActivity.class, intent).setup().get();
        AppTestSupport.waitFor(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getCount() == 3);
        tap(screen, 1);
        assertEquals("该档案已经发布过，无需重新发布", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        tap(screen, 0);
        Intent alert = shadowOf(screen).getNextStartedActivity();
        assertEquals(SendNewAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(b, alert.getStringExtra("child"));

        ListView l = list(screen);
        l.getAdapter().getView(2, null, l).performClick();
        alert = shadowOf(screen).getNextStartedActivity();
        assertEquals(SendNewAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertNull(alert.getStringExtra("child"));
    }
}
