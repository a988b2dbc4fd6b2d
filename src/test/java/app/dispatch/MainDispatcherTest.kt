/*
 * Tests the MAIN coroutine dispatcher under Robolectric's paused main looper. Launched coroutines
 * run only when the looper is idled, and a delay is posted as a looper task at start plus its
 * length. Cancelling a delayed coroutine must remove its task, so the next scheduled time is the
 * remaining 1000 ms delay.
 */
package app.dispatch

import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainDispatcherTest {

    @Test
    fun runsOnTheMainLooperAndWithdrawsCancelledDelays() {
        val looper = shadowOf(Looper.getMainLooper())
        val start = SystemClock.uptimeMillis()
        val log = mutableListOf<String>()
        val scope = CoroutineScope(MAIN!!)
        scope.launch { log += "start"; delay(1000); log += "late" }
        val cancelled = scope.launch { delay(500); log += "cancelled" }
        // Nothing has run yet, because launch only posts work to the main looper.
        assertEquals(emptyList<String>(), log)

        // Idling runs each coroutine up to its delay, which logs start.
        looper.idle()
        assertEquals(listOf("start"), log)
        cancelled.cancel()
        looper.idle()
        // With the 500 ms delay withdrawn, the next task on the looper is the 1000 ms one.
        assertEquals(Duration.ofMillis(start + 1000), looper.nextScheduledTaskTime)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("start", "late"), log)
    }
}
