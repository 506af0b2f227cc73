package org.valtebex.warning.AlertManger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.R;

/** Job 26: an alert's detail, as the lists open it (extra "id"). */
@RunWith(RobolectricTestRunner.class)
public class AlertDetailTest {

    @After
    public void close() {
        AlertDetailFixture.closeAll();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAlert() throws Exception {
        AlertDetailFixture f = new AlertDetailFixture();
        String wid = f.alert(f.user("13800000001"), "小明");
        final AlertDetailInfoActivity a = AlertDetailFixture.open(wid, null);
        AppTestSupport.waitFor(() -> a.findViewById(R.id.detaial_main).getVisibility() == View.VISIBLE);
        assertEquals("小明", text(a, R.id.detial_name));
        assertEquals("男", text(a, R.id.detial_sex));
        assertTrue(text(a, R.id.detial_age).endsWith("岁"));
        assertEquals("北京市朝阳区公园", text(a, R.id.detial_loseplace));
        assertEquals("穿红色外套", ((EditText) a.findViewById(R.id.detial_style)).getText().toString());
        assertEquals("0", text(a, R.id.follow_num));
        // not the owner: no edit or close
        assertEquals(View.GONE, a.findViewById(R.id.close_alert).getVisibility());
        AppTestSupport.waitFor(() -> a.findViewById(R.id.no_clue).getVisibility() == View.VISIBLE);
    }

    @Test
    public void fromAMessageMarksItRead() throws Exception {
        AlertDetailFixture f = new AlertDetailFixture();
        String[] owner = f.user("13800000001");
        String wid = f.alert(owner, "小明");
        f.clue(f.user("13800000002"), wid, "在公园见过");
        String mid = f.post("Api/message/messageList", "token", owner[0], "p", "1").getAsJsonArray("resultCode")
                .get(0).getAsJsonObject().get("mid").getAsString();
        AlertDetailFixture.login(RuntimeEnvironment.getApplication(), owner);
        final AlertDetailInfoActivity a = AlertDetailFixture.open(wid, mid);
        AppTestSupport.waitFor(() -> "0".equals(f.post("Api/message/messageSum", "token", owner[0])
                .get("resultCode").getAsString()));
        // the owner may edit and close
        AppTestSupport.waitFor(() -> a.findViewById(R.id.close_alert).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_icon).getVisibility());
    }

    @Test
    public void anUnknownAlertSaysSoAndCloses() throws Exception {
        new AlertDetailFixture();
        final AlertDetailInfoActivity a = AlertDetailFixture.open("999", null);
        AppTestSupport.waitFor(a::isFinishing);
        assertEquals("该预警不存在或者已关闭", ShadowToast.getTextOfLatestToast());
    }
}
