/*
 * Builds Retrofit clients for two APIs that share one Moshi converter reading Date values as RFC
 * 3339 text. The re-authentication client must be created first with createAppReAuthApi, because
 * createAuthApi takes it and passes it to ReAuthenticationInterceptor. OkHttp calls that
 * interceptor as its authenticator when a response comes back 401. The authenticated client also
 * sends every request through AuthenticationInterceptor, while the re-authentication client only
 * adds DeviceIdInterceptor and has no authenticator.
 */
package app.network

import app.api.ApiAppReAuthV1
import app.api.ApiAppWithAuthV1
import app.interceptors.AuthenticationInterceptor
import app.interceptors.DeviceIdInterceptor
import app.interceptors.ReAuthenticationInterceptor
import app.storage.PreferenceStore
import app.storage.TokenStore
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.Date
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class ApiClientFactory {
    private val moshi = MoshiConverterFactory.create(
        Moshi.Builder()
            .add(Date::class.java, Rfc3339DateJsonAdapter())
            .add(KotlinJsonAdapterFactory())
            .build()
    )

    fun createAuthApi(
        apiAppReAuthV1: ApiAppReAuthV1,
        appCorePreference: PreferenceStore,
        authPreference: TokenStore,
        url: String
    ): ApiAppWithAuthV1 {
        return Retrofit.Builder()
                // Okhttp セットアップ
                .client(
                    OkHttpClient.Builder()
                    .addInterceptor(AuthenticationInterceptor(appCorePreference, authPreference))
                    .authenticator(ReAuthenticationInterceptor(appCorePreference, apiAppReAuthV1, authPreference))
                    .build()
            )
            .addConverterFactory(moshi)
            .baseUrl(url)
            .build()
            .create(ApiAppWithAuthV1::class.java)
    }

    fun createAppReAuthApi(
        appCorePreference: PreferenceStore,
        url: String
    ): ApiAppReAuthV1 {
        return Retrofit.Builder()
                .client(
                    OkHttpClient.Builder()
                    .addInterceptor(DeviceIdInterceptor(appCorePreference))
                    .build()
            )
            .addConverterFactory(moshi)
            .baseUrl(url)
            .build()
            .create(ApiAppReAuthV1::class.java)
    }
}
