/*
 * Empty class with no fields or methods; only its type can carry meaning.
 */
package org.valtebex.event;

public class ChildrenListEvent {
}
