/*
 * Shows a terms-of-use page in a WebView and reports the user's answer to the app. onCreate styles
 * the title, the buttons and the scroll balloon from the parsed UiModel, then loads the terms URL
 * with the API key from the intent. When a page finishes without error, the WebViewClient shows
 * the answer buttons, injects body colours and a font size, and after one second attaches a scroll
 * listener to ScrollWebView. Error callbacks set the shared isError flag and show the reload
 * button, which clears the flag before loading again. Agreeing records a timestamp and notifies
 * the app, and either answer finishes the activity.
 */
package jp.valnerio.activity

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.log.DebugLog
import jp.valnerio.logic.ui.Terms
import jp.valnerio.logic.ui.UiModel
import jp.valnerio.logic.ui.UiUtil
import jp.valnerio.manager.BbManager
import jp.valnerio.view.BbTermsBalloonView
import app.config.AppSettings
import jp.valnerio.R
import app.beacon.db.BbSettingsDao
import app.dialog.StyledDialogFragment
import beacon.ResultStatusCode
import beacon.PopupType as DialogStyle
import listener.DialogListener

class BbTermsActivity : AppCompatActivity(), DialogListener {
    private val TAG = BbTermsActivity::class.java.simpleName
    /**
     * Parsed once in onCreate before layoutViews runs; null or missing terms fields leave the
     * layout defaults in place.
     */
    private var uiModel: UiModel? = null
    /**
     * Set by both onReceivedError overloads and cleared only by the reload button. While it is
     * true, onPageFinished, including the finish of the fallback notfound.html page, leaves the
     * answer buttons hidden.
     */
    private var isError = false
    /**
     * Holds the handler of the most recent SSL error so the dialog callbacks can answer it; a
     * newer error overwrites an older one.
     */
    private var sslErrorHandler: SslErrorHandler? = null

    companion object {
        /**
         * Intent extra keys. The two boolean extras default to false when absent, which hides the
         * not-agree button and lets the user answer without scrolling.
         */
        const val KEY_API_KEY = "key.bb.apiKey"
        const val KEY_SCROLL_MESSAGE = "key.bb.ScrollMessage"
        const val KEY_NOT_AGREE_BTN_ENABLE = "key.bb.AgreeBtnEnable"
        const val KEY_NEED_SCROLL_TO_AGREE = "key.bb.NeedScrollToAgree"
    }

    /**
     * WebView that reports every scroll change to listenr. It is inflated from the layout, and the
     * context must not be null.
     */
    class ScrollWebView(context: Context?, attrs: AttributeSet?) : WebView(context!!, attrs) {
        private val TAG = ScrollWebView::class.java.simpleName

        var listenr: ScrollWebViewListener? = null

        /**
         * Bottom test: with a content height of 3000 and a view height of 1000, the page counts as
         * read once the offset is at least 2000. Content that fits the view gives zero or less on
         * the left, so it counts as read at once.
         */
        fun isScrollReachedBottom(): Boolean {
            val webViewHeight = measuredHeight
            val webTotalHeight = computeVerticalScrollRange()
            val scrollY = computeVerticalScrollOffset()
            return (webTotalHeight - webViewHeight) <= scrollY
        }

        /**
         * Uses float division: with the same 3000 and 1000, it is true once the offset passes 200
         * of the 2000 scrollable pixels. When the content fits the view, the ratio is NaN or
         * infinite, and the bottom test is the one that applies.
         */
        fun isScrolled10Percent(): Boolean {
            val webViewHeight = measuredHeight
            val webTotalHeight = computeVerticalScrollRange()
            val scrollY = computeVerticalScrollOffset()
            return ((scrollY * 1.0f) / (webTotalHeight - webViewHeight)) > 0.1f
        }


        /**
         * Fires on every scroll step, so the listener may run many times per fling; the bottom log
         * line is only a trace.
         */
        override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
            super.onScrollChanged(l, t, oldl, oldt)

            if (isScrollReachedBottom()) {
                DebugLog.logger.debug(TAG, "ScrollToBottom")
            }

            listenr?.onScrollChange()
        }

        interface ScrollWebViewListener {
            fun onScrollChange()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bb_terms)

        // Must run before layoutViews, which reads the terms styling from uiModel.
        uiModel = UiUtil.parseJsonIfNeeds(applicationContext)
        layoutViews()

