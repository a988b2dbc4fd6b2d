/*
 * Holds one immutable set of settings values with no behaviour of its own; being a data class, it
 * gets value equality, hashCode, copy and toString over every constructor property.
 */
package jp.valnerio.worker.api.apikey

/**
 * Only userDeviceId may be null. The enable and disable values are typed as Int rather than
 * Boolean, so nothing here limits them to two states or checks any ranges.
 */
data class ResponseData(
    val userDeviceId: Long?,
    val enableSecurityMode: Int,
    val enableDetectSharedBeacon: Int,
    val scanInterval: Int,
    val scanDuration: Int,
    val agreementNotRequired: Int,
    val correctImm: Double,
    val correctNear: Double,
    val locationLogInterval: Int,
    val locationActivityType: Int,
    val locationDistanceFilter: Int,
    val locationDesiredAccuracy: Int,
    val locationPauseLocation: Int,
    val disableBehaviorLog: Int,
    val disableBgScanBeacon: Int,
    val disableRealtimeSendLogs: Int,
    val scanByDistanceInterval: Long,
    val getStatusInterval: Int,
    val geoFenceInterval: Int,
    val geoFenceDuration: Int,
    val wakeupMode: Int,
    val wakeupRegionRadius: Double,
    val maxNumberOfLogs: Int,
    val disableLocationOnExitLog: Int,
    val bleScanMode: Int,
    val locationPriority: Int,
    val locationIntervalMillis: Long,
    val locationFastestIntervalMillis: Long,
    val sendLogsInterval: Long,
    val updateBeaconsInterval: Long,
    val disableUnlistedBeaconInquiries: Int
)
