package org.valtebex.Bean;

/**
 * The number of children found.
 */
public class SucceedChild {
	String succeed;

	public String getSucceed() {
		return succeed;
	}
}
