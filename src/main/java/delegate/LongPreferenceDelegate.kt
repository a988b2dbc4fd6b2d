package delegate

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A Long property kept in [pref] under [key]; reading a missing key gives [default].
 */
class LongPreferenceDelegate(private val pref: SharedPreferences, private val key: String, private val default: Long) :
    ReadWriteProperty<Any?, Long> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Long = pref.getLong(key, default)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
        // apply() writes asynchronously; a read right after still sees the new value in memory.
        pref.edit().putLong(key, value).apply()
    }
}
