/*
 * Parses a user-status JSON response into a ResponseBody that holds status, message and a
 * ResponseData of settings. fromJson reads the top-level fields from the object itself and every
 * setting from its nested "data" object, using LibraryUtil.helper's opt-or-default lookups, so
 * absent keys take whatever defaults those helpers return. Some ResponseData slots get fixed zeros
 * because this response does not supply them. A null input, a missing or non-object "data", or any
 * other exception produces null instead of throwing.
 */
package jp.valnerio.worker.api.userstatus

import app.log.LibraryUtil
import org.json.JSONObject

/**
 * The data field is non-null, so a body exists only when the nested data object was present.
 */
data class ResponseBody(
    val status: String,
    val message: String,
    val data: ResponseData
) {
    companion object {
        /**
         * Callers must handle a null result, which stands for both missing input and any parse
         * failure.
         */
        fun fromJson(json: JSONObject?): ResponseBody? {
            if (json == null) {
                return null
            }
            try {
                // getJSONObject throws JSONException when "data" is absent or is not an object,
                // which jumps to the catch and makes the whole parse return null.
                val dataObject: JSONObject = json.getJSONObject("data")
                // Kotlin accepts the unnamed zeros only because every named argument before them
                // sits in its own position, so the arguments must follow ResponseData's
                // constructor order exactly; inserting or reordering constructor parameters shifts
                // which fields receive the zeros.
                return ResponseBody(
                    status = LibraryUtil.helper.optStringOrDefault(json, "status"),
                    message = LibraryUtil.helper.optStringOrDefault(json, "message"),
                    data = ResponseData(
                        userStatus = LibraryUtil.helper.optIntOrDefault(dataObject, "user_status"),
                        enableSecurityMode = LibraryUtil.helper.optIntOrDefault(dataObject, "enable_security_mode"),
                        enableDetectSharedBeacon = LibraryUtil.helper.optIntOrDefault(dataObject, "enable_detect_shared_beacon"),
                        scanInterval = LibraryUtil.helper.optIntOrDefault(dataObject, "scan_interval"),
                        scanDuration = LibraryUtil.helper.optIntOrDefault(dataObject, "scan_duration"),
                        agreementNotRequired = LibraryUtil.helper.optIntOrDefault(dataObject, "agreement_not_required"),
                        correctImm = LibraryUtil.helper.optDoubleOrDefault(dataObject, "correct_imm"),
                        correctNear = LibraryUtil.helper.optDoubleOrDefault(dataObject, "correct_near"),
                        locationLogInterval = LibraryUtil.helper.optIntOrDefault(dataObject, "locationlog_interval"),
                        disableBehaviorLog = LibraryUtil.helper.optIntOrDefault(dataObject, "disable_behavior_log"),
                        // values not read from this response
                        0,
                        0,
                        0,
                        0,
                        0,
                        disableRealtimeSendLogs = LibraryUtil.helper.optIntOrDefault(dataObject, "disable_realtime_sendlogs"),
                        scanByDistanceInterval = LibraryUtil.helper.optLongOrDefault(dataObject, "scan_by_distance_interval"),
                        getStatusInterval = LibraryUtil.helper.optIntOrDefault(dataObject, "get_status_interval"),
                        geoFenceInterval = LibraryUtil.helper.optIntOrDefault(dataObject, "geofence_interval"),
                        geoFenceDuration = LibraryUtil.helper.optIntOrDefault(dataObject, "geofence_duration"),
                        // values not read from this response
                        0,
                        0.0,
                        maxNumberOfLogs = LibraryUtil.helper.optIntOrDefault(dataObject, "max_number_of_logs"),
                        disableLocationOnExitLog = LibraryUtil.helper.optIntOrDefault(dataObject, "disable_location_on_exitlog"),
                        bleScanMode = LibraryUtil.helper.optIntOrDefault(dataObject, "android_ble_scan_mode"),
                        locationPriority = LibraryUtil.helper.optIntOrDefault(dataObject, "android_location_priority"),
                        locationIntervalMillis = LibraryUtil.helper.optLongOrDefault(dataObject, "android_location_interval_millis"),
                        locationFastestIntervalMillis = LibraryUtil.helper.optLongOrDefault(dataObject, "android_location_fastest_interval_millis"),
                        sendLogsInterval = LibraryUtil.helper.optLongOrDefault(dataObject, "send_logs_interval"),
                        updateBeaconsInterval = LibraryUtil.helper.optLongOrDefault(dataObject, "update_beacons_interval"),
                        disableUnlistedBeaconInquiries = LibraryUtil.helper.optIntOrDefault(dataObject, "disable_unlisted_beacon_inquiries"),
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Reached only after a caught exception, since the try returns directly on success.
            return null
        }
    }
}
