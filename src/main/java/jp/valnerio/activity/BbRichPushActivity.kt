/*
 * Shows a page from a URL passed in the intent inside a WebView, with a close button styled from
 * the app's UI model and a reload button for load errors. onCreate parses the model, styles the
 * close button, sets up the WebView client and loads the URL. The client keeps http and https
 * links inside the view unless they ask to open externally. It hands every other link to an
 * outside app and closes. On a load error it swaps in a bundled not-found page. An SSL error
 * stores the handler and shows a dialog whose buttons both cancel that load.
 */
package jp.valnerio.activity

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.content.ActivityNotFoundException
import android.content.Intent
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import app.dialog.StyledDialogFragment
import jp.valnerio.logic.ui.UiModel
import jp.valnerio.logic.ui.UiUtil
import app.config.AppSettings
import jp.valnerio.R
import beacon.PopupType as DialogStyle
import listener.DialogListener

class BbRichPushActivity : AppCompatActivity(), DialogListener {

    private val TAG = BbRichPushActivity::class.java.simpleName

    companion object {
        enum class IntentKey(val key: String) {
            CONTENT_RICH_URL("key.bb.notification.richUrl")
        }
    }

    private var uiModel: UiModel? = null

    /**
     * Set when a main-frame load fails and cleared only by the reload button. While it is true,
     * onPageFinished leaves the reload button showing, because loading the not-found page also
     * ends in onPageFinished.
     */
    private var isError: Boolean = false

    /**
     * Handler from the latest SSL error, kept so the dialog callbacks can cancel that load.
     */
    private var sslErrorHandler: SslErrorHandler? = null

    private fun close() {
        finish()
    }

    /**
     * Accepts only exactly six characters without a leading hash, for example FF0000 gives opaque
     * red. Null, any other length, or text that parseColor rejects gives null, so the layout's own
     * colour stays.
     */
    private fun getColorValue(value: String?): Int? {
        if (value != null && value.length == 6) {
            try {
                return Color.parseColor("#$value")
            } catch (e: Exception) {}
        }
        return null
    }

    private fun layoutViews() {
        val closeButtonColor = getColorValue(uiModel?.richPush?.closeBgColor)
        val closeButtonTextColor = getColorValue(uiModel?.richPush?.closeTextColor)
        // A missing or non-positive size keeps the layout's text size; a value of 14 becomes 14f,
        // which TextView reads as sp.
        val closeButtonTextSize = uiModel?.richPush?.buttonTextSize ?: 0

        val button = findViewById<Button>(R.id.btn_bb_rich_push_close)
        if (closeButtonColor != null) button.setBackgroundColor(closeButtonColor)
        if (closeButtonTextColor != null) button.setTextColor(closeButtonTextColor)
        if (closeButtonTextSize > 0) button.textSize = closeButtonTextSize * 1.0f
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(webView: WebView, url: String?) {
        webView.settings.javaScriptEnabled = true
        webView.settings.setAppCacheEnabled(true)
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {

            // This request-based overload routes links the same way as the string overload below.
            // A null request gives a null uri, which is not http or https, so it goes to openUri.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                @Suppress("NAME_SHADOWING") val uri = request?.url
                // Returning false lets the WebView load web links itself. Any other scheme, such
                // as mailto or tel, goes to an outside app and the activity closes.
                if (uri?.scheme == "http" || uri?.scheme == "https") {
                    // A query parameter external_link equal to the string true sends even a web
                    // link to an outside app.
                    if (uri.getQueryParameter("external_link") == "true") {
                        openUri(uri)
                        close()
                        return true
                    }
                    return false
                }
                openUri(uri)
                close()
                return true
            }

            // Older overload that receives only the URL string; it parses it and applies the same
            // routing.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                if (uri.scheme == "http" || uri.scheme == "https") {
                    if (uri.getQueryParameter("external_link") == "true") {
                        openUri(uri)
                        close()
                        return true
                    }
                    return false
                }
                openUri(uri)
                close()
                return true
            }

            // The close button appears and reload hides only after a load that did not fail.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (!isError) {
                    findViewById<Button>(R.id.btn_bb_rich_push_close).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_bb_rich_push_reload).visibility = View.GONE
                }
            }

            // On a main-frame failure, the bundled not-found page is loaded and the close button
            // is replaced by reload.
            @TargetApi(23)
            override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
                // A failed image or script leaves the loaded page as it is.
                if (request?.isForMainFrame == false) return
                view.loadUrl("file:///android_asset/notfound.html")
                isError = true
                findViewById<Button>(R.id.btn_bb_rich_push_close).visibility = View.GONE
                findViewById<Button>(R.id.btn_bb_rich_push_reload).visibility = View.VISIBLE
            }

            // Older callback without a request, so it cannot tell subresources apart; every
            // failure it reports shows the not-found page.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                view?.loadUrl("file:///android_asset/notfound.html")
                isError = true
                findViewById<Button>(R.id.btn_bb_rich_push_close).visibility = View.GONE
                findViewById<Button>(R.id.btn_bb_rich_push_reload).visibility = View.VISIBLE
            }

            // The load stays on hold with this handler until one of the dialog buttons cancels it.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                sslErrorHandler = handler
                showSslErrorDialog()
            }

        }
        webView.loadUrl(url!!)
    }

    /**
     * The bundle keys come from AppSettings rather than this file's IntentKey. It carries the SSL
     * message and the normal style.
     */
    private fun showSslErrorDialog() {
        val messageKey = AppSettings.dialogMessageKey
        val styleKey = AppSettings.dialogStyleKey

        val bundle = Bundle()
        bundle.putString(messageKey, getString(R.string.bb_ssl_error_message))
        bundle.putSerializable(styleKey, DialogStyle.NORMAL)

        val dialog = StyledDialogFragment.newInstance(bundle)
        dialog.show(supportFragmentManager, "SSL_ERROR")
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK starts the target in its own task, and callers close this activity
     * right after.
     */
    private fun openUri(uri: Uri?) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // A link that no installed app opens is dropped.
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bb_rich_push)
        // Parsing happens before layoutViews, which reads the model; a null model leaves the close
        // button as the layout defines it.
        uiModel = UiUtil.parseJsonIfNeeds(applicationContext)
        layoutViews()
        // The URL is read from the CONTENT_RICH_URL extra.
        setupWebView(findViewById(R.id.wb_bb_rich_push), intent.getStringExtra(IntentKey.CONTENT_RICH_URL.key))
        findViewById<Button>(R.id.btn_bb_rich_push_close).setOnClickListener { close() }
        findViewById<Button>(R.id.btn_bb_rich_push_reload).setOnClickListener {
            // Clearing isError first lets the next onPageFinished bring back the close button.
            // Reload uses the intent's URL again, not the not-found page shown now.
            isError = false
            findViewById<WebView>(R.id.wb_bb_rich_push).loadUrl(intent.getStringExtra(IntentKey.CONTENT_RICH_URL.key)!!)
        }
    }

    override fun onDialogPositiveButtonClicked(dialog: StyledDialogFragment) {
        // A page whose certificate failed is never shown.
        sslErrorHandler?.cancel()
    }

    override fun onDialogNegativeButtonClicked(dialog: StyledDialogFragment) {
        // This does the same as the positive button, so the load is cancelled whichever button is
        // pressed.
        sslErrorHandler?.cancel()
    }

}
