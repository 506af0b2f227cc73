package org.valtebex.event;

/**
 * The fields are package-private, so code in org.valtebex.event can still reassign them after
 * construction.
 */
public class TeamEvent {
    String type;
    String extra;
    String uid;

    public TeamEvent(String type, String extra, String uid) {
        this.type = type;
        this.extra = extra;
        this.uid = uid;
    }

    public String getType() {
        return type;
    }

    public String getExtra() {
        return extra;
    }

    public String getUid() {
        return uid;
    }
}
