/*
 * Creates a WebViewClient whose page, history, error and URL-override callbacks forward to the
 * optional handlers of a WebViewCallbacks. Each override reads its handler when the event arrives
 * and calls it if set; otherwise it delegates to WebViewClient's own implementation. A set handler
 * fully replaces the superclass call rather than running alongside it.
 */
package app.web

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebViewCallbacks
 * Handles all callback-related settings for WebViewClient
 */
interface WebViewCallbacks {
    val pageFinishedHandler: ((WebView?, String?) -> Unit)?
    val pageStartedHandler: ((WebView?, String?, Bitmap?) -> Unit)?
    val visitedHistoryHandler: ((WebView?, String?, Boolean) -> Unit)?
    val errorHandler: ((WebView?, WebResourceRequest?, WebResourceError?) -> Unit)?
    val shouldOverrideUrlHandler: ((WebView?, String?) -> Boolean)?

    object WebViewClientFactory {
        /**
         * Create WebViewClient with all configured callbacks
         */
        fun createWebViewClient(callbacks: WebViewCallbacks): WebViewClient {
            return object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    // Unit-returning handlers never yield null, so the elvis branch to super runs
                    // only when the handler itself is null.
                    callbacks.pageFinishedHandler?.let {
                        it(view, url)
                    } ?: super.onPageFinished(view, url)
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    callbacks.pageStartedHandler?.let {
                        it(view, url, favicon)
                    } ?: super.onPageStarted(view, url, favicon)
                }

                override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                    callbacks.visitedHistoryHandler?.let {
                        it(view, url, isReload)
                    } ?: super.doUpdateVisitedHistory(view, url, isReload)
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    callbacks.errorHandler?.let {
                        it(view, request, error)
                    } ?: super.onReceivedError(view, request, error)
                }

                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // The request's Uri is turned into a string so that the same String-based
                    // handler serves both overloads.
                    val url = request.url
                    // With a handler, its Boolean is returned as is; with none, the answer comes
                    // from super's String overload rather than the request overload.
                    return callbacks.shouldOverrideUrlHandler?.let {
                        it(view, url?.toString())
                    } ?: super.shouldOverrideUrlLoading(view, url?.toString())
                }

                @Deprecated("")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = callbacks.shouldOverrideUrlHandler?.let {
                    it(view, url)
                } ?: super.shouldOverrideUrlLoading(view, url)
            }
        }
    }
}
