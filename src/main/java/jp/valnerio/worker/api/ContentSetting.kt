/*
 * Turns one JSON object from a content's content_settings array into a ContentSetting by reading
 * six keys through LibraryUtil.helper. fromJson returns null for null input or when any read
 * throws.
 */
package jp.valnerio.worker.api

import app.log.LibraryUtil
import org.json.JSONObject

/**
 * Data class for content setting information from API
 */
data class ContentSetting(
    val contentSendSettingId: Long,
    val popupDay: String,
    val popupStartTime: String,
    val popupEndTime: String,
    val isNopopNatlholiday: Int,
    val nopopDate: String
) {
    companion object {
        fun fromJson(json: JSONObject?): ContentSetting? {
            if (json == null) return null

            return try {
                ContentSetting(
                    contentSendSettingId = LibraryUtil.helper.optLong(json, "contentsendsetting_id"),
                    popupDay = LibraryUtil.helper.optString(json, "popup_day"),
                    popupStartTime = LibraryUtil.helper.optString(json, "popup_start_time"),
                    popupEndTime = LibraryUtil.helper.optString(json, "popup_end_time"),
                    isNopopNatlholiday = LibraryUtil.helper.optInt(json, "is_nopop_natlholiday"),
                    nopopDate = LibraryUtil.helper.optString(json, "nopop_date")
                )
            } catch (e: Exception) {
                // Returning null here keeps one bad setting from failing its parent, since
                // Content.fromJson leaves null settings out of its list and carries on.
                e.printStackTrace()
                null
            }
        }
    }
}
