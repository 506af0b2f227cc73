package org.valtebex.Bean;

import java.util.ArrayList;

/**
 * One alert in a list of alerts. status "1" is alerting and "2" under review; m is the distance in metres.
 */
public class Alert {
	String birth;
	String loseress;
	String losetime;
	String m;
	String mend;
	String name;
	ArrayList<String> picy;
	String sex;
	String status;
	String wid;

	public String getBirth() {
		return birth;
	}

	public String getLoseress() {
		return loseress;
	}

	public String getLosetime() {
		return losetime;
	}

	public String getM() {
		return m;
	}

	public String getMend() {
		return mend;
	}

	public String getName() {
		return name;
	}

	public ArrayList<String> getPicy() {
		return picy;
	}

	public String getSex() {
		return sex;
	}

	public String getStatus() {
		return status;
	}

	public String getWid() {
		return wid;
	}
}
