/*
 * Converts a LocalTargetBeaconInfo into a ContentValues row for the target-beacon table. Most
 * properties are copied unchanged under their column names. The one converted field is the
 * last-detected time, which is turned from a millisecond timestamp into whole seconds before it is
 * stored.
 */
package app.db.values

import android.content.ContentValues
import app.beacon.LocalTargetBeaconInfo

class BeaconInfoValues {
  companion object {
    fun toContentValues(local: LocalTargetBeaconInfo): ContentValues {
      val values: ContentValues = ContentValues()
      values.put("_id", local.id)
      values.put("name", local.name)
      values.put("wildcard_id", local.wildCardId)
      values.put("name", local.name)
      values.put("uuid", local.uuid)
      values.put("major", local.major)
      values.put("minor", local.minor)
      values.put("latitude", local.latitude)
      values.put("longitude", local.longitude)
      values.put("altitude", local.altitude)
      values.put("address", local.address)
      values.put("proximity", local.proximity)
      // stored in seconds
      var lastDetected: Long? = null
      if (local.lastDetected != null) {
        // Integer division truncates, so 1700000000999 ms becomes 1700000000 s; when lastDetected
        // is null the variable stays null and the column is written as null.
        lastDetected = local.lastDetected?.let { it.time / 1000 }
      }
      values.put("last_detected", lastDetected)
      values.put("priority", local.priority)
      values.put("target_beacon", local.targetBeacon)
      values.put("content_popup_ng", local.contentPopupNg)
      values.put("group_ids", local.groupIds)
      values.put("attributes_json", local.attributesJson)
      values.put("wildcard_detected", local.wildcardDetected)
      return values
    }
  }
}