        val webView = findViewById<WebView>(R.id.wb_bb_terms)
        val url =
            AppSettings.resolve(AppSettings.termsOfUseUrl) + "?key=" + intent.getStringExtra(KEY_API_KEY)
        setupWebView(webView, url)
        findViewById<Button>(R.id.btn_bb_agree).setOnClickListener { agreed() }
        findViewById<Button>(R.id.btn_bb_not_agree).setOnClickListener { notAgreed() }

        // Clearing isError first lets the next successful onPageFinished show the answer buttons
        // and hide this reload button again.
        findViewById<Button>(R.id.btn_bb_reload).setOnClickListener {
            isError = false
            val webView = findViewById<WebView>(R.id.wb_bb_terms)
            val url =
                AppSettings.resolve(AppSettings.termsOfUseUrl) + "?key=" + intent.getStringExtra(KEY_API_KEY)
            webView.loadUrl(url)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(webView: WebView, url: String?) {
        webView.settings.javaScriptEnabled = true
        webView.settings.setAppCacheEnabled(true)

        webView.webChromeClient = WebChromeClient()

        val webViewClient = object : WebViewClient() {
            // Returning false keeps every link navigation inside this WebView instead of handing
            // it to another app.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (!isError) {
                    findViewById<Button>(R.id.btn_bb_agree).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_bb_not_agree).visibility =
                        if (intent.getBooleanExtra(KEY_NOT_AGREE_BTN_ENABLE, false)) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    findViewById<Button>(R.id.btn_bb_reload).visibility = View.GONE

                    // Defaults are black text on white at 12pt. Each colour is replaced only by a
                    // six-character hex string that Color.parseColor accepts, so "ff0000" is taken
                    // and "#ff0000" or "fff" is ignored.
                    var bgColorStr = "ffffff"
                    var textColorStr = "000000"
                    var textSize = 12

                    uiModel?.terms?.contentBgColor?.let {
                        if (isValidColorCode(it)) {
                            bgColorStr = it
                        }
                    }

                    uiModel?.terms?.contentTextColor?.let {
                        if (isValidColorCode(it)) {
                            textColorStr = it
                        }
                    }

                    uiModel?.terms?.contentTextSize?.let {
                        textSize = it
                    }

                    val script =
                        "javascript:document.body.style.color = \"#${textColorStr}\"; " +
                            "document.body.style.backgroundColor = \"#${bgColorStr}\"; " +
                            "document.body.style.fontSize = \"" + textSize + "pt\";"
                    // evaluateJavascript exists from KitKat on; older versions run the same script
                    // through a javascript: URL.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        view?.evaluateJavascript(script, null)
                    } else {
                        view?.loadUrl(script)
                    }

                    if (intent.getBooleanExtra(KEY_NEED_SCROLL_TO_AGREE, false)) {
                        findViewById<BbTermsBalloonView>(R.id.bb_balloon_view).visibility = View.VISIBLE
                    }

                    // The delay gives the restyled page time to settle before the scroll range is
                    // measured. The immediate checks after the listener is attached enable the
                    // buttons and hide the balloon for a page too short to scroll, which would
                    // never fire a scroll event.
                    Handler().postDelayed({
                        // The cast requires the layout's wb_bb_terms view to be a ScrollWebView;
                        // the helper methods below look it up with the same type.
                        val scrollWebView = view as ScrollWebView
                        scrollWebView.listenr = object : ScrollWebView.ScrollWebViewListener {
                            override fun onScrollChange() {
                                enableBtnAgreeIfReachedBottom()

                                hideBaloonViewIfScrolled10Percent()
                            }
                        }

                        enableBtnAgreeIfReachedBottom()

                        hideBaloonViewIfScrolled10Percent()
                    }, 1000)
                }
            }

            override fun onReceivedHttpAuthRequest(
                view: WebView?,
                handler: HttpAuthHandler?,
                host: String?,
                realm: String?
            ) {
                // The credentials are for the SDK's server only; another host is refused.
                if (host == Uri.parse(AppSettings.serverUrl).host) {
                    handler?.proceed(AppSettings.basicAuthUser, AppSettings.basicAuthPassword)
                } else {
                    handler?.cancel()
                }
            }

            // Older callback for page load failures. It swaps in the bundled notfound.html and
            // leaves only the reload button visible, the same as the newer overload below.
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                view?.loadUrl("file:///android_asset/notfound.html")
                isError = true
                findViewById<Button>(R.id.btn_bb_agree).visibility = View.GONE
                findViewById<Button>(R.id.btn_bb_not_agree).visibility = View.GONE
                findViewById<Button>(R.id.btn_bb_reload).visibility = View.VISIBLE
            }

            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // A failed image or script leaves the loaded terms page as it is.
                if (request?.isForMainFrame == false) return
                view.loadUrl("file:///android_asset/notfound.html")
                isError = true
                findViewById<Button>(R.id.btn_bb_agree).visibility = View.GONE
                findViewById<Button>(R.id.btn_bb_not_agree).visibility = View.GONE
                findViewById<Button>(R.id.btn_bb_reload).visibility = View.VISIBLE
            }

            // The WebView holds the load until the handler proceeds or cancels, so the handler is
            // kept and the decision is left to the dialog.
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                sslErrorHandler = handler
                showSslErrorDialog()
            }
        }

        webView.webViewClient = webViewClient
        webView.loadUrl(url!!)
    }

    private fun showSslErrorDialog() {
        val args = Bundle()
        // A NORMAL-style dialog carrying the SSL error message, shown under the tag "SSL_ERROR".
        args.putString(AppSettings.dialogMessageKey, getString(R.string.bb_ssl_error_message))
        args.putSerializable(AppSettings.dialogStyleKey, DialogStyle.NORMAL)
        val dialog = StyledDialogFragment.newInstance(args)
        dialog.show(supportFragmentManager, "SSL_ERROR")
    }

    /**
     * Same six-character check as isValidColorCode, but it returns the parsed ARGB int. Null, a
     * wrong length or an unparsable string all give null, which callers treat as leaving the
     * default.
     */
    private fun getColorValue(colorStr: String?): Int? {
        colorStr?.let {
            if (it.length == 6) {
                try {
                    return Color.parseColor("#${it}")
                } catch (e: Exception) {
                }
            }
        }

        return null
    }

    private fun isValidColorCode(colorCode: String?): Boolean {
        colorCode?.let {
            if (it.length == 6) {
                try {
                    Color.parseColor("#${it}")
                    return true
                } catch (e: Exception) {
                }
            }
        }

        return false
    }

    /**
     * Applies terms styling, where -1 marks an unset text size and null an unset colour. Any one
     * title setting hides the action bar and shows the custom title TextView instead.
     */
    private fun layoutViews() {
        val titleBgColor = getColorValue(uiModel?.terms?.titleBgColor)
        val titleTextColor = getColorValue(uiModel?.terms?.titleTextColor)
        val titleTextSize = uiModel?.terms?.titleTextSize ?: -1
        DebugLog.logger.debug(
            TAG,
            "titleBGColor:" + titleBgColor + "  titleTextColor:" + titleTextColor + "  titleTextSize:" + titleTextSize
        )
        if (titleBgColor != null ||
            titleTextColor != null ||
            titleTextSize != -1
        ) {
            supportActionBar?.hide()
            val textView = findViewById<TextView>(R.id.tv_bb_title)
            textView.visibility = View.VISIBLE
            titleBgColor?.let {
                textView.setBackgroundColor(it)
            }
            titleTextColor?.let {
                textView.setTextColor(it)
            }
            if (titleTextSize != -1) {
                // The TextView textSize setter takes scaled pixels, so a configured 18 becomes
                // 18sp.
                textView.textSize = (titleTextSize).toFloat()
            }
        }

        val agreeBtnBgColor = getColorValue(uiModel?.terms?.agreeBgColor)
        val agreeBtnTextColor = getColorValue(uiModel?.terms?.agreeTextColor)
        val notAgreeBtnBgColor = getColorValue(uiModel?.terms?.notAgreeBgColor)
        val notAgreeBtnTextColor = getColorValue(uiModel?.terms?.notAgreeTextColor)
        val buttonTextSize = uiModel?.terms?.buttonTextSize ?: -1
        val btnAgree = findViewById<Button>(R.id.btn_bb_agree)
        val btnNotAgree = findViewById<Button>(R.id.btn_bb_not_agree)
        agreeBtnBgColor?.let {
            btnAgree.setBackgroundColor(it)
        }
        agreeBtnTextColor?.let {
            btnAgree.setTextColor(it)
        }
        notAgreeBtnBgColor?.let {
            btnNotAgree.setBackgroundColor(it)
        }
        notAgreeBtnTextColor?.let {
            btnNotAgree.setTextColor(it)
        }
        if (buttonTextSize != -1) {
            btnAgree.textSize = buttonTextSize.toFloat()
            btnNotAgree.textSize = buttonTextSize.toFloat()
        }

        // Hidden here as well as in onPageFinished, so the button stays absent both before and
        // after the page loads.
        if (!intent.getBooleanExtra(KEY_NOT_AGREE_BTN_ENABLE, false)) {
            btnNotAgree.visibility = View.GONE
        }

        val scrollMessageTextView = findViewById<BbTermsBalloonView>(R.id.bb_balloon_view)
        intent.getStringExtra(KEY_SCROLL_MESSAGE)?.let {
            scrollMessageTextView.textView.text = it
        }

        val scrollMessageTextBgColor = getColorValue(uiModel?.terms?.scrollTextBgColor)
        val scrollMessageTextColor = getColorValue(uiModel?.terms?.scrollTextColor)
        val scrollMessageTextSize = uiModel?.terms?.scrollTextSize ?: -1
        scrollMessageTextBgColor?.let {
            scrollMessageTextView.bgColor = it
        }

        scrollMessageTextColor?.let {
            scrollMessageTextView.textView.setTextColor(it)
        }

        if (scrollMessageTextSize != -1) {
            scrollMessageTextView.textView.textSize = scrollMessageTextSize.toFloat()
        }

        // Both answer buttons start disabled at 60% opacity; only enableBtnAgreeIfReachedBottom
        // turns them back on, and nothing disables them again.
        if (intent.getBooleanExtra(KEY_NEED_SCROLL_TO_AGREE, false)) {
            btnAgree.isEnabled = false
            btnAgree.alpha = 0.6f

            btnNotAgree.isEnabled = false
            btnNotAgree.alpha = 0.6f
        }
    }

    private fun agreed() {
        // update terms settings
        val dao = BbSettingsDao.getInstance()
        // The agreement is stored in epoch milliseconds before the app is notified, so it is
        // already recorded when the notification is sent.
        val currentTimestamp = System.currentTimeMillis()
        dao.updateSettings(agreementTimestamp = currentTimestamp)

        // notify app
        val valneRio = BbManager.getOrCreate(applicationContext)
        valneRio.sendNotificationToApp(ResultStatusCode.BB_TERMS_AGREED, "")

        finish()
    }

    /**
     * Declining stores nothing in the settings; it only sends BB_TERMS_NOTAGREED and closes the
     * activity.
     */
    private fun notAgreed() {
        // notify app
        val valneRio = BbManager.getOrCreate(applicationContext)
        valneRio.sendNotificationToApp(ResultStatusCode.BB_TERMS_NOTAGREED, "")

        finish()
    }

    override fun onDialogPositiveButtonClicked(dialog: StyledDialogFragment) {
        // A page whose certificate failed is never shown.
        sslErrorHandler?.cancel()
    }

    /**
     * Both dialog buttons cancel the held handler, so either answer stops the load.
     */
    override fun onDialogNegativeButtonClicked(dialog: StyledDialogFragment) {
        sslErrorHandler?.cancel()
    }

    /**
     * Acts only when scrolling is required and the bottom has been reached, restoring both buttons
     * to enabled at full opacity.
     */
    fun enableBtnAgreeIfReachedBottom() {
        val webView = findViewById<ScrollWebView>(R.id.wb_bb_terms)
        if (webView.isScrollReachedBottom() &&
            intent.getBooleanExtra(KEY_NEED_SCROLL_TO_AGREE, false)
        ) {
            val btnAgree = findViewById<Button>(R.id.btn_bb_agree)
            btnAgree.isEnabled = true
            btnAgree.alpha = 1.0f

            val btnNotAgree = findViewById<Button>(R.id.btn_bb_not_agree)
            btnNotAgree.isEnabled = true
            btnNotAgree.alpha = 1.0f
        }

    }

    /**
     * Fades the balloon once the user has scrolled past 10% or the content needs no scrolling; it
     * may be called again on later scroll events.
     */
    fun hideBaloonViewIfScrolled10Percent() {
        val webView = findViewById<ScrollWebView>(R.id.wb_bb_terms)
        if (webView.isScrollReachedBottom() || webView.isScrolled10Percent()) {
            findViewById<BbTermsBalloonView>(R.id.bb_balloon_view).fadeOut()
        }
    }

}
