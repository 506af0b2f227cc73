package org.valtebex.event;

/**
 * A change to a team: type says what changed ("delete", "update", "photo", "name", "referral")
 * and extra carries the new value or the member it concerns.
 */
public class BaseEvent {
    String type;
    String extra;

    public BaseEvent(String type, String extra) {
        this.type = type;
        this.extra = extra;
    }

    public String getType() {
        return type;
    }

    public String getExtra() {
        return extra;
    }
}
