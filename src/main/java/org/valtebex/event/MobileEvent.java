/*
 * Wraps one mobile string given at construction and returned as is by getMobile.
 */
package org.valtebex.event;

public class MobileEvent {
     String mobile;

    public MobileEvent(String mobile) {
        this.mobile = mobile;
    }

    public String getMobile() {
        return mobile;
    }
}
