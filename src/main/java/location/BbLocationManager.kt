/*
 * Runs fused location updates for the SDK as a per-process singleton and reacts to each fix it
 * receives. startRequestLocation builds a LocationRequest from SdkConfigDao and registers it with
 * a broadcast PendingIntent aimed at LocationUpdatesBroadcastReceiver. stopRequestLocation removes
 * that same intent, and restartRequestLocation re-registers only when the stored request no longer
 * matches the config. onUpdateLocation writes the fix into UserStatusDao, may enqueue a beacon
 * list refresh or update geofence status, and passes the fix to the listener once agreement
 * allows. It then logs the fix at a rate limited by a timestamp kept in SharedPreferences.
 */
package location

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import beacon.ResultStatusCode
import beacon.LocationPermission
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import app.beacon.db.BbSettingsDao
import app.beacon.db.BeaconStore
import app.beacon.db.SdkConfigDao
import app.beacon.db.UserStatusDao
import delegate.LongPreferenceDelegate
import app.valnerio.geofence.BbGeofenceManager
import jp.valnerio.manager.BbManager
import jp.valnerio.receiver.LocationUpdatesBroadcastReceiver
import preference.PreferenceProvider
import app.log.DebugLog
import app.log.LibraryUtil
import app.log.PermissionUtil

/**
 * The constructor is private, so instances come only from getInstance.
 */
internal class BbLocationManager private constructor(private val context: Context) {

    private val fusedClient = createFusedClient()
    private val prefs: SharedPreferences = PreferenceProvider.getPreferences(context)
    /**
     * The value is kept in SharedPreferences, so the log rate limit survives process restarts.
     * With the default 0, the first check sees a very large elapsed time and logs.
     */
    private var lastLogRegisterTimeMillis by LongPreferenceDelegate(prefs, "key.bb.manager.location.lastLogRegisterTimeMillis", 0L)
    private val bbManager = BbManager.getOrCreate(context)
    /**
     * This is the last request built by startRequestLocation. It is null until the first start and
     * is not cleared by stopRequestLocation, and restartRequestLocation compares against it.
     */
    private var locationRequest: LocationRequest? = null
    /**
     * This flag lives only in memory. It stops startRequestLocation from registering twice, and
     * only stopRequestLocation clears it.
     */
    private var requesting = false
    val isRequesting: Boolean
        get() = requesting

    private fun createFusedClient(): FusedLocationProviderClient {
        return LocationServices.getFusedLocationProviderClient(context)
    }

    /**
     * A new intent is built on every call, but it uses the same component, action and request code
     * 0. That lets removeLocationUpdates find the intent that requestLocationUpdates registered.
     * FLAG_MUTABLE lets the location service add the result extras to the intent.
     */
    private fun createPendingIntent(): PendingIntent {
        val intent = Intent(context, LocationUpdatesBroadcastReceiver::class.java)
        intent.action = "jp.valnerio.receiver.LocationUpdatesBroadcastReceiver.action.PROCESS_UPDATES"
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    }

    /**
     * Priority, interval and fastest interval are read from the current SdkConfig on each call, so
     * a restart picks up changed settings.
     */
    private fun createLocationRequest(): LocationRequest {
        val request = LocationRequest()
        val sdkConfig = SdkConfigDao.getInstance().getSdkConfig()
        request.setPriority(sdkConfig.locationPriority)
        request.setInterval(sdkConfig.locationIntervalMillis)
        request.setFastestInterval(sdkConfig.locationFastestIntervalMillis)
        return request
    }

