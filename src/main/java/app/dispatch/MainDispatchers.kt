package app.dispatch

import android.os.Build.VERSION.SDK_INT
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

@JvmField
val MAIN: DispatcherBase? = try {
    // Any failure while getting the main looper or building the handler leaves MAIN null instead
    // of throwing during initialisation.
    HandlerContext(Looper.getMainLooper().createHandler(true))
} catch (t: Throwable) {
    null
}

/**
 * Create a [Handler] for this looper.
 * When [async] is set, the handler is made asynchronous where the platform allows it.
 */
fun Looper.createHandler(
    async: Boolean
): Handler {
    // Without async or below SDK 16 a plain handler is used, since the asynchronous option is not
    // applied there.
    if (!async || SDK_INT < 16) return Handler(this)
    if (SDK_INT >= 28) {
        // Async handler requested
        val method = Handler::class.java.getDeclaredMethod(
            "createAsync",
            Looper::class.java
        )
        // createAsync is static, so the receiver passed to invoke is null; the looper is its only
        // argument.
        return method.invoke(null, this) as Handler
    }
    // SDK_INT in 16..27
    return try {
        // Between SDK 16 and 27 the three-argument constructor is looked up by reflection, and the
        // last argument true requests asynchronous messages.
        val ctor = Handler::class.java.getDeclaredConstructor(
            Looper::class.java,
            Handler.Callback::class.java,
            Boolean::class.javaPrimitiveType
        )
        ctor.newInstance(this, null, true)
    } catch (e: NoSuchMethodException) {
        // Hidden constructor absent. Fall back to non-async constructor.
        Handler(this)
    }
}

@Volatile
private var choreographer: Choreographer? = null
