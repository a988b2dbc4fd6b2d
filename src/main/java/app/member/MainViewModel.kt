package app.member

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import usecase.ContentRepository
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

class MainViewModel(
  private val webUseCase: ContentRepository,
  var viewer: WeakReference<MemberViewer>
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
   * Cancels the checks still running; a fragment recreated with this view model checks again.
   */
  fun cancel() {
    viewModelScope.coroutineContext.cancelChildren()
  }
}
