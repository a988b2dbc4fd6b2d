package scope.core

import java.util.concurrent.CancellationException

/**
 * A [ScopeHandle] that exposes the exception its cancellation is reported with.
 */
interface CancellableScope : ScopeHandle {
    /**
     * Callers get the exception that describes why this scope was cancelled.
     */
    fun cancellationException(): CancellationException
}
