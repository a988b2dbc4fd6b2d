package app.json;

import java.util.LinkedHashMap;

/**
 * A property list dict; get returns null for a missing key, the typed getters also for another type.
 */
public class PlistDict extends LinkedHashMap<String, Object> {

    /**
     * As a LinkedHashMap, entries iterate in file order. A repeated key keeps its first position
     * but takes the last value.
     */
    public PlistString getString(String key) {
        Object value = get(key);
        return value instanceof PlistString ? (PlistString) value : null;
    }

    public PlistArray getArray(String key) {
        Object value = get(key);
        return value instanceof PlistArray ? (PlistArray) value : null;
    }
}
