/*
 * Read-only fields of the signed-in user. Every field, the flags included, is a String, so a flag
 * is tested as text, for example "1".equals(getPwd()), not as a number.
 */
package org.valtebex.Bean;

/**
 * The signed-in user. id_authed "1" real-name checked, sex "1" male / "2" female, pwd "1" has a password.
 */
public class User_Info {
	String id;
	String user_logoy;
	String nickname;
	String id_authed;
	String sex;
	String mobile;
	String ispush;
	/**
	 * Points total kept as text; it must be parsed before any arithmetic.
	 */
	String integral;
	String nicksina;
	String nickthree;
	String nickqq;
	String pwd;

	public String getId() {
		return id;
	}

	public String getUser_logoy() {
		return user_logoy;
	}

	public String getNickname() {
		return nickname;
	}

	public String getId_authed() {
		return id_authed;
	}

	public String getSex() {
		return sex;
	}

	public String getMobile() {
		return mobile;
	}

	public String getIspush() {
		return ispush;
	}

	public String getIntegral() {
		return integral;
	}

	public String getNicksina() {
		return nicksina;
	}

	public String getNickthree() {
		return nickthree;
	}

	public String getNickqq() {
		return nickqq;
	}

	public String getPwd() {
		return pwd;
	}
}
