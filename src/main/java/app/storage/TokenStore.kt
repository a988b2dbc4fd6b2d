package app.storage

import android.content.Context

/**
 * The member's access and refresh tokens; changes are kept in memory until save() writes them.
 */
class TokenStore(context: Context) {
    private val preferences = context.getSharedPreferences("tokens", Context.MODE_PRIVATE)

    var accessToken: String? = preferences.getString("access_token", null)
    var refreshToken: String? = preferences.getString("refresh_token", null)

    fun save() {
        // commit() writes synchronously, so both tokens are stored when save() returns; a null
        // token removes its key.
        preferences.edit().putString("access_token", accessToken).putString("refresh_token", refreshToken).commit()
    }
}
