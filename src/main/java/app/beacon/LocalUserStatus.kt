package app.beacon

import app.config.AppSettings

/**
 * Every field has a default, so a status built with no arguments has recordId 1, zero times and -1.0
 * coordinates. recordId, rangeId, lastCheckExitTime and updatingBeaconlist are val, so changing
 * them needs copy(). Equality compares every field, so two statuses that differ only in a
 * timestamp are unequal.
 */
data class LocalUserStatus(
    val recordId: Int = 1,                                //Record ID
    var lastLon: Double = -1.0,                     //Last GPS Location longitude
    var lastLat: Double = -1.0,                     //Last GPS Location latitude
    var lastAlt: Double = -1.0,                     //Last GPS Location altitude
    var lastAccuracy: Float = 0.0f,                 //Horizontal Accuracy
    var locationTime: Long = 0,                     //Last GPS Location acquired time
    val rangeId: Int = 0,                           //Range region ID
    var beaconUpdateLon: Double = -1.0,            //Location of the last beacon list update
    var beaconUpdateLat: Double = -1.0,            //Location of the last beacon list update
    var lastLocationRequestTime: Long = 0,        //Last time of location acquisition
    var lastScanStartTime: Long = 0,              //Last Scanning Start time
    val lastCheckExitTime: Long = 0,              //Last exit check time
    var lastCheckUserStatusTime: Long = 0,       //Last user status check time
    var lastBeaconListUpdateTime: Long = 0,      //Last beacon list update time
    var userStatus: Int = 0,
    var apikeyAuthorized: Int = 0,                  //API key authorized flag
    var lastVerticalAccuracy: Float = 0.0f,         //Vertical Accuracy
    var lastSendLogsTime: Long = 0,               //Last Log Transmission Time
    var locationDistanceThreshold: Double = 185.4,
    var maskBeaconId: Int = 0,
    var maskRssi: Int = 0,
    var locationDigits: Int = 0,                    //Number of digits for location information
    var attributeParams: String = "",
    val updatingBeaconlist: Boolean = false,        //Updating beacon list
    var lastSdkVersion: String = "",               //SDK version of the last start
    var lastGeofenceStartTime: Long = 0,          //Last geofence start time
    var sendlogErrorCount: Int = 0,                //Number of log sending errors
    var appsetId: String = "",
    var changedExtra: Boolean = false               //Whether the extra information has changed
) {
    /** Logs are due when the last send is older than the send-log interval or the extras changed. */
    val needsSendLogs: Boolean
        get() = System.currentTimeMillis() - lastSendLogsTime > AppSettings.getSendLogInterval() || changedExtra
}
