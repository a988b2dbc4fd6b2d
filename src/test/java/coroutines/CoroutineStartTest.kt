/*
 * Tests the coroutine start helpers: createCoroutineUnintercepted with intercepted,
 * runBlockAndResume, and startCoroutineCancellable. Each is given a suspend block, a receiver
 * string, and a Completion whose context supplies the dispatcher and the job. Completion keeps the
 * Result it is resumed with, so each check reads back what the block returned or threw. The blocks
 * include compiled suspend lambdas and a plain function cast to the suspend type.
 */
package coroutines

import coroutine.createCoroutineUnintercepted
import coroutine.intercepted
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoroutineStartTest {

    /**
     * Keeps only the last Result; null means the completion was never resumed.
     */
    private class Completion<T>(override val context: CoroutineContext = EmptyCoroutineContext) : Continuation<T> {
        var result: Result<T>? = null

        override fun resumeWith(result: Result<T>) {
            this.result = result
        }
    }

    private val length: suspend String.() -> Int = { length }

    @Test
    fun startedBlocksResumeTheirCompletion() {
        // a compiled suspend lambda, and a plain function that only has the suspend shape
        @Suppress("UNCHECKED_CAST")
        val plain = { s: String, _: Continuation<Int> -> s.length * 10 } as Any as suspend String.() -> Int
        // The plain function is cast through Any because it is not a suspend lambda. When called
        // as one, it gets the receiver and the continuation and returns its value directly, which
        // gives 30 for "abc".
        for ((block, context, expected) in listOf(
            Triple(length, EmptyCoroutineContext, 3),
            Triple(plain, EmptyCoroutineContext, 30),
            Triple(plain, CoroutineName("named"), 30),
        )) {
            val completion = Completion<Int>(context)
            // Creating the coroutine does not run the block; resume(Unit) starts it. With these
            // contexts it finishes before resume returns, which the check right after relies on.
            block.createCoroutineUnintercepted("abc", completion).intercepted().resume(Unit)
            assertEquals(expected, completion.result!!.getOrThrow())
        }

        val direct = Completion<Int>()
        // runBlockAndResume runs the block now and resumes the completion with its value.
        runBlockAndResume(length, "four", direct)
        assertEquals(4, direct.result!!.getOrThrow())
        val failed = Completion<Int>()
        // An exception thrown by the block reaches the completion as a failed Result, not as a
        // throw from the call.
        runBlockAndResume<String, Int>({ error("boom") }, "x", failed)
        assertEquals("boom", failed.result!!.exceptionOrNull()!!.message)

        // Dispatchers.Unconfined runs the block on this thread, so the result is ready when the
        // call returns. "seven" has 5 chars.
        val dispatched = Completion<Int>(Dispatchers.Unconfined)
        startCoroutineCancellable(length, "seven", dispatched)
        assertEquals(5, dispatched.result!!.getOrThrow())
    }

    @Test
    fun cancellableStartSkipsTheBlockOfACancelledJob() {
        var ran = false
        // The job is already cancelled when the coroutine is started.
        val completion = Completion<Int>(Job().apply { cancel() } + Dispatchers.Unconfined)
        startCoroutineCancellable<String, Int>({ ran = true; 1 }, "x", completion)
        // The block never ran, and the completion got a CancellationException instead of a value.
        assertFalse(ran)
        assertTrue(completion.result!!.exceptionOrNull() is CancellationException)
    }
}
