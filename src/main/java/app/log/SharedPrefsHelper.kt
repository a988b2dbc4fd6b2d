/*
 * Reads and writes single values in app-private SharedPreferences files chosen by name. Every call
 * opens the file through getPrefs, so a value is read back by passing the same fileName and key
 * that wrote it.
 */
package app.log

import android.content.Context
import android.content.SharedPreferences

class SharedPrefsHelper {
    companion object {
        private fun getPrefs(context: Context, fileName: String): SharedPreferences {
            return context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        }

        fun readInt(context: Context, fileName: String, key: String): Int {
            // A missing key reads as 0, which cannot be told apart from a stored 0.
            return getPrefs(context, fileName).getInt(key, 0)
        }

        /**
         * The monitoring interval is written with writeInt, so a Long read takes the Int back.
         */
        fun readLong(context: Context, fileName: String, key: String): Long {
            return readInt(context, fileName, key).toLong()
        }

        fun writeInt(context: Context, fileName: String, key: String, value: Int) {
            getPrefs(context, fileName).edit().putInt(key, value).apply()
        }

        fun writeString(context: Context, fileName: String, key: String, value: String) {
            getPrefs(context, fileName).edit().putString(key, value).apply()
        }
    }
}
