package app.json;

/**
 * A property list real or integer.
 */
public class PlistNumber {
    /**
     * Integers are held as double too, so those beyond 2^53 lose precision.
     */
    private final double value;

    public PlistNumber(double value) {
        this.value = value;
    }

    public float floatValue() {
        return (float) value;
    }
}
