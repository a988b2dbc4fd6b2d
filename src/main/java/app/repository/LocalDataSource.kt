/*
 * Reads the access token from a PreferenceStore for TokenProvider callers, and gives an empty
 * string when none is stored.
 */
package app.repository

import app.storage.PreferenceStore
import auth.TokenProvider

/**
 * アクセストークンの取得を行うクラス
 */
class LocalDataSource constructor(
    private val appCorePreference: PreferenceStore,
) : TokenProvider {
    override suspend fun getAccessToken(): String {
        return appCorePreference.accessToken ?: ""
    }
}
