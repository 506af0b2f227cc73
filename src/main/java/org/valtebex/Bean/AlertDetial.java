/*
 * Holds one alert's details as plain strings plus two lists of picture strings, with getter and
 * setter pairs that store and return the same references without copying or checking them.
 * toString joins most fields into one line, but leaves out mobile, fastmobile and picy. Fields are
 * package-private and declared in three groups, some after the methods that use them, which Java
 * allows because field order does not limit method access.
 */
package org.valtebex.Bean;

import java.util.ArrayList;

public class AlertDetial {
	 String wid;
	 String name;
	 String sex;
	 String birth;
	 String tall;
	 String shape;
	 String liveplace;
	 /**
	  * pic and picy are separate lists, and their setters keep the caller's list object, so later
	  * changes made through that reference show up in the getters.
	  */
	 ArrayList<String>pic,picy;
	 String fastmobile;
	 
	 public ArrayList<String> getPicy() {
		return picy;
	}
	public void setPicy(ArrayList<String> picy) {
		this.picy = picy;
	}
	public String getFastmobile() {
		return fastmobile;
	}
	public void setFastmobile(String fastmobile) {
		this.fastmobile = fastmobile;
	}
	/**
	 * mobile sits between the picy and wid accessors but is an ordinary package-private field like
	 * the rest.
	 */
	String mobile;
	 public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getWid() {
		return wid;
	}
	public void setWid(String wid) {
		this.wid = wid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	public String getBirth() {
		return birth;
	}
	public void setBirth(String birth) {
		this.birth = birth;
	}
	public String getTall() {
		return tall;
	}
	public void setTall(String tall) {
		this.tall = tall;
	}
	public String getShape() {
		return shape;
	}
	public void setShape(String shape) {
		this.shape = shape;
	}
	public String getLiveplace() {
		return liveplace;
	}
	public void setLiveplace(String liveplace) {
		this.liveplace = liveplace;
	}
	public ArrayList<String> getPic() {
		return pic;
	}
	public void setPic(ArrayList<String> pic) {
		this.pic = pic;
	}
	public String getLosetime() {
		return losetime;
	}
	public void setLosetime(String losetime) {
		this.losetime = losetime;
	}
	public String getLoseress() {
		return loseress;
	}
	public void setLoseress(String loseress) {
		this.loseress = loseress;
	}
	public String getMend() {
		return mend;
	}
	public void setMend(String mend) {
		this.mend = mend;
	}
	public String getFocus() {
		return focus;
	}
	public void setFocus(String focus) {
		this.focus = focus;
	}
	public String getIsfocus() {
		return isfocus;
	}
	public void setIsfocus(String isfocus) {
		this.isfocus = isfocus;
	}
	public String getReply() {
		return reply;
	}
	/**
	 * These fields are package-private like the ones above, so classes in org.valtebex.Bean can read
	 * them without the getters.
	 */
	String losetime;
	 String loseress;
	 String mend;
	 String focus;
	 String isfocus;
	 String reply;
	 /**
	  * String fields print wrapped in single quotes, so a null field prints as 'null', while pic
	  * prints in ArrayList's bracketed form without quotes; a null list prints as null.
	  */
	 @Override
	public String toString() {
		return "AlertDetial{wid='" + wid + "', name='" + name + "', sex='" + sex
				+ "', birth='" + birth + "', tall='" + tall + "', shape='" + shape
				+ "', liveplace='" + liveplace + "', pic=" + pic + ", losetime='"
				+ losetime + "', loseress='" + loseress + "', mend='" + mend
				+ "', focus='" + focus + "', isfocus='" + isfocus + "', reply='"
				+ reply + "', place='" + place + "', custody='" + custody
				+ "', ctype='" + ctype + "', link='" + link + "'}";
	}
	public void setReply(String reply) {
		this.reply = reply;
	}
	public String getPlace() {
		return place;
	}
	public void setPlace(String place) {
		this.place = place;
	}
	public String getCustody() {
		return custody;
	}
	public void setCustody(String custody) {
		this.custody = custody;
	}
	public String getCtype() {
		return ctype;
	}
	public void setCtype(String ctype) {
		this.ctype = ctype;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	/**
	 * These last four fields are still read by the toString above, because a field's place in the
	 * class does not affect access from methods.
	 */
	String place;
	 String custody;
	 String ctype;
	 String link;
}
