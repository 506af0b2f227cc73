/*
 * Keeps its own copy of one page of news items, so clearing or refilling the list passed in later
 * leaves this page as it was.
 */
package org.valtebex.warning.news;

import java.util.ArrayList;

import org.valtebex.Bean.News;

public class BaseNews {
    private ArrayList<News> mlist;

    public BaseNews(ArrayList<News> mlist) {
        this.mlist = new ArrayList<>();
        for (int i = 0; i < mlist.size(); i++) this.mlist.add(mlist.get(i));
    }

    public int getNum() {
        return mlist.size();
    }

    public News titleNew() {
        return mlist.get(0);
    }

    public News getNews(int position) {
        return mlist.get(position);
    }

}
