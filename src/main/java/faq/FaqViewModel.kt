/*
 * Builds a device id header inside a view model coroutine and hands it to the listener the weak
 * reference still holds, if any.
 */
package faq

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.lang.ref.WeakReference
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import usecase.ContentRepository

class FaqViewModel(
    var viewer: WeakReference<HeaderListener>,
    private val webUseCase: ContentRepository,
) : ViewModel() {

    fun callWebView() {
        viewModelScope.launch {
            // A null device id is sent as an empty value, so the header is always present.
            val additionalHeaders = mapOf(
                "Device-Id" to (webUseCase.getDeviceId() ?: "")
            )
            viewer.get()?.loadWithHeaders(additionalHeaders)
        }
    }

    fun cancelJobs() {
        // Only the running work: a view recreated with this view model loads again.
        viewModelScope.coroutineContext.cancelChildren()
    }
}
