package app.decoder;

/**
 * Where BitStreamDecoder stands: the bit position and the mode it reads in, numeric at first.
 */
final class ParsingState {
    private enum Mode { NUMERIC, ALPHANUMERIC, EXTENDED }

    /**
     * Bit offset into the stream, starting at 0.
     */
    private int position;
    private Mode mode = Mode.NUMERIC;

    int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }

    /**
     * Moves by a relative bit count; setPosition jumps to an absolute one.
     */
    void advance(int bits) {
        position += bits;
    }

    boolean isAlphanumeric() {
        return mode == Mode.ALPHANUMERIC;
    }

    boolean isExtended() {
        return mode == Mode.EXTENDED;
    }

    void setNumeric() {
        mode = Mode.NUMERIC;
    }

    void setAlphanumeric() {
        mode = Mode.ALPHANUMERIC;
    }

    void setExtended() {
        mode = Mode.EXTENDED;
    }
}
