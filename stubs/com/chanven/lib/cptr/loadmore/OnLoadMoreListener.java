// Stand-in for the chanven pull-to-refresh library (com.chanven.lib.cptr.loadmore): asked for the
// next page when the list reaches its end.
package com.chanven.lib.cptr.loadmore;

public interface OnLoadMoreListener {
    void loadMore();
}
