/*
 * Holds one status string, set in the constructor and read through getStatus.
 */
package org.valtebex.event;

public class NewMessageEvent {
    private String status;

    public NewMessageEvent(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
