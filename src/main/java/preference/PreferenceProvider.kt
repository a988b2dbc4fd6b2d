package preference

import android.content.Context
import android.content.SharedPreferences
import app.config.AppSettings

/**
 * The SDK's one preferences file: the manager, the notification manager, the workers and the
 * location manager keep their values in it, so a value written by one is read by the others.
 */
object PreferenceProvider {
    /**
     * Every caller opens the same file by name and so shares one set of values; MODE_PRIVATE keeps
     * it to this app.
     */
    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(AppSettings.settingsPrefName, Context.MODE_PRIVATE)
}
