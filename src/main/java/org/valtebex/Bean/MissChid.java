/*
 * Holds a wid with loselon and loselat as strings; the setters store values as given, with no
 * parsing or range check.
 */
package org.valtebex.Bean;

public class MissChid {
   String wid;
   public String getWid() {
	return wid;
}
public void setWid(String wid) {
	this.wid = wid;
}
String loselon;
   public String getLoselon() {
	return loselon;
}
public void setLoselon(String loselon) {
	this.loselon = loselon;
}
public String getLoselat() {
	return loselat;
}
public void setLoselat(String loselat) {
	this.loselat = loselat;
}
String loselat;
}
