/*
 * Wraps one string value from a property list, which getValue returns unchanged.
 */
package app.json;

/**
 * A property list string.
 */
public class PlistString {
    private final String value;

    public PlistString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
