package app.dispatch

import scope.core.CoroutineDispatcher
import scope.core.Delay

/**
 * Sealed, so every subclass must be declared in this module; each one also supplies Delay.
 */
sealed class DispatcherBase : CoroutineDispatcher(), Delay
