package org.valtebex.Bean;

/**
 * One team member. type "1" manager, "3" ordinary member.
 */
public class Member {
	String uid;
	String nickname;
	String type;

	public String getUid() {
		return uid;
	}

	public String getNickname() {
		return nickname;
	}

	public String getType() {
		return type;
	}
}
