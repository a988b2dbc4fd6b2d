/*
 * Checks Kotlin's Int range helpers (until, in, downTo, step and the coerce functions), including
 * empty ranges and rejected arguments.
 */
package ranges

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RangesTest {

    @Test
    fun buildsRangesAndProgressions() {
        val range = 0 until 3
        assertEquals(listOf(0, 1, 2), range.toList())
        assertTrue(2 in range)
        assertFalse(3 in range)
        // An end of Int.MIN_VALUE has no exclusive bound, so until returns the shared
        // IntRange.EMPTY instance itself.
        assertSame(IntRange.EMPTY, 5 until Int.MIN_VALUE)
        assertEquals(IntRange.EMPTY, IntRange(9, 2))
        // An empty range hashes to -1 whatever its bounds, here 9 and 2.
        assertEquals(-1, IntRange(9, 2).hashCode())
        assertEquals(listOf(10, 7, 4, 1), (10 downTo 1 step 3).toList())
        // Stepping by 3 from 1 gives 1 and 4; the next value, 7, passes the end of 5.
        assertEquals(listOf(1, 4), (IntRange(1, 5) step 3).toList())
        assertEquals(10, 15.coerceIn(0, 10))
        assertEquals(0, (-2).coerceIn(0, 10))
        assertEquals(4, 2.coerceAtLeast(4))
        assertEquals(2, 5.coerceAtMost(2))
    }

    @Test
    fun refusesReversedBoundsAndNonPositiveSteps() {
        assertThrows(IllegalArgumentException::class.java) { 5.coerceIn(10, 0) }
        assertThrows(IllegalArgumentException::class.java) { IntRange(1, 5) step 0 }
    }
}
