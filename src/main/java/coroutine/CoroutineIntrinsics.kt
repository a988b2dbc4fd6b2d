@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.intrinsics.intercepted as interceptedByStdlib

/**
 * Creates a coroutine from this suspending function without starting it and without
 * intercepting it.
 */
public fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(
    receiver: R,
    completion: Continuation<T>
): Continuation<Unit> {
    // Debug probes may replace the completion, so only the returned one is used below.
    val probeCoroutineCompletion = probeCoroutineCreated(completion)
    // A compiled suspend lambda builds its own coroutine. Any other implementation is wrapped in a
    // small state machine.
    return if (this is BaseContinuationImpl) {
        // The compiled lambda's own create() builds the coroutine bound to the receiver and
        // completion.
        create(receiver, probeCoroutineCompletion)
    } else {
        val context = probeCoroutineCompletion.context
        // RestrictedContinuationImpl accepts only the empty context, so any other context needs
        // ContinuationImpl.
        if (context === EmptyCoroutineContext) {
            UninterceptedCoroutine(probeCoroutineCompletion, this, receiver)
        } else {
            // Keeps the context so intercepted() can find its interceptor.
            InterceptedCoroutine(probeCoroutineCompletion, context, this, receiver)
        }
    }
}

/**
 * Returns the intercepted continuation when this is a [ContinuationImpl], otherwise this
 * continuation itself.
 */
public fun <T> Continuation<T>.intercepted(): Continuation<T> = (this as? ContinuationImpl)?.interceptedByStdlib() ?: this

/**
 * The first resume runs the block and the second passes its result through. A third resume fails.
 */
private class UninterceptedCoroutine<in R, in T>(
    // unintercepted completion continuation
    completion: Continuation<T>,
    private val block: suspend R.() -> T,
    private val receiver: R
) : RestrictedContinuationImpl(completion as Continuation<Any?>) {

    /**
     * 0 runs the block, 1 passes the resumed result through, anything else is an error.
     */
    private var state = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (state) {
            0 -> {
                // Set the state before the call, so that a block which suspends is later resumed
                // into state 1.
                state = 1
                // A coroutine resumed first with a failure never runs the block.
                result.getOrThrow() // Rethrow exception if there was any
                // The block returns either its value or the suspension marker.
                return (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
            }

            1 -> {
                state = 2
                // Reached only after the block suspended; its result is returned or its exception
                // rethrown.
                return result.getOrThrow() // Rethrow exception if was suspended with exception
            }

            else -> error("This coroutine had already completed")
        }
    }
}

/**
 * This is the same state machine as above, but it keeps the context so an interceptor can dispatch
 * the resume.
 */
private class InterceptedCoroutine<in R, in T>(
    // unintercepted completion continuation
    completion: Continuation<T>,
    context: CoroutineContext,
    private val block: suspend R.() -> T,
    private val receiver: R
) : ContinuationImpl(completion as Continuation<Any?>, context) {

    private var state = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (state) {
            0 -> {
                // Set before the block runs, as above, so a suspended block resumes into state 1.
                state = 1
                result.getOrThrow() // Rethrow exception if there was any
                return (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
            }

            1 -> {
                state = 2
                return result.getOrThrow() // Rethrow exception if was suspended with exception
            }

            else -> error("This coroutine had already completed")
        }
    }
}
