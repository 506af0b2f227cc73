/*
 * Holds one city string, set in the constructor and returned by getmCity.
 */
package org.valtebex.event;

public class UpdateCityEvent {
    private String mCity;

    public UpdateCityEvent(String city) {
        this.mCity = city;
    }

    public String getmCity() {
        return mCity;
    }
}
