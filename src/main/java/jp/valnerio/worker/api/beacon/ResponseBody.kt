package jp.valnerio.worker.api.beacon

import app.log.LibraryUtil
import org.json.JSONObject

/**
 * Top-level API response; callers treat any status other than "OK" as failure.
 */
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
                // getJSONObject throws when "data" is missing, so the whole body becomes null and
                // is not parsed without data.
                val data = ResponseData.fromJson(json.getJSONObject("data"))

                return ResponseBody(status, message, data)
            } catch (e: Exception) {
                // Unlike the entry parsers, the exception is dropped without printing.
                return null
            }
        }
    }
}
