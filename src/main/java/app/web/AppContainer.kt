/*
 * Builds the app's object graph once from an application Context and exposes only the account and
 * content repositories. Stores are created first, then the two API clients, then the data sources
 * and repositories that wrap them, so each object receives dependencies that are already built.
 */
package app.web

import android.content.Context
import app.network.ApiClientFactory
import app.repository.AuthenticationRepository
import app.repository.LocalDataSource
import app.repository.MemberRepository
import app.storage.MemberPreference
import app.storage.PreferenceStore
import app.storage.TokenStore
import usecase.AccountRepository
import usecase.AccountRepositoryImpl
import usecase.ContentRepository
import usecase.WebUseCase

class AppContainer(appContext: Context) {
    val accountRepository : AccountRepository
    val contentRepository: ContentRepository

    init {
        val apiClientFactory = ApiClientFactory()
        val preferenceStore = PreferenceStore(appContext)
        val secrets = TokenStore(appContext)
        val memberPreference = MemberPreference(appContext)
        // Both API clients share this base URL, so changing it moves every request. A run points
        // it elsewhere with the system property app.api.baseUrl.
        val baseUrl = System.getProperty("app.api.baseUrl", "https://service.example")

        val deviceApi = apiClientFactory.createAppReAuthApi(preferenceStore, baseUrl)
        // The content client is built from the device client, so deviceApi must exist first; both
        // clients also share the same preferenceStore.
        val contentApi = apiClientFactory.createAuthApi(deviceApi, preferenceStore, secrets, baseUrl)
        val localDataSource = LocalDataSource(preferenceStore)
        val memberRepository = MemberRepository(contentApi, memberPreference)
        // Receives the same TokenStore instance that was passed to the content client.
        val authenticationRepository = AuthenticationRepository(deviceApi, secrets)
        accountRepository = AccountRepositoryImpl(memberRepository)
        contentRepository = WebUseCase(localDataSource, authenticationRepository)
    }
}
