/*
 * Decodes a general-purpose bit stream into text, switching among numeric, alphanumeric and
 * extended modes that the cursor holds. decode calls decodeChunk again and again. Each chunk
 * clears the shared result buffer, seeds it with any digit left over from the previous chunk, and
 * runs decodeSegment. decodeSegment dispatches to the segment method for the current mode until
 * one finishes or makes no progress. Each segment method checks with a canDecode method before
 * calling its char or chunk decoder, and it changes mode on a terminator, shift or padding
 * pattern. The cursor and buffer are instance state, so one decoder serves one decode call at a
 * time.
 */
package app.decoder;

import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;

final class BitStreamDecoder {
    /**
     * Current bit position and mode. Every segment method reads and advances it, and decodeChunk
     * resets its position at the start of each chunk.
     */
    private final ParsingState cursor = new ParsingState();
    /**
     * Characters decoded in the current chunk. decodeChunk clears it, and the segment methods
     * append to it.
     */
    private final StringBuilder result = new StringBuilder();

    private final BitArray bits;

    BitStreamDecoder(BitArray bits) {
        this.bits = bits;
    }

    private DecodedCharacter decodeAlphanumericChar(int position) {
        char resultValue;
        // A 5-bit value of 5 to 14 maps to the digits: 5 + 48 - 5 = 48, which is '0', and 14 gives
        // '9'.
        int value = readBitsAt(position, 5);

        if (value == 0xF) {
            return new DecodedCharacter(position + 5, '$');
        } else if (value >= 5 && value < 0xF) {
            return new DecodedCharacter(position + 5, (char) (value + 48 - 5));
        }

        // Otherwise the same position is read again as 6 bits. Values 0x20 to 0x39 map to 'A' to
        // 'Z' (0x20 + 33 = 65), and 0x3A to 0x3E map to five punctuation marks.
        value = readBitsAt(position, 6);

        if (value >= 0x20 && value < 0x3A) {
            return new DecodedCharacter(position + 6, (char) (value + 33));
        }

        switch (value) {
            case 0x3A:
                resultValue = '*';
                break;
            case 0x3B:
                resultValue = ',';
                break;
            case 0x3C:
                resultValue = '-';
                break;
            case 0x3D:
                resultValue = '.';
                break;
            case 0x3E:
                resultValue = '/';
                break;
            default:
                // canDecodeAlphanumeric admits only 6-bit values below 63, and 16 to 31 already
                // match the 5-bit branch, so callers that check it first never reach this throw.
                throw new IllegalStateException("Decoding invalid alphanumeric value: " + value);
        }

        return new DecodedCharacter(position + 6, resultValue);
    }

    /**
     * Callers check canDecodeExtended first, because an 8-bit value outside 232..252 throws
     * FormatException.
     */
    private DecodedCharacter decodeExtendedChar(int position) throws FormatException {
        char resultValue;
        // Same 5-bit digit and '$' codes as decodeAlphanumericChar.
        int value = readBitsAt(position, 5);

        if (value == 0xF) {
            return new DecodedCharacter(position + 5, '$');
        } else if (value >= 5 && value < 0xF) {
            return new DecodedCharacter(position + 5, (char) (value + 48 - 5));
        }

        // 7-bit values 64 to 89 become 'A' to 'Z' through the pre-increment (64 + 1 = 65), and 90
        // to 115 become 'a' to 'z' (90 + 7 = 97).
        value = readBitsAt(position, 7);

        if (value >= 64 && value < 90) {
            return new DecodedCharacter(position + 7, (char) ++value);
        } else if (value >= 90 && value < 116) {
            return new DecodedCharacter(position + 7, (char) (value + 7));
        }

        // Only 8-bit values 232 to 252 remain, each mapped to one punctuation mark or to a space.
        value = readBitsAt(position, 8);

        switch (value) {
            case 232:
                resultValue = '!';
                break;
            case 233:
                resultValue = '"';
                break;
            case 234:
                resultValue = '%';
                break;
            case 235:
                resultValue = '&';
                break;
            case 236:
                resultValue = '\'';
                break;
            case 237:
                resultValue = '(';
                break;
            case 238:
                resultValue = ')';
                break;
            case 239:
                resultValue = '*';
                break;
            case 240:
                resultValue = '+';
                break;
            case 241:
                resultValue = ',';
                break;
            case 242:
                resultValue = '-';
                break;
            case 243:
                resultValue = '.';
                break;
            case 244:
                resultValue = '/';
                break;
            case 245:
                resultValue = ':';
                break;
            case 246:
                resultValue = ';';
                break;
            case 247:
                resultValue = '<';
                break;
            case 248:
                resultValue = '=';
                break;
            case 249:
                resultValue = '>';
                break;
            case 250:
                resultValue = '?';
                break;
            case 251:
                resultValue = '_';
                break;
            case 252:
                resultValue = ' ';
                break;
            default:
                throw FormatException.getFormatInstance();
        }

        return new DecodedCharacter(position + 8, resultValue);
    }

