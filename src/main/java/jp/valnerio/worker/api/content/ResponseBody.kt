package jp.valnerio.worker.api.content

import app.log.LibraryUtil.LibraryHelper
import org.json.JSONObject

/**
 * レスポンスボディ
 */
data class ResponseBody(
    /**
     * ステータス
     */
    val status: String,
    /**
     * メッセージ
     */
    val message: String?,
    /**
     * データ
     */
    val data: ResponseData?
) {

    companion object {
        /**
         * JSON よりレスポンスボディを生成する
         * @param [json] JSON
         * @return レスポンスボディ
         */
        fun fromJson(json: JSONObject?): ResponseBody? {
            if (json == null) {
                return null
            }

            // getJSONObject throws when "data" is missing or not an object, so such a response
            // becomes null and the worker reports it as a null body.
            try {
                return ResponseBody(
                    status = LibraryHelper.optString(json, "status"),
                    message = LibraryHelper.optString(json, "message"),
                    data = ResponseData.fromJson(json.getJSONObject("data"))
                )
            } catch (e: Exception) {
                // Unlike the other parsers, this failure is swallowed without printing a stack
                // trace.
                return null
            }
        }
    }

}
