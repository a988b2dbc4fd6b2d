/*
 * Supplies the view model provider with a FaqViewModel holding the given weak listener and
 * repository, returning it cast to whatever class was requested.
 */
package faq

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.lang.ref.WeakReference
import usecase.ContentRepository

class FaqViewModelFactory(
    private val viewer: WeakReference<HeaderListener>,
    private val webUseCase: ContentRepository,
) : ViewModelProvider.NewInstanceFactory() {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return FaqViewModel(
            viewer = viewer,
            webUseCase = webUseCase,
        ) as T
    }
}
