package app.config

@Suppress("unused")
class AppSettings {
    companion object {
        const val proximityUnknown = 0
        const val defaultCode = 0
        const val version = "1.7.30"

        /**
         * Every endpoint below is built from this base at compile time, so changing it moves all
         * of them together.
         */
        private const val baseUrl = "https://api-sdk.valnerio.jp"
        const val monitoringBeaconsUrl = "$baseUrl/bbsdkapi/v1/get_monitoring_beacons"
        const val wildcardBeaconInfoUrl = "$baseUrl/bbsdkapi/v1/get_wildcard_beaconinfo"
        const val authApiKeyUrl = "$baseUrl/bbsdkapi/v1/auth_apikey"
        const val sendLogsUrl = "$baseUrl/bbsdkapi/v1/send_logs"
        private const val addBeaconUrl = "$baseUrl/bbsdkapi/v1/add_beacon"
        const val getStatusUrl = "$baseUrl/bbsdkapi/v1/get_status"
        const val registerDeviceTokenUrl = "$baseUrl/bbsdkapi/v1/register_device_token"
        const val termsOfUseUrl = "$baseUrl/bbsdkapi/v1/terms_of_use"
        const val notifiedContentsUrl = "$baseUrl/bbsdkapi/v1/get_notified_contents"

        /**
         * The server that the endpoint URLs above reach in this run. It is the base above unless a
         * run (the tests, the start) points it at another server, such as one on this machine.
         */
        var serverUrl = baseUrl

        /** An endpoint URL above, on [serverUrl]. */
        fun resolve(url: String) = serverUrl + url.removePrefix(baseUrl)

        const val basicAuthUser = "bbtester"
        const val basicAuthPassword = "YOUR_PASSWORD"

        private const val levelOne = 1
        private const val levelTwo = 2

        /**
         * 10 * 60 * 1000 = 600,000 ms; these Int products stay well below Int overflow.
         */
        const val tenMinutesMillis = 10 * 60 * 1000
        const val oneMinuteMillis = 60 * 1000
        const val threeMinutesMillis = 3 * 60 * 1000

        private const val smallThreshold = 3e-5
        private const val locationIntervalMillis = 10 * 60 * 1000
        private const val tinyFactor = 5e-3
        const val immediateDistance = 2e-1
        const val nearDistance = 3.0

        const val scanTimeoutSec = 120
        /**
         * A Long literal, so arithmetic with it is done in Long rather than Int.
         */
        const val dayMillis = 86_400_000L
        /**
         * A Float divisor gives fractional seconds, e.g. 1500 / 1000.0f = 1.5.
         */
        const val millisPerSecond = 1000.0f
        const val connectTimeoutMs = 10000
        const val readTimeoutMs = 20000
        private const val retryCount = 3
        /**
         * 60,000 ms is one minute; the next value is 15 * 60,000 = 900,000 ms.
         */
        const val backoffMs = 60_000
        const val fifteenMinutesMs = 15 * 60_000

        /** Fixes less accurate than this many metres are left out of the geofence check. */
        const val accuracyLimit = 100f
        /** How long a position must stay inside (enter) or outside (exit) a geofence, in ms. */
        const val enterDelay = oneMinuteMillis
        const val exitDelay = threeMinutesMillis
        /** The least time between two runs of the manager's periodic task, in ms. */
        const val runIntervalMs = tenMinutesMillis
        /** The beacon-list refresh and the periodic worker run every 15 minutes (WorkManager's least period). */
        const val monitoringIntervalSec = fifteenMinutesMs / 1000L
        const val periodicIntervalSec = fifteenMinutesMs / 1000L
        /** The log send period when the server sets none, in ms. */
        const val defaultSendLogIntervalMs = fifteenMinutesMs.toLong()
        /** The address of a beacon whose hardware address is unknown (Android's placeholder). */
        const val defaultAddress = "02:00:00:00:00:00"

        /** An empty log report still goes out once a day. */
        fun getSendLogInterval() = dayMillis

        const val proximityImmediate = 1
        const val proximityNear = 2
        const val proximityFar = 3

        const val unknownLabel = "UNKNOWN"

        const val networkErrorMessage = "Network Error."
        private const val realmErrorMessage = "Realm Error."
        const val unknownErrorMessage = "Unknown Error."

        const val notifiedResponseBodyKey = "key.notified.response.body"

        /**
         * These strings name stored preference files and keys; renaming one leaves data saved
         * under the old string unread.
         */
        const val settingsPrefName = "jp.valnerio.setting.pref"
        private const val urlPrefName = "jp.valnerio.url"
        const val locationPrefName = "jp.valnerio.location.pref"
        const val rangeIdKey = "key.bb.location.rangeId"
        const val updateIntervalKey = "key.bb.location.updateInterval"

        const val testPrefName = "jp.valnerio.test.pref"
        const val testBeaconListKey = "key.bb.test.beaconlistjson"

        const val dialogTitleKey = "key.bb.dialog.title"
        const val dialogMessageKey = "key.bb.dialog.message"
        const val dialogStyleKey = "key.bb.dialog.style"

        const val systemsChannelId = "bb_systems"
        const val notificationsChannelId = "bb_notifications"
        private const val systemsNoBadgeChannelId = "bb_systems_nobadge"
        const val workerTag = "jp.valnerio.worker"
    }
}
