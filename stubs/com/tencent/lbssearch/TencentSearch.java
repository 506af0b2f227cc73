// Stand-in for the Tencent LBS search SDK (com.tencent.lbssearch): a geocoding server. It answers
// geo2address from android.location.Geocoder (the one TencentLocationManager.getGeocoder() gives):
// the address is the first line of the nearest Address, and the places of interest are the
// feature names of the Addresses found. The answer (onFailure when there is none) is posted to
// the main thread, as a network answer would come.
package com.tencent.lbssearch;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;

import java.io.IOException;
import java.util.List;

/**
 * Runs the Geocoder lookup on the caller's thread and returns only after it ends, so calling
 * geo2address from the main thread blocks it. The Tencent SDK instead sends the request to
 * Tencent's web service and returns at once. Here only the listener call is posted to the main
 * thread.
 */
public class TencentSearch {
    private static final int OK = 200;
    private static final int NOT_FOUND = 404;
    private static final int UNAVAILABLE = 503;
    private static final int MAX_POIS = 10;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TencentSearch(Context context) {
        this.context = context.getApplicationContext();
    }

    public void geo2address(Geo2AddressParam param, final HttpResponseListener listener) {
        List<Address> found = null;
        IOException error = null;
        try {
            if (Geocoder.isPresent()) {
                found = TencentLocationManager.getInstance(context).getGeocoder().getFromLocation(param.location.lat, param.location.lng, param.getPoi ? MAX_POIS : 1);
            }
        } catch (IOException e) {
            error = e;
        }
        if (found == null || found.isEmpty()) {
            final int status = error != null || !Geocoder.isPresent() ? UNAVAILABLE : NOT_FOUND;
            final IOException cause = error;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(status, status == NOT_FOUND ? "no address for this point" : "geocoder unavailable", cause);
                }
            });
            return;
        }
        final Geo2AddressResultObject answer = new Geo2AddressResultObject();
        answer.result.address = addressOf(found.get(0));
        if (param.getPoi) {
            for (Address address : found) {
                String title = address.getFeatureName();
                if (title != null && !containsPoi(answer, title)) {
                    Geo2AddressResultObject.ReverseAddressResult.Poi poi = new Geo2AddressResultObject.ReverseAddressResult.Poi();
                    poi.title = title;
                    answer.result.pois.add(poi);
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(OK, answer);
            }
        });
    }

    private static String addressOf(Address address) {
        if (address.getMaxAddressLineIndex() >= 0) {
            return address.getAddressLine(0);
        }
        StringBuilder text = new StringBuilder();
        for (String part : new String[]{address.getAdminArea(), address.getLocality(), address.getSubLocality(),
                address.getThoroughfare(), address.getSubThoroughfare()}) {
            if (part != null) {
                text.append(part);
            }
        }
        return text.toString();
    }

    private static boolean containsPoi(Geo2AddressResultObject answer, String title) {
        for (Geo2AddressResultObject.ReverseAddressResult.Poi poi : answer.result.pois) {
            if (poi.title.equals(title)) {
                return true;
            }
        }
        return false;
    }
}
