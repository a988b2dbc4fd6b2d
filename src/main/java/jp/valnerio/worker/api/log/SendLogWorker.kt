/*
 * Uploads stored contents, beacon and location logs to the server as one JSON request from a
 * WorkManager job. A string preference acts as a lock across runs: doWork marks it RUNNING with a
 * start time and checks the API key, authorisation and user id. It then gathers logs older than
 * the worker's creation time within a shared count budget, and either skips or posts them. On the
 * response, runFailureTask bumps the stored error count, while runSuccessTask deletes the sent
 * window and resets that count. Both release the lock.
 */
package jp.valnerio.worker.api.log

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.config.AppSettings
import app.beacon.db.BbSettingsDao
import app.beacon.db.BeaconStore
import app.beacon.db.SdkConfigDao
import app.beacon.db.UserStatusDao
import app.db.DatabaseHelper
import app.log.ApiClient
import app.log.DebugLog
import app.log.LibraryUtil
import app.log.PermissionUtil
import beacon.MonitoringStatus
import delegate.LongPreferenceDelegate
import delegate.PrefStringDelegate
import preference.PreferenceProvider
import jp.valnerio.manager.notification.BbNotificationManager
import org.json.JSONObject

class SendLogWorker(
    private val context: Context,
    workerParameters: WorkerParameters
) : Worker(context, workerParameters) {
    companion object {
        /**
         * This is three minutes, 180000 ms. A RUNNING lock older than this is treated as
         * abandoned.
         */
        private const val MAX_LOCK_TIME_IN_MILLIS = 1000 * 60 * 3

        const val NAME = "jp.valnerio.worker.api.log.SendLogWorker"
        private const val KEY_SEND_LOG_STATUS = "key.bb.workmanager.sendlog.status"
        private const val KEY_SEND_LOG_LOCK_START_TIME_IN_MILLIS =
            "key.bb.workmanager.sendlog.lockStartTimeInMillis"
        private const val TAG = "SendLogWorker"
    }

    private val pref = PreferenceProvider.getPreferences(context)

    /**
     * Kept in shared preferences, so every worker instance sees the RUNNING/STOP flag, not only
     * this object.
     */
    private var runningSendLogWorker: String? by PrefStringDelegate(
        pref,
        KEY_SEND_LOG_STATUS, ""
    )

    /**
     * Millisecond timestamp written whenever the lock is taken, and compared against the
     * three-minute limit.
     */
    private var lockStartTimeInMillis: Long by LongPreferenceDelegate(
        pref,
        KEY_SEND_LOG_LOCK_START_TIME_IN_MILLIS, 0
    )

    init {
        DatabaseHelper.initialize(context)
    }

    /**
     * Cutoff in seconds, fixed when the worker is built. Both the queries and the deletions after
     * a successful send use it, so logs written during the upload remain.
     */
    val mLogSendTime: Long = System.currentTimeMillis() / 1000

    /**
     * Stores the error count read at the start of doWork plus one (for example 2 becomes 3), then
     * releases the lock.
     */
    private fun runFailureTask(sendlogErrorCount: Int) {

        DebugLog.debug(TAG, "ログ送信エラー回数: " + (sendlogErrorCount + 1))
        UserStatusDao.getInstance().updateUserStatus(
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            sendlogErrorCount + 1,
            null,
            null,
            null,
            null
        )

        runningSendLogWorker = MonitoringStatus.STOP.value
    }

    /**
     * Removes every log older than the cutoff from all three tables. It then writes 0 where the
     * failure path increments the error count and false in the last position, and releases the
     * lock.
     */
    private fun runSuccessTask() {

        val dao = BeaconStore.getInstance()
        dao.deleteBeaconLogsBefore(mLogSendTime)
        dao.deleteContentsLogsBefore(mLogSendTime)
        dao.deleteLocationLogsBefore(mLogSendTime)

        UserStatusDao.getInstance().updateUserStatus(
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            0,
            null,
            null,
            null,
            false
        )

        runningSendLogWorker = MonitoringStatus.STOP.value
    }

    override fun doWork(): Result {

        DebugLog.debug(TAG, "ログ送信開始")

        // Another run holds the lock, so this run reports success without sending and leaves the
        // work to a later run.
        if (runningSendLogWorker == MonitoringStatus.RUNNING.value) {
            Log.i(TAG, "既に起動中のため中断")
            // Release a lock left behind by a run that never finished
            if(System.currentTimeMillis() - lockStartTimeInMillis  > MAX_LOCK_TIME_IN_MILLIS) {
                Log.i(TAG, "長時間ロックされているため解除")
                runningSendLogWorker = MonitoringStatus.STOP.value
            }
            // Even when it clears a stale lock, this run returns without sending. For example, a
            // lock taken 200000 ms ago exceeds 180000 and is cleared for the next run.
            return Result.success()
        }

        // The lock is taken before any reads, and each return below sets it back to STOP first.
        runningSendLogWorker = MonitoringStatus.RUNNING.value
        lockStartTimeInMillis = System.currentTimeMillis()

        // User status
        val userStatus = UserStatusDao.getInstance().getUserStatus()

        // Check bb settings
        val bbSettings = BbSettingsDao.getInstance().getBbSettings()

        // Check SDK config
        val sdkConfig = SdkConfigDao.getInstance().getSdkConfig()

        // A missing API key, authorisation or user id ends the work as failure rather than retry,
        // so WorkManager does not rerun this request.
        if (bbSettings.apiKey.isEmpty()) {
            runningSendLogWorker = MonitoringStatus.STOP.value
            return Result.failure(
                workDataOf(
                    SendLogOutputKeys.FAILURE_REASON.key to "Not found API Key."
                )
            )
        }
        if (userStatus.apikeyAuthorized != 1) {
            DebugLog.debug(TAG, "Not authrised")
            runningSendLogWorker = MonitoringStatus.STOP.value
            return Result.failure(
                workDataOf(
                    SendLogOutputKeys.FAILURE_REASON.key to "Not authrised."
                )
            )
        }
        if (bbSettings.userId == 0L) {
            runningSendLogWorker = MonitoringStatus.STOP.value
            return Result.failure(
                workDataOf(
                    SendLogOutputKeys.FAILURE_REASON.key to "Not found userId."
                )
            )
        }

        // ログ情報を取得しJSON化
        val maxNumberOfLogs = sdkConfig.maxNumberOfLogs

        // The count budget is shared in the order contents, beacons, locations. With a maximum of
        // 100, 30 contents leave 70 for beacons, and 50 beacons then leave 20 for locations.
        val contentsLogs = BeaconStore.getInstance().queryContentsLogsPruned(mLogSendTime, maxNumberOfLogs.toLong())
        val beaconLogs = BeaconStore.getInstance().queryBeaconLogsPruned(
            mLogSendTime,
            (maxNumberOfLogs - contentsLogs.size).toLong()
        )
        val locationLogs = BeaconStore.getInstance().queryLocationLogsPruned(
            mLogSendTime,
            (maxNumberOfLogs - contentsLogs.size - beaconLogs.size).toLong()
        )

        val contextsLogsJson = LibraryUtil.toContextLogsJson(contentsLogs)
        val beaconLogsJson = LibraryUtil.toBeaconLogsJson(beaconLogs)
        val locationLogsJson = LibraryUtil.toLocationLogsJson(locationLogs)

        // Skips only when there are no logs, the last send was within the send interval (compared
        // in milliseconds) and changedExtra is false. Otherwise a request goes out even with empty
        // arrays.
        if ((beaconLogs.size + contentsLogs.size + locationLogs.size <= 0) &&
            (System.currentTimeMillis() - userStatus.lastSendLogsTime <= AppSettings.getSendLogInterval()) &&
            !userStatus.changedExtra
        ) {

            DebugLog.debug(TAG, "ログ送信しない")

            runningSendLogWorker = MonitoringStatus.STOP.value

        } else {

            DebugLog.debug(TAG, "ログ送信実行")

            // Records the current time in the position after the error count before posting, so a
            // failed post still counts as the last send in the interval check.
            UserStatusDao.getInstance()
                .updateUserStatus(
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    System.currentTimeMillis(),
                    null,
                    null,
                    null
                )

            // Send Log
            // The request body carries the API key in plain form; only the debug copy below is
            // masked.
            val sendJson = JSONObject()
                .put("key", bbSettings.apiKey)
                .put("device_time", System.currentTimeMillis())
                .put("userdevice_id", bbSettings.userId)
                .put(
                    "adid",
                    LibraryUtil.getAdvertisingId(context)
                )
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", LibraryUtil.getDeviceModel())
                .put("os", "Android" + Build.VERSION.RELEASE)
                .put("language", LibraryUtil.getLanguage(context))
                .put("country", LibraryUtil.getCountry(context))
                .put("sdk", AppSettings.version)
                .put(
                    "terms_agreed",
                    if (bbSettings.agreementTimeStamp > 0) 1 else 0
                )
                .put(
                    "location_enabled",
                    PermissionUtil
                        .getLocationPermissionStatus(getApplicationContext()).permission
                )
                .put(
                    "bluetooth_enabled",
                    if (LibraryUtil.isBluetoothEnabled()) 1 else 0
                )
                .put(
                    "notification_enabled",
                    LibraryUtil.getNotificationChannelStatus(
                        context, BbNotificationManager.getInstance(context)
                            .channelId
                    )
                )
                .put("beacons", beaconLogsJson)
                .put("contents", contextsLogsJson)
                .put("locations", locationLogsJson)
                .put("extra1", bbSettings.extra1)
                .put("extra2", bbSettings.extra2)

            // The API key is masked in the log
            DebugLog.debug(TAG, "sendJson: " + JSONObject(sendJson.toString()).put("key", "***"))

            val url: String = AppSettings.sendLogsUrl
            val postContent = sendJson.toString()
            // The reply passes through ResponseBody.fromJson, which yields null for a null result
            // or for fields that throw when read.
            val result = ApiClient.post(url, postContent)
            val body = ResponseBody.fromJson(result)
            // Only an exact, case-sensitive "OK" status counts as success. Anything else
            // increments the error count and fails with the server message.
            if (body == null || body.status != "OK") {
                runFailureTask(
                    userStatus.sendlogErrorCount
                )

                return Result.failure(
                    workDataOf(
                        SendLogOutputKeys.FAILURE_REASON.key to (if (body == null) "response.body is null." else body.message)
                    )
                )
            } else {
                // Logs are deleted only after the server has answered "OK".
                runSuccessTask()
            }
        }

        DebugLog.debug(TAG, "ログ送信完了")
        return Result.success()
    }
}
