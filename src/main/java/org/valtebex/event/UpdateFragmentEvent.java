/*
 * Holds one pid string from the constructor, which the getter getmPid returns unchanged.
 */
package org.valtebex.event;

/**
 * Package Name : org.valtebex.event
 */

public class UpdateFragmentEvent {
    private String pid;

    public UpdateFragmentEvent(String pid) {
        this.pid = pid;
    }

    public String getmPid() {
        return pid;
    }
}
