package org.valtebex.event;

/**
 * DESC : 关闭Activity的事件
 * Package Name : org.valtebex.event
 */

public class CloseActivityEvent {
}
