/*
 * Declares suspending calls to save and refresh auth data, read the session ID, check login and
 * log out.
 */
package auth

import auth.model.AuthEntity

interface AuthRepository {
    suspend fun saveAuthEntity(authEntity: AuthEntity)
    suspend fun refreshAuth()
    suspend fun getSessionId(): String
    suspend fun isLoggedIn(): Boolean

    /**
     * ログアウトする
     */
    suspend fun logout()
}
