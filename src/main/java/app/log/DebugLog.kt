/*
 * Forwards debug, info and warning messages to android.util.Log at the matching level, but only
 * while the private DEBUG flag is true; as the flag is set here, each call writes nothing.
 */
package app.log

import android.util.Log

class DebugLog {
    companion object DebugLogger {
        /** DEBUGログ出力用 */
        private val DEBUG = false

        /** Callers also write DebugLog.logger.debug(..). */
        val logger get() = DebugLogger

        /**
         * デバッグ用ログ
         */
        fun debug(tag: String, text: String) {
            if (DEBUG) {
                Log.d(tag, text)
            }
        }

        fun info(tag: String, text: String) {
            if (DEBUG) {
                Log.i(tag, text)
            }
        }

        fun warn(tag: String, text: String) {
            if (DEBUG) {
                Log.w(tag, text)
            }
        }
    }
}
