/*
 * Shows missing-children alerts in a pull-to-refresh list and leaves loading to
 * MissChildrenTimePresenter. A pull, or the automatic refresh shortly after the view is created,
 * asks for the first page; reaching the bottom asks for the next. The presenter answers through
 * the MissChildrenTimeView callbacks, and each one first returns if the fragment has no context or
 * is detached, because the answer arrives asynchronously. Tapping a row asks the presenter for
 * that alert, which opens AlertDetailInfoActivity with its id and name.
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

import org.valtebex.Adapter.MissChidrenAdapter;
import org.valtebex.Bean.Alert;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.ToastShow;
import org.valtebex.warning.AlertManger.AlertDetailInfoActivity;
import org.valtebex.warning.BaseFragment;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;

public class MissChildrenTime extends BaseFragment implements MissChildrenTimeView, AdapterView.OnItemClickListener {
    private String TAG = "MissChildrenTime";
    private View mview;
    private MissChildrenTimePresenter mPresenter;
    private ListView MissByNameList;
    private MissChidrenAdapter mAdapter;
    private PtrClassicFrameLayout MissTimeFrame;
    private CCSERConfig config;
    public MissChildrenTime() {
        // Required empty public constructor
    }
    public static MissChildrenTime newInstance() {
        return new MissChildrenTime();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment, so the loaded list and page survive a recreated view.
        mPresenter = new MissChildrenTimePresenter(this,getContext());
        // Uses the application context, so it does not depend on an attached activity.
        config =CCSERConfig.getInstance(CcserApplication.context);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mview = inflater.inflate(R.layout.fragment_miss_by_time, container, false);
        MissByNameList = (ListView)mview.findViewById(R.id.miss_name_list);
        MissByNameList.setOnItemClickListener(this);
        MissTimeFrame = (PtrClassicFrameLayout) mview.findViewById(R.id.miss_time_frame);
        MissTimeFrame.setLastUpdateTimeRelateObject(this);
        // Starts the first load 100 ms later, through the same handler a pull uses.
        MissTimeFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                MissTimeFrame.autoRefresh();
            }
        }, 100);
        MissTimeFrame.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                mPresenter.doLoadMissingChildren(true);
            }
        });
        MissTimeFrame.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void loadMore() {
                mPresenter.doLoadMissingChildren(false);        }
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
        if (getContext() == null || isDetached())
            return;
        // A recreated view has a fresh ListView with no adapter, so the adapter is rebuilt.
        // Otherwise the presenter has refilled the same list object it passes on every call, and a
        // notify is enough.
        if (mAdapter == null || MissByNameList.getAdapter() == null){
            mAdapter = new MissChidrenAdapter(getContext(),mList);
            MissByNameList.setAdapter(mAdapter);
        }else {
            mAdapter.notifyDataSetChanged();
        }
        MissTimeFrame.refreshComplete();
        // Load-more is switched on only here, so mAdapter exists before loadMoreMissingChildren
        // can run.
        MissTimeFrame.setLoadMoreEnable(true);
    }

    @Override
    public void loadMissingChilrenFaild() {
        if (getContext() == null || isDetached())
            return;
        ToastShow.getInstance(getContext()).toastShow("加载失败,请检查您的网络状态");
        // true keeps load-more on so the user can retry; the presenter has not advanced its page.
        MissTimeFrame.loadMoreComplete(true);
    }

    @Override
    public void loadMoreMissingChildren(ArrayList<Alert> mList) {
        if (getContext() == null || isDetached())
            return;
        mAdapter.notifyDataSetChanged();
        MissTimeFrame.loadMoreComplete(true);
    }

    @Override
    public void showNoMoreData() {
        if (getContext() == null || isDetached())
            return;
        // A refresh can end here too (no data, or an answer that isn't JSON).
        MissTimeFrame.refreshComplete();
        // false turns load-more off until the next successful refresh turns it back on.
        MissTimeFrame.loadMoreComplete(false);
        ToastShow.getInstance(getContext()).toastShow(getString(R.string.no_more_miss_children));
    }

    @Override
    public void showMissingChildDetails(String wid,String name) {
        Intent mIntent = new Intent(getActivity(), AlertDetailInfoActivity.class);
        mIntent.putExtra("id", wid);
        mIntent.putExtra("name",name);
        startActivity(mIntent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions past the presenter's list make it load the next page instead of opening
        // details.
        mPresenter.doOpenMissingChildDetails(position);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public float getLatitude() {
        // Read at each request, so the latest saved location is sent.
        return config.getLatitude();
    }

    @Override
    public float getLongitude() {
        return config.getLongitude();
    }
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // switchContent turns menu visibility off on the tab it leaves without detaching it, so
        // hiding the view here keeps only the current tab drawn.
        if (getView() != null) {
            getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
        }
    }
}
