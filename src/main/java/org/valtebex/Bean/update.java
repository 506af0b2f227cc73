package org.valtebex.Bean;

/**
 * An app update: its download link, version, and force "1" when it must be installed.
 */
public class update {
	String link;
	String force;
	String ver;

	public String getLink() {
		return link;
	}

	public String getForce() {
		return force;
	}

	public String getVer() {
		return ver;
	}
}
