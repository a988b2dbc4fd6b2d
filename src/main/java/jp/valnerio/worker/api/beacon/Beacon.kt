/*
 * Holds one beacon record and builds it from a JSONObject. fromJson reads each field by its
 * snake_case key through LibraryUtil.helper. The "attributes" entry is kept twice: parsed into an
 * Attribute and as raw text. Any exception during parsing turns the whole result into null.
 */
package jp.valnerio.worker.api.beacon

import jp.valnerio.worker.api.Attribute
import app.log.LibraryUtil
import org.json.JSONObject

data class Beacon(
    val beaconId: Long,
    val name: String,
    val uuid: String,
    val major: Int,
    val minor: Int,
    val address: String,
    val wildcardId: Long,
    val priority: Int,
    val isTargetbeacon: Int,
    val longitude: Double,
    val latitude: Double,
    val altitude: Double,
    val proximity: Int,
    val horizontalAccuracy: Double,
    val isPopupNg: Int,
    val groups: String,
    val isVariable: Int,
    val attributes: Attribute?,
    val attributesJson: String
) {
    companion object {
        /**
         * Returns null for a null argument and for any exception thrown while reading fields, so
         * callers cannot tell the two apart.
         */
        fun fromJson(json: JSONObject?): Beacon? {
            if (json == null) {
                return null
            }
            // One unreadable field discards the whole beacon rather than yielding a partly filled
            // one.
            return try {
                // For "attributes", org.json's isNull is true when the key is absent or holds JSON
                // null, which gives null. A present non-object value makes getJSONObject throw, so
                // the whole beacon becomes null.
                Beacon(
                    beaconId = LibraryUtil.helper.getLong(json, "beacon_id"),
                    name = LibraryUtil.helper.getString(json, "name"),
                    uuid = LibraryUtil.helper.getString(json, "uuid"),
                    major = LibraryUtil.helper.getInt(json, "major"),
                    minor = LibraryUtil.helper.getInt(json, "minor"),
                    address = LibraryUtil.helper.getString(json, "address"),
                    wildcardId = LibraryUtil.helper.getLong(json, "wildcard_id"),
                    priority = LibraryUtil.helper.getInt(json, "priority"),
                    isTargetbeacon = LibraryUtil.helper.getInt(json, "is_targetbeacon"),
                    longitude = LibraryUtil.helper.getDouble(json, "longitude"),
                    latitude = LibraryUtil.helper.getDouble(json, "latitude"),
                    altitude = LibraryUtil.helper.getDouble(json, "altitude"),
                    proximity = LibraryUtil.helper.getInt(json, "proximity"),
                    horizontalAccuracy = LibraryUtil.helper.getDouble(json, "horizontal_accuracy"),
                    isPopupNg = LibraryUtil.helper.getInt(json, "is_popup_ng"),
                    groups = LibraryUtil.helper.getString(json, "groups"),
                    isVariable = LibraryUtil.helper.getInt(json, "is_variable"),
                    attributes = if (!json.isNull("attributes")) Attribute.fromJson(json.getJSONObject("attributes")) else null,
                    // raw text of the "attributes" entry
                    attributesJson = LibraryUtil.helper.getString(json, "attributes")
                )
            } catch (e: Exception) {
                // The stack trace is printed and parsing does not retry.
                e.printStackTrace()
                null
            }
        }
    }
}
