/*
 * Read-only row of the points ranking; integral is a String, so sorting or arithmetic on it needs
 * parsing first.
 */
package org.valtebex.Bean;

/**
 * One row of the points ranking.
 */
public class IntegralRank {
	String id;
	String nickname;
	String user_logoy;
	String integral;

	public String getId() {
		return id;
	}

	public String getNickname() {
		return nickname;
	}

	public String getUser_logoy() {
		return user_logoy;
	}

	public String getIntegral() {
		return integral;
	}
}
