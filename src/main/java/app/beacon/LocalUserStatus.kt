package app.beacon

/**
 * Every field has a default, so a status built with no arguments has _id 1, zero times and -1.0
 * coordinates. _id, range_id, last_check_exit_time and updating_beaconlist are val, so changing
 * them needs copy(). Equality compares every field, so two statuses that differ only in a
 * timestamp are unequal.
 */
data class LocalUserStatus(
    val _id: Int = 1,                                //Record ID
    var last_lon: Double = -1.0,                     //Last GPS Location longitude
    var last_lat: Double = -1.0,                     //Last GPS Location latitude
    var last_alt: Double = -1.0,                     //Last GPS Location altitude
    var last_accuracy: Float = 0.0f,                 //Horizontal Accuracy
    var location_time: Long = 0,                     //Last GPS Location acquired time
    val range_id: Int = 0,                           //Range region ID
    var beacon_update_lon: Double = -1.0,            //Location of the last beacon list update
    var beacon_update_lat: Double = -1.0,            //Location of the last beacon list update
    var last_location_request_time: Long = 0,        //Last time of location acquisition
    var last_scan_start_time: Long = 0,              //Last Scanning Start time
    val last_check_exit_time: Long = 0,              //Last exit check time
    var last_check_user_status_time: Long = 0,       //Last user status check time
    var last_beacon_list_update_time: Long = 0,      //Last beacon list update time
    var user_status: Int = 0,
    var apikey_authorized: Int = 0,                  //API key authorized flag
    var last_verticalAccuracy: Float = 0.0f,         //Vertical Accuracy
    var last_send_logs_time: Long = 0,               //Last Log Transmission Time
    var location_distance_threshold: Double = 185.4,
    var mask_beacon_id: Int = 0,
    var mask_rssi: Int = 0,
    var location_digits: Int = 0,                    //Number of digits for location information
    var attribute_params: String = "",
    val updating_beaconlist: Boolean = false,        //Updating beacon list
    var last_sdk_version: String = "",               //SDK version of the last start
    var last_geofence_start_time: Long = 0,          //Last geofence start time
    var sendlog_error_count: Int = 0,                //Number of log sending errors
    var appset_id: String = "",
    var changed_extra: Boolean = false               //Whether the extra information has changed
)
