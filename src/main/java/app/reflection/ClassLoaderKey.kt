package app.reflection

import java.lang.ref.WeakReference

/**
 * Cache key for a class loader: holds it weakly and compares loaders by identity. While a lookup
 * runs, [reset] keeps a strong reference so the loader cannot be collected under the key.
 */
internal class ClassLoaderKey(loader: ClassLoader) {
    private val ref = WeakReference(loader)
    private val identityHashCode = System.identityHashCode(loader)
    /**
     * Strong until reset(null), so a new key's loader survives its first lookup.
     */
    private var temporaryStrongRef: ClassLoader? = loader

    fun reset(loader: ClassLoader?) {
        temporaryStrongRef = loader
    }

    override fun equals(other: Any?) = other is ClassLoaderKey && ref.get() === other.ref.get()

    /**
     * Taken at construction, so the hash stays the same after the loader is collected.
     */
    override fun hashCode() = identityHashCode
}
