package org.valtebex.Bean;

/**
 * One notice of the message list. isread "0" is unread; time is in unix seconds.
 */
public class Message {
	String mid;
	String wid;
	String type;
	String title;
	String content;
	String time;
	String isread;
	String user_logoy;

	public String getMid() {
		return mid;
	}

	public String getWid() {
		return wid;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getTime() {
		return time;
	}

	public String getIsread() {
		return isread;
	}

	public String getUser_logoy() {
		return user_logoy;
	}
}
