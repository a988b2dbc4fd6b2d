/*
 * Packs a LocalContentsLog entry into a ContentValues row. The row records which contents, beacon,
 * group and user group the entry concerns, when detection happened and in which timezone, and the
 * position with its accuracies and time lag.
 */
package app.db.values

import android.content.ContentValues
import app.beacon.LocalContentsLog

class ContentsLogValues {
  companion object {
    fun toContentValues(local: LocalContentsLog): ContentValues {
      val values: ContentValues = ContentValues()
      values.put("log_category", local.logCategory)
      values.put("contents_id", local.contentsId)
      values.put("beacon_id", local.beaconId)
      values.put("group_id", local.groupId)
      // The key is usergroup_id, with no underscore between user and group, unlike the userGroupId
      // property.
      values.put("usergroup_id", local.userGroupId)
      values.put("detected_time", local.detectedTime)
      values.put("timezone", local.timezone)
      values.put("latitude", local.latitude)
      values.put("longitude", local.longitude)
      values.put("altitude", local.altitude)
      values.put("accuracy_horizontal", local.accuracyHorizontal)
      values.put("accuracy_vertical", local.accuracyVertical)
      values.put("timelag", local.timeLag)
      return values
    }
  }
}
