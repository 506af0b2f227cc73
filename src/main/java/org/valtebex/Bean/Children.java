/*
 * Read-only holder of a child archive. No setter or constructor fills the fields, so each keeps
 * whatever value it was given, or null, including the picture and guardian lists.
 */
package org.valtebex.Bean;

import java.util.ArrayList;

/**
 * A child archive with its guardians.
 */
public class Children {
	String name;
	String sex;
	String birth;
	String place;
	String ctype;
	ArrayList<String> picy;
	ArrayList<Custody> custody;

	public String getName() {
		return name;
	}

	public String getSex() {
		return sex;
	}

	public String getBirth() {
		return birth;
	}

	public String getPlace() {
		return place;
	}

	public String getCtype() {
		return ctype;
	}

	public ArrayList<String> getPicy() {
		return picy;
	}

	public ArrayList<Custody> getCustody() {
		return custody;
	}
}
