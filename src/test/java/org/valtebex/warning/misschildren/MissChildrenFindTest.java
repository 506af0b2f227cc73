package org.valtebex.warning.misschildren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;

@RunWith(RobolectricTestRunner.class)
public class MissChildrenFindTest {

    @Test
    public void findTabListsFoundChildren() throws Exception {
        AppTestSupport.startServer();
        String[] u = Seed.user("13800000004");
        for (int i = 1; i <= 11; i++) {
            String wid = Seed.alert(u, "找到" + i, "2024-01-01 10:00", "某地", 30, 110);
            Seed.post("Api/Warning/closewarning", "token", u[0], "tokenid", u[1], "wid", wid, "type", "1", "outress", "家附近");
        }
        Seed.alert(u, "还在找", "2024-01-01 10:00", "某地", 30, 110);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_lose).performClick();
        main.findViewById(R.id.find).performClick();
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20); }
        ListView list = (ListView) main.findViewById(R.id.miss_find_list);
        System.out.println("count " + list.getAdapter().getCount());
        for (int k = 0; k < 3; k++) {
        list.setSelection(list.getAdapter().getCount() - 1);
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20); }
        System.out.println("count " + list.getAdapter().getCount() + " toast " + ShadowToast.getTextOfLatestToast());
        }
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println(next + " " + next.getBundleExtra("bundle"));
    }
}
