/*
 * Lets the user adjust an address on a map. A long press resolves the pressed point to an address
 * with the map SDK's reverse geocoding, marks the point, and keeps the point and address in
 * fields. Confirming posts them on EventBus as a CloseSendEvent and closes the screen. The MapView
 * is passed each of the activity's create, resume, pause, stop and destroy calls.
 */
package org.valtebex.warning.AlertManger;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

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

import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.event.CloseSendEvent;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.R;
import org.greenrobot.eventbus.EventBus;

/**
 * 地址微调界面
 */

public class ChoseAddressActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These start from the "lat" and "lon" intent extras, falling back to the location stored in
     * CCSERConfig. Only a successful lookup replaces them.
     */
    private double lon;
    private double lat;
    private String TAG = "ChoseAddressActivity";
    private CCSERConfig ccserConfig;


    private ArrayList<String> poiList = new ArrayList<String>();

    private MapView mapview;

    //腾讯地图模块
    private TencentSearch tencentSearch;
    /**
     * Markers placed by lookups. deleteMarket empties this list before each new lookup.
     */
    private ArrayList<Marker> markerslist;
    /**
     * Belongs to this screen only. Confirming without a pick posts nothing.
     */
    private String address;

    private TextView sure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chose_address);
        mapview = (MapView) findViewById(R.id.mymap);
        // The map view receives the saved state before initview uses its map.
        mapview.onCreate(savedInstanceState);
        ccserConfig = CCSERConfig.getInstance(ChoseAddressActivity.this);
        tencentSearch = new TencentSearch(ChoseAddressActivity.this);
        lat = getIntent().getDoubleExtra("lat", ccserConfig.getLatitude());
        lon = getIntent().getDoubleExtra("lon", ccserConfig.getLongitude());

        markerslist = new ArrayList<Marker>();

        // The confirm button is the R.id.reply view, made visible here and routed to onClick.
        sure = (TextView) findViewById(R.id.reply);
        sure.setVisibility(View.VISIBLE);
        sure.setOnClickListener(this);
        initview();
    }

    private void initview() {
        TencentMap map = mapview.getMap();
        // The map opens centred on lat and lon at zoom level 14.
        map.setCenter(new LatLng(lat, lon));
        map.setZoom(14);
        map.setOnMapLongClickListener(new TencentMap.OnMapLongClickListener() {

            // A long press removes the previous marker and looks up the pressed point. The
            // progress dialog is closed after a non-null successful result or a failure.
            @Override
            public void onMapLongClick(LatLng latLng) {
                startProgressDialog();
                deleteMarket();
                getAddress(latLng);
            }
        });

    }

    private void getAddress(final LatLng latLng) {
        // The point is stored only after a successful lookup, so confirm posts it with its own
        // address.
        // Narrowed to float only for the lookup request. The stored lat and lon keep double
        // precision.
        float latitude = (float) latLng.getLatitude();
        float longitude = (float) latLng.getLongitude();

        final TencentMap tencentMap = mapview.getMap();
        Geo2AddressParam geo2AddressParam = new Geo2AddressParam().location(new Location().lat(latitude).lng(longitude));
        geo2AddressParam.get_poi(true);


        tencentSearch.geo2address(geo2AddressParam, new HttpResponseListener() {
            @Override
            public void onSuccess(int i, BaseObject baseObject) {
                MyLog.e("zyp", "success geo2address");
                // A null result returns early, so lat, lon and address keep the previous pick.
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


                //UI操作
                if (obj.result.pois.size() == 0) {
                    // With no POIs the address is used alone. Otherwise the first POI title is
                    // appended with no separator, so address A and POI B give "AB".
                    address = obj.result.address;
                } else {
                    address = obj.result.address + obj.result.pois.get(0).title;
                }

                MyLog.d(TAG, "我的地址" + address);

                // Every occurrence of the literal "Unknown" is removed; for example, "AUnknown"
                // becomes "A".
                if (address.contains("Unknown")) {
                    address = address.replace("Unknown", "");
                }


                stopProgressDialog();

                // The marker is centred on the pressed point and titled with the address. It can
                // be dragged, but only a lookup changes lat and lon.
                Marker marker = tencentMap.addMarker(new MarkerOptions()
                        .position(latLng).title(address)
                        .anchor(0.5F, 0.5F)
                        .icon(BitmapDescriptorFactory.defaultMarker())
                        .draggable(true));
                markerslist.add(marker);

                marker.showInfoWindow();

            }

            @Override
            public void onFailure(int i, String s, Throwable throwable) {
                MyLog.e("zyp", "error geo2address" + s);
                stopProgressDialog();
                // After a failed lookup, the earlier pick stays in lat, lon and address, though
                // its marker has already been removed.
                Toast.makeText(ChoseAddressActivity.this, "地址获取失败", Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Removes each marker from the map, then empties the list so the same markers are not removed
     * again later.
     */
    private void deleteMarket() {
        for (Marker marker : markerslist) {
            marker.remove();
        }
        markerslist.clear();
    }

    /**
     * Each lifecycle callback goes to the map view first, then to the activity.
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
            MyLog.d(TAG, lat + "" + lon + "");
            // Posts the picked address and point as a CloseSendEvent, then closes the screen. An
            // empty address would close the alert form, so without a pick nothing is posted.
            if (!GeneralUtil.isEmpty(address)) {
                EventBus.getDefault().post(new CloseSendEvent(address, lat, lon));
            }
            finish();
        }
    }
}
