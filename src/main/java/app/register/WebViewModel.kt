/*
 * Supplies the registration view with headers and relays the store cookie to the repository.
 * callWebView fetches the device id, falls back to an empty string, and passes the header to the
 * view only if it still exists. hasAccessor blocks until the repository rules on the cookie, while
 * syncAccessor sends it in the background.
 */
package app.register

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.lang.ref.WeakReference
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import usecase.ContentRepository

internal class WebViewModel(
    private val viewer: WeakReference<MembershipView>,
    private val webUseCase: ContentRepository,
) : ViewModel() {

    fun callWebView() {
        viewModelScope.launch {
            val deviceId = webUseCase.getDeviceId() ?: ""
            val header = mapOf(
                "Device-Id" to deviceId
            )
            viewer.get()?.loadHeaders(header)
        }
    }

    // if view is disappeared, coroutine's job should be canceled
    fun cancelJobs() {
        viewModelScope.coroutineContext.cancel()
    }

    fun hasAccessor(accessor: String?) = runBlocking {
        webUseCase.isCookieValid(accessor)
    }

    fun syncAccessor(accessor: String?) {
        viewModelScope.launch {
            webUseCase.receiveAccessor(accessor)
        }
    }
}
