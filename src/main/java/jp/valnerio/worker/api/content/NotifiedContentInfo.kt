/*
 * Holds one notification content item read from a JSON object. Alongside the id, title, message,
 * send category and send datetime, it keeps the Android-specific URL, rich link URL, image URL and
 * thumbnail rect fields.
 */
package jp.valnerio.worker.api.content

import app.log.LibraryUtil.LibraryHelper
import org.json.JSONObject

/**
 * 通知コンテンツ情報
 */
data class NotifiedContentInfo(
    /** id */
    val id: Long,
    /** タイトル */
    val title: String,
    /** メッセージ */
    val contentMsg: String,
    /** URL (Android 用) */
    val contentUrl: String,
    /** リッチリンク用URL (Android 用) */
    val contentRichUrl: String,
    /** 画像URL (Android 用) */
    val contentImageUrl: String,
    /** サムネイル用座標情報 (Android 用) */
    val contentThumbnailRect: String,
    /** 配信種別 */
    val contentSendCategory: Int,
    /** 配信日時 */
    val contentSendDatetime: String
) {

    companion object {
        /**
         * JSON より通知コンテンツ情報を生成する
         * @param [json] JSON
         * @return 通知コンテンツ
         */
        fun fromJson(json: JSONObject?): NotifiedContentInfo? {
            // A null object yields null without any parsing.
            if (json == null) {
                return null
            }

            try {
                // Each field is read with a LibraryHelper opt call under its snake_case key, and
                // the URL, image and thumbnail fields use the keys ending in _android.
                return NotifiedContentInfo(
                    id = LibraryHelper.optLong(json, "content_id"),
                    contentUrl = LibraryHelper.optString(json, "content_url_android"),
                    contentRichUrl = LibraryHelper.optString(json, "content_rich_url_android"),
                    contentImageUrl = LibraryHelper.optString(json, "content_img_url_android"),
                    title = LibraryHelper.optString(json, "content_title"),
                    contentMsg = LibraryHelper.optString(json, "content_msg"),
                    contentThumbnailRect = LibraryHelper.optString(json, "content_thumbnail_rect_android"),
                    contentSendCategory = LibraryHelper.optInt(json, "content_send_category"),
                    contentSendDatetime = LibraryHelper.optString(json, "content_send_datetime")
                )
            } catch (e: Exception) {
                // Any exception while reading a field is printed and swallowed, so the method
                // falls through to return null instead of throwing; ResponseData.fromJson skips
                // such items.
                e.printStackTrace()
            }

            return null
        }
    }

}
