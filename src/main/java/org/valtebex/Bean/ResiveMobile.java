package org.valtebex.Bean;

/**
 * Whether a phone number is registered: isregister "1".
 */
public class ResiveMobile {
	String mobile;
	String isregister;

	public String getMobile() {
		return mobile;
	}

	public String getIsregister() {
		return isregister;
	}
}
