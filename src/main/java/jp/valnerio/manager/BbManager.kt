/*
 * Runs an SDK for beacon, geofence and location monitoring as one manager per process, built by
 * getOrCreate. initialize stores the API key, resets the stored authorization state, cancels every
 * job tagged AppSettings.workerTag, and then schedules WorkManager jobs for the API-key check,
 * user status, log sending and beacon updates. Each enqueue method posts an observer to the main
 * looper that watches that request's WorkInfo, reacts to SUCCEEDED, FAILED or a completed periodic
 * run, and detaches once the work has finished. Monitoring starts only when the key is authorized,
 * BLE is supported, the terms are agreed or not required, and the three scanners exist. Until then
 * monitoringPending stays true, and sendNotificationToApp or runPeriodicTask retries it; each
 * process ON_START calls runPeriodicTask(true).
 */
package jp.valnerio.manager

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.android.gms.appset.AppSet
import beacon.scan.BeaconScanManager
import app.config.AppSettings
import app.beacon.db.BbSettingsDao
import app.beacon.db.BeaconStore
import app.beacon.db.GeoDao
import app.beacon.db.SdkConfigDao
import app.beacon.db.UserStatusDao
import delegate.PrefStringDelegate
import app.valnerio.geofence.BbGeofenceManager
import jp.valnerio.activity.BbTermsActivity
import jp.valnerio.manager.notification.BbNotificationManager
import jp.valnerio.worker.api.apikey.ApiKeyOutputKeys
import jp.valnerio.worker.api.apikey.ApiKeyWorker
import jp.valnerio.worker.api.beacon.BeaconInputKeys
import jp.valnerio.worker.api.beacon.BeaconWorker
import jp.valnerio.worker.api.content.NotifiedContentInputKeys
import jp.valnerio.worker.api.content.NotifiedContentWorker
import jp.valnerio.worker.api.content.ResponseBody as NotifiedContentsResponse
import jp.valnerio.worker.api.devicetoken.DeviceTokenInputKeys
import jp.valnerio.worker.api.devicetoken.DeviceTokenOutputKeys
import jp.valnerio.worker.api.devicetoken.DeviceTokenWorker
import jp.valnerio.worker.api.log.SendLogWorker
import jp.valnerio.worker.api.periodic.PeriodicWorker
import jp.valnerio.worker.api.userstatus.UserStatusOutputKeys
import jp.valnerio.worker.api.userstatus.UserStatusWorker
import java.util.UUID
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import preference.PreferenceProvider
import app.db.DatabaseHelper
import beacon.AuthState
import beacon.BeaconActionType
import beacon.ResultStatusCode
import beacon.LocationPermission
import location.BbLocationManager
import app.log.DebugLog
import app.log.PermissionUtil
import app.log.RealmMigration
import app.log.SharedPrefsHelper

/**
 * Manager for ValneRio SDK.
 */
class BbManager private constructor(private val context: Context) {

    /**
     * Debug flag.
     */
    var debugEnabled = false

    /**
     * BeaconEvent receiver.
     */
    var listener: BeaconEventListener? = null

    /**
     * The scan service's foreground notification: icon, title, message and group key.
     */
    var scanNotificationTitle: String? = null
    /**
     * notifyEnabled and the four scanNotification values are read when a scan starts, in
     * startMonitoring, and on each completed user-status run through restartScanIfNeeds. A change
     * made later therefore reaches the scanner only at the next of those calls.
     */
    var scanNotificationIconResId: Int? = null
    var scanNotificationMessage: String? = null
    var scanNotificationGroupKey: String? = null
    var notifyEnabled = false
    var locationEnabled = false

    /**
     * Status flags.
     */
    private var apiKeyAuthorized = false

    // in monitoring
    private var monitoringActive = false
    // monitoring pending (started on BB_TERMS_AGREED or BB_APIKEY_AUTHORIZED)
    private var monitoringPending = false
    /**
     * Read from the stored settings in initialize. In this class it is used only for the log line
     * there.
     */
    private var userDeviceId: Long? = null

    /**
     * The status interval, in seconds, that the current UserStatusWorker job was built with. Its
     * observer compares this with the configuration after each run to decide whether to rebuild
     * the job.
     */
    private var userStatusIntervalSec: Int = 0
    /**
     * Ids of the periodic jobs last enqueued. Each enqueue method cancels the previous job by this
     * id before it builds the next. beaconWorkId also acts as a "beacon job scheduled" flag for
     * the early return in enqueueScheduledMonitoringBeacons.
     */
    private var userStatusWorkId: UUID? = null
    private var sendLogWorkId: UUID? = null
    private var beaconWorkId: UUID? = null
    /**
     * Time of the last periodic task that was not throttled, in epoch milliseconds. It starts at
     * 0, and runPeriodicTask measures its interval from it.
     */
    private var lastPeriodicTimeMs = 0L

    // Task objects.
    private var locationManager: BbLocationManager? = null
    /**
     * The three scanners stay null until initialize runs on a device where isBleSupported is true.
     * Every use here goes through ?. so it does nothing before then.
     */
    private var geofenceManager: BbGeofenceManager? = null
    private var beaconManager: BeaconScanManager? = null

    // SharedPreferences objects.
    private val preferences: SharedPreferences = PreferenceProvider.getPreferences(context)
    /**
     * The delegate backs notifiedContentResponse with a preference string under
     * AppSettings.notifiedResponseBodyKey, with an empty string as the default.
     */
    private val keyValueStore = PrefStringDelegate(preferences, AppSettings.notifiedResponseBodyKey,"")
    /**
     * Empty, which is the delegate's default, means no reply is stored. getNotifiedContents turns
     * that case into null instead of parsing it.
     */
    private var notifiedContentResponse: String by keyValueStore

    /**
     * Kept so confirmTermsOfUse can pass the key to the terms screen when the stored settings have
     * none yet.
     */
    private var apiKey: String = ""
    /**
     * Period, in seconds, of the current periodic BeaconWorker job. It starts at the default and
     * is replaced by the resolved interval each time that job is rebuilt.
     */
    private var monitoringIntervalSec: Long = AppSettings.monitoringIntervalSec

    /**
     * The raw sendLogsInterval value from the configuration, in minutes, including 0 when the
     * default is used. It stays 0 until the first schedule.
     */
    private var sendLogsIntervalMin = 0L

    // FCM token waiting to be registered.
    private var fcmToken: String = ""

    // One observer of the process lifecycle, however often initialize runs.
    private val processLifecycleObserver: LifecycleObserver = ProcessLifecycleObserver(context)

