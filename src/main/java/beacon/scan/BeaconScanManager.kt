/*
 * Sightings reach onBeaconsFound or onBeaconFound, which parse the iBeacon record and look the
 * beacon up in GeoDao. An unlisted beacon is logged and inquired about once, and a matched target
 * is kept in BeaconDao and reported as ENTER on its first cached sighting. Expiry happens only
 * when the two IfNeeds methods are called: they turn stale targets into EXIT reports and let
 * unlisted beacons be logged again. Scanning runs through BleScanService or a PendingIntent scan,
 * and start, stop and restart share scanParams, scanMode and isRunning.
 */
package beacon.scan

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.beacon.LocalTargetBeaconInfo
import app.beacon.db.BbSettingsDao
import app.beacon.db.BeaconDao
import app.beacon.db.BeaconStore
import app.beacon.db.GeoDao
import app.beacon.db.SdkConfigDao
import app.beacon.db.UserStatusDao
import app.config.AppSettings
import app.log.DebugLog
import app.log.LibraryUtil
import beacon.BeaconEvent
import beacon.BeaconTargetType
import jp.valnerio.manager.BbManager
import jp.valnerio.manager.notification.BbNotificationManager
import jp.valnerio.receiver.BleScanBroadcastReceiver
import jp.valnerio.receiver.BluetoothBroadcastReceiver
import jp.valnerio.service.BleScanService
import jp.valnerio.worker.api.wildcardbeacon.WildcardBeaconInputKeys
import jp.valnerio.worker.api.wildcardbeacon.WildcardBeaconWorker

/**
 * The SDK's BLE engine: starts and stops the iBeacon scan, matches what is found against the stored
 * target beacons, and reports ENTER when a target is first seen and EXIT when it has not been seen
 * for [AppSettings.scanTimeoutSec] (logs, content notifications, listener).
 */
class BeaconScanManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "BeaconScanManager"
        /** The action BleScanBroadcastReceiver handles. */
        private const val ACTION = "jp.valnerio.receiver.BleScanBroadcastReceiver.action.PROCESS_UPDATES"
        /** Apple's manufacturer id, under which an iBeacon carries its data. */
        private const val APPLE_ID = 0x004C

        private var instance: BeaconScanManager? = null

        /**
         * Double-checked creation: the unlocked read is the fast path, and the locked re-check
         * leaves two racing callers with one manager. Keeping the application context stops a
         * caller's Activity from being held by the singleton.
         */
        fun getInstance(context: Context): BeaconScanManager {
            return instance ?: synchronized(this) {
                instance ?: BeaconScanManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /** The values BbManager starts the scan with (the foreground-notification settings). */
    private data class ScanParams(val notifyEnabled: Boolean, val scanNotificationIconResId: Int?, val scanNotificationTitle: String?,
                                  val scanNotificationMessage: String?, val scanNotificationGroupKey: String?)

    /**
     * Parameters of the last start; they survive stopScan so restartScan can reuse them and
     * restartScanIfNeeds can compare against them.
     */
    private var scanParams: ScanParams? = null
    /**
     * Scan mode as read at the last start, compared later to notice a config change.
     */
    private var scanMode = 0
    /**
     * Registered on the first start only, so later starts never register the Bluetooth state
     * receiver twice.
     */
    private var bluetoothReceiver: BluetoothBroadcastReceiver? = null

    /** Unlisted beacons already logged (and asked about), by identity, with the time last seen. */
    private val unlistedBeacons = HashMap<String, Long>()

    /**
     * Set by start and cleared by stopScan; it is true even when start found Bluetooth off and
     * began no platform scan.
     */
    var isRunning = false
        private set

    fun getBluetoothAdapter(): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * A mask byte of -1 (0xFF) makes every bit count, so only manufacturer data under APPLE_ID
     * beginning with exactly 0x02 0x15 passes; the rest of the record is left to onBeaconFound.
     */
    fun createScanFilters(): List<ScanFilter> =
        listOf(ScanFilter.Builder().setManufacturerData(APPLE_ID, byteArrayOf(0x02, 0x15), byteArrayOf(-1, -1)).build())

    fun createScanSettings(): ScanSettings =
        ScanSettings.Builder().setScanMode(SdkConfigDao.getInstance().getSdkConfig().bleScanMode).build()

    /**
     * Built identically on every call (request code 0, same component and action), so the
     * PendingIntent stopScan passes matches the one the scan started with.
     */
    private fun createPendingIntent(): PendingIntent {
        val intent = Intent(context, BleScanBroadcastReceiver::class.java).setAction(ACTION)
        // FLAG_MUTABLE lets the system add the scan results to the broadcast.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    }

    fun startScan(notifyEnabled: Boolean, scanNotificationIconResId: Int?, scanNotificationTitle: String?, scanNotificationMessage: String?, scanNotificationGroupKey: String?) {
        start(ScanParams(notifyEnabled, scanNotificationIconResId, scanNotificationTitle, scanNotificationMessage, scanNotificationGroupKey))
    }

    private fun start(params: ScanParams) {
        DebugLog.debug(TAG, "startScan() $params")
        // State is recorded before any scan starts, so restarts see it even when Bluetooth is off
        // below.
        scanParams = params
        scanMode = SdkConfigDao.getInstance().getSdkConfig().bleScanMode
        isRunning = true
        if (bluetoothReceiver == null) {
            bluetoothReceiver = BluetoothBroadcastReceiver()
            context.registerReceiver(bluetoothReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        }
        // The service path is used when a foreground notification is wanted, or below Android 8.0,
        // where PendingIntent scans do not exist. Otherwise the system scans and delivers results
        // to BleScanBroadcastReceiver.
        if (params.notifyEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The service scans in its own duty cycle; in the foreground with this notification when asked.
            val intent = Intent(context, BleScanService::class.java)
                .putExtra("key.bb.isForeground", params.notifyEnabled)
                .putExtra("key.bb.notification.res.id", params.scanNotificationIconResId ?: -1)
                .putExtra("key.bb.notification.title", params.scanNotificationTitle)
                .putExtra("key.bb.notification.message", params.scanNotificationMessage)
                .putExtra("key.bb.notification.group.key", params.scanNotificationGroupKey)
            // A service started with startForegroundService must call startForeground shortly
            // after, so this is used only with notifyEnabled.
            if (params.notifyEnabled) ContextCompat.startForegroundService(context, intent) else context.startService(intent)
        } else {
            val adapter = getBluetoothAdapter()
            // With no adapter or Bluetooth off, nothing starts here, while isRunning and
            // scanParams stay set.
            if (adapter != null && adapter.isEnabled) {
                adapter.bluetoothLeScanner?.startScan(createScanFilters(), createScanSettings(), createPendingIntent())
            }
        }
    }

    /**
     * Tears down both paths whichever one start used: the PendingIntent scan, when Bluetooth is
     * on, and the service.
     */
    fun stopScan() {
        DebugLog.debug(TAG, "stopScan()")
        isRunning = false
        val adapter = getBluetoothAdapter()
        if (adapter != null && adapter.isEnabled) {
            adapter.bluetoothLeScanner?.stopScan(createPendingIntent())
        }
        context.stopService(Intent(context, BleScanService::class.java))
    }

    /** Stops and starts again with the last parameters; nothing when no scan was ever started. */
    fun restartScan() {
        val params = scanParams ?: return
        stopScan()
        start(params)
    }

    /** Restarts a running scan when its parameters or the configured scan mode changed. */
    fun restartScanIfNeeds(notifyEnabled: Boolean, scanNotificationIconResId: Int?, scanNotificationTitle: String?, scanNotificationMessage: String?, scanNotificationGroupKey: String?) {
        val params = ScanParams(notifyEnabled, scanNotificationIconResId, scanNotificationTitle, scanNotificationMessage, scanNotificationGroupKey)
        // Data class equality compares all five fields, so changing only the title from "A" to "B"
        // restarts. A stopped scan is never started here.
        if (isRunning && (params != scanParams || scanMode != SdkConfigDao.getInstance().getSdkConfig().bleScanMode)) {
            stopScan()
            start(params)
        }
    }

    fun onBeaconsFound(results: List<ScanResult>) {
        for (result in results) {
            val record = result.scanRecord?.getManufacturerSpecificData(APPLE_ID) ?: continue
            onBeaconFound(result.device, result.rssi, record)
        }
    }

    /**
     * @param record the iBeacon data: 02 15, the UUID (16 bytes), major, minor (2 bytes each), tx power.
     */
    fun onBeaconFound(device: BluetoothDevice, rssi: Int, record: ByteArray) {
        // 23 bytes are 2 prefix + 16 UUID + 2 major + 2 minor + 1 tx power, so index 22 is the
        // last byte read. Shorter or non-iBeacon records are ignored.
        if (record.size < 23 || record[0] != 0x02.toByte() || record[1] != 0x15.toByte()) {
            return
        }
        val uuid = LibraryUtil.normalizeUuid(LibraryUtil.getUuid(record))
        val major = LibraryUtil.getMajor(record)
        val minor = LibraryUtil.getMinor(record)
        // A signed byte: 0xC5 becomes -59.
        val txPower = record[22].toInt()
        val address = device.address ?: AppSettings.defaultAddress
        val distance = LibraryUtil.calculateDistance(rssi, txPower).toFloat()
        val status = UserStatusDao.getInstance().getUserStatus()
        // Seconds since the last stored fix: a fix 125,400 ms old gives 125.
        val timeLag = (System.currentTimeMillis() - status.locationTime) / 1000
        DebugLog.debug(TAG, "found $uuid $major $minor $address rssi:$rssi")

        // A null result means GeoDao returned no target for this identity, address and last
        // position, so the beacon is handled as unlisted.
        val target = GeoDao.getInstance().findBeacon(uuid, major, minor, address, status.lastLat, status.lastLon)
        if (target == null) {
            val key = "$uuid/$major/$minor/$address"
            // put returns the previous time, so known is true from the second sighting on. The
            // time is refreshed either way, so a beacon seen continuously never ages out and is
            // logged and inquired about once.
            val known = synchronized(unlistedBeacons) { unlistedBeacons.put(key, System.currentTimeMillis()) != null }
            if (known) {
                return
            }
            // Logged as a NOT_TARGET_BEACON ENTER; this manager logs no EXIT for unlisted beacons.
            BeaconStore.getInstance().insertBeaconLogWithUuid(BeaconTargetType.NOT_TARGET_BEACON, BeaconEvent.ENTER,
                System.currentTimeMillis() / 1000, uuid, major, minor, address, status.lastLat, status.lastLon,
                status.lastAlt, status.lastAccuracy, status.lastVerticalAccuracy, timeLag, rssi, distance)
            // The server is asked about an unlisted beacon (a wildcard beacon it knows is then stored as a target).
            if (!SdkConfigDao.getInstance().getSdkConfig().isDisableUnlistedBeaconInquiries) {
                // One separate one-time request per inquiry, tagged with AppSettings.workerTag.
                // Accuracies and distance go in as doubles and timeLag as an Int.
                val request = OneTimeWorkRequest.Builder(WildcardBeaconWorker::class.java)
                    .addTag(AppSettings.workerTag)
                    .setInputData(workDataOf(
                        WildcardBeaconInputKeys.UUID.key to uuid, WildcardBeaconInputKeys.MAJOR.key to major,
                        WildcardBeaconInputKeys.MINOR.key to minor, WildcardBeaconInputKeys.RSSI.key to rssi,
                        WildcardBeaconInputKeys.LATITUDE.key to status.lastLat, WildcardBeaconInputKeys.LONGITUDE.key to status.lastLon,
                        WildcardBeaconInputKeys.ALTITUDE.key to status.lastAlt, WildcardBeaconInputKeys.ADDRESS.key to address,
                        WildcardBeaconInputKeys.ACCURACY_HORIZONTAL.key to status.lastAccuracy.toDouble(),
                        WildcardBeaconInputKeys.ACCURACY_ALTITUDE.key to status.lastVerticalAccuracy.toDouble(),
                        WildcardBeaconInputKeys.TIMELAG.key to timeLag.toInt(),
                        WildcardBeaconInputKeys.DETECTED_DISTANCE.key to distance.toDouble()))
                    .build()
                WorkManager.getInstance(context).enqueue(request)
            }
            return
        }
        // A target outside its proximity counts as unseen: its entry is not refreshed, so it can
        // time out into EXIT while still audible.
        if (!LibraryUtil.isProximityMatch(target.proximity, rssi, txPower)) {
            return
        }
        val cache = BeaconDao.getInstance()
        // Checked before save; in the reverse order the entry would always exist and ENTER would
        // never fire.
        val entered = cache.findByBeaconId(target.id) == null
        cache.save(target.id, uuid, major, minor, address, rssi, status.lastLat, status.lastLon, status.lastAlt,
            status.lastAccuracy, status.lastVerticalAccuracy, timeLag, distance)
        if (entered) {
            GeoDao.getInstance().touchBeacon(target.id)
            report(target, BeaconEvent.ENTER, rssi, address, distance)
        }
    }

    /** A target not seen for [AppSettings.scanTimeoutSec] leaves the cache: EXIT. */
    fun deleteBeaconCacheIfNeeds() {
        // With scanTimeoutSec 30 at now = 100,000 ms, the limit is 70,000, and entries detected
        // earlier expire. A missing lastDetected counts as 0 and always expires.
        val limit = System.currentTimeMillis() - AppSettings.scanTimeoutSec * 1000L
        val cache = BeaconDao.getInstance()
        for (cached in cache.all) {
            if ((cached.lastDetected ?: 0L) >= limit) {
                continue
            }
            // Deleted before the lookup, so a target GeoDao no longer returns is dropped without
            // an EXIT.
            cache.deleteByBeaconId(cached.beaconId)
            val target = GeoDao.getInstance().getBeacon(cached.beaconId) ?: continue
            report(target, BeaconEvent.EXIT, cached.rssi ?: 0, cached.address ?: "", cached.detectedDistance)
        }
    }

    /** Unlisted beacons not seen for [AppSettings.scanTimeoutSec] are logged (and asked about) again. */
    fun deleteWildcardDetectedBeaconInfoIfNeeds() {
        val limit = System.currentTimeMillis() - AppSettings.scanTimeoutSec * 1000L
        // Removing through the values view deletes whole entries, so such a beacon is logged and
        // inquired about again on its next sighting.
        synchronized(unlistedBeacons) { unlistedBeacons.values.removeAll { it < limit } }
    }

    /** The same steps as BbGeofenceManager's onEnter/onExit, for a beacon. */
    private fun report(target: LocalTargetBeaconInfo, event: BeaconEvent, rssi: Int, address: String, distance: Float) {
        val bbManager = BbManager.getOrCreate(context)
        val notificationManager = BbNotificationManager.getInstance(context)
        val status = UserStatusDao.getInstance().getUserStatus()
        val config = SdkConfigDao.getInstance().getSdkConfig()
        val settings = BbSettingsDao.getInstance().getBbSettings()

        // コンテンツ配信の可否を判定（グループに所属し、利用許諾済みまたは利用許諾不要の場合に配信）
        val consent = target.groups.isNotEmpty() && (settings.agreementTimeStamp > 0 || config.isAgreementNotRequired)
        // With no listener, content notifications are still registered, but the log records 0 for
        // delivery.
        val listener = bbManager.listener
        if (consent) {
            // Extracted even when the notification channel is off, because the same list filters
            // the groups handed to the listener.
            val notifications = notificationManager.extractContentInfosToNotify(target, event)
            if (LibraryUtil.isNotificationEnabled(context, notificationManager.channelId)) {
                for (notification in notifications) {
                    notificationManager.registerBeaconContentNotification(target.id, notification)
                }
            }
            val campaigns = target.groups.map { LibraryUtil.toGroupModel(it) }.toMutableList()
            val userGroups = target.groups.flatMap { g -> g.userGroups.map { LibraryUtil.toUserGroupModel(it) } }.toMutableList()
            // User groups are narrowed first, and that result narrows the campaigns, so the two
            // calls must stay in this order.
            val filteredUserGroups = LibraryUtil.filterUserGroups(userGroups, notifications.toMutableList())
            val filteredCampaigns = LibraryUtil.filterGroups(campaigns, filteredUserGroups.toMutableList(), notifications.toMutableList())
            // A maskBeaconId of 1 gives the listener 0 instead of the id; the log still stores
            // target.id.
            val beaconId = if (status.maskBeaconId == 1) 0L else target.id
            if (event == BeaconEvent.ENTER) {
                listener?.onBeaconsUpdated(beaconId, if (status.maskRssi == 1) 0 else rssi,
                    filteredCampaigns, filteredUserGroups, notifications, HashMap())
            } else {
                listener?.onBeaconsChanged(beaconId, filteredCampaigns, filteredUserGroups, notifications)
            }
        }

        // Location fields are zeroed only for EXIT when the config disables location on exit logs.
        val hidden = event == BeaconEvent.EXIT && config.isDisableLocationOnExitLog
        // The delivery flag is 1 only when content was allowed and a listener existed.
        BeaconStore.getInstance().insertBeaconLog(BeaconTargetType.TARGET_BEACON, event, System.currentTimeMillis() / 1000,
            target.id, address, if (consent && listener != null) 1 else 0,
            if (hidden) 0.0 else status.lastLat, if (hidden) 0.0 else status.lastLon, if (hidden) 0.0 else status.lastAlt,
            if (hidden) 0f else status.lastAccuracy, if (hidden) 0f else status.lastVerticalAccuracy,
            if (hidden) 0L else (System.currentTimeMillis() - status.locationTime) / 1000,
            rssi, LibraryUtil.joinBeaconIds(target), target.wildCardId, distance)

        if (event == BeaconEvent.ENTER) {
            // the beacon list around the detected beacon, and the log at once unless the server says otherwise
            bbManager.enqueueMonitoringBeacon(target.id.toInt(), 0)
            if (!config.isDisableRealtimeSendlogs) {
                bbManager.enqueueSendLogs()
            }
        }
    }
}
