/*
 * Shows missing-child alerts for one place id and pages them in through its presenter. The initial
 * load and pull-to-refresh ask for page 1, the load-more footer asks for the next page, and item
 * clicks open an alert's details. The place id starts at "0". It changes when location resolves a
 * province, when location fails (back to "0"), or when an UpdateFragmentEvent arrives, and each
 * change reloads page 1. Location updates go straight to the presenter, which answers through
 * getLocationSucceed or getLocationFaild, and both stop further updates.
 */
package org.valtebex.warning.misschildren;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.loadmore.OnLoadMoreListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import java.util.ArrayList;

import org.valtebex.Adapter.MissChidrenAdapter;
import org.valtebex.Bean.Alert;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.ToastShow;
import org.valtebex.event.UpdateCityEvent;
import org.valtebex.event.UpdateFragmentEvent;
import org.valtebex.warning.AlertManger.AlertDetailInfoActivity;
import org.valtebex.warning.BaseFragment;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MissChildrenAddress extends BaseFragment implements
        MissChildrenAddressView, AdapterView.OnItemClickListener {

    private MissChildrenAddressPresenter presenter;
    private String TAG = MissChildrenAddress.class.getSimpleName();
    private View mview;
    private View nodata;
    private ListView MissByAddressList;
    private PtrClassicFrameLayout MissAddressFrame;
    private CCSERConfig config;
    private MissChidrenAdapter mAdapter;
    /**
     * Place id sent with each page request; the presenter reads it through getPid at request time.
     */
    private String pid = "0";
    private TencentLocationManager mLocationManager;

    public static MissChildrenAddress newInstance() {
        MissChildrenAddress fragment = new MissChildrenAddress();

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is built first because the listeners set up in onCreateView and the
        // location calls all go through it.
        presenter = new MissChildrenAddressPresenter(this, getContext());
        config = CCSERConfig.getInstance(CcserApplication.context);
        // Registered here and unregistered in onDestroy, so events still arrive while only the
        // view is destroyed.
        EventBus.getDefault().register(this);
        mLocationManager = TencentLocationManager.getInstance(getContext());
        // 设置定位返回的坐标类型
        mLocationManager.setCoordinateType(TencentLocationManager.COORDINATE_TYPE_GCJ02);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.d(TAG, "onCreatView");
        mview = inflater.inflate(R.layout.fragment_miss_address, container, false);
        MissByAddressList = (ListView) mview.findViewById(R.id.miss_address_list);
        nodata = mview.findViewById(R.id.address_nodata);
        MissByAddressList.setOnItemClickListener(this);
        MissAddressFrame = (PtrClassicFrameLayout) mview.findViewById(R.id.miss_address_frame);
        // header
        MissAddressFrame.setLastUpdateTimeRelateObject(this);
        // The first page is requested 100 ms later from the frame's message queue, not inside
        // onCreateView.
        MissAddressFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                presenter.doLoadMissingChildren(true);
            }
        }, 100);
        MissAddressFrame.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                presenter.doLoadMissingChildren(true);
            }
        });
        // footer
        MissAddressFrame.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void loadMore() {
                presenter.doLoadMissingChildren(false);
            }
        });
        return mview;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void loadNewMissingChildren(ArrayList<Alert> mList) {
        // Network callbacks can arrive after the fragment has left its activity; the guard skips
        // view work then.
        if (getContext() == null || isDetached()) return;
        MissAddressFrame.refreshComplete();
        // Load-more is re-enabled on each fresh load because showNoMoreData ends loading with no
        // more pages allowed.
        MissAddressFrame.setLoadMoreEnable(true);
        // An empty result hides the whole refresh frame and shows the no-data view instead.
        if (mList.size() == 0) {
            nodata.setVisibility(View.VISIBLE);
            MissAddressFrame.setVisibility(View.GONE);
        } else {
            nodata.setVisibility(View.GONE);
            MissAddressFrame.setVisibility(View.VISIBLE);
            // The adapter is built once per list view around the presenter's list. Later loads
            // clear or append to that same list, so notifyDataSetChanged is enough.
            if (mAdapter == null || MissByAddressList.getAdapter() == null) {
                mAdapter = new MissChidrenAdapter(getContext(), mList);
                MissByAddressList.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void loadMissingChilrenFaild() {
        // Ends the footer's loading state while still allowing more pages.
        MissAddressFrame.loadMoreComplete(true);
    }

    @Override
    public void loadMoreMissingChildren(ArrayList<Alert> mList) {
        if (getContext() == null || isDetached()) return;
        // The adapter already wraps the presenter's list, which the presenter has appended to, so
        // a refresh is enough. This relies on an adapter built by an earlier non-empty fresh load.
        mAdapter.notifyDataSetChanged();
        MissAddressFrame.loadMoreComplete(true);
    }

    @Override
    public void showNoMoreData() {
        if (getContext() == null || isDetached()) return;
        // false stops the footer from asking for pages until the next fresh load re-enables it.
        MissAddressFrame.loadMoreComplete(false);
        ToastShow.getInstance(getContext()).toastShow(getString(R.string.no_more_miss_children));
    }

    @Override
    public String getPid() {
        return pid;
    }

    @Override
    public void showMissingChildDetails(String wid, String name) {
        Intent intent = new Intent(getActivity(), AlertDetailInfoActivity.class);
        intent.putExtra("id", wid);
        intent.putExtra("name", name);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // When the position is at or past the end of its list, the presenter loads the next page
        // instead of opening details.
        presenter.doOpenMissingChildDetails(position);
    }

    @Override
    public void getLocationSucceed(String city, String pid) {
        EventBus.getDefault().post(new UpdateCityEvent(city));
        // pid must be set before the reload because the presenter reads it through getPid.
        this.pid = pid;
        presenter.doLoadMissingChildren(true);
        // Updates stop after the first answer, so each startLocation yields one place change.
        stopLocation();
    }

    @Override
    public void getLocationFaild() {
        // On failure the place is reset to "0" and the list reloads the same way as on success.
        EventBus.getDefault().post(new UpdateCityEvent("全国"));
        this.pid = "0";
        presenter.doLoadMissingChildren(true);
        stopLocation();
    }

    /**
     * 开始定位
     */
    public void startLocation() {
        TencentLocationRequest request = TencentLocationRequest.create();
        // Admin-area level asks the SDK for province data, which the presenter needs to resolve a
        // place id.
        request.setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA);
        // 定位间隔设置为3000，也就是3秒定位一次
        request.setInterval(3000);
        // The presenter is the listener, so fixes do not pass through this fragment until the
        // presenter calls back.
        mLocationManager.requestLocationUpdates(request, presenter);
    }

    /**
     * 终止定位
     */
    public void stopLocation() {
        mLocationManager.removeUpdates(presenter);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Hides the root view while the fragment is not the visible menu page; before onCreateView
        // there is no view to change.
        if (getView() != null) {
            getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventMainThread(UpdateFragmentEvent event) {
        // A place chosen elsewhere overrides the current pid and reloads page 1.
        pid = event.getmPid();
        presenter.doLoadMissingChildren(true);
    }
}
