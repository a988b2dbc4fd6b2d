/*
 * Holds the status and message of a log-upload reply. fromJson returns null for a null object, or
 * silently when reading a field throws. data is always set to an empty string.
 */
package jp.valnerio.worker.api.log

import app.log.LibraryUtil
import org.json.JSONObject

data class ResponseBody(
    val status: String,
    val message: String?,
    val data: String?
) {
    companion object {
        fun fromJson(json: JSONObject?): ResponseBody? {
            json ?: return null

            return try {
                val status: String = LibraryUtil.optStringOrDefault(json, "status")
                val message: String = LibraryUtil.optStringOrDefault(json, "message")
                val data = ""
                ResponseBody(status, message, data)
            } catch (e: java.lang.Exception) {
                null
            }
        }
    }
}