    private DigitPair decodeNumericChunk(int position) throws FormatException {
        // Fewer than 7 bits remain, so the last 4 bits are read as one value and the position
        // jumps to the end. A value of 0 gives two 10s, and n gives digit n - 1 followed by 10;
        // for example, 5 gives 4 and 10. No decimal digit takes the value 10.
        if ((position + 7) > bits.getSize()) {
            // 4-bit style padding
            int lastValue = readBitsAt(position, 4);
            if (lastValue == 0) {
                return new DigitPair(bits.getSize(), 10, 10);
            }
            return new DigitPair(bits.getSize(), lastValue - 1, 10);
        }
        // A full chunk is 7 bits that hold two base-11 digits offset by 8. For example, 0b0011001
        // = 25, and 25 - 8 = 17, giving 17 / 11 = 1 and 17 % 11 = 6. A digit of 10 is the same
        // marker the padding path uses.
        int value = readBitsAt(position, 7) - 8;
        return new DigitPair(position + 7, value / 11, value % 11);
    }

    /**
     * Reads count bits most significant first, so bits 1, 0, 1 with count 3 give 5.
     */
    static int readBits(BitArray bits, int start, int count) {
        int result = 0;
        for (int i = 0; i < count; i++) {
            if (bits.get(start + i)) {
                result |= 1 << (count - i - 1);
            }
        }
        return result;
    }

    private boolean isTerminator(int position) {
        // True only when at least three bits remain and all three are zero; a shorter tail is
        // never a terminator.
        int end = position + 3;

        if (end > bits.getSize()) {
            return false;
        }
        while (position < end) {
            if (bits.get(position)) {
                return false;
            }
            position++;
        }

        return true;
    }

    private boolean isShiftPattern(int position) {
        // Matches the pattern 00100 but skips bits past the end, so a truncated tail such as 00
        // still matches as long as at least one bit remains.
        if ((position + 1) > bits.getSize()) {
            return false;
        }
        for (int i = 0; i < 5; i++) {
            if (i + position >= bits.getSize()) {
                break;
            }
            if (i == 2) {
                if (!bits.get(position + 2)) {
                    return false;
                }
            } else if (bits.get(position + i)) {
                return false;
            }
        }

        return true;
    }

    private boolean isPaddingAhead(int position) {
        // Checks up to four zero bits. As in isShiftPattern, a tail shorter than four bits matches
        // if all of its bits are zero.
        if ((position + 1) > bits.getSize()) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if (i + position >= bits.getSize()) {
                break;
            }
            if (bits.get(position + i)) {
                return false;
            }
        }

