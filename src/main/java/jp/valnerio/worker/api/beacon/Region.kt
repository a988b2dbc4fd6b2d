/*
 * Builds a Region of uuid, major and minor from a JSON object. A null object, or any exception
 * while reading its fields, gives null, and the exception is printed first.
 */
package jp.valnerio.worker.api.beacon

import app.log.LibraryUtil
import org.json.JSONObject

data class Region(
    val uuid: String,
    val major: Int,
    val minor: Int
) {
    companion object {
        fun fromJson(json: JSONObject?): Region? {
            if (json == null) {
                return null
            }

            try {
                return Region(
                    LibraryUtil.helper.optString(json, "uuid"),
                    LibraryUtil.helper.optInt(json, "major"),
                    LibraryUtil.helper.optInt(json, "minor")
                )
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }
    }
}
