package org.valtebex.view;

import java.io.Serializable;
import java.util.Map;

/**
 * Carries the form of a new alert in a Bundle to the screen that confirms it.
 */
public class SerializableMap implements Serializable {
    private Map<String, String> map;

    public Map<String, String> getMap() {
        return map;
    }

    public void setMap(Map<String, String> map) {
        this.map = map;
    }
}
