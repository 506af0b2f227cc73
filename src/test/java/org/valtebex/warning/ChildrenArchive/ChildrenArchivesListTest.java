/*
 * Tests the archive list screen in mode "1", reached from the settings tab, and in mode "2",
 * opened by the send-alert button. setUp logs in the first user as authed and uploads one photo
 * that all archives share. Tests create archives, invitations and alerts through the server API,
 * then build the list with Family.list, which waits until the adapter counts the archives plus one
 * footer row. main() keeps its controller in a field so that tearDown can pause, stop and destroy
 * the main screen whenever a test opened it.
 */
package org.valtebex.warning.ChildrenArchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.valtebex.warning.ChildrenArchive.Family.button;
import static org.valtebex.warning.ChildrenArchive.Family.row;
import static org.valtebex.warning.ChildrenArchive.Family.rows;
import static org.valtebex.warning.ChildrenArchive.Family.tap;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.warning.AlertManger.SendNewAlertActivity;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;

/** The archive list, reached from the settings tab and from "send alert". */
@RunWith(RobolectricTestRunner.class)
public class ChildrenArchivesListTest {

    private Application app;
    private User me;
    private String pic;
    /**
     * Stays null unless a test calls main(); tearDown checks for that.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startPastFirstRun();
        app = RuntimeEnvironment.getApplication();
        me = Family.use(AppTestSupport.newUser("13800000001"), true);
        pic = Family.upload(Family.photo(app, "a.png"));
    }

    /** The main screen. */
    private MainActivity main() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the main screen's start-up work finish before tests click its tabs.
        AppTestSupport.settle();
        return main.get();
    }

    @After
    public void tearDown() {
        if (main != null) main.pause().stop().destroy();
    }

    @Test
    public void settingsEntryListsMyArchivesNewestFirstWithTheirBadges() throws Exception {
        String a = Family.archive(me, "小明", pic);
        String b = Family.archive(me, "小红", pic);
        Family.archive(me, "小刚", pic);
        // Archive a is alerting and archive b's alert is held for review, so they show the badges
        // "预警中" and "审核中". 小刚 has no alert and so no badge.
        Family.alert(me, a, false);
        Family.alert(me, b, true);

        MainActivity main = main();
        main.findViewById(R.id.tab_my).performClick();
        AppTestSupport.settle();
        main.findViewById(R.id.childarchbtn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The target is resolved through the package manager, so the check holds whether the
        // intent names the class or only an action.
        assertEquals(ChildrenArchivesListActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        ChildrenArchivesListActivity screen = Family.list(intent, 3);
        // The list is newest first: 小刚 was created last and comes first.
        assertEquals("小刚", row(screen, 0));
        assertEquals("小红 审核中", row(screen, 1));
        assertEquals("小明 预警中", row(screen, 2));
        // The extra row counted by Family.list is this single footer.
        assertEquals(1, rows(screen).getFooterViewsCount());
    }

    @Test
    public void anInvitationIsAcceptedIntoTheDetailOrRefusedOutOfTheList() throws Exception {
        User owner = AppTestSupport.newUser("13900000002");
        String a = Family.archive(owner, "小明", pic);
        Family.invite(owner, "13800000001", a);
        Family.invite(owner, "13800000001", Family.archive(owner, "小红", pic));

        // Two invitations are listed, newest first. Row 1 is therefore 小明 (archive a), and
        // accepting it opens a's detail.
        ChildrenArchivesListActivity screen = Family.list("1", 2);
        tap(screen, 1);
        button(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChildrenDetialActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(a, detail.getStringExtra("chldid"));

        // Row 0, 小红, is refused. The adapter count drops to 2 (one archive plus the footer), and
        // no activity starts.
        tap(screen, 0);
        button(DialogInterface.BUTTON_NEGATIVE);
        AppTestSupport.waitFor(() -> rows(screen).getAdapter().getCount() == 2);
        assertEquals("小明", row(screen, 0));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void anAnswerAfterTheArchiveWasDeletedShowsTheServersMessage() throws Exception {
        User owner = AppTestSupport.newUser("13900000002");
        String a = Family.archive(owner, "小明", pic);
        Family.invite(owner, "13800000001", a);
        ChildrenArchivesListActivity screen = Family.list("1", 1);
        // The owner deletes the archive after the list has loaded, so the row is still shown.
        // Answering it then gets the server's error, and the list keeps its archive and footer.
        owner.post("Api/Family/delChld", "chldid", a);

        tap(screen, 0);
        button(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.waitFor(() -> "该儿童档案不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, rows(screen).getAdapter().getCount());
    }

    /**
     * Calls the long-click listener directly, with the row index as both position and id.
     */
    private static void longPress(ChildrenArchivesListActivity screen, int i) {
        ListView l = rows(screen);
        l.getOnItemLongClickListener().onItemLongClick(l, l.getAdapter().getView(i, null, l), i, i);
    }

    @Test
    public void aLongPressDeletesTheArchiveOnceConfirmedUnlessItIsAlerting() throws Exception {
        String a = Family.archive(me, "小明", pic);
        Family.archive(me, "小红", pic);
        // Only a, the older archive shown in row 1, is alerting.
        Family.alert(me, a, false);
        ChildrenArchivesListActivity screen = Family.list("1", 2);

        // The first long-press is cancelled, so nothing is deleted. The second targets alerting
        // row 1 and is refused, so the count stays 3.
        longPress(screen, 0);
        button(DialogInterface.BUTTON_NEGATIVE);
        longPress(screen, 1);
        button(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.waitFor(() -> "该儿童正在预警中，不能删除".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, rows(screen).getAdapter().getCount());

        // Row 0, 小红, is deleted. Only 小明 with its badge remains, and the server's list agrees with
        // one archive.
        longPress(screen, 0);
        button(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.waitFor(() -> rows(screen).getAdapter().getCount() == 2);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("小明 预警中", row(screen, 0));
        assertEquals(1, me.post("Api/Family/chldList").getAsJsonArray("resultCode").size());
    }

    @Test
    public void sendAlertOpensTheListInMode2WhereOnlyChildrenNotAlertingAreAlertedFor() throws Exception {
        String a = Family.archive(me, "小明", pic);
        String b = Family.archive(me, "小红", pic);
        Family.alert(me, a, true);
        // Both location permissions are granted before the click; the test expects the click to
        // start the list directly.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = main();
        main.findViewById(R.id.send_button).performClick();
        AppTestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChildrenArchivesListActivity.class.getName(), intent.getComponent().getClassName());
        // The send button opens the list in mode "2".
        assertEquals("2", intent.getStringExtra("ChArchives"));

        ChildrenArchivesListActivity screen = Family.list(intent, 2);
        // Row 1 is a, whose alert is already published, so only a toast shows and nothing starts.
        tap(screen, 1);
        assertEquals("该档案已经发布过，无需重新发布", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Row 0 is b, which has no alert, so it starts SendNewAlertActivity with b's id in the
        // "child" extra.
        tap(screen, 0);
        Intent alert = shadowOf(screen).getNextStartedActivity();
        assertEquals(SendNewAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(b, alert.getStringExtra("child"));

        // Row 2 is the footer. Clicking its view starts an alert with no child extra.
        rows(screen).getAdapter().getView(2, null, rows(screen)).performClick();
        alert = shadowOf(screen).getNextStartedActivity();
        assertEquals(SendNewAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertNull(alert.getStringExtra("child"));
    }
}
