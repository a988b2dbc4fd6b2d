/*
 * Shows the member card page and keeps it readable at a counter. On creation the window is marked
 * secure and set to full brightness with keep-screen-on. The layout is bound to MemberViewModel
 * with the view lifecycle as owner. Each resume reloads the card and starts the animation, and
 * each pause stops the animation and cancels pending loads. Load failures come back through
 * showError as an error dialog.
 */
package app.rentarel

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.ui.databinding.RentaRelPageBinding
import app.web.appContainer
import app.web.showErrorDialog
import java.lang.ref.WeakReference
import jp.apprelation.ozeki.R

class MemberFragment : Fragment(R.layout.page_member_permitted), MemberView {
    companion object {
        fun create() = MemberFragment()
    }

    private var binding: RentaRelPageBinding? = null
    private val viewModel: MemberViewModel by viewModels {
        // This runs on first access of viewModel, which is the binding step in onViewCreated, so
        // the activity is attached by then.
        val accountRepository = activity?.appContainer!!.accountRepository
        MemberViewModelFactory(accountRepository, WeakReference<MemberView>(this))
    }

    private fun setFullBrightness() {
        val windowAttributes = activity?.window?.attributes
        // Brightness runs from 0 to 1, so 1f is the maximum.
        windowAttributes?.screenBrightness = 1f
        activity?.window?.apply {
            attributes = windowAttributes
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onDestroyView() {
        // Clearing the binding here lets the views be released. The safe calls in onResume and
        // onPause then do nothing.
        binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        viewModel.loadCard()
        binding?.animation?.playAnimation()
    }

    override fun onPause() {
        binding?.animation?.pauseAnimation()
        viewModel.releaseResources()
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = DataBindingUtil.bind(view)
        binding?.apply {
            setViewModel(this@MemberFragment.viewModel)
            setLifecycleOwner(viewLifecycleOwner)
        }
    }

    override fun showError(error: Throwable) {
        activity?.showErrorDialog(error, childFragmentManager)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        setFullBrightness()
    }
}
