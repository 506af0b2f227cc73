package org.valtebex.Bean;

/**
 * The map level of a guardian answer.
 */
public class RankDistance {
	String area;

	public String getArea() {
		return area;
	}
}
