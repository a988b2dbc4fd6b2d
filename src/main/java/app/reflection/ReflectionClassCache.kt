/*
 * Keeps one RuntimeModuleData per class loader in a process-wide concurrent map, held through weak
 * references so module data no one uses can be collected. A lookup returns a live cached value and
 * drops a dead entry. Otherwise it creates a new value and publishes it with putIfAbsent.
 */
package app.reflection

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlin.reflect.jvm.internal.impl.descriptors.runtime.components.RuntimeModuleData
import kotlin.reflect.jvm.internal.impl.descriptors.runtime.structure.ReflectClassUtilKt

private val cache: ConcurrentMap<ClassLoaderKey, WeakReference<RuntimeModuleData>> = ConcurrentHashMap()

fun Class<*>.getOrCreateModule(): RuntimeModuleData {
    val loader = ReflectClassUtilKt.getSafeClassLoader(this)
    val key = ClassLoaderKey(loader)
    val cachedReference = cache[key]
    if (cachedReference != null) {
        val cachedValue = cachedReference.get()
        if (cachedValue != null) return cachedValue
        // Removes the entry only if it still maps to this same dead reference, so a fresh entry
        // from another thread stays.
        cache.remove(key, cachedReference)
    }

    val companion: RuntimeModuleData.Companion = RuntimeModuleData.Companion
    val newValue = companion.create(loader)
    try {
        // If another thread published first and its value is alive, that one is returned and ours
        // is dropped; a dead entry is removed and the insert retried.
        while (true) {
            val oldValue = cache.putIfAbsent(key, WeakReference(newValue))
            if (oldValue == null)
                return newValue

            val actualValue = oldValue.get()
            if (actualValue != null)
                return actualValue

            cache.remove(key, oldValue)
        }
    } finally {
        // the key is always reset on the way out
        key.reset(null)
    }
}
