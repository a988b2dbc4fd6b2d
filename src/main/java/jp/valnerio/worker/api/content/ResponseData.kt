/*
 * Holds the paging fields and the parsed content list from the data object of a
 * notification-contents reply.
 */
package jp.valnerio.worker.api.content

import app.log.LibraryUtil.LibraryHelper
import org.json.JSONObject

/**
 * レスポンスデータ
 */
data class ResponseData(
    /**
     * 次ページ有無
     */
    val hasNext: Boolean,
    /**
     * ページ
     */
    val page: Int,
    /**
     * 1ページあたりの件数
     */
    val pageSize: Int,
    /**
     * いつ以降
     */
    val from: String,
    /**
     * いつまで
     */
    val to: String,
    /**
     * 配信種別
     */
    val sendCategory: Int,
    /**
     * 通知
     */
    val contents: List<NotifiedContentInfo>
) {

    companion object {
        /**
         * JSON よりレスポンスデータを生成する
         * @param [json] JSON
         * @return レスポンスデータ
         */
        fun fromJson(json: JSONObject?): ResponseData? {
            if (json == null) {
                return null
            }

            try {
                val notifiedContentInfoList = ArrayList<NotifiedContentInfo>()
                // isNull is true both for a missing key and for a JSON null, so either case leaves
                // contents as an empty list.
                if (!json.isNull("contents")) {
                    val jsonArray = json.getJSONArray("contents")
                    // getJSONArray or getJSONObject throws if contents is not an array or holds a
                    // non-object element. The catch below then drops the whole ResponseData, which
                    // ResponseBody keeps as null data.
                    for (jsonObject in (0 until jsonArray.length()).map { jsonArray.getJSONObject(it) }) {
                        val notifiedContentInfo = NotifiedContentInfo.fromJson(jsonObject)
                        // Items that NotifiedContentInfo.fromJson rejects are skipped, so three
                        // entries with one rejected give a two-item list and no error.
                        if (notifiedContentInfo != null) {
                            notifiedContentInfoList.add(notifiedContentInfo)
                        }
                    }
                }

                return ResponseData(
                    hasNext = LibraryHelper.optBoolean(json, "has_next"),
                    page = LibraryHelper.optInt(json, "page"),
                    pageSize = LibraryHelper.optInt(json, "page_size"),
                    from = LibraryHelper.optString(json, "from"),
                    to = LibraryHelper.optString(json, "to"),
                    sendCategory = LibraryHelper.optInt(json,"send_category"),
                    contents = notifiedContentInfoList
                )
            } catch (e: Exception) {
                // Returning null instead of throwing lets the caller treat a malformed data object
                // as if it were missing.
                e.printStackTrace()
                return null
            }
        }
    }

}
