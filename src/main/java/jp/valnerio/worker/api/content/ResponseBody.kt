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

            // A reply without a "data" object, such as an error with only a message, keeps its
            // status and message with null data.
            try {
                return ResponseBody(
                    status = LibraryHelper.optString(json, "status"),
                    message = LibraryHelper.optString(json, "message"),
                    data = ResponseData.fromJson(json.optJSONObject("data"))
                )
            } catch (e: Exception) {
                // Unlike the other parsers, this failure is swallowed without printing a stack
                // trace.
                return null
            }
        }
    }

}
