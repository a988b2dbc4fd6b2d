/*
 * Builds a MemberViewModel from the repository and weak view reference passed in. The cast is
 * unchecked, so this type is returned whatever modelClass asks for.
 */
package app.rentarel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.lang.ref.WeakReference
import usecase.AccountRepository

@Suppress("UNCHECKED_CAST")
class MemberViewModelFactory(
    private val memberUseCase: AccountRepository,
    private val viewer: WeakReference<MemberView>
) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        MemberViewModel(memberUseCase, viewer) as T
}
