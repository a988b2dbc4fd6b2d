package app.beacon

/**
 * SDK設定データのローカルエンティティ
 */

data class LocalSdkConfigData(
    val id: Int = 1,
    var isSecurityMode: Boolean = false,
    var isDetectSharedBeacon: Boolean = false,
    val isTermsAgreed: Boolean = true,
    var isAgreementNotRequired: Boolean = false,
    var isDisableBehaviorLog: Boolean = false,
    var scanDuration: Int = 20,
    var scanInterval: Int = 5,
    var geofenceDuration: Int = 300,
    var geofenceInterval: Int = 5,
    var locationLogInterval: Int = 300,
    var correctImm: Double = 0.0,
    var correctNear: Double = 0.0,
    var scanByDistanceInterval: Long = 0,
    var statusInterval: Int = 600,
    var isDisableRealtimeSendlogs: Boolean = false,
    var maxNumberOfLogs: Int = 1000,
    var isDisableLocationOnExitLog: Boolean = false,
    var bleScanMode: Int = 0,  // デフォルトSCAN_MODE_LOW_POWER (0)
    var locationPriority: Int = 104,  // デフォルトPRIORITY_BALANCED_POWER_ACCURACY (104)
    var locationIntervalMillis: Long = 180000,  // デフォルト180000ms (3分)
    var locationFastestIntervalMillis: Long = 120000,  // デフォルト120000ms (2分)
    var sendLogsInterval: Long = 0,
    var updateBeaconsInterval: Long = 0,
    var isDisableUnlistedBeaconInquiries: Boolean = false  // デフォルトfalse
)
