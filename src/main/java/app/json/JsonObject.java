package app.json;

import java.util.LinkedHashMap;

/**
 * A property list dict; get returns null for a missing key, the typed getters also for another type.
 */
public class JsonObject extends LinkedHashMap<String, Object> {

    public JsonString getString(String key) {
        Object value = get(key);
        return value instanceof JsonString ? (JsonString) value : null;
    }

    public JsonArray getArray(String key) {
        Object value = get(key);
        return value instanceof JsonArray ? (JsonArray) value : null;
    }
}
