package app.decoder;

/**
 * A character read from the bits and the position after it; '$' stands for FNC1, which ends a
 * field.
 */
final class DecodedCharacter {
    private final int position;
    private final char value;

    DecodedCharacter(int position, char value) {
        this.position = position;
        this.value = value;
    }

    int getPosition() {
        return position;
    }

    char getValue() {
        return value;
    }

    /**
     * Compares against '$', so a decoded '$' always counts as the end of a field.
     */
    boolean isEnd() {
        return value == '$';
    }
}
