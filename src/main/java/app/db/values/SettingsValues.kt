/*
 * Serializes a LocalSdkConfigData into one ContentValues row of SDK configuration. The row covers
 * switches for security mode, shared-beacon detection, agreement and logging, the scan, geofence,
 * location, status, upload and beacon-list intervals, correction values, a log count limit, and
 * the scan and location request modes. Every property is copied unchanged. Several properties
 * prefixed with "is" are stored under keys without that prefix, such as isDisableBehaviorLog under
 * disable_behavior_log.
 */
package app.db.values

import android.content.ContentValues
import app.beacon.LocalSdkConfigData

class SettingsValues {
  companion object {
    fun toContentValues(local: LocalSdkConfigData): ContentValues {
      val values: ContentValues = ContentValues()
      values.put("is_security_mode", local.isSecurityMode)
      values.put("is_detect_shared_beacon", local.isDetectSharedBeacon)
      values.put("is_terms_agreed", local.isTermsAgreed)
      values.put("is_agreement_not_required", local.isAgreementNotRequired)
      values.put("disable_behavior_log", local.isDisableBehaviorLog)
      values.put("scan_duration", local.scanDuration)
      values.put("scan_interval", local.scanInterval)
      values.put("geofence_duration", local.geofenceDuration)
      values.put("geofence_interval", local.geofenceInterval)
      values.put("locationlog_interval", local.locationLogInterval)
      values.put("correct_imm", local.correctImm)
      values.put("correct_near", local.correctNear)
      values.put("scan_by_distance_interval", local.scanByDistanceInterval)
      // The key get_status_interval differs from the property name statusInterval; readers of this
      // column must use the key shown here.
      values.put("get_status_interval", local.statusInterval)
      values.put("disable_realtime_sendlogs", local.isDisableRealtimeSendlogs)
      values.put("max_number_of_logs", local.maxNumberOfLogs)
      values.put("disable_location_on_exitlog", local.isDisableLocationOnExitLog)
      // Scan mode and location priority are stored as the raw values held in the object, with no
      // mapping applied at this point.
      values.put("ble_scan_mode", local.bleScanMode)
      values.put("location_priority", local.locationPriority)
      values.put("location_interval_millis", local.locationIntervalMillis)
      values.put("location_fastest_interval_millis", local.locationFastestIntervalMillis)
      values.put("send_logs_interval", local.sendLogsInterval)
      values.put("update_beacons_interval", local.updateBeaconsInterval)
      values.put("disable_unlisted_beacon_inquiries", local.isDisableUnlistedBeaconInquiries)
      return values
    }
  }
}
