/*
 * Tests okio's internal byte-string helpers, reached by suppressing the visibility checks: segment
 * lookup in a SegmentedByteString, a ranged binarySearch, ranged writes, UTF-8 code point to char
 * index conversion, and hex digits.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package bytestring

import okio.Buffer
import okio.ByteString.Companion.encodeUtf8
import okio.SegmentedByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ByteStringHelpersTest {

    @Test
    fun findsSegmentsAndWritesRanges() {
        // 8192 + 10 bytes fill one full 8192-byte okio segment and spill 10 bytes into a second
        // one. Index 8191 is the last byte of segment 0, and 8192 is the first byte of segment 1.
        val snapshot = Buffer().write(ByteArray(8192 + 10)).snapshot() as SegmentedByteString
        assertEquals(0, snapshot.segment(8191))
        assertEquals(1, snapshot.segment(8192))
        // 4 is missing and would be inserted at index 2, between 3 and 5, so the result is -2 - 1
        // = -3.
        assertEquals(-3, intArrayOf(1, 3, 5).binarySearch(4, 0, 3))

        // commonWrite with offset 1 and byte count 3 writes bytes 1 to 3 of "hello".
        val out = Buffer()
        "hello".encodeUtf8().commonWrite(out, 1, 3)
        assertEquals("ell", out.readUtf8())
    }

    @Test
    fun countsUtf8CharsAndReadsHexDigits() {
        // The three code points a, é and the emoji take 1 + 1 + 2 UTF-16 chars, so code point
        // index 3 maps to char index 4.
        assertEquals(4, codePointIndexToCharIndex("aé😀x".encodeToByteArray(), 3))
        // An index past the end gives the whole length in chars.
        assertEquals(2, codePointIndexToCharIndex("ab".encodeToByteArray(), 5))
        // Reaching the control character makes the result -1.
        assertEquals(-1, codePointIndexToCharIndex("a\u0001b".encodeToByteArray(), 3))
        // A lone lead byte of a two-byte sequence is malformed and also gives -1.
        assertEquals(-1, codePointIndexToCharIndex(byteArrayOf(0xC3.toByte()), 1))
        assertEquals(11, hexDigitValue('B'))
        assertEquals('f', hexDigits[15])
        assertThrows(IllegalArgumentException::class.java) { hexDigitValue('g') }
    }
}
