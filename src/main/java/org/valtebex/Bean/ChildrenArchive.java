package org.valtebex.Bean;

/**
 * One row of the child archive list. isw "1" alerting, "2" under review; agree "1" accepted.
 */
public class ChildrenArchive {
	String chldid;
	String name;
	String isw;
	String agree;

	public String getChldid() {
		return chldid;
	}

	public String getName() {
		return name;
	}

	public String getIsw() {
		return isw;
	}

	public String getAgree() {
		return agree;
	}

	public void setAgree(String agree) {
		this.agree = agree;
	}
}
