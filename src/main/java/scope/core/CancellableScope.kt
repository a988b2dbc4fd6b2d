package scope.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

/**
 * A [Job] that exposes the exception its cancellation is reported with.
 */
interface CancellableScope : Job {
    /**
     * Callers get the exception that describes why this scope was cancelled.
     */
    fun cancellationException(): CancellationException
}
