/*
 * Flattens a LocalUserStatus snapshot into one ContentValues row whose keys are the table's column
 * names. The snapshot holds the last known location, the times the periodic jobs last ran,
 * authorization, masking and beacon-list state. Each property is read once and put under its
 * column with no conversion, so the stored type is whichever ContentValues.put overload matches
 * the property's Kotlin type.
 */
package app.db.values

import android.content.ContentValues
import app.beacon.LocalUserStatus

class AppStateValues {
  companion object {
    fun toContentValues(local: LocalUserStatus): ContentValues {
      val values: ContentValues = ContentValues()
      // Longitude is put before latitude, but ContentValues is a key-to-value map, so the order of
      // put calls has no effect on the stored row.
      values.put("last_lon", local.lastLon)
      values.put("last_lat", local.lastLat)
      values.put("last_alt", local.lastAlt)
      values.put("last_accuracy", local.lastAccuracy)
      values.put("location_time", local.locationTime)
      values.put("range_id", local.rangeId)
      values.put("beacon_update_lon", local.beaconUpdateLon)
      values.put("beacon_update_lat", local.beaconUpdateLat)
      values.put("last_location_request_time", local.lastLocationRequestTime)
      values.put("last_scan_start_time", local.lastScanStartTime)
      values.put("last_check_exit_time", local.lastCheckExitTime)
      values.put("last_check_user_status_time", local.lastCheckUserStatusTime)
      values.put("last_beacon_list_update_time", local.lastBeaconListUpdateTime)
      values.put("user_status", local.userStatus)
      values.put("apikey_authorized", local.apikeyAuthorized)
      // This key mixes camel case into an otherwise snake_case set of columns; it must stay
      // spelled exactly this way to address its column.
      values.put("last_verticalAccuracy", local.lastVerticalAccuracy)
      values.put("last_send_logs_time", local.lastSendLogsTime)
      values.put("location_distance_threshold", local.locationDistanceThreshold)
      values.put("mask_beacon_id", local.maskBeaconId)
      values.put("mask_rssi", local.maskRssi)
      values.put("location_digits", local.locationDigits)
      values.put("attribute_params", local.attributeParams)
      values.put("updating_beaconlist", local.updatingBeaconlist)
      values.put("last_sdk_version", local.lastSdkVersion)
      values.put("last_geofence_start_time", local.lastGeofenceStartTime)
      values.put("sendlog_error_count", local.sendlogErrorCount)
      values.put("appset_id", local.appsetId)
      values.put("changed_extra", local.changedExtra)
      return values
    }
  }
}
