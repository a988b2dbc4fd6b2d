package app.storage

import android.content.Context
import device.IdentifierType

/**
 * The app's core preferences: the device id SplashActivity stores in "preferences". The app core's
 * access token is that same device id (it goes out as the Device-Id header).
 */
class PreferenceStore(context: Context) {
    private val preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    val deviceId: String?
        get() = preferences.getString(IdentifierType.DEVICE_ID.toString(), null)

    /**
     * Returns the device id itself, so it is null exactly when deviceId is null.
     */
    val accessToken: String?
        get() = deviceId
}
