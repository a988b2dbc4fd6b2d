/*
 * Wraps the status and message of a server reply read from a JSONObject. fromJson returns null for
 * a null object, or when reading a field throws, after printing the stack trace. data is always
 * empty.
 */
package jp.valnerio.worker.api.devicetoken

import app.log.LibraryUtil
import org.json.JSONObject

data class ResponseBody(
    val status: String,
    val message: String,
    val data: String
) {
    companion object {
        fun fromJson(json: JSONObject?): ResponseBody? {
            json ?: return null

            return try {
                val status = LibraryUtil.optStringOrDefault(json, "status")
                val message = LibraryUtil.optStringOrDefault(json, "message")
                val data = ""
                ResponseBody(status, message, data)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
