/*
 * Shows missing-child alerts near the device in a pull-to-refresh list that pages outward by
 * distance. A refresh, including the automatic one started soon after the view is built, first
 * requests a location. The first fix is stored, the presenter is switched to new-load mode and
 * asked for the nearest band, and location updates are stopped. Load-more switches the presenter
 * to load-more mode and asks for the next band. The presenter answers through the
 * MissChildrenDistanceView callbacks, which update the adapter and end the loading state, and it
 * reads the stored position back through getLatitude and getLongitude.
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
import org.valtebex.warning.AlertManger.AlertDetailInfoActivity;
import org.valtebex.warning.BaseFragment;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;

public class MissChildrenDistance extends BaseFragment implements MissChildrenDistanceView,
        AdapterView.OnItemClickListener, MissLocationView {

    private ListView MissByDistanceList;
    private PtrClassicFrameLayout MissDistanceFrame;
    private MissChidrenAdapter mAdapter;
    private MissChildrenDistancePresenter mPresenter;
    private View mview;
    private CCSERConfig config;
    private String TAG = "MissChildrenDistance";

    /**
     * Position of the last fix. Both stay 0 until getLocationSucceed runs, and the presenter reads
     * them when it builds each request.
     */
    private double mLatitude;
    private double mLongitude;

    private TencentLocationManager mLocationManager;
    /**
     * A new listener is made on each startLocation, and stopLocation removes whichever one was
     * made last.
     */
    private MissLocationPresenter mLocationPresenter;

    public static MissChildrenDistance newInstance() {
        MissChildrenDistance mcdFragment = new MissChildrenDistance();
        return mcdFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter keeps its own alert list for the whole life of this fragment, so it
        // survives the view being rebuilt.
        mPresenter = new MissChildrenDistancePresenter(this, getContext());
        config = CCSERConfig.getInstance(CcserApplication.context);
        mLocationManager = TencentLocationManager.getInstance(getContext());
        // Set before any request is made, so every latitude and longitude later sent to the
        // presenter uses GCJ-02 coordinates.
        mLocationManager.setCoordinateType(TencentLocationManager.COORDINATE_TYPE_GCJ02);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MyLog.d(TAG, "onCreatView");
        mview = inflater.inflate(R.layout.fragment_miss_by_distance,
                container, false);
        MissByDistanceList = (ListView) mview.findViewById(R.id.miss_distance_list);
        MissByDistanceList.setOnItemClickListener(this);
        MissDistanceFrame = (PtrClassicFrameLayout) mview.findViewById(R.id.miss_distance_frame);
        MissDistanceFrame.setLastUpdateTimeRelateObject(this);
        // Runs once, 100 ms after the view is built, and starts the first refresh through the
        // handler set below. No data is requested until a location arrives.
        MissDistanceFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                MissDistanceFrame.autoRefresh();
            }
        }, 100);
        MissDistanceFrame.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // a refresh first locates the device, loading starts once a position arrives
                startLocation();
            }
        });
        MissDistanceFrame.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // The flag must be set before the load, because the presenter's response callbacks
                // read it to choose between the load-more and new-load view methods.
                mPresenter.setFlag(false);
                mPresenter.doLoadMissingChildren(false);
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
        // Presenter callbacks arrive asynchronously and may come after the fragment has lost its
        // context, so they return without touching views.
        if (getContext() == null || isDetached()) {
            return;
        }
        // A rebuilt view has a fresh ListView with no adapter, so a new adapter is made even when
        // mAdapter survives. Otherwise the rows are only refreshed.
        if (mAdapter == null || MissByDistanceList.getAdapter() == null) {
            mAdapter = new MissChidrenAdapter(getContext(), mList);
            MissByDistanceList.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
        // Ends the pull-to-refresh state. Load-more is enabled only from here, so it cannot start
        // before a new load has answered.
        MissDistanceFrame.refreshComplete();
        MissDistanceFrame.setLoadMoreEnable(true);
    }

    @Override
    public void loadMissingChilrenFaild() {
        if (getContext() == null || isDetached()) {
            return;
        }
        // Passing false here, and true in loadMoreMissingChildren, tells the frame whether the
        // load-more ended with a page or without one.
        MissDistanceFrame.loadMoreComplete(false);
        ToastShow.getInstance(getContext()).toastShow(getString(R.string.no_more_miss_children));
    }

    @Override
    public void loadMoreMissingChildren(ArrayList<Alert> mList) {
        if (getContext() == null || isDetached()) {
            return;
        }
        // Only the adapter is notified, so new rows appear only if the adapter reads the same list
        // object that the presenter appended to.
        mAdapter.notifyDataSetChanged();
        MissDistanceFrame.loadMoreComplete(true);
    }

    @Override
    public void showNoMoreData() {
        if (getContext() == null || isDetached()) {
            return;
        }
        MissDistanceFrame.loadMoreComplete(false);
        ToastShow.getInstance(getContext()).toastShow(getString(R.string.no_more_miss_children));
    }

    @Override
    public void showMissingChildDetails(String widString, String nameString) {
        // The detail screen receives the alert's wid under "id" and its name under "name".
        Intent ToMissChilrenDetail = new Intent(getActivity(), AlertDetailInfoActivity.class);
        ToMissChilrenDetail.putExtra("id", widString);
        ToMissChilrenDetail.putExtra("name", nameString);
        startActivity(ToMissChilrenDetail);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only the row position is passed on. The presenter maps it to an alert, or loads the next
        // band when the position is past the end of its list.
        mPresenter.doOpenMissingChildDetails(position);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Location updates are removed here as well, in case no fix arrived before the fragment
        // was destroyed.
        stopLocation();
    }

    @Override
    public double getLatitude() {
        return mLatitude;
    }

    @Override
    public double getLongitude() {
        return mLongitude;
    }

    @Override
    public void getLocationSucceed(double latitude, double longitude, String address) {
        this.mLatitude = latitude;
        this.mLongitude = longitude;

        // A fix means a fresh search from the nearest band, so the presenter is put in new-load
        // mode before loading.
        mPresenter.setFlag(true);
        mPresenter.doLoadMissingChildren(true);

        // Stopping after the first fix keeps one refresh to one load. With the 3000 ms interval,
        // later fixes would otherwise reload the list repeatedly.
        stopLocation();
    }

    @Override
    public void getLocationFaild() {

    }

    /**
     * Asks for administrative-area-level fixes every 3000 ms, delivered to a new
     * MissLocationPresenter that calls back getLocationSucceed or getLocationFaild.
     */
    public void startLocation() {
        TencentLocationRequest request = TencentLocationRequest.create();
        request.setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA);
        request.setInterval(3000);

        mLocationPresenter = new MissLocationPresenter(this);
        mLocationManager.requestLocationUpdates(request, mLocationPresenter);
    }

    public void stopLocation() {
        mLocationManager.removeUpdates(mLocationPresenter);
    }

    /**
     * Hides the whole root view whenever the fragment's menu is made invisible, and shows it again
     * when the menu becomes visible.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (this.getView() != null)
            this.getView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

}
