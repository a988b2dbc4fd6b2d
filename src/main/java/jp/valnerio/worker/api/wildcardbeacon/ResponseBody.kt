/*
 * Parses a server reply into a status, a message and nested ResponseData, and returns null for
 * null input or for any exception while parsing.
 */
package jp.valnerio.worker.api.wildcardbeacon

import app.log.LibraryUtil
import org.json.JSONObject

data class ResponseBody(val status: String, val message: String?, val data: ResponseData?) {
    companion object {
        fun fromJson(json: JSONObject?): ResponseBody? {
            if (json == null)
                return null

            try {
                val status = LibraryUtil.helper.optStringOrDefault(json, "status")
                val message = LibraryUtil.helper.optStringOrDefault(json, "message")
                // A missing or non-object "data" makes getJSONObject throw, so the whole body
                // becomes null rather than a body with null data.
                val data = ResponseData.fromJson(json.getJSONObject("data"))

                return ResponseBody(status, message, data)

            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }
    }
}