    /**
     * All three snapshots are read before updateUserStatus, so currentUserStatus holds the state
     * from before this fix. registerLocationLogsIfNeeds reads UserStatus again after the write.
     */
    fun onUpdateLocation(location: Location) {
        DebugLog.logger.debug(TAG, "onUpdateLocation() start")
        val currentUserStatus = UserStatusDao.getInstance().getUserStatus()
        val currentSdkConfig = SdkConfigDao.getInstance().getSdkConfig()
        val currentBbSettings = BbSettingsDao.getInstance().getBbSettings()
        UserStatusDao.getInstance().updateUserStatus(location = location)

        val updateBeaconLatitude = currentUserStatus.beaconUpdateLat
        val updateBeaconLongitude = currentUserStatus.beaconUpdateLon
        // Both coordinates at -1.0 take the first branch. In either branch, an enqueue happens
        // only when updateBeaconsInterval is 0.
        if (updateBeaconLatitude == -1.0 && updateBeaconLongitude == -1.0) {
            // 位置情報が一度も取れていない
            if (currentSdkConfig.updateBeaconsInterval == 0L) {
                DebugLog.logger.debug(
                    "LUBroadcastReceiver",
                    "正しい位置情報をキーにしたターゲットビーコンリスト取得がまだなのでbbManager.enqueueMonitoringBeacon実行"
                )
                bbManager.enqueueMonitoringBeacon(0, 1)
            }
        } else {
            // 正しい位置情報がキーにされているはず
            BbGeofenceManager.getOrCreate(context)
                .updateGeofenceStatus(location.latitude, location.longitude, location.accuracy)
            // The config interval is compared with elapsed milliseconds. For example, if the last
            // list update was 600000 ms ago and scanByDistanceInterval is 300000, the distance
            // check runs.
            if (currentSdkConfig.updateBeaconsInterval == 0L
                && System.currentTimeMillis() - currentUserStatus.lastBeaconListUpdateTime > currentSdkConfig.scanByDistanceInterval
            ) {
                val distance = LibraryUtil.calculateGeoDistance(updateBeaconLatitude, updateBeaconLongitude, location.latitude, location.longitude)
                DebugLog.logger.debug(TAG, "distance:" + distance + " threshold:" + currentUserStatus.locationDistanceThreshold)
                // A refresh needs both a move beyond the threshold and no refresh already in
                // progress. For example, a distance of 600 against a threshold of 500 enqueues,
                // unless updatingBeaconlist is set.
                if (distance > currentUserStatus.locationDistanceThreshold && !currentUserStatus.updatingBeaconlist) {
                    // 位置情報が取れる場所に移動したとしてターゲットビーコンリスト更新
                    DebugLog.logger.debug(TAG, "移動したのでビーコンリスト更新")
                    bbManager.enqueueMonitoringBeacon(0, 1)
                }
            }
        }

        // The listener hears of fixes only when agreement is recorded (timestamp above 0) or not
        // required. registerLocationLogsIfNeeds uses the same gate.
        if (currentBbSettings.agreementTimeStamp > 0L || currentSdkConfig.isAgreementNotRequired) {
            bbManager.listener?.onLocationUpdated(location)
        }

        // DB更新
        registerLocationLogsIfNeeds()
        DebugLog.logger.debug(TAG, "onUpdateLocation() end")
    }

    private fun registerLocationLogsIfNeeds() {
        DebugLog.logger.debug(TAG, "registerLocationLogsIfNeeds() start")
        val currentUserStatus = UserStatusDao.getInstance().getUserStatus()
        val currentSdkConfig = SdkConfigDao.getInstance().getSdkConfig()
        val currentBbSettings = BbSettingsDao.getInstance().getBbSettings()
        if (currentBbSettings.agreementTimeStamp > 0L || currentSdkConfig.isAgreementNotRequired) {
            // 位置情報ログ登録を無効にする設定を確認.
            if (currentSdkConfig.isDisableBehaviorLog) {
                DebugLog.logger.debug(TAG, "registerLocationLogsIfNeeds() end")
                return
            }

            // ログ間隔を確認.
            val logInterval = (System.currentTimeMillis() - lastLogRegisterTimeMillis) / 1000L
            if (logInterval >= currentSdkConfig.locationLogInterval) {
                val latitude = currentUserStatus.lastLat
                val longitude = currentUserStatus.lastLon
                // If either coordinate is -1.0, the method returns without updating the timestamp,
                // so the next fix tries again.
                if (latitude == -1.0 || longitude == -1.0) {
                    DebugLog.logger.debug(TAG, "registerLocationLogsIfNeeds() end")
                    return
                }

                // Both the fix time and the insert time are passed in seconds.
                BeaconStore.getInstance().insertLocationLog(
                    latitude,
                    longitude,
                    currentUserStatus.lastAlt,
                    currentUserStatus.lastAccuracy,
                    currentUserStatus.lastVerticalAccuracy,
                    currentUserStatus.locationTime / 1000L,
                    System.currentTimeMillis() / 1000L,
                    ""
                )

                // ログ登録時刻を更新.
                lastLogRegisterTimeMillis = System.currentTimeMillis()
            }
        }
        DebugLog.logger.debug(TAG, "registerLocationLogsIfNeeds() end")
    }

