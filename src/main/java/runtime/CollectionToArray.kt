@file:JvmName("CollectionToArray")

package runtime

private val EMPTY = arrayOf<Any?>()

fun toArray(collection: Collection<*>): Array<Any?> {
    // Estimate size of array; be prepared to see more or fewer elements
    val size = collection.size
    // Size is only a hint; the loop follows the iterator, growing or trimming the array.
    if (size != 0) {
        val it = collection.iterator()
        if (it.hasNext()) {
            var r = arrayOfNulls<Any>(size)
            var i = 0
            while (true) {
                r[i++] = it.next()
                if (i >= r.size) {
                    if (!it.hasNext()) return r
                    // Grow by about half: i = 10 gives 31 ushr 1 = 15.
                    var cap = i * 3 + 1 ushr 1
                    // Overflow leaves cap no larger than i; clamp to Int.MAX_VALUE - 2, or fail if
                    // already there.
                    if (cap <= i) {
                        if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                        cap = Int.MAX_VALUE - 2 // cap overflow
                    }
                    r = r.copyOf(cap)
                } else if (!it.hasNext()) {
                    // Collection was tampered with to have fewer elements
                    return r.copyOf(i)
                }
            }
        }
    }
    // Every empty collection gets the same zero-length array.
    return EMPTY
}

fun toArray(collection: Collection<*>, a: Array<Any?>?): Array<Any?> {
    if (a == null) throw NullPointerException()
    val size = collection.size
    if (size == 0) {
        // A null after the last element marks the end when the caller's array is reused.
        if (a.isNotEmpty()) a[0] = null
        return a
    }
    val it = collection.iterator()
    if (!it.hasNext()) {
        if (a.isNotEmpty()) a[0] = null
        return a
    }
    // Reuse the given array when it is large enough, else allocate one of the same component type
    @Suppress("UNCHECKED_CAST")
    var r = if (size <= a.size) a else java.lang.reflect.Array.newInstance(a.javaClass.componentType, size) as Array<Any?>
    var i = 0
    while (true) {
        r[i++] = it.next()
        if (i >= r.size) {
            if (!it.hasNext()) return r
            var cap = i * 3 + 1 ushr 1
            if (cap <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                cap = Int.MAX_VALUE - 2 // cap overflow
            }
            r = r.copyOf(cap)
        } else if (!it.hasNext()) {
            // collection was tampered with to have fewer elements
            if (r === a) {
                // Mark the end with null instead of shrinking, because the caller's array cannot
                // be resized.
                a[i] = null
                return a
            }
            return r.copyOf(i)
        }
    }
}
