/*
 * Fetches the beacon list from the server in a WorkManager job and stores it in the local
 * database. doWork keeps runs from overlapping with a RUNNING/STOP flag and a lock start time held
 * in shared preferences. It then checks the stored API key, authorization and device registration,
 * and skips the request when beacons are already stored unless a forced update was asked for.
 * Otherwise it posts the last position and range, and onPostExecute parses the reply through
 * ResponseBody and saves the returned settings and lists.
 */
package jp.valnerio.worker.api.beacon

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.beacon.db.BbSettingsDao
import app.beacon.db.GeoDao
import app.beacon.db.HolidayDao
import app.beacon.db.UserStatusDao
import beacon.MonitoringStatus
import app.db.DatabaseHelper
import app.log.ApiClient
import app.log.DebugLog
import app.log.SharedPrefsHelper
import delegate.LongPreferenceDelegate
import delegate.PrefStringDelegate
import preference.PreferenceProvider
import app.config.AppSettings
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date

class BeaconWorker(
    private val context: Context,
    workerParameters: WorkerParameters
) :  Worker(context, workerParameters) {

    /**
     * Backs the two delegated properties below, so the lock flag and its start time outlive this
     * worker instance and are seen by the next run.
     */
    private val pref: SharedPreferences = PreferenceProvider.getPreferences(context)

    // 既に monitoringbeacons の WM が実行中かどうかのフラグ
    private var runningMonitoringBeaconsWorker: String by PrefStringDelegate(pref, KEY_MONITORRING_BEACONS_STATUS, "")

    // monitoringbeacons の WM のロック開始時刻
    private var lockStartTimeInMillis: Long by LongPreferenceDelegate(pref, KEY_MONITORRING_BEACONS_LOCK_START_TIME_IN_MILLIS, 0L)

    init {
        DatabaseHelper.initialize(context)
    }

    override fun doWork(): Result {
        DebugLog.logger.debug(TAG, "ビーコンリスト取得開始")

        // If a run stops between taking the lock and releasing it, the flag stays RUNNING, and
        // only the age check below clears it. Even then this run returns without fetching, so the
        // work is left to the next scheduled run.
        if (runningMonitoringBeaconsWorker == MonitoringStatus.RUNNING.value) {
            // 起動中の場合は即時リターン
            Log.i(TAG,"既に起動中のため中断")

            // 長時間ロックされている場合は解除する
            if (System.currentTimeMillis() - lockStartTimeInMillis > MAX_LOCK_TIME_IN_MILLIS) {
                Log.i(TAG, "長時間ロックされているため解除")
                runningMonitoringBeaconsWorker = MonitoringStatus.STOP.value
            }
            return Result.success()
        }

        // The lock is taken before the checks, so every return below this point must set the flag
        // back to STOP.
        runningMonitoringBeaconsWorker = MonitoringStatus.RUNNING.value
        lockStartTimeInMillis = System.currentTimeMillis()

        val bbSettings = BbSettingsDao.getInstance().getBbSettings()
        val userStatus = UserStatusDao.getInstance().getUserStatus()

        // Both inputs default to 0 when absent, and the detected id is sent as the detect
        // parameter.
        val detectedBeaconId = inputData.getInt(BeaconInputKeys.DETECTED_BEACON_ID.key, 0)
        val forceUpdate = inputData.getInt(BeaconInputKeys.FORCE_UPDATE.key, 0)

        if (bbSettings.apiKey!!.isEmpty()) {
            // API KEY未設定のため処理しない
            runningMonitoringBeaconsWorker = MonitoringStatus.STOP.value
            return Result.failure(
                    workDataOf(
                        BeaconOutputKeys.FAILURE_REASON.key to "Not found API Key."
                    )
                )
        }

        if (userStatus.apikeyAuthorized != 1) {
            // APIキーによる未承認状態
            runningMonitoringBeaconsWorker = MonitoringStatus.STOP.value
            return Result.failure(
                workDataOf(
                    BeaconOutputKeys.FAILURE_REASON.key to "Not authrised."
                )
            )
        }

        if (bbSettings.userId == 0L) {
            // デバイス未登録のため処理しない
            runningMonitoringBeaconsWorker = MonitoringStatus.STOP.value
            return Result.failure(
                workDataOf(
                    BeaconOutputKeys.FAILURE_REASON.key to "Not register device."
                )
            )
        }

        // Example: forceUpdate 0 with 12 stored beacons returns success without a request, while
        // forceUpdate 1 or an empty beacon table goes on to fetch.
        if (forceUpdate == 0 && GeoDao.getInstance().countBeacons() > 0) {
            // force_updateが有効でなく、ビーコンリストが存在する場合は何もしない
            DebugLog.logger.debug("jp.valnerio.worker.api.beacon.BeaconWorker", "force_update==0 かつビーコンリストが存在するので無視")
            runningMonitoringBeaconsWorker = MonitoringStatus.STOP.value
            return Result.success()
        }

        // Stores where and when this update was attempted before the request is sent, so the
        // record is kept even if the request then fails.
        UserStatusDao.getInstance().updateUserStatus(
            beaconUpdateLongitude = userStatus.lastLon,
            beaconUpdateLatitude = userStatus.lastLat,
            lastBeaconListUpdateTime = System.currentTimeMillis()
        )

        // onPostExecute rewrites this range from each reply, so the server's last range is sent
        // back on the next request.
        val range = SharedPrefsHelper.readInt(context, AppSettings.locationPrefName, AppSettings.rangeIdKey)
        // The key comes first so that substringAfter('&') in the log drops it:
        // "key=K&userdevice_id=7&..." is logged as "userdevice_id=7&...".
        val param = "key=${bbSettings.apiKey}&userdevice_id=${bbSettings.userId}&lat=${userStatus.lastLat}&lng=${userStatus.lastLon}&range=$range&detect=$detectedBeaconId"

        // APIキーはログに出さない
        Log.i(TAG, "param: ${param.substringAfter('&')}")
        val result = ApiClient.post(AppSettings.monitoringBeaconsUrl, param)
        runningMonitoringBeaconsWorker = MonitoringStatus.STOP.value
        DebugLog.logger.debug(TAG, "ビーコンリスト取得終了")

        return onPostExecute(result)
    }

    /**
     * Turns the raw JSON reply into a work Result. A null or unparsable reply, or a status other
     * than OK, fails with the reason in the output data. Otherwise the settings and lists are
     * stored and the job succeeds, even when the data block is null and nothing is written.
     */
    @Suppress("SimpleDateFormat")
    fun onPostExecute(result: JSONObject?): Result {
        val response = ResponseBody.fromJson(result)
        if (response == null) {
            runningMonitoringBeaconsWorker = MonitoringStatus.STOP.value
            return Result.failure(
                workDataOf(
                    BeaconOutputKeys.FAILURE_REASON.key to "response.body is null."
                )
            )
        }

        // 位置情報・ビーコンリスト取得完了
        GeoDao.getInstance().deleteStaleBeacons()

        // Stale beacons are deleted above even when the status then turns out not to be OK.
        if (response.status != "OK") {
            runningMonitoringBeaconsWorker = MonitoringStatus.STOP.value
            return Result.failure(
                workDataOf(
                    BeaconOutputKeys.FAILURE_REASON.key to response.message
                )
            )
        }

        // 製品フレーバー以外、またはデバッグビルドの場合のみ記録する
        if ("bb_product" != "bb_product" || "release" == "debug") {
            val user = UserStatusDao.getInstance().getUserStatus()
            val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
            SharedPrefsHelper.writeString(context, AppSettings.testPrefName, AppSettings.testBeaconListKey, sdf.format(Date()) + '\n' + user.lastLat + ',' + user.lastLon + '\n' + result?.getJSONObject("data").toString())
        }

        response.data?.let {
            // Only a positive interval and a non-negative range are stored, so an interval of 0
            // keeps the previous one while a range of 0 is saved.
            if (it.interval > 0) {
                DebugLog.logger.debug(TAG, "next interval:${it.interval}")
                SharedPrefsHelper.writeInt(context, AppSettings.locationPrefName, AppSettings.updateIntervalKey, it.interval)
            }
            if (it.range >= 0) {
                SharedPrefsHelper.writeInt(context, AppSettings.locationPrefName, AppSettings.rangeIdKey, it.range)
            }
            UserStatusDao.getInstance().updateUserStatus(
                locationDistanceThreshold = it.locationDistanceThreshold,
                maskBeaconId = it.maskBeaconId,
                maskRssi = it.maskRssi,
                locationDigits = it.locationDigits,
                attributeParams = it.attributeParams,
                lastLocationRequestTime = 0L
            )
            HolidayDao.getInstance().replaceAll(it.holiday)
            GeoDao.getInstance().saveContents(it.contents)
            GeoDao.getInstance().saveUserGroups(it.usergroups)
            GeoDao.getInstance().saveBeaconGroups(it.groups)
            GeoDao.getInstance().saveGeofences(it.geofences)
            GeoDao.getInstance().saveBeacons(it.beacons)
        }

        runningMonitoringBeaconsWorker = MonitoringStatus.STOP.value
        DebugLog.logger.debug(TAG, "ビーコンリスト取得終了")
        return Result.success()
    }

    companion object {
        const val NAME = "jp.valnerio.worker.api.beacon.BeaconWorker"

        private const val TAG = "BeaconWorker"

        private const val KEY_MONITORRING_BEACONS_STATUS = "key.bb.workmanager.monitoringbeacons.status"
        private const val KEY_MONITORRING_BEACONS_LOCK_START_TIME_IN_MILLIS = "key.bb.workmanager.monitoringbeacons.lockStartTimeInMillis"
        /**
         * 180000 ms, compared in doWork against the time elapsed since lockStartTimeInMillis.
         */
        private const val MAX_LOCK_TIME_IN_MILLIS = 3 * 60 * 1000  // 3分
    }
}
