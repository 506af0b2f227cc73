package org.valtebex.Bean;

import com.tencent.mapsdk.raster.model.LatLng;

/**
 * One point of guardians on the map: its place and how many guardians stand there. Two points are
 * equal when they stand at the same place, whatever their counts.
 */
public class LinLatCount {
	String lat;
	String lon;
	int count;

	public String getLat() {
		return lat;
	}

	public String getLon() {
		return lon;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public LatLng getLatLng() {
		return new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof LinLatCount)) {
			return false;
		}
		LinLatCount other = (LinLatCount) o;
		return (lat == null ? other.lat == null : lat.equals(other.lat))
				&& (lon == null ? other.lon == null : lon.equals(other.lon));
	}

	@Override
	public int hashCode() {
		return 31 * (lat == null ? 0 : lat.hashCode()) + (lon == null ? 0 : lon.hashCode());
	}
}