    /**
     * The constructor runs once per process, because getOrCreate caches the instance, so the
     * database helper is set up before any DAO call made through this manager.
     */
    init {
        DatabaseHelper.initialize(context)
    }

    /**
     * バックグラウンドモニタリング内処理
     */
    fun enqueueMonitoringBeacon(detectedId: Int, forceUpdate: Int) {
        DebugLog.logger.debug(TAG, "enqueueMonitoringBeacon() start")
        // A one-time beacon update that runs only with a network connection. detectedId and
        // forceUpdate are handed to the worker unchanged, and the call after a successful key
        // check passes 0 and 0.
        val requestBuilder: OneTimeWorkRequest.Builder = OneTimeWorkRequest.Builder(
            BeaconWorker::class.java)
                .addTag(AppSettings.workerTag)
        val data = workDataOf(
                BeaconInputKeys.DETECTED_BEACON_ID.key to detectedId,
                BeaconInputKeys.FORCE_UPDATE.key to forceUpdate)
        requestBuilder.setInputData(data)

        val request: OneTimeWorkRequest = requestBuilder.setConstraints(
            Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build()
        val workManager: WorkManager = WorkManager.getInstance(context)
        // With KEEP under this fixed name, while an earlier BeaconWorker run with this name is
        // unfinished, this request is discarded and the earlier run continues.
        workManager.enqueueUniqueWork("jp.valnerio.worker.api.beacon.BeaconWorker", ExistingWorkPolicy.KEEP, request)

        // LiveData.observeForever must be called on the main thread, so the observer is attached
        // from a post to the main looper. This lets the method itself be called from any thread.
        Handler(Looper.getMainLooper())
                .post(Runnable {
                    val workInfoLiveData: LiveData<WorkInfo> = workManager.getWorkInfoByIdLiveData(request.id)
                    // observeForever has no lifecycle owner, so the observer is removed once the
                    // work has finished. It has to be attached on the main thread, hence the post.
                    workInfoLiveData.observeUntilFinished(Observer<WorkInfo?> { workInfo ->
                        if (workInfo == null) {
                            // WorkInfo can be null for an id that WorkManager does not hold, and
                            // such updates are ignored.
                            return@Observer
                        }
                        DebugLog.logger.debug(TAG, "enqueueMonitoringBeacon() BeaconWorker state -> " + workInfo.state)
                        // After a successful beacon update, the geofence scan is stopped and
                        // started again. It is left alone while geofenceManager is still null.
                        if (workInfo.state == WorkInfo.State.SUCCEEDED) {
                            geofenceManager?.stopScan()
                            geofenceManager?.startScan()
                        } else if (workInfo.state == WorkInfo.State.FAILED) {
                            DebugLog.logger.debug(TAG, "enqueueMonitoringBeacon() Reason -> " + workInfo.outputData.getString(UserStatusOutputKeys.FAILURE_REASON.key))
                        }
                    })
                })
        DebugLog.logger.debug(TAG, "enqueueMonitoringBeacon() end")
    }

    /**
     * 定期処理Worker
     */
    private fun enqueuePeriodicWorker() {
        DebugLog.logger.debug(TAG, "enqueuePeriodicWorker() start")
        val workManager: WorkManager = WorkManager.getInstance(context)

        // The repeat period is AppSettings.periodicIntervalSec seconds. WorkManager raises any
        // period shorter than its 15-minute minimum to that minimum.
        val requestBuilder: PeriodicWorkRequest.Builder = PeriodicWorkRequest.Builder(PeriodicWorker::class.java,AppSettings.periodicIntervalSec, TimeUnit.SECONDS)
                .addTag(AppSettings.workerTag)

        val request: PeriodicWorkRequest = requestBuilder.build()
        // REPLACE under this fixed name cancels any PeriodicWorker already scheduled under it, so
        // repeated calls leave one such job.
        workManager.enqueueUniquePeriodicWork("jp.valnerio.lib.PeriodicWorker", ExistingPeriodicWorkPolicy.REPLACE, request)

        Handler(Looper.getMainLooper())
                .post(Runnable {
                    val workInfoLiveData: LiveData<WorkInfo> = workManager.getWorkInfoByIdLiveData(request.id)
                    // Starts false so the first update is never treated as a completed run.
                    // `reported.also { reported = true }` yields the old value and then sets it.
                    // For example, the updates ENQUEUED, RUNNING, ENQUEUED give false, true, true,
                    // so only the second ENQUEUED is logged.
                    var reported = false
                    workInfoLiveData.observeUntilFinished(Observer<WorkInfo?> { workInfo ->
                        if (workInfo == null) {
                            return@Observer
                        }
                        DebugLog.logger.debug(TAG, "enqueuePeriodicWorker() PeriodicWorker state -> " + workInfo.state)
                        // A periodic run ends back at ENQUEUED (never FAILED), seen after the first report.
                        if (reported.also { reported = true } && workInfo.state == WorkInfo.State.ENQUEUED) {
                            DebugLog.logger.debug(TAG, "enqueuePeriodicWorker() Reason -> " + workInfo.outputData.getString(UserStatusOutputKeys.FAILURE_REASON.key))
                        }
                    })
                })
        DebugLog.logger.debug(TAG, "enqueuePeriodicWorker() end")
    }

    /**
     * 定期モニタリング処理Worker
     */
    private fun enqueueScheduledMonitoringBeacons() {
        DebugLog.logger.debug(TAG, "enqueueScheduledMonitoringBeaconsIfNeeds() start")
        val workManager: WorkManager = WorkManager.getInstance(context)

        // The configured update interval is in minutes and is converted to seconds. For example,
        // 30 becomes 1800. A 0 falls back to the long stored under AppSettings.updateIntervalKey,
        // and if that is also 0, to AppSettings.monitoringIntervalSec.
        val sdkConfig = SdkConfigDao.getInstance().getSdkConfig()
        var interval: Long = sdkConfig.updateBeaconsInterval * 60L
        if (interval == 0L) {
            interval = SharedPrefsHelper.readLong(context, AppSettings.locationPrefName, AppSettings.updateIntervalKey)
        }
        if (interval == 0L) {
            interval = AppSettings.monitoringIntervalSec
        }

        // 設定された実行間隔が変わっていなければreturn
        if (beaconWorkId != null && monitoringIntervalSec == interval) {
            // Reached only when a job exists and its period equals the resolved interval. For
            // example, with the job at 1800 s and the config still at 30 minutes, nothing is
            // rebuilt. initialize clears beaconWorkId, so after initialize the job is always
            // rebuilt.
            DebugLog.logger.debug(TAG, "実行間隔が変わらないのでskip")
            return
        }
        // The new period is recorded before the old job is cancelled. The old job's observer then
        // sees CANCELLED, which counts as finished, and detaches.
        monitoringIntervalSec = interval
        if (beaconWorkId != null) {
            workManager.cancelWorkById(beaconWorkId!!)
        }

        val requestBuilder: PeriodicWorkRequest.Builder = PeriodicWorkRequest.Builder(BeaconWorker::class.java,monitoringIntervalSec, TimeUnit.SECONDS)
                .addTag(AppSettings.workerTag)

        // Scheduled runs always pass beacon id 0 with forceUpdate 1, unlike the one-time request
        // from enqueueMonitoringBeacon.
        val data = workDataOf(
                BeaconInputKeys.DETECTED_BEACON_ID.key to 0,
                BeaconInputKeys.FORCE_UPDATE.key to 1)

        requestBuilder.setInputData(data)

        val request: PeriodicWorkRequest = requestBuilder.setConstraints(
            Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build()
        // This is a plain enqueue without a unique name, so the previous job goes away only
        // through the cancel above. That is why its id is kept in beaconWorkId.
        workManager.enqueue(request)

        Handler(Looper.getMainLooper())
                .post(Runnable {
                    val workInfoLiveData: LiveData<WorkInfo> = workManager.getWorkInfoByIdLiveData(request.id)
                    var reported = false
                    workInfoLiveData.observeUntilFinished(Observer<WorkInfo?> { workInfo ->
                        if (workInfo == null) {
                            return@Observer
                        }
                        DebugLog.logger.debug(TAG, "enqueueScheduledMonitoringBeaconsIfNeeds() UserStatusWorker state -> " + workInfo.state)
                        // A periodic run ends back at ENQUEUED (never SUCCEEDED), seen after the first report.
                        if (reported.also { reported = true } && workInfo.state == WorkInfo.State.ENQUEUED) {
                            // After each completed beacon run, the geofence scan is restarted so
                            // it runs again after the update.
                            geofenceManager?.stopScan()
                            geofenceManager?.startScan()
                            // Rechecks the interval after each run. This only
                            // reschedules when the configured interval has changed, because of the
                            // early return above.
                            enqueueScheduledMonitoringBeacons()
                        } else if (workInfo.state == WorkInfo.State.FAILED) {
                            DebugLog.logger.debug(TAG, "enqueueScheduledMonitoringBeaconsIfNeeds() Reason -> " + workInfo.outputData.getString(UserStatusOutputKeys.FAILURE_REASON.key))
                        }
                    })
                })
        // The recursive call in the observer happens only after a run has completed, and by then
        // this id is set. So that call compares against the new job and its interval.
        beaconWorkId = request.id
        DebugLog.logger.debug(TAG, "enqueueScheduledMonitoringBeaconsIfNeeds() end")
    }

    /**
     * Enqueue SendLogWorker.
     */
    private fun enqueueScheduledSendLogs() {
        DebugLog.logger.debug(TAG, "enqueueScheduledSendLogs() start")
        val workManager: WorkManager = WorkManager.getInstance(context)

        // The previous log job is cancelled by id because it was enqueued without a unique name.
        if (sendLogWorkId != null) {
            workManager.cancelWorkById(sendLogWorkId!!)
        }

        val sdkConfig = SdkConfigDao.getInstance().getSdkConfig()
        // The raw config value the job is built with (minutes), for the status handler.
        sendLogsIntervalMin = sdkConfig.sendLogsInterval.toLong()
        // Converts minutes to milliseconds. For example, 60 gives 60 × 60 × 1000 = 3,600,000 ms. A
        // 0 uses AppSettings.defaultSendLogIntervalMs, while sendLogsIntervalMin keeps the raw 0
        // so that the later comparison stays against the configured value.
        var interval: Long = (sdkConfig.sendLogsInterval * 60 * 1000).toLong()
        if (interval == 0L) {
            interval = AppSettings.defaultSendLogIntervalMs
        }
        // Unlike the other periodic jobs here, this one has no network constraint.
        val requestBuilder: PeriodicWorkRequest.Builder = PeriodicWorkRequest.Builder(SendLogWorker::class.java, interval, TimeUnit.MILLISECONDS)
                .addTag(AppSettings.workerTag)
        val request: PeriodicWorkRequest = requestBuilder.build()
        workManager.enqueue(request)

        Handler(Looper.getMainLooper())
                .post(Runnable {
                    val workInfoLiveData: LiveData<WorkInfo> = workManager.getWorkInfoByIdLiveData(request.id)
                    workInfoLiveData.observeUntilFinished(Observer<WorkInfo?> { workInfo ->
                        if (workInfo == null) {
                            return@Observer
                        }
                        DebugLog.logger.debug(TAG, "enqueueScheduledSendLogs() UserStatusWorker state -> " + workInfo.state)
                        if (workInfo.state == WorkInfo.State.FAILED) {
                            DebugLog.logger.debug(TAG, "enqueueScheduledSendLogs() Reason -> " + workInfo.outputData.getString(UserStatusOutputKeys.FAILURE_REASON.key))
                        }
                    })
                })
        // Kept so the next call to this method, from initialize or from the user-status observer
        // when the interval changes, can cancel this job.
        sendLogWorkId = request.id
        DebugLog.logger.debug(TAG, "enqueueScheduledSendLogs() end")
    }

    /**
     * Enqueue UserStatusWorker.
     */
    private fun enqueueScheduledUserStatus() {
        DebugLog.logger.debug(TAG, "enqueueScheduledUserStatus() start")
        val workManager: WorkManager = WorkManager.getInstance(context)

        // The old job is cancelled by id, and the REPLACE below replaces whatever is scheduled
        // under the fixed name. Either way, one UserStatusWorker job remains.
        if (userStatusWorkId != null) {
            workManager.cancelWorkById(userStatusWorkId!!)
        }
        val sdkConfig = SdkConfigDao.getInstance().getSdkConfig()
        // statusInterval is used in seconds and kept in userStatusIntervalSec for the comparison
        // made after each run.
        userStatusIntervalSec = sdkConfig.statusInterval
        val requestBuilder: PeriodicWorkRequest.Builder = PeriodicWorkRequest.Builder(UserStatusWorker::class.java, userStatusIntervalSec.toLong(), TimeUnit.SECONDS)
                .addTag(AppSettings.workerTag)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        val request: PeriodicWorkRequest = requestBuilder.build()
        workManager.enqueueUniquePeriodicWork("jp.valnerio.worker.api.apikey.UserStatusWorker", ExistingPeriodicWorkPolicy.REPLACE, request)

        Handler(Looper.getMainLooper())
                .post(Runnable {
                    val workInfoLiveData: LiveData<WorkInfo> = workManager.getWorkInfoByIdLiveData(request.id)
                    var reported = false
                    workInfoLiveData.observeUntilFinished(Observer<WorkInfo?> { workInfo ->
                        if (workInfo == null) {
                            return@Observer
                        }
                        DebugLog.logger.debug(TAG, "enqueueScheduledUserStatus() UserStatusWorker state -> " + workInfo.state)
                        // A periodic run ends back at ENQUEUED (never SUCCEEDED), seen after the first report.
                        if (reported.also { reported = true } && workInfo.state == WorkInfo.State.ENQUEUED) {
                            // The configuration is read again after every completed run, so values
                            // changed since scheduling are picked up here.
                            val sdkConfig = SdkConfigDao.getInstance().getSdkConfig()

                            if (userStatusIntervalSec != sdkConfig.statusInterval) {
                                // For example, if the job was built with 3600 and the config now
                                // says 7200, the job is rebuilt. That cancels this job, so this
                                // observer detaches on CANCELLED, but the remaining steps of this
                                // callback still run.
                                enqueueScheduledUserStatus()
                            }

                            // The send-log job is rebuilt only when its configured interval
                            // changed since it was last scheduled.
                            if (sendLogsIntervalMin != sdkConfig.sendLogsInterval.toLong()) {
                                enqueueScheduledSendLogs()
                            }

                            // This call is unconditional. It returns early unless the resolved
                            // beacon interval has changed.
                            enqueueScheduledMonitoringBeacons()

                            // After each run, the BLE scan is restarted if needed, using the
                            // current notification settings, and location requests are restarted.
                            // Both are skipped while the managers are null.
                            beaconManager?.restartScanIfNeeds(notifyEnabled, scanNotificationIconResId,scanNotificationTitle,scanNotificationMessage,scanNotificationGroupKey)
                            locationManager?.restartRequestLocation()
                        } else if (workInfo.state == WorkInfo.State.FAILED) {
                            DebugLog.logger.debug(TAG, "enqueueScheduledUserStatus() Reason -> " + workInfo.outputData.getString(UserStatusOutputKeys.FAILURE_REASON.key))
                        }
                    })
                })
        userStatusWorkId = request.id
        DebugLog.logger.debug(TAG, "enqueueScheduledUserStatus() end")
    }

    /**
     * Enqueue SendLogWorker.
     */
    fun enqueueSendLogs() {
        DebugLog.logger.debug(TAG, "enqueueSendLogs() start")
        val workManager: WorkManager = WorkManager.getInstance(context)

        val requestBuilder: OneTimeWorkRequest.Builder = OneTimeWorkRequest.Builder(SendLogWorker::class.java)
                .addTag(AppSettings.workerTag)
        val request: OneTimeWorkRequest = requestBuilder.build()
        // A unique name with KEEP means that calls from runPeriodicTask, setExtraInfo and the
        // key-check success collapse into one send while an earlier one is still unfinished.
        workManager.enqueueUniqueWork("jp.valnerio.worker.api.log.SendLogWorker", ExistingWorkPolicy.KEEP, request)

        Handler(Looper.getMainLooper())
                .post(Runnable {
                    val workInfoLiveData: LiveData<WorkInfo> = workManager.getWorkInfoByIdLiveData(request.id)
                    workInfoLiveData.observeUntilFinished(Observer<WorkInfo?> { workInfo ->
                        if (workInfo == null) {
                            return@Observer
                        }
                        DebugLog.logger.debug(TAG, "enqueueSendLogs() SendLogWorker state -> " + workInfo.state)
                        if (workInfo.state == WorkInfo.State.FAILED) {
                            DebugLog.logger.debug(TAG, "enqueueSendLogs() Reason -> " + workInfo.outputData.getString(UserStatusOutputKeys.FAILURE_REASON.key))
                        }
                    })
                })
        DebugLog.logger.debug(TAG, "enqueueSendLogs() end")
    }

    /**
     * Enqueue NotifiedContentWorker: a page of the contents notified to this device. The reply is
     * kept in notifiedContentResponse and read back with [getNotifiedContents].
     */
    fun enqueueNotifiedContents(sendCategory: Int, page: Int, pageSize: Int, from: String?, to: String?) {
        DebugLog.logger.debug(TAG, "enqueueNotifiedContents()")
        val request = OneTimeWorkRequest.Builder(NotifiedContentWorker::class.java)
                .addTag(AppSettings.workerTag)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(workDataOf(
                        NotifiedContentInputKeys.SEND_CATEGORY.key to sendCategory,
                        NotifiedContentInputKeys.PAGE.key to page,
                        NotifiedContentInputKeys.PAGE_SIZE.key to pageSize,
                        NotifiedContentInputKeys.FROM.key to from,
                        NotifiedContentInputKeys.TO.key to to))
                .build()
        // REPLACE cancels a page request that is still pending, so the stored reply comes from the
        // latest request that completes. No observer is attached, and the result is read through
        // getNotifiedContents.
        WorkManager.getInstance(context).enqueueUniqueWork(NotifiedContentWorker.NAME, ExistingWorkPolicy.REPLACE, request)
    }

    /**
     * The last page of notified contents received, or null when none was.
     */
    fun getNotifiedContents(): NotifiedContentsResponse? =
            if (notifiedContentResponse.isEmpty()) null else NotifiedContentsResponse.fromJson(JSONObject(notifiedContentResponse))

    /**
     * Check location permission.
     */
    private fun sendPermissionStatus() {
        DebugLog.logger.debug(TAG, "sendPermissionStatus() start")
        // Only the NOT status is reported, as BB_ERROR_PERMISSION_DENIED. Every other
        // location-permission status sends nothing.
        if (PermissionUtil.getLocationPermissionStatus(context) == LocationPermission.NOT) {
            sendNotificationToApp(ResultStatusCode.BB_ERROR_PERMISSION_DENIED, "Permission denied (ACCESS_FINE_LOCATION)")
        }
        DebugLog.logger.debug(TAG, "sendPermissionStatus() end")
    }

    /**
     * Enqueue ApiKeyWorker.
     */
    private fun enqueueApiKeyWorker(forceExec: Boolean) {
        DebugLog.logger.debug(TAG, "enqueueApiKeyWorker() start")
        val workManager: WorkManager = WorkManager.getInstance(context)

        val requestBuilder: OneTimeWorkRequest.Builder = OneTimeWorkRequest.Builder(ApiKeyWorker::class.java)
                .addTag(AppSettings.workerTag)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        val request: OneTimeWorkRequest = requestBuilder.build()
        // KEEP under this fixed name ignores the new request while a key check is still
        // unfinished. forceExec comes from the callers as isBleSupported().
        workManager.enqueueUniqueWork("jp.valnerio.worker.api.apikey.ApiKeyWorker", ExistingWorkPolicy.KEEP, request)
        Handler(Looper.getMainLooper())
                .post(Runnable {
                    val workInfoLiveData: LiveData<WorkInfo> = workManager.getWorkInfoByIdLiveData(request.id)
                    workInfoLiveData.observeUntilFinished(Observer<WorkInfo?> { workInfo ->
                        if (workInfo == null) {
                            return@Observer
                        }
                        DebugLog.logger.debug(TAG, "enqueueApiKeyWorker() ApiKeyWorker state -> " + workInfo.state)
                        if (workInfo.state == WorkInfo.State.SUCCEEDED) {
                            // The authorized flag changes only here and in initialize. Sending
                            // BB_APIKEY_AUTHORIZED next may start a pending monitoring request
                            // through sendNotificationToApp.
                            apiKeyAuthorized = true
                            sendNotificationToApp(ResultStatusCode.BB_APIKEY_AUTHORIZED, "")
                            // When forceExec is set, a one-time beacon update runs right after
                            // authorization instead of waiting for the periodic job.
                            if (forceExec) {
                                // バックグラウンドモニタリング実行
                                enqueueMonitoringBeacon(0, 0)
                            }
                            // Logs are sent here only when the stored user status flags that they
                            // are needed.
                            if (UserStatusDao.getInstance().getUserStatus().needsSendLogs) {
                                enqueueSendLogs()
                            }
                        } else if (workInfo.state == WorkInfo.State.FAILED) {
                            DebugLog.logger.debug(TAG, "enqueueApiKeyWorker() Reason -> " + workInfo.outputData.getString(ApiKeyOutputKeys.FAILURE_REASON.key))
                            // A failure reason equal to AppSettings.networkErrorMessage is
                            // reported as BB_ERROR_NETWORK with no message. Any other reason goes
                            // out as BB_ERROR_WORKER with the reason text.
                            if (workInfo.outputData
                                            .getString(ApiKeyOutputKeys.FAILURE_REASON.key) == AppSettings.networkErrorMessage) {
                                sendNotificationToApp(ResultStatusCode.BB_ERROR_NETWORK, "")
                            } else {
                                sendNotificationToApp(ResultStatusCode.BB_ERROR_WORKER, workInfo.outputData.getString(ApiKeyOutputKeys.FAILURE_REASON.key).toString())
                            }
                        }
                    })
                })
        DebugLog.logger.debug(TAG, "enqueueApiKeyWorker() end")
    }

    /**
     * Enqueue DeviceTokenWorker.
     *  @param token new device_token
     */
    private fun enqueueRegisterFcmToken(token: String) {
        DebugLog.logger.debug(TAG, "enqueueRegisterFcmToken() start")
        // The token is held until registration has succeeded. runPeriodicTask sends it again
        // while it stays non-empty.
        fcmToken = token
        val workManager: WorkManager = WorkManager.getInstance(context)

        // Registration waits 5 seconds and needs a network connection. KEEP under the fixed name
        // keeps an unfinished earlier registration, but fcmToken already holds the newer token for
        // runPeriodicTask to send later.
        val requestBuilder: OneTimeWorkRequest.Builder = OneTimeWorkRequest.Builder(DeviceTokenWorker::class.java)
                .addTag(AppSettings.workerTag)
                .setInitialDelay(5L, TimeUnit.SECONDS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())

        val data = workDataOf(DeviceTokenInputKeys.TOKEN.key to token)

        requestBuilder.setInputData(data)

        val request: OneTimeWorkRequest = requestBuilder.build()
        workManager.enqueueUniqueWork("jp.valnerio.worker.api.apikey.DeviceTokenWorker", ExistingWorkPolicy.KEEP, request)
        Handler(Looper.getMainLooper())
                .post(Runnable {
                    val workInfoLiveData: LiveData<WorkInfo> = workManager.getWorkInfoByIdLiveData(request.id)
                    workInfoLiveData.observeUntilFinished(Observer<WorkInfo?> { workInfo ->
                        if (workInfo == null) {
                            return@Observer
                        }
                        DebugLog.logger.debug(TAG, "enqueueDeviceToken() DeviceTokenWorker state -> " + workInfo.state)
                        if (workInfo.state == WorkInfo.State.FAILED) {
                            DebugLog.logger.debug(TAG, "enqueueDeviceToken() Reason -> " + workInfo.outputData.getString(DeviceTokenOutputKeys.FAILURE_REASON.key))
                        }else if (workInfo.state == WorkInfo.State.SUCCEEDED) {
                            // Clearing the token on success is what stops runPeriodicTask from
                            // registering it again.
                            fcmToken = ""
                        }
                    })
                })
        DebugLog.logger.debug(TAG, "enqueueRegisterFcmToken() end")
    }

    /**
     * Called when infrequently executed task.
     */
    fun runPeriodicTask(forceExec: Boolean = false) {
        DebugLog.logger.debug(TAG, "infrequentlyExecutedTask")

        val currentTimeMs = System.currentTimeMillis()
        // The task is throttled unless forced. For example, a call made runIntervalMs − 1 ms after
        // the last accepted one returns here. onAppBecomeActive passes true and bypasses this
        // check.
        if (!forceExec && (currentTimeMs - lastPeriodicTimeMs) < AppSettings.runIntervalMs) {
            DebugLog.logger.debug(TAG, "INTERVAL経過してないので処理しない")
            return
        }
        // The time is stored before any work is done, so the early return for a missing key still
        // counts as a run for throttling.
        lastPeriodicTimeMs = currentTimeMs

        // APIKey認証
        if (!apiKeyAuthorized) {
            DebugLog.logger.debug(TAG, "APIKey認証のリトライ")
            // While the key is not authorized, the task only retries the key check and returns.
            // Logs, scans and pending monitoring wait for a later call after authorization.
            enqueueApiKeyWorker(isBleSupported())
            return
        }

        // ログ集計処理
        if (UserStatusDao.getInstance().getUserStatus().needsSendLogs) {
            enqueueSendLogs()
        }

        // BLEスキャンのリスタート
        if (isScanActive) {
            DebugLog.logger.debug(TAG, "BLEスキャンのリスタート")
            // The scanner is fetched from its own getInstance here instead of through
            // beaconManager, then stopped and restarted. The geofence scan and location requests
            // are restarted after it.
            BeaconScanManager.getInstance(context)?.stopScan()
            BeaconScanManager.getInstance(context)?.restartScan()

            geofenceManager?.stopScan()
            geofenceManager?.startScan()
            locationManager?.startRequestLocation()
            // A token is retried only in this branch, when monitoring is active and the last
            // registration has not succeeded.
            if(fcmToken.length > 0)
                enqueueRegisterFcmToken(fcmToken)
        } else if (monitoringPending) {
            DebugLog.logger.debug(TAG, "startMonitoring()の再開")
            // A deferred startMonitoring is retried here as well as through sendNotificationToApp.
            startMonitoring()
        }
    }

    /**
     * Initialize method.
     */
    fun initialize(apiKey: String) {
        DebugLog.logger.debug(TAG, "initialize() start")
        Log.i(TAG, "ValneRio SDK version " + AppSettings.version)
        Log.i(TAG, "isSupportOs: " + isBleSupported())
        // The App Set ID arrives asynchronously and is stored in the user status whenever it
        // succeeds. initialize does not wait for it.
        fetchAppSetId()
        // LifecycleRegistry replays events up to the current process state to a newly added
        // observer. When the app is already started, onAppBecomeActive and runPeriodicTask(true)
        // therefore run here, before the resets below.
        ProcessLifecycleOwner.get().lifecycle.addObserver(processLifecycleObserver)

        // Every job tagged by this SDK is cancelled first, so a repeat initialize starts from a
        // clean schedule. The ids held in the fields may then point at cancelled work, and the
        // beacon job, which is rescheduled only without one, forgets its id.
        WorkManager.getInstance(context).cancelAllWorkByTag(AppSettings.workerTag)
        beaconWorkId = null

        val settings = BbSettingsDao.getInstance().getBbSettings()
        //DB移管対応
        if (!settings.isRealmDataMigrated) {
            // The migration runs only while the settings say the data has not been migrated yet.
            // It receives the new key.
            RealmMigration.migrate(context, apiKey)
        }

        this.apiKey = apiKey
        // The key is stored, the user status is refreshed, and all stored geo data is cleared on
        // every initialize.
        BbSettingsDao.getInstance().updateSettings(apiKey = apiKey)
        UserStatusDao.getInstance().refreshUserStatus()
        GeoDao.getInstance().clearAll()

        // Authorization is reset both in memory and in the stored user status, and the last SDK
        // version is recorded. The log line below shows both values.
        apiKeyAuthorized = false
        UserStatusDao.getInstance().updateUserStatus(authorized = AuthState.NOT_AUTHORIZED, lastSdkVersion = AppSettings.version)
        DebugLog.logger.debug(TAG, "apikey_authorized:" + UserStatusDao.getInstance().getUserStatus().apikeyAuthorized + " isApiKeyAuthorized:" + apiKeyAuthorized)

        userDeviceId = BbSettingsDao.getInstance().getBbSettings().userId
        if (userDeviceId != null) {
            Log.d(TAG, "userdevice_id: " + userDeviceId!!)
        }

        sendPermissionStatus()
        // apiKeyAuthorized was just set false, so every initialize enqueues a key check.
        if (!apiKeyAuthorized) {
            enqueueApiKeyWorker(isBleSupported())
        }
        // Scanners are created only on supported devices. startMonitoring refuses to start while
        // any of them is null.
        if (isBleSupported()) {
            // The three managers are created first, before startMonitoring, because
            // startMonitoring refuses to run while any of them is null.
            locationManager = BbLocationManager.getInstance(context)
            geofenceManager = BbGeofenceManager.getOrCreate(context)
            beaconManager = BeaconScanManager.getInstance(context)

            // The periodic jobs are scheduled here, but only on supported devices. On other
            // devices only the key check runs.
            enqueueScheduledUserStatus()
            enqueueScheduledSendLogs()
            enqueueScheduledMonitoringBeacons()
            enqueuePeriodicWorker()
            // Monitoring waits here until the key is authorized and the terms are agreed.
            startMonitoring()
        }
        DebugLog.logger.debug(TAG, "initialize() end")
    }

    /**
     * Is ValneRio message ?
     *  @param data message json data
     * @return true:ValneRio message, false:Other
     */
    fun isValneRioMessage(data: Map<String, String>): Boolean {
        // Only the presence of the key is tested. Any value, including an empty one, counts as a
        // ValneRio message.
        return data["valnerio"] != null
    }


    /**
     * Is backround monitoring active ?
     * @return true:monitoring, false:Otherwise.
     */
    fun isMonitoringActive(): Boolean {
        return monitoringActive
    }

    /**
     * Is scan active ?
     *
     * @return true:scaning, false:Otherwise.
     */
    val isScanActive: Boolean
        get() = monitoringActive

    /**
     * Is BLE supported for current OS version ?
     *
     * @return true:supported, false:otherwise.
     */
    fun isBleSupported(): Boolean {
        // Check if Bluetooth LE is supported
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // A device without the Bluetooth LE system feature is unsupported whatever its OS
            // version.
            return false
        }
        val currentapiVersion = android.os.Build.VERSION.SDK_INT
        val androidVersion: String = android.os.Build.VERSION.RELEASE
        // API 18 and below is unsupported. API 19 is supported only when the release string is
        // "4.4.3" or "4.4.4", so 4.4.2 returns false. API 20 and above reaches the true below.
        if (currentapiVersion <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false
        } else if (currentapiVersion == android.os.Build.VERSION_CODES.KITKAT) {
            if (androidVersion == "4.4.3" || androidVersion == "4.4.4") {
            } else {
                return false
            }
        }
        return true
    }


    /**
     * Check current status of terms agreement.
     *
     * @return true:agreed, false:Otherwise.
     */
    fun isTermsAgreed(): Boolean {
        DebugLog.logger.debug(TAG, "isTermsAgreed() start")
        val settings = BbSettingsDao.getInstance().getBbSettings()
        DebugLog.logger.debug(TAG, "isTermsAgreed() end")
        // A timestamp of 0 means no agreement has been recorded. startMonitoring tests the same
        // field against 0.
        return (settings.agreementTimeStamp > 0)
    }

    /**
     * Application become active.
     * [BbManager] call this method automatically.
     * You don't call this method.
     */
    fun onAppBecomeActive() {
        DebugLog.logger.debug(TAG, "onAppBecomeActive()")
        // Runs on every process ON_START through the lifecycle observer, and forces the periodic
        // task past its throttle.
        runPeriodicTask(true)
    }

    /**
     * Application become inactive.
     * [BbManager] call this method automatically.
     * You don't call this method.
     */
    fun onAppBecomeInactive() {
        DebugLog.logger.debug(TAG, "onAppBecomeInactive()")
        // Do nothing
    }

    /**
     * Called when FCM payload message data received.
     *
     * @param data FCM payload message data as Map object.
     */
    fun onReceiveRemoteMessageData(data: Map<String, String>?) {
        DebugLog.logger.debug(TAG, "onReceiveRemoteMessageData() start")
        // A null map and a map without the valnerio key both take the else branch. The raw JSON
        // string is passed on unparsed.
        val json = data?.get("valnerio")
        // Payloads with no valnerio key are ignored. The same key is what isValneRioMessage
        // tests.
        if (json != null) {
            BbNotificationManager.getInstance(context).registerRemotePushContentNotification(json)
        } else {
            DebugLog.logger.debug(TAG, "onReceiveRemoteMessageData() json is empty.")
        }
        DebugLog.logger.debug(TAG, "onReceiveRemoteMessageData() end")
    }

    /**
     * Register content log with location information.<br></br>
     *
     * @param contentId Value specified when setting.<br></br>
     * @param beaconId   Value specified when setting.<br></br>
     * @param groupId    Value specified when setting.<br></br>
     * @param userGroupId  Value specified when setting.<br></br>
     */
    fun registerContentLog(contentId: Long, logCategory: BeaconActionType, beaconId: Long, groupId: Long, userGroupId: Long) {
        DebugLog.logger.debug(TAG, "registerContentLog() start")

        // Elapsed seconds since the stored location fix. For example, a fix taken 12,500 ms ago
        // gives 12. The log is stamped in epoch seconds with the last stored position and accuracy
        // values.
        val userStatus = UserStatusDao.getInstance().getUserStatus()
        //位置情報の取得時刻から経過時間を取得
        val elapsedSec = (System.currentTimeMillis() - userStatus.locationTime) / 1000L

        // The callers pass the beacon, group and user-group ids in the last three places.
        BeaconStore.getInstance().insertContentsLog(logCategory, contentId, beaconId, groupId, userGroupId,
                System.currentTimeMillis() / 1000, userStatus.lastLat, userStatus.lastLon, userStatus.lastAlt,
                userStatus.lastAccuracy, userStatus.lastVerticalAccuracy, elapsedSec)
        // save log on internal database.
        if (logCategory == BeaconActionType.PUSH) {
            // Only PUSH logs also record a popup log under the content id.
            BbNotificationManager.getInstance(context).savePopupLog(contentId)
        }
        DebugLog.logger.debug(TAG, "registerContentLog() end")
    }

    /**
     * Show the content of a tapped SDK notification (browser, rich push or popup).
     *
     * @param extras the extras of the intent the notification opened the launcher with.
     */
    fun showLocalContent(extras: Bundle) {
        BbNotificationManager.getInstance(context).showLocalContent(extras)
    }

    /**
     * Register new FCM instance token.
     *
     * @param token new instance token.
     */
    fun registerFcmToken(token: String?) {
        DebugLog.logger.debug(TAG, "registerFcmToken() start")
        DebugLog.logger.debug(TAG, "registerFcmToken() new token -> $token")
        // A null token is ignored. A non-null one is held in fcmToken and registered after a
        // delay.
        if (token != null) {
            enqueueRegisterFcmToken(token)
        }
        DebugLog.logger.debug(TAG, "registerFcmToken() end")
    }

    /**
     * If debug flag enabled, send message to listener as BB_DEBUG.
     */
    fun logDebug(message: String) {
        // BB_DEBUG messages reach the listener only while debugEnabled is set, and nothing is sent
        // when no listener is set.
        if (debugEnabled) {
            listener?.onBeaconError(ResultStatusCode.BB_DEBUG, message)
        }
    }

    /**
     * Send ValneRio event notification to Application.
     *
     * @param resultStatusCode result code.
     * @param message          notification message.
     */
    fun sendNotificationToApp(resultStatusCode: ResultStatusCode, message: String) {
        DebugLog.logger.debug(TAG, "sendNotificationToApp() start")
        // The listener is told first. A monitoring start triggered below happens after the app has
        // seen the event.
        listener?.onBeaconError(resultStatusCode, message)
        // A deferred startMonitoring is retried only on these two events. Other events leave it
        // pending.
        if (monitoringPending) {
            if (ResultStatusCode.BB_TERMS_AGREED == resultStatusCode || ResultStatusCode.BB_APIKEY_AUTHORIZED == resultStatusCode) {
                startMonitoring()
            }
        }
        DebugLog.logger.debug(TAG, "sendNotificationToApp() end")
    }

    /**
     * Additional parameter setting.
     *
     * @param extra1 extra1 parameter.
     * @param extra2 extra2 parameter.
     */
    fun setExtraInfo(extra1: String, extra2: String) {
        DebugLog.logger.debug(TAG, "setExtraInfo() start")

        val bbSettings = BbSettingsDao.getInstance().getBbSettings()
        // Work is done only when either value differs from the stored one. The change is then
        // flagged in the user status and logs are sent once.
        if (bbSettings.extra1 != extra1 || bbSettings.extra2 != extra2) {
            BbSettingsDao.getInstance().updateSettings(extra1 = extra1,extra2 = extra2)
            UserStatusDao.getInstance().updateUserStatus(changedExtra = true)
            enqueueSendLogs()
        }
        DebugLog.logger.debug(TAG, "setExtraInfo() end")
    }

    /**
     * Set resource ID of notification icon.
     *
     * @param resId icon resource id.
     */
    fun setNotificationSmallIconResId(resId: Int) {
        DebugLog.logger.debug(TAG, "setNotificationSmallIconResId() start")
        BbNotificationManager.getInstance(context).smallIconResId = resId
        DebugLog.logger.debug(TAG, "setNotificationSmallIconResId() end")
    }

    /**
     * Start monitoring and ranging.<br></br>
     * Valid apikey and agreed terms of use are required.
     * If monitoring can't start yet, it starts automatically when
     * [ResultStatusCode.BB_TERMS_AGREED] or [ResultStatusCode.BB_APIKEY_AUTHORIZED] is notified.
     */
    fun startMonitoring() {
        DebugLog.logger.debug(TAG, "startMonitoring() start")
        // The request is marked pending first, and the flag is cleared only after every scanner
        // has started. So any early exit below leaves it to be retried.
        monitoringPending = true
        if (!apiKeyAuthorized) {
            DebugLog.logger.debug(TAG, "startMonitoring() Not Authrized.")
        } else if(!isBleSupported()){
            DebugLog.logger.debug(TAG, "startMonitoring() Not Support OS.")
        } else {
            val sdkConfig = SdkConfigDao.getInstance().getSdkConfig()
            val settings = BbSettingsDao.getInstance().getBbSettings()
            // With no recorded agreement, monitoring still starts when the configuration says
            // agreement is not required.
            if (settings.agreementTimeStamp == 0L && !sdkConfig.isAgreementNotRequired) {
                DebugLog.logger.debug(TAG, "startMonitoring() Not agree to the terms.")
            } else if (locationManager == null || geofenceManager == null || beaconManager == null) {
                Log.w(TAG, "startMonitoring() Not Initialized BbManager. Please execute BbManager.initialize().")
            } else {
                // monitoringActive is what isScanActive reports, so runPeriodicTask switches from
                // retrying startMonitoring to restarting scans.
                monitoringActive = true
                locationManager?.startRequestLocation()
                geofenceManager?.startScan()
                beaconManager?.startScan(notifyEnabled=notifyEnabled,scanNotificationIconResId=scanNotificationIconResId,scanNotificationTitle=scanNotificationTitle,scanNotificationMessage=scanNotificationMessage,scanNotificationGroupKey=scanNotificationGroupKey)
                monitoringPending = false
            }
        }
        DebugLog.logger.debug(TAG, "startMonitoring() end")
    }

    /**
     * Confirm terms of use.<br></br>
     * If [agreeBtnEnabled] is true and terms of use are already agreed,
     * [ResultStatusCode.BB_TERMS_AGREED] is notified.<br></br>
     * Otherwise the terms of use screen is displayed.
     */
    fun confirmTermsOfUse(agreeBtnEnabled: Boolean, needScrollToAgree: Boolean, hasAgreeBtn: Boolean, scrollMessage: String?) {
        DebugLog.logger.debug(TAG, "confirmTermsOfUse() start")

        val settings = BbSettingsDao.getInstance().getBbSettings()
        // Agreement is reported at once only when agreeBtnEnabled is true and an agreement is
        // recorded. In every other case the terms screen is opened.
        if (agreeBtnEnabled && settings.agreementTimeStamp > 0) {
            DebugLog.logger.debug(TAG, "confirmTermsOfUse() already agreed.")
            sendNotificationToApp(ResultStatusCode.BB_TERMS_AGREED, "")
        } else {
            // The stored key is preferred, and the key from initialize is used when the stored one
            // is null or empty.
            val intent = Intent(context, BbTermsActivity::class.java)
            // set apiKey, in case BbSettingsDao has no apiKey yet.
            intent.putExtra("key.bb.apiKey",
                    if (settings.apiKey.isNullOrEmpty()) apiKey else settings.apiKey)
            intent.putExtra("key.bb.ScrollMessage", scrollMessage)
            intent.putExtra("key.bb.NeedScrollToAgree", hasAgreeBtn)
            intent.putExtra("key.bb.AgreeBtnEnable", needScrollToAgree)
            // NEW_TASK is set because the activity is started from this manager's context instead
            // of from an activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
        DebugLog.logger.debug(TAG, "confirmTermsOfUse() end")
    }

    /**
     * Create application notification channel.
     *
     * @param channelName NotificationChannel name
     */
    fun createNotificationChannel(channelName: String?) {
        DebugLog.logger.debug(TAG, "createNotificationChannel() start")
        BbNotificationManager.getInstance(context).createNotificationChannel(channelName)
        DebugLog.logger.debug(TAG, "createNotificationChannel() end")
    }

    /**
     * Fetch AppSetID.
     */
    fun fetchAppSetId() {
        // Only a success listener is attached, so when the lookup fails the stored App Set ID
        // stays as it was.
        AppSet.getClient(context).appSetIdInfo.addOnSuccessListener { appSetIdInfo ->
            val appSetId: String = appSetIdInfo.id
            val scope: Int = appSetIdInfo.scope
            DebugLog.logger.debug(TAG, "AppSetID: $appSetId  scope:$scope")
            UserStatusDao.getInstance().updateUserStatus(appsetId = appSetId)
        }
    }

    /**
     * observeForever until the work has finished (a periodic work only when it is cancelled), then
     * the observer is removed.
     */
    private fun LiveData<WorkInfo>.observeUntilFinished(observer: Observer<WorkInfo?>) =
        observeForever(object : Observer<WorkInfo?> {
            // The caller's observer sees every update, including the final one, before the wrapper
            // removes itself. For periodic work, isFinished becomes true only on CANCELLED.
            override fun onChanged(value: WorkInfo?) {
                observer.onChanged(value)
                if (value?.state?.isFinished == true) removeObserver(this)
            }
        })

    /**
     * Application lifecycle observer object.
     * Inner use only.
     */
    private class ProcessLifecycleObserver(private val observerContext: Context) : LifecycleObserver {
        // Only ON_START and ON_STOP reach the manager. The other handlers just log.
        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        fun onApplicationCreate() {
            DebugLog.logger.debug("ProcessLifecycleObserver", "_onCreate")
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onApplicationDestroy() {
            DebugLog.logger.debug("ProcessLifecycleObserver", "_onDestroy")
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun onApplicationPause() {
            DebugLog.logger.debug("ProcessLifecycleObserver", "_onPause")
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun onApplicationResume() {
            DebugLog.logger.debug("ProcessLifecycleObserver", "_onResume")
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onApplicationStart() {
            DebugLog.logger.debug("ProcessLifecycleObserver", "_onStart")
            // getOrCreate returns the existing manager here, so observerContext matters only if no
            // manager exists yet.
            getOrCreate(observerContext).onAppBecomeActive()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onApplicationStop() {
            DebugLog.logger.debug("ProcessLifecycleObserver", "_onStop")
            getOrCreate(observerContext).onAppBecomeInactive()
        }
    }

    companion object {
        private const val TAG = "BbManager"

        /**
         * singleton
         */
        private var instance: BbManager? = null

        /**
         * Returns [BbManager] singleton instance.<br></br>
         *
         * @param context context object.
         * @return [BbManager] instance.
         */
        @JvmStatic
        fun getOrCreate(context: Context): BbManager {
            // Double-checked creation. The lock is taken only while no instance exists, and the
            // context is used only by the first call that creates the manager.
            var result = instance
            if (result == null) {
                synchronized(this) {
                    result = instance
                    if (result == null) {
                        result = BbManager(context)
                        instance = result
                    }
                }
            }
            // result is non-null here, because each path above either read a stored instance or
            // created one.
            return result!!
        }
    }

}
