/*
 * Builds a WebViewModel from the view reference and repository whatever class is requested, so the
 * cast holds only when WebViewModel is asked for.
 */
package app.register

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.lang.ref.WeakReference
import usecase.ContentRepository

class WebViewModelFactory(
    private val viewer: WeakReference<MembershipView>,
    private val webUseCase: ContentRepository,
) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val viewModel = WebViewModel(viewer, webUseCase)
        @Suppress("UNCHECKED_CAST")
        return viewModel as T
    }
}
