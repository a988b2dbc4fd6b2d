/*
 * Builds a Geofence from one JSON object, reading each field through LibraryUtil.helper by its
 * snake_case key. A null object gives null. Any exception while reading is printed and also turned
 * into null, so callers see both cases the same way.
 */
package jp.valnerio.worker.api.beacon

import app.log.LibraryUtil
import org.json.JSONObject

data class Geofence(
    val geofenceId: Long,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val radius: Double,
    val groups: String
) {
    companion object {
        fun fromJson(json: JSONObject?): Geofence? {
            if (json == null) {
                return null
            }

            try {
                return Geofence(
                    LibraryUtil.helper.optLong(json, "geofence_id"),
                    LibraryUtil.helper.optString(json, "name"),
                    LibraryUtil.helper.optDouble(json, "latitude"),
                    LibraryUtil.helper.optDouble(json, "longitude"),
                    LibraryUtil.helper.optDouble(json, "altitude"),
                    LibraryUtil.helper.optDouble(json, "radius"),
                    LibraryUtil.helper.optString(json, "groups")
                )
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }
    }
}
