/*
 * Contract the alert-detail presenter relies on. It reads wid, ctype and the mend text through the
 * getters, and reports request results, clue lists, login need and errors through the other
 * methods.
 */
package org.valtebex.warning.AlertManger;

import java.util.ArrayList;

import org.valtebex.Bean.AlertDetial;
import org.valtebex.Bean.Clue;

public interface AlertDetialView {
    void start();

    void stop();

    void reply(String uid, String name);


    String getctype();

    void getAlertDetiaSuccessed(AlertDetial alertDetial);

    void getAlertDetiaFailde();

    String getMend();

    void FollowFinish(String status);

    void FollowFailed();

    void updatesuccessed();

    void ShowSomeError(String msg);

    void LoadMoreClueList(ArrayList<Clue> list);

    void LoadNewClueList(ArrayList<Clue> list);

    void ShowNoMoreClue();

    String getWid();

    void nologin();

    void closeAlertSuccessed();

}
