package org.valtebex.Bean;

/**
 * One request to join a team.
 */
public class TeamApply {
	String mid;
	String tishi;
	String content;

	public String getMid() {
		return mid;
	}

	public String getTishi() {
		return tishi;
	}

	public String getContent() {
		return content;
	}
}
