package app.web

import android.webkit.WebSettings

/**
 * JavaScriptSettings
 * Handles JavaScript-related WebView configuration
 */
interface JavaScriptSettings {
    val javaScriptEnabled: Boolean?

    object SettingsApplier {
        /**
         * Apply JavaScript settings to WebSettings
         */
        fun applySettings(settings: JavaScriptSettings, target: WebSettings) {
            // A null setting leaves the WebView's existing JavaScript flag untouched rather than
            // forcing it off.
            settings.javaScriptEnabled?.apply(target::setJavaScriptEnabled)
        }
    }
}
