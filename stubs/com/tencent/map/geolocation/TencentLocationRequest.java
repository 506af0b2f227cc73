// Stand-in for the Tencent location SDK (com.tencent.map.geolocation): how often to report and how
// much to tell about the place.
package com.tencent.map.geolocation;

public class TencentLocationRequest {
    /** Also name the place: province, city, district, town, village and street. */
    public static final int REQUEST_LEVEL_ADMIN_AREA = 3;

    int requestLevel;
    long interval;

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setRequestLevel(int requestLevel) {
        this.requestLevel = requestLevel;
        return this;
    }

    /** Milliseconds between two fixes. */
    public TencentLocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }
}