    /**
     * This does nothing until a start has stored a request. After a stop, it still compares
     * against the last started request.
     */
    fun restartRequestLocation() {
        DebugLog.logger.debug(TAG, "restartRequestLocation() start")
        // 位置情報取得のバックグラウンドスキャン間隔を再設定
        val request = locationRequest
        if (request != null) {
            val currentSdkConfig = SdkConfigDao.getInstance().getSdkConfig()
            // A difference in any one of the three values triggers re-registration.
            if (request.priority != currentSdkConfig.locationPriority
                || request.intervalMillis != currentSdkConfig.locationIntervalMillis
                || request.minUpdateIntervalMillis != currentSdkConfig.locationFastestIntervalMillis
            ) {
                // Stop must run first because it clears requesting. Otherwise startRequestLocation
                // would return early and keep the old request.
                stopRequestLocation()
                startRequestLocation()
            }
        }
        DebugLog.logger.debug(TAG, "restartRequestLocation() end")
    }

    fun startRequestLocation() {
        DebugLog.logger.debug(TAG, "startRequestLocation() start")
        if (requesting) {
            DebugLog.logger.debug(TAG, "startRequestLocation() already requested.")
            DebugLog.logger.debug(TAG, "startRequestLocation() end")
            return
        }

        // ロケーション要求
        if (PermissionUtil.getLocationPermissionStatus(context) == LocationPermission.NOT) {
            DebugLog.logger.debug(TAG, "パーミッションエラー (ACCESS_FINE_LOCATION)")
            bbManager.sendNotificationToApp(
                ResultStatusCode.BB_ERROR_PERMISSION_DENIED,
                "Permission denied (ACCESS_FINE_LOCATION)"
            )
            return
        }
        // The flag and the stored request are set before registration, so restartRequestLocation
        // can compare against them.
        requesting = true
        val request = createLocationRequest()
        locationRequest = request
        fusedClient.requestLocationUpdates(request, createPendingIntent())
        // The request time is recorded on both start and stop.
        UserStatusDao.getInstance().updateUserStatus(lastLocationRequestTime = System.currentTimeMillis())
        DebugLog.logger.debug(TAG, "startRequestLocation() end")
    }

    fun stopRequestLocation() {
        DebugLog.logger.debug(TAG, "stopRequestLocation() start")
        // This runs even when requesting is false and always resets the flag.
        fusedClient.removeLocationUpdates(createPendingIntent())
        requesting = false
        UserStatusDao.getInstance().updateUserStatus(lastLocationRequestTime = System.currentTimeMillis())
        DebugLog.logger.debug(TAG, "stopRequestLocation() end")
    }

    companion object {
        private const val TAG = "BbLocationManager"

        /**
         * The singleton keeps the context it was created with.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: BbLocationManager? = null

        /**
         * The check is double-checked under a lock. The first caller's context is kept, and
         * contexts from later callers are ignored.
         */
        fun getInstance(context: Context) = instance ?: synchronized(this) {
            instance ?: BbLocationManager(context).also { instance = it }
        }
    }
}
