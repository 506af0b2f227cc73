package org.valtebex.view.cascadingmenu.interfaces;

/**
 * Told which place was picked: its id (sent to the server) and its name (shown).
 */
public interface CascadingMenuViewOnSelectListener {
    void getString(String id, String text);
}
