package app.network

import app.api.ApiAppReAuthV1
import app.api.ApiAppWithAuthV1
import app.interceptor.AppCoreInterceptor
import app.interceptor.AuthInterceptor
import app.interceptor.TokenRefreshAuthenticator
import app.json.JsonTypeAdapters
import app.preference.PreferenceStore
import app.preference.TokenStore
import com.squareup.moshi.Moshi
import java.util.Date
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class ApiClientFactory {
    /**
     * One converter is shared by both clients, so Date fields and the custom types map the same
     * way in each API.
     */
    private val moshi = MoshiConverterFactory.create(
        Moshi.Builder()
            .add(Date::class.java, DateJsonAdapter())
            .add(JsonTypeAdapters())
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
                    .addInterceptor(AuthInterceptor(appCorePreference, authPreference))
                    .authenticator(TokenRefreshAuthenticator(appCorePreference, apiAppReAuthV1, authPreference))
                    .build()
            )
            .addConverterFactory(moshi)
            .baseUrl(url)
            .build()
            .create(ApiAppWithAuthV1::class.java)
    }

    /**
     * This client has no authenticator, so the token refresh can never trigger another refresh of
     * its own.
     */
    fun createAppReAuthApi(
        appCorePreference: PreferenceStore,
        url: String
    ): ApiAppReAuthV1 {
        return Retrofit.Builder()
                .client(
                    OkHttpClient.Builder()
                    .addInterceptor(AppCoreInterceptor(appCorePreference))
                    .build()
            )
            .addConverterFactory(moshi)
            .baseUrl(url)
            .build()
            .create(ApiAppReAuthV1::class.java)
    }
}
