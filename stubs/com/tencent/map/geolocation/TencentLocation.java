// Stand-in for the Tencent location SDK (com.tencent.map.geolocation): one fix, with the parts of
// its address when they were asked for. A part that could not be found reads "Unknown".
package com.tencent.map.geolocation;

public class TencentLocation {
    public static final int ERROR_OK = 0;

    static final String UNKNOWN = "Unknown";

    private final double latitude;
    private final double longitude;
    String province = UNKNOWN;
    String city = UNKNOWN;
    String district = UNKNOWN;
    String town = UNKNOWN;
    String village = UNKNOWN;
    String streetNo = UNKNOWN;

    TencentLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getTown() {
        return town;
    }

    public String getVillage() {
        return village;
    }

    public String getStreetNo() {
        return streetNo;
    }
}
