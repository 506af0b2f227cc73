package org.valtebex.Bean;

/**
 * One followed alert. type "0" alerting, "1" found, "2" closed.
 */
public class FollowAlert {
	String wid;
	String name;
	String type;

	public String getWid() {
		return wid;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
