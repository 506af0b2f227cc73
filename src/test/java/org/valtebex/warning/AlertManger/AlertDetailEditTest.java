package org.valtebex.warning.AlertManger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.R;

/** Job 29: the owner edits the supplementary text of the alert; it may not be left empty. */
@RunWith(RobolectricTestRunner.class)
public class AlertDetailEditTest {

    @After
    public void close() {
        AlertDetailFixture.closeAll();
    }

    private AlertDetailFixture f;
    private String wid;

    private AlertDetailInfoActivity editing() throws Exception {
        f = new AlertDetailFixture();
        String[] owner = f.user("13800000001");
        wid = f.alert(owner, "小明");
        AlertDetailFixture.login(RuntimeEnvironment.getApplication(), owner);
        final AlertDetailInfoActivity a = AlertDetailFixture.open(wid, null);
        AppTestSupport.waitFor(() -> a.findViewById(R.id.edit_icon).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.edit_icon).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.save).getVisibility());
        assertTrue(a.findViewById(R.id.detial_style).isEnabled());
        return a;
    }

    private String mend() throws Exception {
        return f.post("Api/Warning/singleWarning", "wid", wid).getAsJsonObject("resultCode").get("mend").getAsString();
    }

    @Test
    public void theOwnerSavesNewText() throws Exception {
        final AlertDetailInfoActivity a = editing();
        ((EditText) a.findViewById(R.id.detial_style)).setText("穿蓝色外套，戴帽子");
        a.findViewById(R.id.save).performClick();
        AppTestSupport.waitFor(() -> a.findViewById(R.id.save).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.back).getVisibility());
        assertEquals("穿蓝色外套，戴帽子", mend());
    }

    @Test
    public void emptyOrBlankTextIsRefused() throws Exception {
        final AlertDetailInfoActivity a = editing();
        EditText style = (EditText) a.findViewById(R.id.detial_style);
        style.setText("");
        a.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("补充信息不能为空", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        style.setText("   ");
        a.findViewById(R.id.save).performClick();
        AppTestSupport.waitFor(() -> "补充信息不能为空".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.save).getVisibility());
        assertEquals("穿红色外套", mend());
    }
}
