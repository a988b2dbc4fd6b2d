package app.decoder;

/**
 * The text decoded up to a bit position, with the digit that is left over for the next chunk, if
 * any.
 */
final class SegmentInfo {
    private final int position;
    private final String text;
    private final int remainingValue;

    /**
     * -1 marks no leftover digit; any value from 0 up counts as one.
     */
    SegmentInfo(int position, String text) {
        this(position, text, -1);
    }

    SegmentInfo(int position, String text, int remainingValue) {
        this.position = position;
        this.text = text;
        this.remainingValue = remainingValue;
    }

    int getPosition() {
        return position;
    }

    String getText() {
        return text;
    }

    boolean hasRemainingValue() {
        return remainingValue >= 0;
    }

    int getRemainingValue() {
        return remainingValue;
    }
}
