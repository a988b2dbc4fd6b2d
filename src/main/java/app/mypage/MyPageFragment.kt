/*
 * Hosts the account page in a WebView inside a fragment and drives it through a view model that it
 * reaches via the AdditionalHeadersTarget methods. onViewCreated binds the layout, gives the view
 * model a weak reference to this fragment and starts it. loadWithHeaders attaches the page, error
 * and link handlers and loads the input page with the extra headers. Lifecycle callbacks pause,
 * resume and destroy the WebView and stop the view model, and a back-press callback maps certain
 * page URLs to tab selection, reload or history navigation.
 */
package app.mypage

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.activity.addCallback
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.google.android.material.tabs.TabLayout
import jp.apprelation.ozeki.R
import app.ui.databinding.MyPagePageBinding
import app.web.WebViewBuilder
import app.web.destroyWebView
import app.web.appContainer
import app.web.showErrorDialog
import java.lang.ref.WeakReference

internal class MyPageFragment : Fragment(R.layout.page_my_page),
    AdditionalHeadersTarget {


    /**
     * Null outside the view's lifetime; every use goes through getBinding with a safe call, so
     * handlers running after onDestroyView do nothing.
     */
    private var binding: MyPagePageBinding? = null
    private fun getBinding(): MyPagePageBinding? {
        return binding
    }

    private val viewModelHolder: Lazy<MyPageViewModel> =
        viewModels {
            // The factory keeps only a weak reference to this fragment, so the view model does not
            // hold it alive (a recreated fragment points it at itself in onViewCreated); the
            // container lookup throws if it is null.
            val accountRepository = requireActivity().appContainer!!.accountRepository
            val fragmentReference = WeakReference(this)
            val contentRepository = requireActivity().appContainer!!.contentRepository
            return@viewModels MyPageViewModelFactory(accountRepository, fragmentReference, contentRepository)
        }

    private fun getViewModelInstance(): MyPageViewModel {
        return viewModelHolder.value
    }

    // Fragment のライフサイクル
    @Override
    override fun onDestroyView() {
        // The WebView is destroyed while the binding still points at it; clearing the binding
        // afterwards keeps later callbacks from touching the destroyed view.
        getBinding()?.webView?.destroyWebView()
        binding = null

        super.onDestroyView()
    }

    @Override
    override fun onPause() {
        getBinding()?.webView?.onPause()
        super.onPause()
    }

    @Override
    override fun onResume() {
        super.onResume()
        getBinding()?.webView?.onResume()
    }

    @Override
    override fun onStop() {
        // The view model is stopped on every stop, and start is called here only from
        // onViewCreated.
        getViewModelInstance().stop()
        super.onStop()
    }

    @Override
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding = MyPagePageBinding.bind(view)

        getBinding()?.run {
            header.action = View.OnClickListener {
                activity?.onBackPressed()
            }
            header.title = resources.getString(R.string.page_my_page_title)
        }

        // The target is reassigned each time a view is created, so a view model that outlived an
        // earlier fragment instance reports to this one.
        getViewModelInstance().target = WeakReference(this)
        getViewModelInstance().start()
    }
    // ここまで

    /**
     * マイページを再読込する。
     */
    fun reloadMyPage() {
        val url = "https://portal.example/web/user/mypage"

        getBinding()?.run {
            webView.loadUrl(url)
        }
    }

    /**
     * 先頭のタブを選択する。
     */
    fun selectFirstTab() {
        val activity = activity ?: return

        val tabLayout = activity.findViewById<TabLayout>(R.id.tabLayout)
        tabLayout?.getTabAt(0)?.select()
    }

    /**
     * Does nothing when no view is bound, since the whole body runs inside getBinding()?.run.
     */
    override fun loadWithHeaders(additionalHeaders: Map<String, String>) {
        // 401 エラーを受けた後は、マイページを再読込しないためのフラグ
        var shouldLoadingMyPageDisabled: Boolean = false

        getBinding()?.run {
            val builder = WebViewBuilder()
                .withJavaScriptEnabled(true)
                .withPageStartedHandler { view, url, favicon ->
                    if (url?.startsWith("https://portal.example/web/user/destroy") == true) {
                        // Reaching the destroy URL asks the view model to refresh as soon as the
                        // page starts loading.
                        getViewModelInstance().refresh()
                    }
                }
                .withPageFinishedHandler { view, url ->
                    getBinding()?.run {
                        // Falls back to the page title resource when the loaded page has no title.
                        header.title = view?.title ?: getString(R.string.page_my_page_title)
                    }
                }
                .withErrorHandler { view, request, error ->
                    if (error?.errorCode == 401) {
                        shouldLoadingMyPageDisabled = true
                    }
                }
                .withShouldOverrideUrlHandler { view, url ->

                    val uri = runCatching { url?.toUri() }.getOrNull()
                    // Only links with the app's own scheme and top host are handled here; a URL
                    // that fails to parse yields null and falls through to false, letting the
                    // WebView load it.
                    if (uri?.scheme == getString(R.string.scheme) && uri?.host == getString(R.string.scheme_host_top)) {

                        // The flag is local to this loadWithHeaders call and shared by its
                        // handlers: after an error with code 401, the next top link skips one
                        // refresh and clears the flag; otherwise it refreshes. Either way the
                        // first tab is selected, and true keeps the WebView from loading the link.
                        if (!shouldLoadingMyPageDisabled) {
                            getViewModelInstance().refresh()
                        } else {
                            shouldLoadingMyPageDisabled = false
                        }

                        selectFirstTab()

                        true
                    } else {
                        false
                    }
                }

            // Handlers are attached before the load so the first page's start, finish and errors
            // reach them.
            builder.configure(webView)

            webView.loadUrl("https://portal.example/web/user/mypage/input", additionalHeaders)
        }
    }

    override fun showError(error: Throwable) {
        // Shown through the child fragment manager; does nothing when the fragment has no
        // activity.
        activity?.showErrorDialog(error, childFragmentManager)
    }

    companion object {

        @JvmStatic
        fun createInstance(): MyPageFragment {
            return MyPageFragment()
        }
    }

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val onBackPressedDispatcher = requireActivity().onBackPressedDispatcher
        // Registered with this fragment as lifecycle owner, so the callback is active only while
        // the fragment is at least started and is dropped when it is destroyed.
        onBackPressedDispatcher.addCallback(this) {
            val webView: WebView? = getBinding()?.webView

            if (webView?.url?.startsWith("https://portal.example/web/user/destroy") == true) {
                // destroy ページでは先頭のタブを選択する
                selectFirstTab()
            } else if (webView?.url?.startsWith("https://portal.example/web/user/tel_no/update") == true) {
                // 電話番号の更新ページではマイページを再読込する
                reloadMyPage()
            } else {
                // マイページ以外のページでは WebView の履歴を戻る
                if (webView?.canGoBack() == true) {
                    val url = webView.url
                    // On the account page itself or any URL under it, back leaves the fragment
                    // instead of walking the WebView history.
                    if (url != null && !url.startsWith("https://portal.example/web/user/mypage")) {
                        webView.goBack()
                        return@addCallback
                    }
                }
                // The callback removes itself first so the activity's onBackPressed falls through
                // to the next handler instead of re-entering this one; it stays removed for the
                // rest of the fragment's life.
                remove()
                activity?.onBackPressed()
            }

        }
    }
}
