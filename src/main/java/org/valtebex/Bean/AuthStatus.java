package org.valtebex.Bean;

/**
 * State of an eID real-name check: 0 pending, 1 passed, 2 failed, 3 bound to another user.
 */
public class AuthStatus {
	int status;

	public int getStatus() {
		return status;
	}
}
