/*
 * Callbacks through which MessagePresenter reports load, detail, error and read results to the
 * message list screen.
 */
package org.valtebex.warning.setting;

import java.util.ArrayList;

import org.valtebex.Bean.Message;

public interface MessageView {

    void loadNewMessage(ArrayList<Message> list);
    void showMessageDetails(String wid,String type,String content);

    void loadMessageFaild();

    void loadMoreMessage(ArrayList<Message> list);

    void showNoMoreData();

    void showMessage(String message);

    void biaojisuccessful(int position);
}
