/*
 * Shows the news list with pull-to-refresh and load-more, driving a NewsFragmentPresenter and
 * receiving its results through NewsFragmentView. A pull, or the automatic one shortly after the
 * view is created, calls initdata(true); reaching the end calls initdata(false). Each loaded page
 * becomes one BaseNews in mlist, which the NewsAdapter renders; a refresh replaces all pages and a
 * load-more appends one.
 */
package org.valtebex.warning.news;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.loadmore.OnLoadMoreListener;

import java.util.ArrayList;

import org.valtebex.Adapter.NewsAdapter;
import org.valtebex.Bean.News;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.ToastShow;
import org.valtebex.warning.BaseFragment;
import org.valtebex.warning.R;

public class NewsCcserFragment extends BaseFragment implements NewsFragmentView {
    private ListView mListView;
    private String TAG = "NewsCcserFragment";
    /**
     * One entry per loaded page, in order; the adapter is built over this same list, so changes
     * only need notifyDataSetChanged.
     */
    private ArrayList<BaseNews> mlist = new ArrayList<>();
    private ArrayList<News> newslist = new ArrayList<>();
    private NewsFragmentPresenter mPresenter;
    private NewsAdapter mAdapter;
    private PtrClassicFrameLayout newFrame;

    public NewsCcserFragment() {
    }

    public static NewsCcserFragment newInstance() {
        NewsCcserFragment fragment = new NewsCcserFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获取数据
        mPresenter = new NewsFragmentPresenter(this, getActivity());

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ccser_news, container, false);
        mListView = (ListView) view.findViewById(R.id.m_listView);
        newFrame = (PtrClassicFrameLayout) view.findViewById(R.id.new_frame);
        // When the view is recreated the adapter from earlier loads is reattached, so old pages
        // show until the automatic refresh replaces them.
        if (mAdapter != null) {
            mListView.setAdapter(mAdapter);
        }
        MyLog.d(TAG, "onCreateview");
        newFrame.setLastUpdateTimeRelateObject(this);
        // Runs 100 ms after the view is created; autoRefresh starts the pull animation and calls
        // onRefreshBegin below.
        newFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                MyLog.d(TAG, "开始获取新闻");
                newFrame.autoRefresh();
            }
        }, 100);
        newFrame.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {

                mPresenter.initdata(true);

            }
        });
        newFrame.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void loadMore() {
                mPresenter.initdata(false);
            }
        });

        return view;
    }


    @Override
    public void LoadSuccessed(ArrayList<News> Newslist) {
        // Results can arrive after the fragment has left its activity; creating the adapter then
        // would have no context.
        if (getActivity() == null || isDetached()) return;
        mlist.clear();
        // The presenter reuses its list for every request, so BaseNews copies it here; clearing
        // first leaves this page as the only entry.
        mlist.add(new BaseNews(Newslist));
        newFrame.refreshComplete();
        // Load-more is switched on here and in showError, that is, after a refresh finishes either
        // way.
        newFrame.setLoadMoreEnable(true);
        if (mAdapter == null) {
            mAdapter = new NewsAdapter(getActivity(), mlist);
            mListView.setAdapter(mAdapter);

        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint()) {
            MyLog.w(TAG, "onResume");
        } else {
            MyLog.w(TAG, "onPause");
        }
    }




    @Override
    public void LoadMoreSuccessed(ArrayList<News> NewsList) {
        if (getActivity() == null || isDetached()) return;
        mlist.add(new BaseNews(NewsList));
        // true tells the frame that further pages may follow.
        newFrame.loadMoreComplete(true);
        if (mAdapter == null) {
            mAdapter = new NewsAdapter(getActivity(), mlist);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void showNoMore() {
        // false marks the end of the list in the frame.
        newFrame.loadMoreComplete(false);
        ToastShow.getInstance(getActivity()).toastShow(getString(R.string.no_more_miss_news));
    }

    @Override
    public void showError() {
        // Called on any failed request, refresh or load-more; stopping the refresh animation and
        // keeping load-more on lets the user try again.
        newFrame.refreshComplete();
        newFrame.setLoadMoreEnable(true);
    }
}
