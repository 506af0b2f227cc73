/*
 * Shows alerts of children who have been found, in a pull-to-refresh list paged by page number. A
 * refresh, including the automatic one started soon after the view is built, asks the presenter
 * for page 1, and load-more asks for the next page. The presenter answers through the
 * MissChildrenFindView callbacks, which update the adapter and end the loading state. Tapping a
 * row either opens the detail screen for that alert or, past the end of the list, loads more.
 */
package org.valtebex.warning.misschildren;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.loadmore.OnLoadMoreListener;

import java.util.ArrayList;

import org.valtebex.Adapter.FindMissChildrenAdapter;
import org.valtebex.Bean.Alert;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.ToastShow;
import org.valtebex.warning.AlertManger.FindAlertDetialActivity;
import org.valtebex.warning.BaseFragment;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;

public class MissChildrenFind extends BaseFragment implements MissChildrenFindView,
        AdapterView.OnItemClickListener {

    private ListView MissByNameList;
    private PtrClassicFrameLayout MissTimeFrame;
    private FindMissChildrenAdapter mAdapter;
    private MissChildrenFindPresenter mPresenter;
    private View mview;
    private CCSERConfig config;
    private String TAG = "MissChildrenTime";

    public static MissChildrenTime newInstance() {
        MissChildrenTime mcfFragment = new MissChildrenTime();
        return mcfFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter keeps the alert list for the whole life of this fragment, so it survives
        // the view being rebuilt.
        mPresenter = new MissChildrenFindPresenter(this, getContext());
        config = CCSERConfig.getInstance(CcserApplication.context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mview = inflater.inflate(R.layout.fragment_miss_hava_find,
                container, false);
        MissByNameList = (ListView) mview.findViewById(R.id.miss_find_list);
        MissByNameList.setOnItemClickListener(this);
        MissTimeFrame = (PtrClassicFrameLayout) mview.findViewById(R.id.miss_find_frame);
        MissTimeFrame.setLastUpdateTimeRelateObject(this);
        // Runs once, 100 ms after the view is built, and starts the first page load through the
        // handler set below.
        MissTimeFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                MissTimeFrame.autoRefresh();
            }
        }, 100);
        MissTimeFrame.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // No location is needed, so the load starts at once. isNew is passed straight
                // through, and this presenter keeps no separate flag.
                mPresenter.doLoadMissingChildren(true);
            }
        });
        MissTimeFrame.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void loadMore() {
                mPresenter.doLoadMissingChildren(false);
            }
        });

        return mview;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void loadNewMissingChildren(ArrayList<Alert> mList) {
        // Presenter callbacks arrive asynchronously and may come after the fragment has lost its
        // context, so they return without touching views.
        if (getContext() == null || isDetached()) {
            return;
        }
        // A rebuilt view has a fresh ListView with no adapter, so a new adapter is made even when
        // mAdapter survives.
        if (mAdapter == null || MissByNameList.getAdapter() == null) {
            mAdapter = new FindMissChildrenAdapter(getContext(), mList);
            MissByNameList.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
        // Ends the pull-to-refresh state. Load-more becomes possible only after this first answer.
        MissTimeFrame.refreshComplete();
        MissTimeFrame.setLoadMoreEnable(true);
    }

    @Override
    public void loadMissingChilrenFaild() {
        MissTimeFrame.loadMoreComplete(true);
    }

    @Override
    public void loadMoreMissingChildren(ArrayList<Alert> mList) {
        if (getContext() == null || isDetached()) {
            return;
        }
        // Only the adapter is notified, so new rows appear only if the adapter reads the same list
        // object that the presenter appended to.
        mAdapter.notifyDataSetChanged();
        MissTimeFrame.loadMoreComplete(true);
    }

    @Override
    public void showNoMoreData() {
        if (getContext() == null || isDetached()) {
            return;
        }
        MissTimeFrame.loadMoreComplete(false);
        ToastShow.getInstance(getContext()).toastShow("没有更多儿童了");
    }

    @Override
    public void showMissingChildDetails(String widString, String nameString) {
        Intent ToMissChilrenDetail = new Intent(getActivity(), FindAlertDetialActivity.class);
        // The alert's wid travels inside a nested Bundle stored under "bundle". The name argument
        // is not passed on.
        Bundle bundle = new Bundle();
        bundle.putString("wid", widString);
        ToMissChilrenDetail.putExtra("bundle",bundle);
        startActivity(ToMissChilrenDetail);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        mPresenter.doOpenMissingChildDetails(position);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // Hides the whole root view whenever the fragment's menu is made invisible, and shows it
        // again when the menu becomes visible.
        if (this.getView() != null)
            this.getView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
