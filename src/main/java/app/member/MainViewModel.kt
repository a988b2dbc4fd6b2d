package app.member

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import usecase.ContentRepository
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

class MainViewModel(
  private val webUseCase: ContentRepository,
  private val viewer: WeakReference<MemberViewer>
) : ViewModel(

) {

  /**
   * Each call starts a new check; the result is dropped if the viewer has been collected.
   */
  fun callMemberCard() {
    viewModelScope.launch {
      if (webUseCase.isLoggedIn()) {
        viewer.get()?.showMemberCard()
      } else {
        viewer.get()?.showMemberForbidden()
      }
    }
  }

  /**
   * Cancels the whole scope, so no later launch in this view model will run.
   */
  fun cancel() {
    viewModelScope.coroutineContext.cancel()
  }
}
