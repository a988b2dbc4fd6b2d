package app.repository

import auth.TokenProvider
import preferences.PreferenceStore

/**
 * アクセストークンの取得を行うクラス
 */
class LocalDataSource constructor(
    private val appCorePreference: PreferenceStore,
) : TokenProvider {
    override suspend fun getAccessToken(): String {
        // An unset access token yields an empty string, never null.
        return appCorePreference.accessToken ?: ""
    }
}
