package app.decoder;

import com.google.zxing.FormatException;

/**
 * The two digits of one numeric group and the position after it; 10 stands for FNC1 instead of a
 * digit, and anything outside 0..10 is a format error.
 */
final class DigitPair {
    /**
     * One past the last decimal digit, so a numeric group can also carry FNC1.
     */
    private static final int END = 10;

    private final int position;
    private final int firstDigit;
    private final int secondDigit;

    /**
     * Both digits must lie in 0..10. E.g. (3, 10) is digit 3 then FNC1, while 11 or -1 throws
     * FormatException.
     */
    DigitPair(int position, int firstDigit, int secondDigit) throws FormatException {
        if (firstDigit < 0 || firstDigit > END || secondDigit < 0 || secondDigit > END) {
            throw FormatException.getFormatInstance();
        }
        this.position = position;
        this.firstDigit = firstDigit;
        this.secondDigit = secondDigit;
    }

    int getPosition() {
        return position;
    }

    int getFirstDigit() {
        return firstDigit;
    }

    int getSecondDigit() {
        return secondDigit;
    }

    boolean isFirstDigitEnd() {
        return firstDigit == END;
    }

    boolean isSecondDigitEnd() {
        return secondDigit == END;
    }
}
