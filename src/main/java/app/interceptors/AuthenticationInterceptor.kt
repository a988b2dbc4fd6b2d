/*
 * Stamps each outgoing request with the stored access token, a JSON content type and the device
 * id, then sends it down the OkHttp chain. When the reply is 403 it clears and saves both stored
 * tokens before returning it.
 */
package app.interceptors

import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response
import app.storage.PreferenceStore
import app.storage.TokenStore

class AuthenticationInterceptor(
    private val appCorePreference: PreferenceStore, private val authPreference: TokenStore
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var builder = chain.request().newBuilder()
        //Set token
        builder = builder.header(
            "Access-Token",
            authPreference.accessToken ?: ""
        )
        //Set header
        builder = builder.header("Content-Type", "application/json")

        //Set device-id
        builder = builder.header("Device-Id", appCorePreference.deviceId ?: "")

        val response = chain.proceed(builder.build())
        // The 403 response is still returned unchanged, so callers see the failure; only the
        // stored tokens change.
        if (response.code == 403) {
            runBlocking {
                authPreference.accessToken = null
                authPreference.refreshToken = null
                authPreference.save()
            }
        }

        return response
    }
}
