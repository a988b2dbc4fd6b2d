/*
 * Sealed base for dispatchers that also implement the internal Delay interface.
 */
@file:OptIn(InternalCoroutinesApi::class)

package app.dispatch

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi

sealed class DispatcherBase : CoroutineDispatcher(), Delay
