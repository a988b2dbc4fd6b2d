/*
 * Parses the server reply's status, message and optional data object into a ResponseBody. Null
 * input, or any exception while reading, yields null without printing anything, and BeaconWorker
 * fails such a reply with "response.body is null.".
 */
package jp.valnerio.worker.api.beacon

import app.log.LibraryUtil
import org.json.JSONObject

data class ResponseBody(
    val status: String,
    val message: String?,
    val data: ResponseData?
) {
    companion object {
        fun fromJson(json: JSONObject?): ResponseBody?  {
            if (json == null) {
                return null
            }

            try {
                val status = LibraryUtil.helper.optString(json, "status")
                val message = LibraryUtil.helper.optString(json, "message")
                // A reply without "data", such as an error, keeps its status and message.
                val data = ResponseData.fromJson(json.optJSONObject("data"))

                return ResponseBody(status, message, data)
            } catch (e: Exception) {
                return null
            }
        }
    }
}
