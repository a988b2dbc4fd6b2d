/*
 * Reads the bbui.json asset line by line into one string inside a single companion method. If the
 * asset cannot be opened or read, it logs a warning instead of throwing.
 */
package jp.valnerio.logic.ui

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * UIの設定ファイルのparser
 */
class UiUtil {
    companion object {

        const val TAG = "UiUtil"
        /**
         * The name is relative, so AssetManager.open looks for it at the root of the app's assets
         * folder.
         */
        internal const val UI_FILE_NAME = "bbui.json"

        /**
         * json parse
         *
         * @param context android context
         */
        internal fun parseJsonIfNeeds(context: Context): UiModel? {
            val assetManager = context.resources.assets
            var uiModel: UiModel? = null
            var jsonString = ""
            try {
                val inputStream = assetManager.open(UI_FILE_NAME)
                val br = BufferedReader(InputStreamReader(inputStream))
                var line = br.readLine()
                while (line != null) {
                    // Lines are joined without separators, so newlines vanish. This does not
                    // matter for JSON, where a newline can only be whitespace between tokens.
                    jsonString += line
                    line = br.readLine()
                }
                br.close()
            } catch (e: Exception) {
                Log.w(TAG, "Not Found $UI_FILE_NAME: ${e.message}")
            }
            return uiModel
        }
    }
}
