package org.valtebex.warning.misschildren;

import org.valtebex.warning.AppTestSupport;
import org.valtebex.warning.AppTestSupport.User;

/** The alerts the lost-children lists sort and filter, published through the server stand-in as another user's phone would. */
public final class Seed {

    private Seed() {
    }

    /**
     * Publishes an alert for a new child born 2015-01-01, lost at losetime ("yyyy-MM-dd HH:mm") at
     * loseress, lat/lon; gives its wid.
     */
    public static String alert(User user, String name, String losetime, String loseress, double lat, double lon)
            throws Exception {
        return AppTestSupport.publishAlert(user, "name", name, "birth", "2015-01-01", "losetime", losetime,
                "loseress", loseress, "loselat", String.valueOf(lat), "loselon", String.valueOf(lon));
    }
}
