/*
 * Writes a LocalGeofenceInfo into a ContentValues row. The id, name and coordinates go under
 * matching columns. The radius, the notified enter and exit values and the first enter and exit
 * times go under the address, proximity, last_detected, priority and target_beacon keys, which are
 * column names also used by BeaconInfoValues.
 */
package app.db.values

import android.content.ContentValues
import app.beacon.LocalGeofenceInfo

class GeofenceValues {
  companion object {
    fun toContentValues(local: LocalGeofenceInfo): ContentValues {
      val values: ContentValues = ContentValues()
      values.put("_id", local.id)
      values.put("name", local.name)
      values.put("latitude", local.latitude)
      values.put("longitude", local.longitude)
      values.put("altitude", local.altitude)
      values.put("address", local.radius)
      values.put("proximity", local.notifiedEnter)
      values.put("last_detected", local.notifiedExit)
      values.put("priority", local.firstEnterTime)
      values.put("target_beacon", local.firstExitTime)
      values.put("group_ids", local.groupIds)
      return values
    }
  }
}
