package org.valtebex.Bean;

import java.util.ArrayList;

/**
 * One clue (reply) under an alert, with the user who gave it and the user replied to.
 */
public class Clue {
	String uid;
	String nickname;
	String user_logoy;
	String sex;
	String time;
	String rnickname;
	String reply;
	ArrayList<String> picy;
	String mobile;

	public String getUid() {
		return uid;
	}

	public String getNickname() {
		return nickname;
	}

	public String getUser_logoy() {
		return user_logoy;
	}

	public String getSex() {
		return sex;
	}

	public String getTime() {
		return time;
	}

	public String getRnickname() {
		return rnickname;
	}

	public String getReply() {
		return reply;
	}

	public ArrayList<String> getPicy() {
		return picy;
	}

	public String getMobile() {
		return mobile;
	}
}
