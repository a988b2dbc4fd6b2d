package app.web

import android.view.ViewGroup
import android.webkit.WebView

/**
 * WebView Extensions
 * Utility extensions for WebView management
 */

/**
 * Properly destroy WebView and remove from parent
 */
fun WebView.destroyWebView() {
    // Loading stops before detaching so no callbacks fire into a view being torn down.
    stopLoading()
    (parent as? ViewGroup)?.removeView(this)
    // Destroy comes last; the view must already be out of the hierarchy.
    destroy()
}
