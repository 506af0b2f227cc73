package com.cyletra.eid.sdk.apdu;

import com.cyletra.eid.sdk.abstractReader.CardReader;

/**
 * Creates the card session for a reader: a CardSession over an EidCardCommands channel.
 */
public final class CardSessionFactory {
	private CardReader reader = null;

	public CardSessionFactory(CardReader reader) {
		this.reader = reader;
	}

	/**
	 * Each call builds a new session and channel. A null reader gives null.
	 */
	public final CardSession createSession() {
		if (reader == null) {
			return null;
		}
		CardSession session = new CardSession();
		session.cardReader = reader;
		session.channel = new EidCardCommands();
		session.channel.cardReader = reader;
		return session;
	}
}
