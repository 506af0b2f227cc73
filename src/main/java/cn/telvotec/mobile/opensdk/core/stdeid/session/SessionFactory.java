/*
 * Opens card sessions over a stored CardReader: each open wraps it in a new CosCard inside a new
 * CardOperations, or returns null when the reader is null.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.session;

import cn.telvotec.card.CardOperations;
import cn.telvotec.card.adapter.CosCard;
import cn.telvotec.reader.CardReader;

public class SessionFactory {
    private CardReader reader = null;

    public SessionFactory(CardReader reader) {
        this.reader = reader;
    }

    public CardOperations open() {
        if (reader == null) {
            return null;
        }
        CosCard session = new CosCard(reader);
        return new CardOperations(session);
    }
}
