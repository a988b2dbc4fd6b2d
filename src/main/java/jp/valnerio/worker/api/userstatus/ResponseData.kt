/*
 * Holds one user-status reply's values: the user status itself plus scan, location, geofence,
 * wake-up and log settings, kept as plain Int, Long and Double fields with no defaults, so every
 * value must be supplied whenever an instance is built.
 */
package jp.valnerio.worker.api.userstatus

data class ResponseData(
    val userStatus: Int,
    val enableSecurityMode : Int,
    val enableDetectSharedBeacon : Int,
    val scanInterval : Int,
    val scanDuration: Int,
    val agreementNotRequired: Int,
    val correctImm : Double,
    val correctNear : Double,
    val locationLogInterval : Int,
    val disableBehaviorLog : Int,
    val locationActivityType : Int,
    val locationDistanceFilter : Int,
    val locationDesiredAccuracy : Int,
    val locationPauseLocation : Int,
    val disableBgScanBeacon : Int,
    val disableRealtimeSendLogs : Int,
    val scanByDistanceInterval : Long,
    val getStatusInterval : Int,
    val geoFenceInterval : Int,
    val geoFenceDuration : Int,
    val wakeupMode : Int,
    val wakeupRegionRadius : Double,
    val maxNumberOfLogs : Int,
    val disableLocationOnExitLog : Int,
    val bleScanMode : Int,
    val locationPriority : Int,
    val locationIntervalMillis : Long,
    val locationFastestIntervalMillis : Long,
    val sendLogsInterval : Long,
    val updateBeaconsInterval : Long,
    val disableUnlistedBeaconInquiries : Int
)
