/*
 * Lets the user pick on a map the place where a child was found, then closes the alert there. A
 * long press resolves the point to an address through the map SDK's reverse geocoding and marks
 * it. Confirming requires such an address and posts closewarning with the alert's wid, the picked
 * point, that address and type 1. On success a ClueEvent is posted on EventBus and the screen
 * finishes; any other code shows the server's message. The MapView follows the activity lifecycle.
 */
package org.valtebex.warning.AlertManger;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.Location;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.event.ClueEvent;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.R;
import org.greenrobot.eventbus.EventBus;

/**
 * 地址微调界面
 */

public class ChoseFindAddressActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key for the alert id, which closeAlert sends as wid.
     */
    public final static String ALERT_ID = "wid";


    private double lon;
    private double lat;
    private String TAG = "ChoseFindAddressActivity";
    private ArrayList<String> poiList = new ArrayList<String>();

    private MapView mapview;

    //腾讯地图模块
    private TencentSearch tencentSearch;
    private ArrayList<Marker> markerslist;
    /**
     * The address picked on the map; confirm needs one.
     */
    private String address;
    private CCSERConfig ccserConfig;

    private TextView sure;

    private String wid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_address);
        mapview = (MapView) findViewById(R.id.mymap);
        mapview.onCreate(savedInstanceState);
        ccserConfig = CCSERConfig.getInstance(ChoseFindAddressActivity.this);
        tencentSearch = new TencentSearch(ChoseFindAddressActivity.this);
        // wid comes from the ALERT_ID extra and is used only by closeAlert.
        wid = getIntent().getStringExtra(ALERT_ID);
        // lat and lon start from the intent extras or the stored location. A successful lookup
        // replaces them.
        lat = getIntent().getDoubleExtra("lat", ccserConfig.getLatitude());
        lon = getIntent().getDoubleExtra("lon", ccserConfig.getLongitude());

        markerslist = new ArrayList<Marker>();

        sure = (TextView) findViewById(R.id.reply);
        sure.setVisibility(View.VISIBLE);
        sure.setOnClickListener(this);
        initview();
    }

    private void initview() {
        TencentMap map = mapview.getMap();
        map.setCenter(new LatLng(lat, lon));

        map.setZoom(14);
        // This second setCenter replaces the first, so the map opens on the location stored in
        // CCSERConfig rather than on the intent's point.
        map.setCenter(new LatLng(ccserConfig.getLatitude(), ccserConfig.getLongitude()));

        map.setOnMapLongClickListener(new TencentMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                startProgressDialog();
                deleteMarket();
                getAddress(latLng);

            }
        });

    }

    private void getAddress(final LatLng latLng) {
        // The picked point is kept in lat and lon only after a successful lookup, and closeAlert
        // sends it as outlon and outlat along with its own address.
        float latitude = (float) latLng.getLatitude();
        float longitude = (float) latLng.getLongitude();
        final TencentMap tencentMap = mapview.getMap();
        Geo2AddressParam geo2AddressParam = new Geo2AddressParam().location(new Location().lat(latitude).lng(longitude));
        geo2AddressParam.get_poi(true);


        tencentSearch.geo2address(geo2AddressParam, new HttpResponseListener() {
            @Override
            public void onSuccess(int i, BaseObject baseObject) {
                // A null result returns early, leaving the previous lat, lon and address in place.
                if (baseObject == null) {
                    return;
                }
                Geo2AddressResultObject obj = (Geo2AddressResultObject) baseObject;
                lat = latLng.getLatitude();
                lon = latLng.getLongitude();

                StringBuilder description = new StringBuilder();
                description.append("\n地址：" + obj.result.address);
                description.append("\npois:");
                poiList.clear();
                for (Geo2AddressResultObject.ReverseAddressResult.Poi poi : obj.result.pois) {
                    description.append("\n\t" + poi.title);
                    MyLog.d(TAG, "可能：" + poi.title);

                }

                if (obj.result.pois.size() == 0) {
                    // Without POIs the address stands alone. Otherwise the first POI title is
                    // appended directly, so address A and POI B give "AB".
                    address = obj.result.address;
                } else {
                    address = obj.result.address + obj.result.pois.get(0).title;
                }
                MyLog.d(TAG, "我的地址" + address);
                // Every literal "Unknown" is stripped from the text; for example, "UnknownB"
                // becomes "B".
                if (address.contains("Unknown")) {
                    address = address.replace("Unknown", "");
                }

                stopProgressDialog();

                // The marker is draggable, centred on the point and titled with the address.
                // Dragging it does not change lat or lon.
                Marker marker = tencentMap.addMarker(new MarkerOptions()
                        .position(latLng).title(address)
                        .anchor(0.5F, 0.5F)
                        .icon(BitmapDescriptorFactory.defaultMarker())
                        .draggable(true));
                markerslist.add(marker);
                marker.showInfoWindow();

            }

            // A failed lookup closes the progress dialog, with the previous marker already
            // removed.
            @Override
            public void onFailure(int i, String s, Throwable throwable) {
                stopProgressDialog();
            }
        });
    }

    /**
     * Removes every marker from the map and empties the list.
     */
    private void deleteMarket() {
        for (Marker marker : markerslist) {
            marker.remove();
        }
        markerslist.clear();
    }

    /**
     * The map view gets each lifecycle call before the activity does.
     */
    @Override
    protected void onDestroy() {
        mapview.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        mapview.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mapview.onResume();
        super.onResume();
    }

    @Override
    protected void onStop() {
        mapview.onStop();
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.reply) {
            // With no successful pick yet there is no address, so a prompt is toasted and no
            // request is sent.
            if (GeneralUtil.isEmpty(address)) {
                ToastShow.getInstance(ChoseFindAddressActivity.this).toastShow("请选择找回儿童的地址");
            } else {
                // The dialog shown here is closed in both callbacks of closeAlert.
                startProgressDialog();
                closeAlert();
            }
        }
    }


    /**
     * Closes the alert as found: type is always "1" and outress is the picked address. Coordinates
     * are sent as Double strings, so 39.9 becomes "39.9".
     */
    public void closeAlert() {
        Map<String, String> map = new HashMap<>();
        map.put("ccserm", "YOUR_CCSERM_KEY");
        map.put("token", ccserConfig.getToken());
        map.put("tokenid", ccserConfig.getTokenId());
        map.put("wid", wid);
        map.put("outlon", lon + "");
        map.put("outlat", lat + "");
        map.put("type", "1");
        map.put("outress", address);
        String url = "https://api.alert.example/Api/Warning/closewarning";
        OkHttpClientManager.postAsyn(url, map, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                // A network error only closes the dialog. The screen stays open, so the user can
                // confirm again.
                stopProgressDialog();
            }

            @Override
            public void onResponse(M_Bean<String> bean) {
                MyLog.d(TAG, bean.getMessage());
                if (bean.getCode().equals("10000")) {
                    // On success, subscribers receive ClueEvent("1") before the screen finishes.
                    EventBus.getDefault().post(new ClueEvent("1"));
                    stopProgressDialog();
                    finish();
                } else {
                    stopProgressDialog();
                    // Any other code keeps the screen open and toasts the server's message.
                    ToastShow.getInstance(ChoseFindAddressActivity.this).toastShow(bean.getMessage());
                }
            }
        });
    }

}
