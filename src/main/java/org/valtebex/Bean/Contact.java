package org.valtebex.Bean;

/**
 * One row of the invite list, read from the phone's contacts. status "0" is a contact row and
 * "1" the separator row; type "1" means the number is registered; isSend "1" once invited.
 */
public class Contact {
	String number;
	String name;
	String type;
	String isSend = "0";
	String status;

	public Contact(String number, String type, String name) {
		this.number = number;
		this.type = type;
		this.name = name;
		this.status = "0";
	}

	public Contact(String status) {
		this.status = status;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIsSend() {
		return isSend;
	}

	public void setIsSend(String isSend) {
		this.isSend = isSend;
	}

	public String getStatus() {
		return status;
	}
}
