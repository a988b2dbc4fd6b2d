package delegate

import android.content.SharedPreferences
import kotlin.reflect.KProperty

/**
 * A String property kept in [pref] under [key]; reading a missing key gives [default], and
 * writing null removes the key.
 */
class PrefStringDelegate(private val pref: SharedPreferences, private val key: String, private val default: String) {
    /**
     * The Elvis covers the nullable platform return, so a read never yields null.
     */
    operator fun getValue(thisRef: Any?, property: KProperty<*>): String = pref.getString(key, default) ?: default

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
        pref.edit().putString(key, value).apply()
    }
}
