/*
 * Declares one suspending call that returns an access token string.
 */
package auth

interface TokenProvider {
    suspend fun getAccessToken(): String
}
