package app.mypage

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.network.isHttpException
import java.lang.ref.WeakReference
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import usecase.AccountRepository
import usecase.ContentRepository

/**
 * Loads my page with the member's auth headers, and checks the session again after the page left
 * the member area (account destroyed, or the app's top link).
 */
internal class MyPageViewModel(
    private val accountRepository: AccountRepository,
    var target: WeakReference<out AdditionalHeadersTarget>,
    private val contentRepository: ContentRepository,
) : ViewModel() {

    fun start() {
        // The target is held weakly. If the screen is gone, the result is dropped.
        viewModelScope.launch {
            runCatching {
                // Missing values are sent as empty headers rather than left out.
                mapOf(
                    "Access-Token" to (contentRepository.getAccessToken() ?: ""),
                    "Device-Id" to (contentRepository.getDeviceId() ?: "")
                )
            }.onSuccess { target.get()?.loadWithHeaders(it) }
                .onFailure { target.get()?.showError(it) }
        }
    }

    fun stop() {
        // Cancels running loads and refreshes but keeps the scope alive, so start() can launch
        // again.
        viewModelScope.coroutineContext.cancelChildren()
    }

    /**
     * Refreshes the access token; when the server refuses it (the account was destroyed), the
     * session and the stored card number are cleared. A failed connection leaves both as they are.
     */
    fun refresh() {
        viewModelScope.launch {
            runCatching { contentRepository.refreshAuth() }.onFailure {
                // Only an HTTP error reply counts as a refusal. Any other failure returns without
                // clearing.
                if (!it.isHttpException()) return@launch
                contentRepository.clearSession()
                accountRepository.unregister()
            }
        }
    }
}
