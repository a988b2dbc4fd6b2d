/*
 * Turns one LocalBeaconLog entry into a ContentValues row for the beacon log table. The entry
 * holds the log and event kinds, the time, the beacon identity and the location with its
 * accuracies. Each property goes under its column unchanged, while some keys differ from the
 * property names, such as timeLag under timelag and accuracyHorizontal under accuracy_horizontal.
 */
package app.db.values

import android.content.ContentValues
import app.beacon.LocalBeaconLog

class BeaconLogValues {
  companion object {
    fun toContentValues(local: LocalBeaconLog): ContentValues {
      val values: ContentValues = ContentValues()
      values.put("log_kind", local.logKind)
      values.put("event_kind", local.eventKind)
      values.put("date_time", local.dateTime)
      values.put("beacon_id", local.beaconId)
      values.put("noticed", local.noticed)
      values.put("latitude", local.latitude)
      values.put("longitude", local.longitude)
      values.put("accuracy_horizontal", local.accuracyHorizontal)
      values.put("accuracy_vertical", local.accuracyVertical)
      values.put("timelag", local.timeLag)
      values.put("uuid", local.uuid)
      values.put("major", local.major)
      values.put("minor", local.minor)
      values.put("address", local.address)
      values.put("altitude", local.altitude)
      values.put("timezone", local.timezone)
      values.put("rssi", local.rssi)
      values.put("group_ids", local.groupIds)
      values.put("debug", local.debug)
      values.put("wildcard_beacon_id", local.wildcardBeaconId)
      values.put("detected_distance", local.detectedDistance)
      return values
    }
  }
}
