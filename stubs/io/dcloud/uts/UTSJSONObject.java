package io.dcloud.uts;

import java.util.LinkedHashMap;

/**
 * Stand-in for the uni-app runtime's UTS object: a JS object read with get or x["key"] and written
 * with set.
 */
public class UTSJSONObject extends LinkedHashMap<String, Object> {

    public void set(String key, Object value) {
        put(key, value);
    }
}
