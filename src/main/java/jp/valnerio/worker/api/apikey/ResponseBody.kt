/*
 * Parses the authentication reply into its status, its message and a ResponseData of SDK settings
 * read from the nested "data" object. The plain fields go through LibraryUtil.helper's
 * opt...OrDefault calls, while the nested object is required. Any exception makes fromJson return
 * null, which ApiKeyWorker.onPostExecute reports as "response.body is null."
 */
package jp.valnerio.worker.api.apikey

import app.log.LibraryUtil
import org.json.JSONObject

data class ResponseBody(
    val status: String,
    val message: String,
    val data: ResponseData
) {
    companion object {
        fun fromJson(json: JSONObject?): ResponseBody? {
            if (null == json) {
                return null
            }
            try {
                val lib = LibraryUtil.helper
                // org.json's getJSONObject throws when "data" is absent or is not an object, so
                // such a reply parses to null, even when its status is ok.
                val dataJson = json.getJSONObject("data")
                // ResponseData takes positional arguments, so each value must stay at its place in
                // the constructor. The literal 0 and 0.0 entries fill parameters that are never
                // read from the reply, and userdevice_id supplies the id the worker stores when it
                // is positive.
                return ResponseBody(
                    lib.optStringOrDefault(json, "status"),
                    lib.optStringOrDefault(json ,"message"),
                    ResponseData(
                        lib.optLongOrDefault(dataJson, "userdevice_id"),
                        lib.optIntOrDefault(dataJson, "enable_security_mode"),
                        lib.optIntOrDefault(dataJson, "enable_detect_shared_beacon"),
                        lib.optIntOrDefault(dataJson, "scan_interval"),
                        lib.optIntOrDefault(dataJson, "scan_duration"),
                        lib.optIntOrDefault(dataJson, "agreement_not_required"),
                        lib.optDoubleOrDefault(dataJson, "correct_imm"),
                        lib.optDoubleOrDefault(dataJson, "correct_near"),
                        lib.optIntOrDefault(dataJson, "locationlog_interval"),
                        0,
                        0,
                        0,
                        0,
                        lib.optIntOrDefault(dataJson, "disable_behavior_log"),
                        0,
                        lib.optIntOrDefault(dataJson, "disable_realtime_sendlogs"),
                        lib.optLongOrDefault(dataJson, "scan_by_distance_interval"),
                        lib.optIntOrDefault(dataJson, "get_status_interval"),
                        lib.optIntOrDefault(dataJson, "geofence_interval"),
                        lib.optIntOrDefault(dataJson, "geofence_duration"),
                        0,
                        0.0,
                        lib.optIntOrDefault(dataJson, "max_number_of_logs"),
                        lib.optIntOrDefault(dataJson, "disable_location_on_exitlog"),
                        lib.optIntOrDefault(dataJson, "android_ble_scan_mode"),
                        lib.optIntOrDefault(dataJson, "android_location_priority"),
                        lib.optLongOrDefault(dataJson, "android_location_interval_millis"),
                        lib.optLongOrDefault(dataJson, "android_location_fastest_interval_millis"),
                        lib.optLongOrDefault(dataJson, "send_logs_interval"),
                        lib.optLongOrDefault(dataJson, "update_beacons_interval"),
                        lib.optIntOrDefault(dataJson, "disable_unlisted_beacon_inquiries")
                    )
                )
            } catch (e: Exception) {
                // The stack trace is printed and the whole body is dropped, so one bad field also
                // loses the status and the message.
                e.printStackTrace()
                return null
            }
        }
    }
}
