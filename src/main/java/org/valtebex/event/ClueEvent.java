/*
 * Wraps one type string given at construction and returned as is by getType.
 */
package org.valtebex.event;

public class ClueEvent {
    String type;

    public ClueEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
