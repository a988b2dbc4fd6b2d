/*
 * Adapts an Android Handler into a coroutine dispatcher. Every block is posted to the handler's
 * queue, and a delay resumes its coroutine from a delayed post on that same thread.
 */
@file:OptIn(InternalCoroutinesApi::class)

package app.dispatch

import android.os.Handler
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi

/**
 * Runs blocks on [handler]'s thread; delays are posted there and withdrawn on cancellation.
 */
internal class HandlerContext(private val handler: Handler) : DispatcherBase() {
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        // Resumes without dispatching again, because the handler's thread is already the right
        // one.
        val block = Runnable { with(continuation) { resumeUndispatched(Unit) } }
        handler.postDelayed(block, timeMillis)
        // Removes the pending post, so a cancelled delay never resumes.
        continuation.invokeOnCancellation { handler.removeCallbacks(block) }
    }
}
