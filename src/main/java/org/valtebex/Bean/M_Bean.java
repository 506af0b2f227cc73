package org.valtebex.Bean;

/**
 * The envelope of every server answer: code "10000" success, "20000" no (more) data or a
 * refusal, "40000" not signed in; message is the text to show; resultCode carries the payload.
 */
public class M_Bean<T> {
	String code;
	String message;
	T resultCode;

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public T getResultCode() {
		return resultCode;
	}
}
