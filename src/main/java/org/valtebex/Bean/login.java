package org.valtebex.Bean;

/**
 * The token pair a login answers with.
 */
public class login {
	String token;
	String tokenid;

	public String getToken() {
		return token;
	}

	public String getTokenid() {
		return tokenid;
	}
}
