package org.valtebex.warning.AlertManger;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.R;

/** Job 27: an alert's clues, 5 a page, newest first; the footer loads more until "no more". */
@RunWith(RobolectricTestRunner.class)
public class ClueListTest {

    @After
    public void close() {
        AlertDetailFixture.closeAll();
    }

    @Test
    public void pagesFiveAtATimeUntilNoMore() throws Exception {
        AlertDetailFixture f = new AlertDetailFixture();
        String wid = f.alert(f.user("13800000001"), "小明");
        String[] helper = f.user("13800000002");
        for (int i = 1; i <= 6; i++) f.clue(helper, wid, "线索" + i);

        final AlertDetailInfoActivity a = AlertDetailFixture.open(wid, null);
        final ListView list = (ListView) a.findViewById(R.id.my_clue_list);
        AppTestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(5, rows(list));
        assertEquals("线索6", ((android.widget.TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.clue_content)).getText().toString());
        final View footer = list.getAdapter().getView(5, null, list);

        list.performItemClick(footer, 5, 5);
        AppTestSupport.waitFor(() -> rows(list) == 6);
        assertEquals("点击加载更多", AlertDetailTest.text(a, R.id.bottom_text));

        list.performItemClick(footer, 6, 6);
        AppTestSupport.waitFor(() -> "已经加载完毕了".equals(AlertDetailTest.text(a, R.id.bottom_text)));
        assertEquals(a.getString(R.string.no_more_miss_clue), ShadowToast.getTextOfLatestToast());
        assertEquals(6, rows(list));
    }

    static int rows(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }
}
