/*
 * Shows the member site's login page in a WebView with a header bar whose arrow goes back.
 * loadHeaders receives the additional headers, sets up the WebView's handlers and loads the login
 * page with those headers. When a store page starts loading, its cookie is handed to the view
 * model, which checks it first. A member-card link replaces the member container with the member
 * card and adds that step to the back stack.
 */
package app.ui.main

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.register.MembershipView
import app.register.WebViewModel
import app.register.WebViewModelFactory
import app.rentarel.MemberFragment
import app.ui.databinding.LoginPageBinding
import app.web.WebViewBuilder
import app.web.appContainer
import app.web.destroyWebView
import java.lang.ref.WeakReference
import jp.apprelation.ozeki.R

/**
 * The login screen: the member site's login page, loaded with the Device-Id header. The tokens come
 * from the cookie the site sets on its store page; its member-card link opens the member card.
 */
class LoginFragment : Fragment(R.layout.page_login), MembershipView {
    private var binding: LoginPageBinding? = null

    /**
     * This is created lazily on first use at callWebView. The activity's app container must exist
     * by then, or the !! throws.
     */
    private val viewModel: WebViewModel by viewModels {
        WebViewModelFactory(WeakReference(this), requireActivity().appContainer!!.contentRepository)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back (the key or the header's arrow) returns to the member screen, as on the registration page.
        requireActivity().onBackPressedDispatcher.addCallback(this) { parentFragmentManager.popBackStack() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = LoginPageBinding.bind(view).also {
            // Goes through the activity's back dispatch, so the arrow pops the back stack just as
            // the back key does.
            it.header.action = View.OnClickListener { activity?.onBackPressed() }
            it.header.title = getString(R.string.page_login_title)
        }
        viewModel.callWebView()
    }

    override fun onDestroyView() {
        // Destroys the WebView while the binding still refers to it, because the binding is
        // cleared right after.
        binding?.webView?.destroyWebView()
        binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Jobs are cancelled in onDestroy rather than onDestroyView, so they outlive a recreated
        // view.
        viewModel.cancelJobs()
        super.onDestroy()
    }

    override fun loadHeaders(additionalHeaders: Map<String, String>) {
        val builder = WebViewBuilder()
            .withJavaScriptEnabled(true)
            .withPageStartedHandler { _, url, _ ->
                if (url != null && url.contains("https://member.example/web/user/store")) {
                    // Reads the cookie string for this page, which can be null. It is synced only
                    // if hasAccessor accepts it.
                    val accessor = CookieManager.getInstance().getCookie(url)
                    if (viewModel.hasAccessor(accessor)) {
                        viewModel.syncAccessor(accessor)
                    }
                }
            }
            .withShouldOverrideUrlHandler { _, url ->
                val uri = runCatching { url?.let { Uri.parse(it) } }.getOrNull()
                // Both the scheme and the host must match the string resources. A URL that is null
                // or fails to parse never matches.
                val isMemberCard = uri != null && uri.scheme == getString(R.string.scheme) &&
                    uri.host == getString(R.string.scheme_host_member_card)
                if (isMemberCard) {
                    parentFragmentManager.beginTransaction()
                        .replace(R.id.member_container, MemberFragment.create())
                        .addToBackStack(null)
                        .commit()
                }
                // Returning true keeps the WebView from loading the member-card link. Any other
                // URL loads as usual.
                isMemberCard
            }
        // Once the view is gone the binding is null, so nothing is set up or loaded.
        binding?.webView?.let {
            builder.configure(it)
            it.loadUrl("https://member.example/web/user/login", additionalHeaders)
        }
    }

    companion object {
        fun create(): Fragment = LoginFragment()
    }
}
