package org.valtebex.Bean;

/**
 * One place of the address list; pid is the id of the place that holds it.
 */
public class Area {
	String id;
	String name;
	String pid;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}
}
