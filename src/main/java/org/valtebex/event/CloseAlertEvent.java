/*
 * Holds one int position, set once in the constructor and read back through getPostion; there is
 * no setter.
 */
package org.valtebex.event;

/**
 * DESC : 关闭AlerDetail界面
 * Package Name : org.valtebex.event
 */

public class CloseAlertEvent {
    private int postion;

    public CloseAlertEvent(int postion) {
        this.postion = postion;
    }

    public int getPostion() {
        return postion;
    }
}
