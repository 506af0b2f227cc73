// Stand-in for the chanven pull-to-refresh library (com.chanven.lib.cptr): a FrameLayout around a
// list. Pulling the list down from its top past the header's height, or autoRefresh(), starts a
// refresh (the handler's onRefreshBegin) until refreshComplete(). When load-more is enabled, the
// list reaching its end asks the OnLoadMoreListener for more until loadMoreComplete(hasMore).
package com.chanven.lib.cptr;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.chanven.lib.cptr.loadmore.OnLoadMoreListener;

public class PtrFrameLayout extends FrameLayout {
    private final TextView header;
    private final int headerHeight;
    private final int touchSlop;
    private PtrHandler handler;
    private OnLoadMoreListener loadMoreListener;
    private boolean refreshing;
    private boolean loadMoreEnabled;
    private boolean loadingMore;
    private boolean hasMore = true;
    private float downY;
    private boolean pulling;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerHeight = Math.round(48 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setTextColor(Color.DKGRAY);
        header.setVisibility(View.GONE);
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight, Gravity.TOP));
    }

    public void setPtrHandler(PtrHandler handler) {
        this.handler = handler;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        watchList();
    }

    public void setLoadMoreEnable(boolean enable) {
        loadMoreEnabled = enable;
        watchList();
    }

    public void autoRefresh() {
        beginRefresh();
    }

    public void refreshComplete() {
        refreshing = false;
        header.setVisibility(View.GONE);
        View content = getContent();
        if (content != null) {
            content.setTranslationY(0);
        }
    }

    public void loadMoreComplete(boolean hasMore) {
        loadingMore = false;
        this.hasMore = hasMore;
    }

    private void beginRefresh() {
        if (refreshing || handler == null) {
            return;
        }
        refreshing = true;
        hasMore = true;
        header.setText("正在刷新…");
        header.setVisibility(View.VISIBLE);
        View content = getContent();
        if (content != null) {
            content.setTranslationY(headerHeight);
        }
        handler.onRefreshBegin(this);
    }

    /** The child the frame wraps: the first one after the header. */
    private View getContent() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                View content = getContent();
                pulling = !refreshing && handler != null && content != null && event.getY() - downY > touchSlop
                        && handler.checkCanDoRefresh(this, content);
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View content = getContent();
        if (!pulling || content == null) {
            return super.onTouchEvent(event);
        }
        // The finger's travel is halved here, and a refresh starts once the shifted content
        // reaches the fixed 48 dp header height. The library's defaults instead divide the travel
        // by a resistance of 1.7 and need 1.2 times the header's own height.
        float offset = Math.max(0, (event.getY() - downY) / 2);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                content.setTranslationY(offset);
                header.setText(offset >= headerHeight ? "松开刷新" : "下拉刷新");
                header.setVisibility(View.VISIBLE);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                if (offset >= headerHeight && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    beginRefresh();
                } else {
                    refreshComplete();
                }
                break;
        }
        return true;
    }

    /** Listens to the first list inside the frame for its end. */
    private void watchList() {
        AbsListView list = findList(this);
        if (list == null) {
            return;
        }
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && loadMoreEnabled
                        && hasMore && !loadingMore && !refreshing && loadMoreListener != null) {
                    loadingMore = true;
                    loadMoreListener.loadMore();
                }
            }
        });
    }

    private static AbsListView findList(View view) {
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
