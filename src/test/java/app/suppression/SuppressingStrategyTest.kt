/*
 * Checks that SuppressingStrategy and ExceptionHelper both attach suppressed exceptions to the
 * given cause, appending to the same list in call order so that neither call replaces what the
 * other added.
 */
package app.suppression

import app.util.exception.ExceptionHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SuppressingStrategyTest {

    @Test
    fun addsSuppressedExceptionsToTheCause() {
        val cause = IllegalStateException("cause")
        val first = RuntimeException("first")
        val second = RuntimeException("second")
        SuppressingStrategy().addSuppressed(cause, first)
        ExceptionHelper().addSuppressed(cause, second)
        assertArrayEquals(arrayOf(first, second), cause.suppressed)
    }
}
