/*
 * Pairs a list of LinLatCount items with a list of RankDistance items; both setters keep the
 * caller's list reference rather than copying it.
 */
package org.valtebex.Bean;

import java.util.ArrayList;

public class Protector {
	ArrayList<LinLatCount> list;
	ArrayList<RankDistance> info;
	public ArrayList<RankDistance> getInfo() {
		return info;
	}
	public void setInfo(ArrayList<RankDistance> info) {
		this.info = info;
	}
	public ArrayList<LinLatCount> getList() {
		return list;
	}
	public void setList(ArrayList<LinLatCount> list) {
		this.list = list;
	}

}
