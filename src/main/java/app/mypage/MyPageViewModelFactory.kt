/*
 * Builds MyPageViewModel for a ViewModelProvider from the account and content repositories and a
 * weak reference to the screen.
 */
package app.mypage

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.lang.ref.WeakReference
import usecase.AccountRepository
import usecase.ContentRepository

internal class MyPageViewModelFactory(
    private val accountRepository: AccountRepository,
    private val target: WeakReference<out AdditionalHeadersTarget>,
    private val contentRepository: ContentRepository,
) : ViewModelProvider.Factory {

    /**
     * Returns a MyPageViewModel whatever class is requested, cast without a check, so this factory
     * only suits requests for that view model.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        MyPageViewModel(accountRepository, target, contentRepository) as T
}
