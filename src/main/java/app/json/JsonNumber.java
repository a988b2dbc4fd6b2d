package app.json;

/**
 * A property list real or integer.
 */
public class JsonNumber {
    private final double value;

    public JsonNumber(double value) {
        this.value = value;
    }

    public float floatValue() {
        return (float) value;
    }
}
