/*
 * Declares seven suspend operations for session state, callable only from coroutines; both cookie
 * methods accept a null string.
 */
package usecase

interface ContentRepository {

    suspend fun getAccessToken(): String?

    suspend fun getDeviceId(): String?

    suspend fun refreshAuth()

    suspend fun isLoggedIn(): Boolean

    suspend fun clearSession()

    suspend fun receiveAccessor(cookieStr: String?)

    suspend fun isCookieValid(cookieStr: String?): Boolean
}
