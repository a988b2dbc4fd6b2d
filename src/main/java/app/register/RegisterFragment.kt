/*
 * Hosts a membership registration page in a WebView and sends the user to the member card screen
 * from the store page or from an app-scheme link. On view creation the fragment asks its view
 * model for headers. The view model calls back into loadHeaders, which configures the WebView and
 * loads the input page with those headers. Every WebView call goes through binding, so once the
 * view is destroyed those calls do nothing.
 */
package app.register

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import androidx.activity.addCallback
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.rentarel.MemberFragment
import app.ui.databinding.RegisterPageBinding
import app.web.WebViewBuilder
import app.web.destroyWebView
import app.web.appContainer
import java.lang.ref.WeakReference
import jp.apprelation.ozeki.R

class RegisterFragment : Fragment(R.layout.page_register), MembershipView {
    private var binding: RegisterPageBinding? = null

    /**
     * Built on first access. The factory gets a weak reference to this fragment as the view, and
     * it throws if the activity has no app container.
     */
    private val viewModel: WebViewModel by viewModels {
        val container = requireActivity().appContainer!!
        WebViewModelFactory(
            WeakReference(this),
            container.contentRepository
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Asks for camera access only when it has not already been granted.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(Manifest.permission.CAMERA),
                1
            )
        }
        // The callback is tied to this fragment's lifecycle. On the store page, back opens the
        // member card instead of going back in page history.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            val webView = binding?.webView
            val url = webView?.url
            if (webView != null && url != null && url.contains("https://member.example/web/user/store")) {
                showMemberFragment()
            } else if (webView?.canGoBack() == true) {
                webView?.goBack()
            } else {
                // The callback is removed first so later back presses reach other handlers. The
                // pop returns to the MEMBER_FORBIDDEN entry without removing that entry.
                remove()
                parentFragmentManager.popBackStack("MEMBER_FORBIDDEN", 0)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        RegisterPageBinding.bind(view).also {
            binding = it
            it.header.action = View.OnClickListener(::onBackClicked)
            it.header.title = getString(R.string.page_register_title)
        }
        // Headers arrive later in loadHeaders, which runs after binding has been set.
        viewModel.callWebView()
    }

    override fun onDestroyView() {
        // The WebView is destroyed before binding is cleared, because binding is the only route to
        // it.
        binding?.webView?.destroyWebView()
        binding = null
        super.onDestroyView()
    }

    override fun onPause() {
        binding?.webView?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        binding?.webView?.onResume()
    }

    override fun onDestroy() {
        // Cancels pending header and cookie work so no callback reaches this fragment after it is
        // gone.
        viewModel.cancelJobs()
        super.onDestroy()
    }

    /**
     * If the view is already gone, binding is null and nothing is configured or loaded.
     */
    override fun loadHeaders(additionalHeaders: Map<String, String>) {
        val builder = WebViewBuilder()
            .withJavaScriptEnabled(true)
            .withPageStartedHandler { view, url, favicon ->
                if (url != null && url.contains("https://member.example/web/user/store")) {
                    // The whole cookie string for the store address serves as the accessor. It is
                    // checked synchronously and then synced in the background.
                    val cookieManager = CookieManager.getInstance()
                    val accessor = cookieManager.getCookie(url)
                    if (viewModel.hasAccessor(accessor)) {
                        viewModel.syncAccessor(accessor)
                    }
                }
            }
            .withPermissionHandler {
                // Grants every requested resource to https pages on the member host. Any other
                // origin is denied.
                if (it != null) {
                    val origin = it.origin
                    if (origin != null && origin.scheme == "https" && origin.host == "member.example") {
                        it.grant(it.resources)
                    } else {
                        it.deny()
                    }
                }
            }
            .withShouldOverrideUrlHandler { _, url ->
                val uri = kotlin.runCatching { url?.let { Uri.parse(it) } }.getOrNull()
                // Returning true stops the WebView from loading the app-scheme card link. A URL
                // that fails to parse falls through to false.
                if (uri != null && uri.scheme == getString(R.string.scheme) &&
                    uri.host == getString(R.string.scheme_host_member_card)
                ) {
                    showMemberFragment()
                    true
                } else {
                    false
                }
            }
        binding?.webView?.let {
            builder.configure(it)
            it.loadUrl(
                "https://member.example/web/membership/input",
                additionalHeaders
            )
        }
    }

    /**
     * Adds the transaction to the back stack, so back returns to this fragment.
     */
    fun showMemberFragment() {
        parentFragmentManager.beginTransaction()
            .replace(R.id.member_container, MemberFragment.create())
            .addToBackStack(null)
            .commit()
    }

    /**
     * Sends the header button through the activity's back handling, which includes the callback
     * from onCreate.
     */
    private fun onBackClicked(view: View) {
        activity?.onBackPressed()
    }

    companion object {
        fun createFragment() =
            RegisterFragment()
    }
}
