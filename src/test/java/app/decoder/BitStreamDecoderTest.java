/*
 * Tests BitStreamDecoder on bit streams built from value and bit-count pairs, decoded from
 * position 0 into an empty builder. Numeric groups are 7 bits wide and made by pair. The first
 * test mixes numeric fields, a latch into letters, a shift, FNC1 and a terminator, and expects the
 * identifiers in parentheses. The second test checks which exception each kind of bad input gives.
 */
package app.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitStreamDecoderTest {

    /** Value and bit count, in turn. */
    private static String decode(int... groups) throws Exception {
        BitArray bits = new BitArray();
        // The arguments are read two at a time, so an odd count would read past the end of the
        // array.
        for (int i = 0; i < groups.length; i += 2) {
            bits.appendBits(groups[i], groups[i + 1]);
        }
        return new BitStreamDecoder(bits).decode(new StringBuilder(), 0);
    }

    /** A numeric group of two base-11 digits; 10 is FNC1. */
    private static int pair(int first, int second) {
        // For example, pair(1, 7) is 1 * 11 + 7 + 8 = 26, which is then appended as 7 bits.
        return first * 11 + second + 8;
    }

    @Test
    public void decodesFieldsAcrossModesAndFnc1() throws Exception {
        assertEquals("(10)ABa(17)991231(21)123", decode(
                pair(1, 0), 7, 0, 4, 0x20, 6, 0x21, 6, 0b00100, 5, 90, 7, 0xF, 5, // 10, latch, A B, shift, a, FNC1
                0, 3, pair(1, 7), 7, pair(9, 9), 7, pair(1, 2), 7, pair(3, 1), 7, // terminator, 17991231
                pair(10, 2), 7, pair(1, 1), 7, pair(2, 3), 7, 0, 4)); // FNC1 carrying 2, 11 23, end
    }

    @Test
    public void rejectsBadDigitsUnknownIdentifiersAndShortFields() {
        // After the numeric pair "10", a 4-bit group of 15 ends the decode with a FormatException.
        assertThrows(FormatException.class, () -> decode(pair(1, 0), 7, 15, 4));
        // pair(1, 9) gives identifier 19, which is not recognized and so gives NotFoundException
        // rather than a format error.
        assertThrows(NotFoundException.class, () -> decode(pair(1, 9), 7, 0, 4));
        // Identifier 01 followed only by the digits 12 is too short for its field.
        assertThrows(NotFoundException.class, () -> decode(pair(0, 1), 7, pair(1, 2), 7, 0, 4));
    }
}
