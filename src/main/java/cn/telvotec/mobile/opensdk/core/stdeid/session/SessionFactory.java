package cn.telvotec.mobile.opensdk.core.stdeid.session;

import cn.telvotec.mobile.opensdk.openapi.asyn.reader.CardReader;

public class SessionFactory {
    private CardReader reader = null;

    public SessionFactory(CardReader reader) {
        this.reader = reader;
    }

    public Session open() {
        if (reader == null) {
            return null;
        }
        cn.telvotec.mobile.opensdk.core.stdeid.transport.reader.ReaderChannel session = new cn.telvotec.mobile.opensdk.core.stdeid.transport.reader.ReaderChannel(reader);
        return new Session(session);
    }
}
