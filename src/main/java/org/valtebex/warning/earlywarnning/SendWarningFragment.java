/*
 * Shows a map centred on the device location, draws count markers for map points and markers for
 * missing-child records, and starts the send-alert flow from a button. Location updates go to the
 * presenter as listener, and the fragment's view callbacks (getLocationSucceed, getProtect,
 * getChildren, getChildrenNum, getSuceseedNum) receive the results. Each finished camera move
 * cancels requests tagged "protect" and calls ChoseZoom, which asks the presenter for points at
 * the zoom level minus one. getProtect merges each reply into protectlist and insertlist, and
 * AddMarket draws insertlist and then empties it. markerList and markerchildren track drawn
 * markers so delete and deleteChlidren can remove them, while the static mapView and
 * mCustMapFragment are shared across instances and cleared in onDestroy.
 */
package org.valtebex.warning.earlywarnning;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.Projection;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.valtebex.Bean.LinLatCount;
import org.valtebex.Bean.MissChid;
import org.valtebex.ClusterItem.MyLatlonCluster;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.event.LocationEvent;
import org.valtebex.view.CircleView;
import org.valtebex.warning.AlertManger.AlertDetailInfoActivity;
import org.valtebex.warning.AlertManger.SendNewAlertActivity;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.ChildrenArchive.ChildrenArchivesListActivity;
import org.valtebex.warning.R;
import org.valtebex.warning.person.RealNameAcitivity;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SendWarningFragment extends Fragment implements SendWarnningFragmentView, View.OnClickListener {
    /**
     * Single shared instance returned by newInstance; onDestroy sets it back to null so the next
     * call builds a new fragment.
     */
    private static SendWarningFragment mCustMapFragment;
    private TencentLocationManager mLocationManager;
    /**
     * Static, so it outlives any one view; onCreateView replaces it with each new layout's map and
     * onDestroy destroys and nulls it.
     */
    public static MapView mapView;
    private TencentMap tencentMap;
    private ImageView ceterIcon;
    private CCSERConfig ccserConfig;
    private Projection projection;
    private SendWarnningFragmentPresenter presenter;
    private ImageView return_back;
    private double mlat;
    private double mlon;
    /**
     * Request code passed to startActivityForResult when the login screen is opened.
     */
    private int LOGIN_REQUEST_CODE = 0x1001;
    private Button SendAlert;
    private String TAG = "SendWarningFragment";
    private TextView level;
    /**
     * Last zoom seen, compared in onCameraChangeFinish to tell a pan from a zoom in or out; the
     * return button resets it to 15.
     */
    private float curzoom = 15;
    /**
     * Level string of the count markers now drawn; getProtect clears everything when a reply
     * arrives for another level, and the empty string means nothing is drawn yet.
     */
    private String curarea = "";
    /**
     * Every point drawn at the curarea level; uniqueness depends on the equality LinLatCount
     * defines.
     */
    HashSet<LinLatCount> protectlist = new HashSet<>();
    public ArrayList<Marker> markerList = new ArrayList<>();
    public ArrayList<MissChid> childrenList = new ArrayList<>();
    /**
     * Points added since the last draw; AddMarket and ChangeMarket empty it when done.
     */
    public HashSet<LinLatCount> insertlist = new HashSet<>();
    public ArrayList<Marker> markerchildren = new ArrayList<>();
    /**
     * Cluster representatives built by ChangeMarket and consumed, then cleared, by
     * AddClusterMarket.
     */
    public ArrayList<LinLatCount> mlist = new ArrayList<>();
    private LatLng latLng;
    /**
     * Created with the Looper of the thread that constructs the fragment; level "3" markers are
     * posted through it.
     */
    private Handler mHanler = new Handler();
    private TextView ccser_num, ccser_time;
    private LinearLayout suceedtitle;

    /**
     * synchronized so concurrent callers cannot create two instances; the same fragment is
     * returned until onDestroy clears the field.
     */
    public static synchronized SendWarningFragment newInstance(Context context) {
        if (mCustMapFragment == null) {
            mCustMapFragment = new SendWarningFragment();
        }
        return mCustMapFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_test, container, false);

        // mapView is static. Each newly inflated layout's map replaces the previous one, which is
        // destroyed, and markers tracked on the old map are forgotten so they are drawn again.
        MapView newMapView = (MapView) view.findViewById(R.id.map);
        if (mapView != newMapView) {
            if (mapView != null) {
                mapView.onDestroy();
            }
            markerList.clear();
            markerchildren.clear();
            childrenList.clear();
            curarea = "";
            mapView = newMapView;
            mapView.onResume();
        }
        // Fetched once per view; getlatspan, getlonspan, getNorthEast, getSouthWest and
        // ChangeMarket all read this projection.
        projection = mapView.getProjection();
        SendAlert = (Button) view.findViewById(R.id.send_button);
        SendAlert.setOnClickListener(this);
        ceterIcon = (ImageView) view.findViewById(R.id.cetericon);
        ceterIcon.setOnClickListener(this);
        tencentMap = mapView.getMap();
        tencentMap.setZoom(16);
        ccserConfig = CCSERConfig.getInstance(CcserApplication.context);
        return_back = (ImageView) view.findViewById(R.id.return_weizhi);
        level = (TextView) view.findViewById(R.id.jibie);
        ccser_num = (TextView) view.findViewById(R.id.ccser_num);
        ccser_time = (TextView) view.findViewById(R.id.ccser_time);
        suceedtitle = (LinearLayout) view.findViewById(R.id.suceedtitle);
        // presenter is built in onCreate, which runs before onCreateView, so it is set by this
        // point.
        presenter.getChildNum();
        return_back.setOnClickListener(this);
        MyLog.d("zyp", "request location");
        // Updates keep arriving until getLocationSucceed calls stopLocation after the first fix.
        startLocation();


        tencentMap.setOnMarkerClickListener(new TencentMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Every marker here gets a String tag: "protect" shows a toast with the count held
                // in the title, "child" opens the detail screen with the record id from the title,
                // and "" (level 3 markers) matches no case.
                switch ((String) marker.getTag()) {
                    case "protect":
                        ToastShow.getInstance(getActivity()).toastShow("此处有" + marker.getTitle() + "位守护者");
                        break;
                    case "child":
                        Intent intent = new Intent(getActivity(), AlertDetailInfoActivity.class);
                        intent.putExtra("id", marker.getTitle());
                        startActivity(intent);
                        break;
                }
                return false;
            }
        });

        tencentMap.setOnMapCameraChangeListener(new TencentMap.OnMapCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // Requests tagged "protect" from an earlier camera position are cancelled before a
                // new one is sent.
                OkHttpClientManager.cancelTag("protect");
                if (cameraPosition.getZoom() == curzoom) {
                    MyLog.d(TAG, "地图平移");
                } else if (cameraPosition.getZoom() > curzoom) {
                    MyLog.d(TAG, "地图放大");
                } else {
                    MyLog.d(TAG, "地图缩小");
                }
                curzoom = cameraPosition.getZoom();
                level.setText("缩放级别：" + curzoom);
                // The zoom is truncated, so a zoom of 15.6 becomes 15 and requests level "14".
                ChoseZoom((int) cameraPosition.getZoom());
            }
        });

        return view;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Registered here and unregistered in onDestroy; a posted LocationEvent restarts location
        // updates.
        EventBus.getDefault().register(this);
        /**
         * 初始化定位SDK
         */
        mLocationManager = TencentLocationManager.getInstance(getContext());
        //设置坐标系类型
        mLocationManager.setCoordinateType(TencentLocationManager.COORDINATE_TYPE_GCJ02);
        presenter = new SendWarnningFragmentPresenter(this, getActivity());
    }

    /**
     * Lazily fetches the map from the static mapView, which must be non-null here.
     */
    public TencentMap getMap() {
        if (tencentMap == null) {
            tencentMap = mapView.getMap();
        }
        return tencentMap;
    }

    /**
     * Zoom 4 or lower removes child markers and requests no points; 5 to 9 redraws child markers
     * from childrenList if none are shown and then requests points; 10 and up only requests
     * points. The level sent is zoom minus one, e.g. 12 sends "11", and the current map centre is
     * stored in latLng as the query point.
     */
    public void ChoseZoom(int level) {
        latLng = tencentMap.getMapCenter();
        if (level <= 4) {
            deleteChlidren();
        } else if (level < 10) {
            if (markerchildren.size() == 0) {
                MarketChildren();
            }
            presenter.getprotect(latLng, "" + (level - 1));
        } else if (level < 15) {
            presenter.getprotect(latLng, "" + (level - 1));
        } else {
            presenter.getprotect(latLng, "" + (level - 1));
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisibility) {
        super.setMenuVisibility(menuVisibility);
        if (this.getView() != null) {
            this.getView().setVisibility(menuVisibility ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void getLocationSucceed(double mlat, double mlon, String s) {
        MyLog.d(TAG, "get location success");
        this.mlat = mlat;
        this.mlon = mlon;
        if (tencentMap == null) {
            getMap();
        }
        LatLng cus = new LatLng(mlat, mlon);
        tencentMap.setCenter(cus);
        ccserConfig.saveLatitude((float) mlat);
        ccserConfig.saveLongitude((float) mlon);
        stopLocation();
    }

    @Override
    public void getLocationFaild() {

    }

    @Override
    public void getChildrenNum(String num) {
        // "more" opens the archive list with ChArchives set to "2", "no" opens the new-alert
        // screen, and any other value does nothing.
        switch (num) {
            case "more":
                Intent intent = new Intent();
                intent.putExtra("ChArchives", "2");
                intent.setClass(getActivity(), ChildrenArchivesListActivity.class);
                startActivity(intent);
                break;
            case "no":
                intent = new Intent();
                intent.setClass(getActivity(), SendNewAlertActivity.class);
                startActivity(intent);
        }
    }

    @Override
    public int getlatspan() {
        return projection.getLatitudeSpan();
    }

    @Override
    public int getlonspan() {
        return projection.getLongitudeSpan();
    }

    @Override
    public LatLng getNorthEast() {
        return projection.getVisibleRegion().getLatLngBounds().getNortheast();
    }

    @Override
    public LatLng getSouthWest() {
        return projection.getVisibleRegion().getLatLngBounds().getSouthwest();
    }

    /**
     * If the level differs from curarea, all count markers and protectlist are cleared first. Each
     * point not already in protectlist is added to both sets, so AddMarket draws only new points;
     * for example, a same-level reply of three points, two already shown, adds one marker. Child
     * records are fetched only while childrenList is empty, and curarea is updated last so the
     * next reply compares against this one.
     */
    @Override
    public void getProtect(ArrayList<LinLatCount> lists, String level) {
        // 如果不是同级别,就清楚之前画过的标记
        if (curarea.equals(level) == false) {
            delete();
            protectlist.clear();
            flag = false;
        } else {
            flag = true;
        }
        for (LinLatCount pool : lists) {
            if (protectlist.contains(pool) == false) {// 确保每个点唯一
                // A point reported with a count of 0 is displayed as 1.
                if (pool.getCount() == 0) {
                    pool.setCount(1);
                }
                protectlist.add(pool);
                insertlist.add(pool);
            }
        }

        AddMarket(level);
        if (childrenList.size() == 0) {
            presenter.getMissChildren();
        }
        curarea = level;
    }

    /**
     * Set by getProtect: true when the latest reply had the same level as the previous one.
     */
    private boolean flag;

    @Override
    public void getChildren(ArrayList<MissChid> objs) {
        for (MissChid obj : objs) {
            childrenList.add(obj);
            Marker marker = tencentMap.addMarker(new MarkerOptions().
                    position(new LatLng(Double.parseDouble(obj.getLoselat()), Double.parseDouble(obj.getLoselon())))
                    .tag("child")
                    .title(obj.getWid()).alpha(1));
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.btn_zoushiertong_n));
            markerchildren.add(marker);
        }
    }

    @Override
    public void getSuceseedNum(String num) {
        // Fills the banner with today's date text and the count, then makes it visible.
        ccser_time.setText(getStringDate());
        ccser_num.setText(num);
        suceedtitle.setVisibility(View.VISIBLE);
    }

    /**
     * Runs ChangeMarket in the background, then AddClusterMarket in onPostExecute with the level passed
     * as the first parameter.
     */
    class MyAsynzTask extends AsyncTask<String, Long, String> {

        /**
         * params must hold at least one element, the level, which is handed to onPostExecute.
         */
        @Override
        protected String doInBackground(final String... params) {
            ChangeMarket();
            return params[0];
        }

        @Override
        protected void onPostExecute(String s) {
            AddClusterMarket(s);
        }
    }


    /**
     * Level "3" gives an icon marker posted through the handler with an empty tag, a count of 10
     * or more gives a CircleView, and anything lower gives a text view; counts 12 and 7 therefore
     * get a circle and a text label. Both views are inflated for every point. Afterwards setTop
     * lifts child markers above the new ones, and insertlist is cleared so the next reply draws
     * only its own new points.
     */
    private void AddMarket(final String level) {
        MyLog.d("插入标记的数量=", "" + insertlist.size());
        if (insertlist.size() == 0) {
            return;
        }
        for (final LinLatCount p : insertlist) {
            final CircleView marketView = (CircleView) View.inflate(getActivity(), R.layout.market_layout, null);
            marketView.setNotifiText(p.getCount());
            marketView.setBackgroundColor(getResources().getColor(R.color.primary));
            final TextView two = (TextView) View.inflate(getActivity(), R.layout.market_layout_two, null);
            if (level.equals("3")) {
                // The runnable holds its own final point, so clearing insertlist afterwards does
                // not affect it; any failure while adding is caught and logged.
                mHanler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Marker marker = tencentMap.addMarker(new MarkerOptions().
                                    position(new LatLng(Double.parseDouble(p.getLat()), Double.parseDouble(p.getLon()))).tag("")
                                    .title("" + p.getCount()));
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ico_shouhuzhe3));
                            markerList.add(marker);
                        } catch (Exception e) {
                            e.printStackTrace();
                            MyLog.e("添加标记失败",e.getMessage());
                        }
                    }
                });
            } else if (p.getCount() >= 10) {
                Marker marker = tencentMap.addMarker(new MarkerOptions().
                        position(new LatLng(Double.parseDouble(p.getLat()), Double.parseDouble(p.getLon()))).tag("protect")
                        .title("" + p.getCount()));
                marker.setMarkerView(marketView);
                markerList.add(marker);
            } else {
                two.setText("" + p.getCount());
                Marker marker = tencentMap.addMarker(new MarkerOptions().
                        position(new LatLng(Double.parseDouble(p.getLat()), Double.parseDouble(p.getLon()))).tag("protect")
                        .title("" + p.getCount()));
                marker.setMarkerView(two);
                markerList.add(marker);
            }
        }
        setTop();
        insertlist.clear();
    }

    public void startLocation() {
        /**
         *  创建 TencentLocationRequest 类，定位间隔为3秒
         */

        TencentLocationRequest request = TencentLocationRequest.create();
        // Administrative-area detail, requested every 3000 ms.
        request.setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA);
        request.setInterval(3000);
        MyLog.d("zyp", "request location!!!!");
        // The same presenter object must be passed to removeUpdates for stopLocation to cancel
        // these updates.
        mLocationManager.requestLocationUpdates(request, presenter);
    }

    public void stopLocation() {
        mLocationManager.removeUpdates(presenter);
    }

    public void delete() {
        MyLog.d(TAG, "清除所有的标记");
        // Only count markers are removed; child markers in markerchildren stay on the map.
        tencentMap.clearCache();
        for (final Marker marker : markerList) {
            marker.remove();
        }
        markerList.clear();
    }

    /**
     * childrenList is kept, so MarketChildren can redraw these markers later without a new
     * request.
     */
    public void deleteChlidren() {
        for (final Marker marker : markerchildren) {
            marker.remove();
        }
        markerchildren.clear();
    }

    /**
     * Redraws child markers from the cached records and raises each above the count markers.
     */
    public void MarketChildren() {
        for (MissChid obj : childrenList) {
            Marker marker = tencentMap.addMarker(new MarkerOptions().
                    position(new LatLng(Double.parseDouble(obj.getLoselat()), Double.parseDouble(obj.getLoselon())))
                    .tag("child")
                    .title(obj.getWid()));
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.btn_zoushiertong_n));
            marker.set2Top();
            markerchildren.add(marker);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Recentres on the last fix at zoom 15 and requests level "14" directly, following the
            // zoom-minus-one rule used in ChoseZoom.
            case R.id.return_weizhi:
                MyLog.d(TAG, "latitude:" + mlat + ", longtitude:" + mlon);
                LatLng cus = new LatLng(mlat, mlon);
                tencentMap.setCenter(cus);
                tencentMap.setZoom(15);
                curzoom = 15;
                presenter.getprotect(new LatLng(mlat, mlon), "14");
                break;
            // Recentres on the last fix while keeping the current zoom, truncated to an int.
            case R.id.cetericon:
                cus = new LatLng(mlat, mlon);
                tencentMap.setCenter(cus);
                tencentMap.setZoom((int) curzoom);
                break;
            // Not logged in opens the login screen through an implicit action, and logged in but
            // not verified asks whether to go to verification. Otherwise the presenter is asked
            // for the children count.
            case R.id.send_button:
                boolean isLogin = ccserConfig.getIsLogin();
                boolean isAuthed = ccserConfig.getIsAuthed();
                if (!isLogin) {
                    Intent intent = new Intent("org.ccser.warning.login");
                    startActivityForResult(intent, LOGIN_REQUEST_CODE);
                } else {
                    if (!isAuthed) {
                        new AlertDialog.Builder(getActivity()).setTitle("提示")
                                .setMessage("您的账号尚未认证，现在去认证吗？")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        //新建一个显式Intent,Param1:上下文，Param2:定义Intent的目标组件（在AndroidManifest定义的Activity）
                                        Intent intent = new Intent(getActivity(), RealNameAcitivity.class);
                                        //执行Intent
                                        startActivity(intent);
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                        }).show();
                    } else {
                        presenter.getChildrenNum();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onEventMainThread(LocationEvent event) {//定义处理接收的方法
        startLocation();
    }

    @Override
    public void onStop() {
        super.onStop();
        // mapView is static, so this forwards onStop to whatever map is currently shared.
        mapView.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    public void onDestroy() {
        // Location updates stop before the map is destroyed. The statics are nulled so newInstance
        // builds a fresh fragment and getMap must refetch.
        super.onDestroy();
        stopLocation();
        mapView.onDestroy();
        mapView = null;
        tencentMap = null;
        mCustMapFragment = null;
        EventBus.getDefault().unregister(this);//反注册EventBus
    }

    public void setTop() {
        // Keeps child markers drawn above count markers added after them.
        for (Marker marker : markerchildren) {
            marker.set2Top();
        }
    }

    /**
     * Returns a prefix string containing today's date as year, month and day, in the default time
     * zone; getSuceseedNum shows it in the banner.
     */
    public String getStringDate() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");
        String dateString = formatter.format(currentTime);
        return "截止" + dateString + "，平台已协助";
    }


    /**
     * Greedy clustering: each point in insertlist becomes a representative in mlist unless it
     * falls inside the 40-unit bounds MyLatlonCluster builds around an existing representative.
     * For example, A is kept, B inside A's bounds is dropped, and C outside is kept, giving mlist
     * A and C. Dropped points add nothing to a representative's count, the result depends on
     * HashSet iteration order, and times counts dropped points for the log.
     */
    private void ChangeMarket() {
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (insertlist.size() == 0) {
            return;
        }
        MyLog.d("计算开始时间",sf.format(new Date()));
        int times = 0;
        for (LinLatCount marker : insertlist) {
            if (mlist.size() == 0) {
                mlist.add(marker);
            } else {
                // 减少对坐标的计算
                if (mlist.contains(marker) == false) {
                    boolean flag = false;
                    for (LinLatCount mk : mlist) {
                        if (MyLatlonCluster.getBounds(mk, projection, 40).contains(marker.getLatLng())) {
                            times++;
                            flag = true;
                            break;
                        }
                    }
                    if (flag == false) {
                        mlist.add(marker);
                    }
                }
            }
        }
        MyLog.d("计算结束时间",sf.format(new Date()));
        MyLog.d("检查重复数量", "" + times);
        MyLog.d("检查mylist的数量", "" + mlist.size());
        MyLog.d("检查insertlist的数量", "" + insertlist.size());
        // insertlist is emptied so the same points are not clustered again on the next run.
        insertlist.clear();
    }

    /**
     * Draws each representative in mlist with the same three forms as AddMarket, then clears mlist
     * so every clustering run starts from nothing.
     */
    private void AddClusterMarket(final String level) {
        MyLog.d("插入标记的数量=", "" + insertlist.size());
        if (mlist.size() == 0) {
            return;
        }
        for (final LinLatCount p : mlist) {
            final CircleView marketView = (CircleView) View.inflate(getActivity(), R.layout.market_layout, null);
            marketView.setNotifiText(p.getCount());
            marketView.setBackgroundColor(getResources().getColor(R.color.primary));
            final TextView two = (TextView) View.inflate(getActivity(), R.layout.market_layout_two, null);
            if (level.equals("3")) {
                mHanler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Marker marker = tencentMap.addMarker(new MarkerOptions().
                                    position(new LatLng(Double.parseDouble(p.getLat()), Double.parseDouble(p.getLon()))).tag("")
                                    .title("" + p.getCount()));
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ico_shouhuzhe3));
                            markerList.add(marker);
                        } catch (Exception e) {
                            e.printStackTrace();
                            MyLog.e("添加标记失败",e.getMessage());
                        }
                    }
                });
            } else if (p.getCount() >= 10) {
                Marker marker = tencentMap.addMarker(new MarkerOptions().
                        position(new LatLng(Double.parseDouble(p.getLat()), Double.parseDouble(p.getLon()))).tag("protect")
                        .title("" + p.getCount()));
                marker.setMarkerView(marketView);
                markerList.add(marker);
            } else {
                two.setText("" + p.getCount());
                Marker marker = tencentMap.addMarker(new MarkerOptions().
                        position(new LatLng(Double.parseDouble(p.getLat()), Double.parseDouble(p.getLon()))).tag("protect")
                        .title("" + p.getCount()));
                marker.setMarkerView(two);
                markerList.add(marker);
            }
        }
        // Child markers are raised again so the new cluster markers do not cover them.
        setTop();
        mlist.clear();
    }
}
