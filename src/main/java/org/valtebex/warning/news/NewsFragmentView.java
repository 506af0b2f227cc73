/*
 * Callbacks the news presenter uses to hand loaded pages and load outcomes back to the news list
 * view.
 */
package org.valtebex.warning.news;

import java.util.ArrayList;

import org.valtebex.Bean.News;

public interface NewsFragmentView {
    void LoadSuccessed(ArrayList<News> Newslist);

    void LoadMoreSuccessed(ArrayList<News> NewsList);

    void showNoMore();

    void showError();
}
