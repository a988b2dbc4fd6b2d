/*
 * Shows a page with a login button and a register button, each of which stacks the matching screen
 * into member_container through the parent fragment manager. The view binding is set in
 * onViewCreated and cleared in onDestroyView, so it is usable only while the view exists.
 */
package app.ui.member

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.register.RegisterFragment
import app.ui.databinding.MemberCardPageBinding
import app.ui.main.LoginFragment
import jp.apprelation.ozeki.R

class MemberForbiddenFragment : Fragment(R.layout.page_member_forbidden) {
  private var binding: MemberCardPageBinding? = null

  fun showLoginFragment() {
    // Uses add rather than replace, so this page stays beneath the new screen, and the back stack
    // entry lets Back pop straight back to it.
    parentFragmentManager.beginTransaction()
      .add(R.id.member_container, LoginFragment.create())
      .addToBackStack(null)
      .commit()
  }

  fun showRegisterFragment() {
    parentFragmentManager.beginTransaction()
      .add(R.id.member_container, RegisterFragment.createFragment())
      .addToBackStack(null)
      .commit()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    binding = MemberCardPageBinding.bind(view)
    binding?.loginButton?.setOnClickListener { showLoginFragment() }
    binding?.registerButton?.setOnClickListener { showRegisterFragment() }
  }

  override fun onDestroyView() {
    // Clearing the binding drops the view references once the view is destroyed, since the
    // fragment itself can outlive its view.
    binding = null
    super.onDestroyView()
  }

  companion object {
    fun create(): MemberForbiddenFragment = MemberForbiddenFragment()
  }
}
