/*
 * Builds a WebChromeClient that sends permission requests to a pluggable handler and uses the
 * WebChromeClient default when no handler is set.
 */
package app.web

import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

/**
 * PermissionRequestHandler
 * Handles WebView permission requests and creates WebChromeClient
 */
interface PermissionRequestHandler {
    val permissionHandler: ((PermissionRequest?) -> Unit)?

    object ChromeClientFactory {
        /**
         * Create WebChromeClient with PermissionRequest handling
         */
        fun createChromeClient(handler: PermissionRequestHandler): WebChromeClient {
            return object : WebChromeClient() {
                override fun onPermissionRequest(request: PermissionRequest?) {
                    // The handler returns Unit, never null, so super runs only when
                    // permissionHandler is null; when a handler is set, the request is left
                    // entirely to it.
                    handler.permissionHandler?.let {
                        it(request)
                    } ?: super.onPermissionRequest(request)
                }
            }
        }
    }
}
