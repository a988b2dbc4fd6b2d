// 코루틴 라이브러리의 internal 선언을 사용한다
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

// 현재 스레드에서 block 을 바로 실행하고, 중단되지 않았으면 결과로 completion 을 재개한다
fun <R, T> runBlockAndResume(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
    // Later resumes go through the continuation returned by probeCoroutineCreated, so debug probes
    // can track this coroutine.
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // The completion context's thread-local elements are installed only while block runs. The
        // finally block restores them even when block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (t: Throwable) {
        // A throw from block is delivered to the completion rather than propagated. Returning here
        // prevents a second resume.
        actualCompletion.resumeWith(kotlin.Result.failure(t))
        return
    }
    // The block has suspended and will resume actualCompletion by itself later.
    if (value === COROUTINE_SUSPENDED) {
        return
    }
    // When block finishes without suspending, the completion is resumed exactly once with its
    // value.
    actualCompletion.resumeWith(kotlin.Result.success(value as T))
}

// block 을 바로 실행해 결과를 반환하거나, 중단되었거나 자식을 기다리는 중이면 COROUTINE_SUSPENDED 를 반환한다
internal fun <T, R> ScopeCoroutine<T>.awaitBlockResult(receiver: R, block: suspend R.() -> T): Any? {
    // The ScopeCoroutine itself is passed as the continuation. A throw is wrapped in
    // CompletedExceptionally so it goes through the same completion path as a normal value.
    val result = try {
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    return if (result === COROUTINE_SUSPENDED) {
        COROUTINE_SUSPENDED
    } else {
        val completionResult = makeCompletingOnce(result)
        // makeCompletingOnce returns COMPLETING_WAITING_CHILDREN while child jobs are still
        // running. In that case the caller suspends and the scope finishes later.
        if (completionResult === COMPLETING_WAITING_CHILDREN) {
            COROUTINE_SUSPENDED
        } else {
            (completionResult as? CompletedExceptionally)?.let {
                // A failed completion is rethrown with its stack trace recovered against uCont.
                // Any other result is unboxed and returned.
                throw recoverStackTrace(it.cause, uCont)
            } ?: completionResult.unboxState()
        }
    }
}
