@file:OptIn(InternalCoroutinesApi::class)

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

// completion 을 실패 결과로 재개한 뒤 같은 예외를 다시 던진다
private fun resumeWithFailure(completion: Continuation<*>, exception: Throwable) {
    // The completion is resumed first so it sees the failure, and then the same exception is
    // thrown back to the caller.
    completion.resumeWith(kotlin.Result.failure<Nothing>(exception))
    throw exception
}

// coroutine 을 디스패처를 거쳐 취소 가능하게 시작하고, 시작 중 실패하면 completion 으로 전달한다
fun startCoroutineCatching(coroutine: Continuation<Unit>, completion: Continuation<*>) {
    try {
        val continuation = coroutine.intercepted()
        // Resuming with Unit runs the coroutine's first step through the dispatcher;
        // resumeCancellableWith applies the job's cancellation state to that resume.
        continuation.resumeCancellableWith(kotlin.Result.Companion.success(kotlin.Unit))
    } catch (e: Throwable) {
        resumeWithFailure(completion, e)
    }
}

fun <R, T> startCoroutineCancellable(
    block: suspend R.() -> T,
    receiver: R,
    completion: Continuation<T>,
    cancellationHandler: ((Throwable) -> Unit)? = null
) {
    try {
        // The coroutine is created without running; intercepted() routes its first step through
        // the context's dispatcher.
        val coroutine = block.createCoroutineUnintercepted(receiver, completion)
        val continuation = coroutine.intercepted()
        // A null cancellationHandler is passed through unchanged.
        continuation.resumeCancellableWith(kotlin.Result.Companion.success(kotlin.Unit), cancellationHandler)
    } catch (e: Throwable) {
        resumeWithFailure(completion, e)
    }
}
