/*
 * Builds one content record from an org.json object by reading each field under its snake_case key
 * through the LibraryUtil.helper accessors. fromJson first gathers the nested content_settings
 * array into ContentSetting records through ContentSetting.fromJson, then builds the Content
 * around them. Any exception thrown during parsing is caught and turns the whole result into null
 * rather than reaching the caller.
 */
package jp.valnerio.worker.api

import app.log.LibraryUtil
import org.json.JSONObject

/**
 * Data class for content information from API
 */
data class Content(
    val contentId: Long,
    val contentTitle: String,
    val contentMsg: String,
    val contentUrlAndroid: String,
    val contentUrlIos: String,
    val contentRichUrlAndroid: String,
    val contentRichUrlIos: String,
    val contentImgUrlAndroid: String,
    val contentImgUrlIos: String,
    val contentMovieUrlIos: String,
    val contentAudioUrlIos: String,
    val contentThumbnailRectAndroid: String,
    val contentThumbnailRectIos: String,
    val contentPopupInterval: Int?,
    val contentPopupEvent: Int,
    val contentPubFrom: String,
    val contentPubTo: String,
    val contentSettings: List<ContentSetting>?
) {
    companion object {
        /**
         * A null argument returns null at once; otherwise the result is null only when something
         * inside the try block throws.
         */
        fun fromJson(json: JSONObject?): Content? {
            if (json == null) return null

            return try {
                // Parse content settings array
                val settings = mutableListOf<ContentSetting>()
                // org.json's isNull is true both for an absent key and for an explicit JSON null,
                // so either case leaves settings as an empty list, not null.
                if (!json.isNull("content_settings")) {
                    // getJSONArray throws if the value is not an array; the outer catch then
                    // discards the whole Content, not just its settings.
                    val settingsArray = json.getJSONArray("content_settings")
                    // getJSONObject throws on any element that is not an object, so an array such
                    // as [{...}, 5] fails at index 1 and the whole result becomes null.
                    val settingObjects = (0 until settingsArray.length()).map { settingsArray.getJSONObject(it) }
                    for (settingObject in settingObjects) {
                        // Settings whose own parsing returns null are skipped, so the list keeps
                        // array order but may be shorter than the array.
                        ContentSetting.fromJson(settingObject)?.let {
                            settings.add(it)
                        }
                    }
                }

                Content(
                    contentId = LibraryUtil.helper.optLong(json, "content_id"),
                    contentTitle = LibraryUtil.helper.optString(json, "content_title"),
                    contentMsg = LibraryUtil.helper.optString(json, "content_msg"),
                    contentUrlAndroid = LibraryUtil.helper.optString(json, "content_url_android"),
                    contentUrlIos = LibraryUtil.helper.optString(json, "content_url_ios"),
                    contentRichUrlAndroid = LibraryUtil.helper.optString(json, "content_rich_url_android"),
                    contentRichUrlIos = LibraryUtil.helper.optString(json, "content_rich_url_ios"),
                    contentImgUrlAndroid = LibraryUtil.helper.optString(json, "content_img_url_android"),
                    contentImgUrlIos = LibraryUtil.helper.optString(json, "content_img_url_ios"),
                    contentMovieUrlIos = LibraryUtil.helper.optString(json, "content_movie_url_ios"),
                    contentAudioUrlIos = LibraryUtil.helper.optString(json, "content_audio_url_ios"),
                    contentThumbnailRectAndroid = LibraryUtil.helper.optString(json, "content_thumbnail_rect_android"),
                    contentThumbnailRectIos = LibraryUtil.helper.optString(json, "content_thumbnail_rect_ios"),
                    contentPopupInterval = LibraryUtil.helper.optInt(json, "content_popup_interval"),
                    contentPopupEvent = LibraryUtil.helper.optInt(json, "content_popup_event"),
                    contentPubFrom = LibraryUtil.helper.optString(json, "content_pub_from"),
                    contentPubTo = LibraryUtil.helper.optString(json, "content_pub_to"),
                    contentSettings = settings
                )
            } catch (e: Exception) {
                // The stack trace goes to standard error and null is returned, so callers must
                // handle a missing Content.
                e.printStackTrace()
                null
            }
        }
    }
}
