/*
 * The @Before step starts the server, marks the first run as done, opens the news tab and waits
 * until the list has a row, leaving base, main and list for the tests. Each list row stands for
 * one page of five items. list.getCount() therefore counts pages, and a row's item views show or
 * hide by how many items its page holds. The other two tests open NewDetialActivity from the
 * intent a tapped item started: one with a text item that is shared, one with a link item shown in
 * the web view.
 */
package org.valtebex.warning.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;

/** The news tab's pages of five, grouped one page a row, and reading and sharing an item. */
@RunWith(RobolectricTestRunner.class)
public class NewsPlatformTest {

    /**
     * The server address from startServer; the share and web-view checks expect news links under
     * it.
     */
    private String base;
    private MainActivity main;
    private ListView list;

    @Before
    public void openNewsTab() throws Exception {
        base = AppTestSupport.startServer();
        // Saved before the activity is built, so it starts as after a first run.
        AppTestSupport.config().saveFirstIn(false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_news).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the list refreshes 100 ms after it shows
        // The assignment inside the condition reads the list again on every poll, because the view
        // may not exist yet on the first ones.
        AppTestSupport.waitFor(() -> (list = (ListView) main.findViewById(R.id.m_listView)) != null
                && list.getChildCount() > 0);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void newsComeFiveAPageEachPageOneRowThenNoMore() throws Exception {
        // The first row is page one; its fifth item view, item_4, is visible because the page is
        // full.
        View first = list.getChildAt(0);
        assertEquals("平台新增儿童档案功能，家长可提前登记孩子信息", text(first, R.id.news_title));
        assertEquals("2016-12-20", text(first, R.id.new_time));
        assertEquals(View.VISIBLE, first.findViewById(R.id.item_4).getVisibility());

        list.setSelection(0);
        list.scrollListBy(10000); // to the end: the next page
        // A second page makes a second row.
        AppTestSupport.waitFor(() -> list.getCount() == 2);
        list.setSelection(1);
        // Waits until the second row is laid out before reading it.
        AppTestSupport.waitFor(() -> list.getLastVisiblePosition() == 1);
        View second = list.getChildAt(list.getChildCount() - 1);
        // Page two shows item_2 but not item_3, so it holds three items.
        assertEquals(View.VISIBLE, second.findViewById(R.id.item_2).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.item_3).getVisibility());

        list.scrollListBy(10000); // past the last page: 20000
        // Scrolling past the last page brings the no-more toast and no third row.
        AppTestSupport.waitFor(() -> "没有更多动态了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, list.getCount());
    }

    @Test
    public void anItemOpensAsTextAndSharesItsTitleAndLink() throws Exception {
        list.getChildAt(0).findViewById(R.id.item_1).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The started intent is fed into a new NewDetialActivity, since Robolectric does not start
        // the activity by itself.
        NewDetialActivity detail = Robolectric.buildActivity(NewDetialActivity.class, open).setup().get();
        assertEquals("孩子走失后的黄金24小时，家长应该怎么做", ((TextView) detail.findViewById(R.id.new_title)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.new_content)).getText().toString().startsWith("第一时间拨打110报警"));

        detail.findViewById(R.id.share).performClick();
        Dialog panel = ShadowDialog.getLatestDialog();
        // Tapping this share entry starts a chooser that wraps the send intent.
        panel.findViewById(R.id.view_share_weixin).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("失踪预警平台动态", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text carries the item's link under the server base, stub/news/2 for this item.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(base + "stub/news/2"));
        // The success toast follows the share.
        AppTestSupport.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aLinkItemOpensItsPageInTheWebView() throws Exception {
        list.getChildAt(0).findViewById(R.id.item_2).performClick(); // the third item, type "2"
        NewDetialActivity detail = Robolectric.buildActivity(NewDetialActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        WebView web = (WebView) detail.findViewById(R.id.newweb);
        // A link item shows the web view loaded with its URL and hides the text content.
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(base + "stub/news/3", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, detail.findViewById(R.id.newdetial_content).getVisibility());
    }
}
