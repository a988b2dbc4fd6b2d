/*
 * Collects optional JavaScript, permission and page-load callbacks through chained setters and
 * applies them to a WebView in one configure call. The builder passes itself to the two factories,
 * so the clients read the handler properties when each event fires, not when they are created; a
 * handler changed after configure still takes effect. Any setting left null keeps the WebView or
 * client default.
 */
package app.web

import android.graphics.Bitmap
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebViewBuilder
 * Main builder class for configuring WebView with all necessary settings
 * Implements all builder interfaces to provide a fluent API
 */
class WebViewBuilder : PermissionRequestHandler, JavaScriptSettings, WebViewCallbacks {
    /**
     * Each handler defaults to null, which makes the matching client method fall back to its
     * superclass behaviour.
     */
    override var permissionHandler: ((PermissionRequest?) -> Unit)? = null
    override var javaScriptEnabled: Boolean? = null
    override var pageFinishedHandler: ((WebView?, String?) -> Unit)? = null
    override var pageStartedHandler: ((WebView?, String?, Bitmap?) -> Unit)? = null
    override val visitedHistoryHandler: ((WebView?, String?, Boolean) -> Unit)? = null
    override var errorHandler: ((WebView?, WebResourceRequest?, WebResourceError?) -> Unit)? = null
    override var shouldOverrideUrlHandler: ((WebView?, String?) -> Boolean)? = null

    /**
     * Create WebChromeClient
     */
    fun createChromeClient(): WebChromeClient = PermissionRequestHandler.ChromeClientFactory.createChromeClient(this)

    /**
     * Create WebViewClient
     */
    fun createWebViewClient(): WebViewClient = WebViewCallbacks.WebViewClientFactory.createWebViewClient(this)

    /**
     * Configure the given WebView
     */
    fun configure(target: WebView): WebView = target.apply {
        // JavaScript is applied to settings only at configure time, so a later change to
        // javaScriptEnabled needs another configure or applySettings call.
        with(settings) {
            applySettings(this)
        }
        // Each configure call installs new client instances, replacing any clients already set on
        // target.
        webChromeClient = createChromeClient()
        webViewClient = createWebViewClient()
    }

    fun applySettings(settings: WebSettings) = JavaScriptSettings.SettingsApplier.applySettings(this, settings)

    /**
     * Set JavaScript enabled
     */
    fun withJavaScriptEnabled(input: Boolean?): WebViewBuilder {
        // Passing null leaves the WebView's current JavaScript setting untouched rather than
        // turning it off.
        javaScriptEnabled = input
        return this
    }

    /**
     * Set page finished handler
     */
    fun withPageFinishedHandler(handler: ((WebView?, String?) -> Unit)?): WebViewBuilder {
        pageFinishedHandler = handler
        return this
    }

    /**
     * Set page started handler
     */
    fun withPageStartedHandler(handler: ((WebView?, String?, Bitmap?) -> Unit)?): WebViewBuilder {
        pageStartedHandler = handler
        return this
    }

    /**
     * Set permission handler
     */
    fun withPermissionHandler(handler: ((PermissionRequest?) -> Unit)?): WebViewBuilder {
        permissionHandler = handler
        return this
    }

    /**
     * Set error handler
     */
    fun withErrorHandler(handler: ((WebView?, WebResourceRequest?, WebResourceError?) -> Unit)?): WebViewBuilder {
        errorHandler = handler
        return this
    }

    /**
     * Set url override handler
     */
    fun withShouldOverrideUrlHandler(handler: ((WebView?, String?) -> Boolean)?): WebViewBuilder {
        shouldOverrideUrlHandler = handler
        return this
    }
}
