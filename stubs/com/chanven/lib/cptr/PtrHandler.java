// Stand-in for the chanven pull-to-refresh library (com.chanven.lib.cptr): decides whether a pull
// may refresh, and does the refresh.
package com.chanven.lib.cptr;

import android.view.View;

public interface PtrHandler {
    boolean checkCanDoRefresh(PtrFrameLayout frame, View content);

    void onRefreshBegin(PtrFrameLayout frame);
}
