/*
 * Adds a JSON content type and the stored device id to each request, with no access token, then
 * passes it on; a missing device id becomes an empty header value.
 */
package app.interceptors

import okhttp3.Interceptor
import okhttp3.Response
import app.storage.PreferenceStore

class DeviceIdInterceptor (
    private val appCorePreference: PreferenceStore
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var builder = chain.request().newBuilder()

        //Set header
        builder = builder.header("Content-Type", "application/json")

        //Set device-id
        builder = builder.header("Device-Id", appCorePreference.deviceId ?: "")

        return chain.proceed(builder.build())
    }
}
