/*
 * Wraps a single sign_cmd string behind a getter and a setter.
 */
package org.valtebex.Bean;

public class SignCmd {
	String sign_cmd;

	public String getSign_cmd() {
		return sign_cmd;
	}

	public void setSign_cmd(String sign_cmd) {
		this.sign_cmd = sign_cmd;
	}
	
}
