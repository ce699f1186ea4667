/*
 * String key/value options for a player, filled by PlayerConfigurator with metadata keys and
 * applied by PlayerFactory to each new player.
 */
package com.zenlarix.android.tv.cview.player;

import java.util.HashMap;
import java.util.Map;

public class PlayerOptions {
    private Map<String,String> values;
    private Map<String, Object> extras;

    public PlayerOptions() {
        this.values = new HashMap<String,String>();
        this.extras = new HashMap<String, Object>();
    }

    /**
     * Returns null for a key never set. Setting the same key twice keeps only the later value.
     */
    public String getValue(String key) {
        String result = null;
        if (this.values.containsKey(key)) {
            result = this.values.get(key);
        }

        return result;
    }

    public void setValue(String key, String value) {
        this.values.put(key, value);
    }
}
