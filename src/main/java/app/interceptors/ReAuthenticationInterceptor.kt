/*
 * Acts as an OkHttp Authenticator that answers a 401 by fetching a new access token through the
 * re-auth API and rebuilding the failed request with that token, the device id and a JSON content
 * type. Any other status, or a chain with more than three prior responses, clears both stored
 * tokens and returns null, which tells OkHttp to stop retrying.
 */
package app.interceptors

import app.api.ApiAppReAuthV1
import jp.co.midelor.plusm_data.apiAppV1.RefreshTokenRequest
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import app.storage.PreferenceStore
import app.storage.TokenStore

class ReAuthenticationInterceptor (
    private val appCorePreference: PreferenceStore,
    private val apiAppReAuthV1: ApiAppReAuthV1,
    private val authPreference: TokenStore
): Authenticator {

    private fun clearSession() {
        runBlocking {
            authPreference.accessToken = null
            authPreference.refreshToken = null
            authPreference.save()
        }
    }

    /**
     * Follows priorResponse links down the chain; a first response gives 0 and one earlier retry
     * gives 1.
     */
    private tailrec fun Response?.countPriorResponses(count: Int = 0): Int {
        return if (this?.priorResponse == null) count else this.priorResponse!!.countPriorResponses(count + 1)
    }

    override fun authenticate(route: Route?, response: Response): Request? {
        // With three prior responses one more retry is built; with four or more the session is
        // cleared.
        if (response.code != 401 || 3 < response.countPriorResponses())
        {
            clearSession()
            return null
        }

        runBlocking {
            val refreshToken = authPreference.refreshToken ?: ""
            // An empty stored refresh token is still sent, and any exception from the call is
            // caught here rather than thrown out of authenticate.
            val t = runCatching {
                apiAppReAuthV1.refreshToken(
                    RefreshTokenRequest(
                        refreshToken
                    )
                )
            }
            // When the refresh fails, the stored access token stays as it was and the rebuilt
            // request carries it.
            if (t.isSuccess) {
                val res = t.getOrThrow()
                authPreference.accessToken = res.access_token
                authPreference.save()
            }
        }

        //build new request
        var builder = response.request.newBuilder()
        //Set token
        builder = builder.header("Access-Token", this.authPreference.accessToken ?: "")
        //Set header
        builder = builder.header("Content-Type", "application/json")

        //Set device-id
        builder = builder.header("Device-Id", appCorePreference.deviceId ?: "")
        return builder.build()
    }
}
