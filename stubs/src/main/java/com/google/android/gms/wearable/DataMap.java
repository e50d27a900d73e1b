// Stand-in for Google Play services' Wearable DataMap: named values of a data item.
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public final class DataMap {
    private final Map<String, Object> values;

    public DataMap() {
        values = new HashMap<>();
    }

    DataMap(DataMap other) {
        values = new HashMap<>(other.values);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        final Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public void clear() {
        values.clear();
    }
}
