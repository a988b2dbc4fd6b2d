/*
 * Keeps an access token and a refresh token in a TokenStore behind the AuthRepository contract.
 * Each method that changes a token sets the fields and then calls save(), and refreshAuth alone
 * calls the network.
 */
package app.repository

import app.api.ApiAppReAuthV1
import app.storage.TokenStore
import auth.AuthRepository
import auth.model.AuthEntity
import jp.co.midelor.plusm_data.apiAppV1.RefreshTokenRequest

/**
 * 認証関連のローカル保存や投げるクラス
 */
class AuthenticationRepository constructor(
    private val apiAppReAuthV1: ApiAppReAuthV1,
    private val authPreference: TokenStore,
) : AuthRepository {
    override suspend fun getSessionId(): String {
        return authPreference.accessToken ?: ""
    }

    /**
     * Sends the stored refresh token, or an empty string if none is stored, and replaces only the
     * access token. If the API call throws, nothing is written.
     */
    override suspend fun refreshAuth() {
        val refreshToken = authPreference.refreshToken ?: ""
        val result = apiAppReAuthV1.refreshToken(RefreshTokenRequest(refreshToken))
        authPreference.accessToken = result.access_token
        authPreference.save()
    }

    /**
     * A whitespace-only token counts as absent.
     */
    override suspend fun isLoggedIn(): Boolean {
        val accessToken = authPreference.accessToken ?: ""
        val refreshToken = authPreference.refreshToken ?: ""
        return accessToken.isNotBlank() && refreshToken.isNotBlank()
    }

    override suspend fun logout() {
        authPreference.accessToken = null
        authPreference.refreshToken = null
        authPreference.save()
    }

    override suspend fun saveAuthEntity(authEntity: AuthEntity) {
        authPreference.accessToken = authEntity.accessToken
        authPreference.refreshToken = authEntity.refreshToken
        authPreference.save()
    }
}
