/*
 * Provides overridable hooks for attaching a suppressed exception and for creating a random
 * generator. The Throwable methods are looked up by reflection once, when the nested object first
 * loads.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.util.exception

import kotlin.random.FallbackThreadLocalRandom
import kotlin.random.Random
import java.lang.reflect.Method

open class ExceptionHelper {
  open fun addSuppressed(cause: Throwable, exception: Throwable) {
    // Does nothing if the lookup found no addSuppressed method that takes a single Throwable.
    ThrowableMethods.addSuppressedMethod?.invoke(cause, exception)
  }

  open fun defaultPlatformRandom(): Random = FallbackThreadLocalRandom()

  // Throwable methods resolved through reflection; null when not present.
  private object ThrowableMethods {
    val getSuppressedMethod: Method? =
      Throwable::class.java.methods.firstOrNull { it.name == "getSuppressed" }
    val addSuppressedMethod: Method? =
      Throwable::class.java.methods
        .firstOrNull { it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java }
  }
}
