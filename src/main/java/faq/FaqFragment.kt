package faq

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.ui.databinding.FaqPageBinding
import app.web.WebViewBuilder
import app.web.destroyWebView
import app.web.appContainer
import java.lang.ref.WeakReference
import jp.apprelation.ozeki.R

class FaqFragment : Fragment(R.layout.page_faq), HeaderListener {

    private var webBinding: FaqPageBinding? = null

    /**
     * The view model keeps only a weak reference to this fragment, so a load that finishes after
     * the fragment is gone finds no listener and does not keep it alive. A fragment recreated with
     * the retained view model points it at itself in onViewCreated.
     */
    private val viewModel: FaqViewModel by viewModels {
        FaqViewModelFactory(
            viewer = WeakReference<HeaderListener>(this),
            webUseCase = requireActivity().appContainer!!.contentRepository
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webBinding = FaqPageBinding.bind(view)
        webBinding?.header?.run {
            action = View.OnClickListener { handleBackClick() }
            title = this@FaqFragment.resources.getString(R.string.page_faq_title)
        }
        viewModel.viewer = WeakReference(this)
        viewModel.callWebView()
    }

    override fun onDestroyView() {
        // Destroy the web view before the binding is dropped, because nothing else here references
        // it afterwards.
        webBinding?.webView?.destroyWebView()
        webBinding = null
        super.onDestroyView()
    }

    override fun onStop() {
        // Pending header fetches stop once the page is no longer visible.
        viewModel.cancelJobs()
        super.onStop()
    }

    override fun onPause() {
        // Pause the web view in step with the fragment.
        webBinding?.webView?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webBinding?.webView?.onResume()
    }

    private fun handleBackClick() {
        activity?.onBackPressed()
    }

    override fun loadWithHeaders(
        additionalHeaders: Map<String, String>,
    ) {
        val url = "https://portal.example/web/pages/faq"

        WebViewBuilder().withJavaScriptEnabled(true).apply {
            // After onDestroyView the binding is null, so a late callback skips the load.
            webBinding?.webView?.let { webView ->
                configure(webView)
                webView.loadUrl(url, additionalHeaders)
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): FaqFragment = FaqFragment()
    }
}
