package org.valtebex.Bean;

/**
 * One clue a user gave, with the alert it belongs to.
 */
public class UserClue {
	String wid;
	String content;

	public String getWid() {
		return wid;
	}

	public String getContent() {
		return content;
	}
}
