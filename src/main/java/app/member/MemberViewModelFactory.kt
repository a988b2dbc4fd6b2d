/*
 * Builds a MainViewModel from the given repository and viewer. viewModels calls create only when
 * no retained instance exists, and the cast ignores which class was asked for.
 */
package app.member

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import usecase.ContentRepository
import java.lang.ref.WeakReference

class MemberViewModelFactory(
  private val webUseCase: ContentRepository,
  private val viewer: WeakReference<MemberViewer>
) : ViewModelProvider.NewInstanceFactory() {
  @Suppress("UNCHECKED_CAST")
  override fun <T : ViewModel> create(modelClass: Class<T>): T = with(modelClass) {
    MainViewModel(
      webUseCase = webUseCase,
      viewer = viewer
    ) as T
  }
}