        return true;
    }

    private boolean canDecodeAlphanumeric(int position) {
        // Mirrors decodeAlphanumericChar: a 5-bit value of 5 to 15, or a 6-bit value of 16 to 62,
        // each tested only when enough bits remain.
        if ((position + 5) > bits.getSize()) {
            return false;
        }
        int five = readBitsAt(position, 5);
        if (five >= 5 && five < 0x10) {
            return true;
        }

        if ((position + 6) > bits.getSize()) {
            return false;
        }
        int six = readBitsAt(position, 6);

        return six >= 0x10 && six < 63; // 63 not included
    }

    private boolean canDecodeExtended(int position) {

        // Mirrors the 5-, 7- and 8-bit ranges of decodeExtendedChar. A true result therefore means
        // that method reaches a mapped value and not its throw.
        if ((position + 5) > bits.getSize()) {
            return false;
        }

        int five = readBitsAt(position, 5);
        if (five >= 5 && five < 0x10) {
            return true;
        }

        if ((position + 7) > bits.getSize()) {
            return false;
        }

        int seven = readBitsAt(position, 7);
        if (seven >= 64 && seven < 116) {
            return true;
        }

        if ((position + 8) > bits.getSize()) {
            return false;
        }
        int eight = readBitsAt(position, 8);
        return eight >= 232 && eight < 253;
    }

    private boolean canDecodeNumeric(int position) {
        // With 4 to 6 bits left, the chunk is treated as final padding, which decodeNumericChunk
        // reads as a 4-bit value.
        if ((position + 7) > bits.getSize()) {
            // Explanation: 4 is used to recognize the tentative final padding
            return (position + 4) <= bits.getSize();
        }

        // A full chunk counts only if one of its first four bits is set, so its value is at least
        // 8 and subtracting 8 stays non-negative. Four zero bits leave the loop for
        // isPaddingAhead.
        for (int i = position; i < position + 3; ++i) {
            if (bits.get(i)) {
                return true;
            }
        }

        return bits.get(position + 3);
    }

    private BlockResult decodeAlphanumericSegment() {
        DecodedCharacter character;
        while (canDecodeAlphanumeric(cursor.getPosition())) {
            character = decodeAlphanumericChar(cursor.getPosition());
            // The cursor moves before the end check, so a finished segment records the position
            // after its last character.
            cursor.setPosition(character.getPosition());

            if (character.isEnd()) {
                return new BlockResult(new SegmentInfo(cursor.getPosition(), result.toString()), true);
            }
            result.append(character.getValue());
        }

        // See if we have a terminator
        if (isTerminator(cursor.getPosition())) {
            // Three zero bits return the decoder to numeric mode.
            cursor.advance(3);
            cursor.setNumeric();
        } else {
            // A 00100 shift pattern switches to extended mode. When five bits do not fit after the
            // current position, the cursor is clamped to the end of the array.
            if (isShiftPattern(cursor.getPosition())) {
                if (cursor.getPosition() + 5 < bits.getSize()) {
                    cursor.advance(5);
                } else {
                    cursor.setPosition(bits.getSize());
                }

                cursor.setExtended();
            }
        }
        // Not finished: decodeSegment loops again in the new mode, or stops if the cursor did not
        // move.
        return new BlockResult(false);
    }

    private SegmentInfo decodeSegment() throws FormatException {
        // Loops until a segment finishes. Every mode change in these methods also moves the
        // cursor, so an unfinished result with an unmoved cursor means no progress, and it is
        // returned to end the loop. decodeChunk accepts that result being null.
        while (true) {
            int oldPosition = cursor.getPosition();
            BlockResult segmentResult;
            if (cursor.isAlphanumeric()) {
                segmentResult = decodeAlphanumericSegment();
            } else if (cursor.isExtended()) {
                segmentResult = decodeExtendedSegment();
            } else {
                segmentResult = decodeNumericSegment();
            }
            boolean isFinished = segmentResult.isFinished();
            boolean positionChanged = oldPosition != cursor.getPosition();

            if (positionChanged || isFinished) {
                if (isFinished) {
                    return segmentResult.getSegment();
                }
            } else {
                return segmentResult.getSegment();
            }
        }
    }

    private BlockResult decodeExtendedSegment() throws FormatException {
        while (canDecodeExtended(cursor.getPosition())) {
            DecodedCharacter character = decodeExtendedChar(cursor.getPosition());
            cursor.setPosition(character.getPosition());

            if (character.isEnd()) {
                return new BlockResult(new SegmentInfo(cursor.getPosition(), result.toString()), true);
            }
            result.append(character.getValue());
        }
        // Three zero bits go to numeric mode, while a shift pattern here returns to alphanumeric
        // mode, the reverse of decodeAlphanumericSegment.
        if (isTerminator(cursor.getPosition())) {
            cursor.advance(3);
            cursor.setNumeric();
        } else {
            if (isShiftPattern(cursor.getPosition())) {
                if (cursor.getPosition() + 5 < bits.getSize()) {
                    cursor.advance(5);
                } else {
                    cursor.setPosition(bits.getSize());
                }

                cursor.setAlphanumeric();
            }
        }
        return new BlockResult(false);
    }

    private BlockResult decodeNumericSegment() throws FormatException {
        while (canDecodeNumeric(cursor.getPosition())) {
            DigitPair digits = decodeNumericChunk(cursor.getPosition());

            cursor.setPosition(digits.getPosition());

            // When the first digit reports end, a second digit that does not also report end is
            // carried out as the segment's remaining value for the next chunk.
            if (digits.isFirstDigitEnd()) {
                return new BlockResult(digits.isSecondDigitEnd() ?
                        new SegmentInfo(cursor.getPosition(), result.toString()) :
                        new SegmentInfo(cursor.getPosition(), result.toString(), digits.getSecondDigit()), true
                );
            }

            result.append(digits.getFirstDigit());

            // A second digit that reports end closes the segment after the first digit has been
            // kept.
            if (digits.isSecondDigitEnd()) {
                return new BlockResult(
                        new SegmentInfo(cursor.getPosition(), result.toString()), true
                );
            }
            result.append(digits.getSecondDigit());
        }

        // Four zero bits after the digits switch to alphanumeric mode and skip over the padding.
        if (isPaddingAhead(cursor.getPosition())) {
            cursor.setAlphanumeric();
            cursor.advance(4);
        }

        return new BlockResult(false);
    }

    /**
     * Decodes chunk after chunk from bit position {@code position} and appends each parsed result. It
     * stops when a chunk ends where it began.
     */
    String decode(StringBuilder buffer, int position) throws FormatException, NotFoundException {
        // Leftover digit from the previous chunk, which decodeChunk puts at the start of the next
        // chunk's text.
        String remaining = null;
        String parsedFields;

        while (true) {
            SegmentInfo readSegment = decodeChunk(position, remaining);
            parsedFields = GeneralFieldParser.parse(readSegment.getText());

            if (parsedFields != null){
                buffer.append(parsedFields);
            }

            // For example, a leftover 6 becomes "6", which starts the next chunk's buffer.
            remaining = readSegment.hasRemainingValue() ? String.valueOf(readSegment.getRemainingValue()) : null;

            // A chunk that ends where it began consumed nothing, so looping again would repeat it
            // forever.
            if (position == readSegment.getPosition()) {
                break;
            }

            position = readSegment.getPosition();
        }

        return buffer.toString();
    }

    SegmentInfo decodeChunk(int position, String remaining) throws FormatException {
        // The buffer is shared with the segment methods, so it is cleared before decoding starts
        // at the new position.
        result.setLength(0);
        if (remaining != null) {
            result.append(remaining);
        }

        cursor.setPosition(position);
        SegmentInfo lastDecodedSegment = decodeSegment();
        if (lastDecodedSegment != null && lastDecodedSegment.hasRemainingValue()) {
            return new SegmentInfo(
                    cursor.getPosition(), result.toString(), lastDecodedSegment.getRemainingValue()
            );
        } else {
            return new SegmentInfo(cursor.getPosition(), result.toString());
        }
    }

    int readBitsAt(int position, int count) {
        return readBits(bits, position, count);
    }
}
