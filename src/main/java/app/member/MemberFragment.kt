/*
 * Shows a tab whose content depends on a login check. On each resume it clears its child back
 * stack, points the view model at itself and asks it to check. The view model then calls back
 * through MemberViewer, and one of the two callbacks adds the member card or the forbidden screen
 * into member_container. onDestroy cancels any check still running before the fragment goes away.
 */
package app.member

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import app.ui.member.MemberForbiddenFragment
import app.web.appContainer
import app.web2.TabInfo
import jp.apprelation.ozeki.R
import java.lang.ref.WeakReference
import tabs.TabFragment

class MemberFragment : TabFragment(), MemberViewer {

  companion object {
    private const val ARGS_FC = "ARGS_FC"

    @JvmStatic
    fun newInstance(fc: TabInfo): MemberFragment {
      return MemberFragment().apply {
        arguments = bundleOf(ARGS_FC to fc)
      }
    }
  }

  /**
   * The factory runs only on first access, so a fragment recreated with the retained view model
   * points it at itself in onResume.
   */
  private val viewModel: MainViewModel by viewModels {
    MemberViewModelFactory(
      webUseCase = requireActivity().appContainer!!.contentRepository,
      viewer = WeakReference(this)
    )
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(R.layout.member, container, false)
  }

  override fun onResume() {
    super.onResume()
    // Drop any child screen before the member card state is checked again
    if (childFragmentManager.backStackEntryCount > 0) {
      // Popping with a null name and the inclusive flag undoes every entry, so the screen added by
      // the previous check is removed before the new check adds one.
      childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }
    viewModel.viewer = WeakReference(this)
    viewModel.callMemberCard()
  }

  override fun onDestroy() {
    viewModel.cancel()
    super.onDestroy()
  }

  override fun showMemberCard() {
    // Each screen is added with a back stack entry, so the pop in onResume can take it away again.
    childFragmentManager.beginTransaction()
      .add(R.id.member_container, app.rentarel.MemberFragment.create())
      .addToBackStack(null)
      .commit()
  }

  override fun showMemberForbidden() {
    childFragmentManager.beginTransaction()
      .add(R.id.member_container, MemberForbiddenFragment.create())
      .addToBackStack("MEMBER_FORBIDDEN")
      .commit()
  }
}
