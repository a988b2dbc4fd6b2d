/*
 * Registers the stored geofence rows with Play services geofencing, and also decides entry and
 * exit on its own from GPS fixes; both paths end in ENTER or EXIT handling. startScan reads every
 * row from GeoDao, builds circular fences keyed by the row id, and registers them under one
 * broadcast PendingIntent that targets GeofencingBroadcastReceiver. stopScan removes them using an
 * equal PendingIntent. onEnter and onExit take that id as text, skip repeats through GeoDao's
 * notified state, show notifications, call the BbManager listener when consent allows and write a
 * geofence log. updateGeofenceStatus calls them once a position has stayed inside or outside a
 * fence longer than a set delay.
 */
package app.valnerio.geofence

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import app.config.AppSettings
import beacon.BeaconEvent
import beacon.ResultStatusCode
import beacon.BeaconTargetType
import beacon.LocationPermission
import app.beacon.db.BbSettingsDao
import app.beacon.db.BeaconStore
import app.beacon.db.GeoDao
import app.beacon.db.SdkConfigDao
import app.beacon.db.UserStatusDao
import app.beacon.LocalGeofenceInfo
import jp.valnerio.manager.BbManager
import jp.valnerio.manager.notification.BbNotificationManager
import jp.valnerio.receiver.GeofencingBroadcastReceiver
import app.usergroup.BeaconCampaign
import app.usergroup.UserGroupInfo
import app.log.DebugLog
import app.log.LibraryUtil
import app.log.PermissionUtil

private const val TAG = "BbGeofenceManager"

class BbGeofenceManager private constructor(private val context: Context) {

    companion object {
        /**
         * Holds the one shared manager; the Context passed to the first getOrCreate call is kept
         * for its whole lifetime.
         */
        private var instance: BbGeofenceManager? = null

        /**
         * Checks instance once without the lock and again inside it, so concurrent first calls
         * build only one manager; the context argument of every later call is ignored.
         */
        fun getOrCreate(context: Context): BbGeofenceManager {
            return instance ?: synchronized(this) {
                instance ?: BbGeofenceManager(context).also {
                    instance = it
                }
            }
        }
    }

    private val bbManager: BbManager
    private val notificationManager: BbNotificationManager
    private val geofencingClient: GeofencingClient

    /**
     * Set by startScan once the permission and monitoring checks pass, cleared by stopScan; it
     * does not reflect whether addGeofences actually succeeded.
     */
    private var scanning: Boolean = false

    val isScanning: Boolean
        get() = this.scanning

    /**
     * The collaborators are fetched once here, so startScan and stopScan always work through the
     * same geofencing client.
     */
    init {
        bbManager = BbManager.getOrCreate(context)
        notificationManager = BbNotificationManager.getInstance(context)
        geofencingClient = createGeofencingClient()
    }

    /**
     * Maps one stored row to a Play services fence. The request id is the row id as decimal text,
     * which onEnter and onExit parse back with toLong, so the two formats must stay in step.
     */
    private fun createGeofence(info: LocalGeofenceInfo): Geofence {
        val builder = Geofence.Builder()
        builder.setRequestId(info.id.toString())
        builder.setCircularRegion(
            info.latitude,
            info.longitude,
            info.radius.toFloat()
        )
        // Fences never expire, so they stay registered until stopScan or the next startScan
        // removes them.
        builder.setExpirationDuration(Geofence.NEVER_EXPIRE)
        builder.setTransitionTypes(
            Geofence.GEOFENCE_TRANSITION_ENTER or
                    Geofence.GEOFENCE_TRANSITION_EXIT or
                    Geofence.GEOFENCE_TRANSITION_DWELL
        )
        // Both values are in milliseconds: 5 asks for DWELL almost right after ENTER, and 0 asks
        // for no added delivery latency.
        builder.setLoiteringDelay(5)
        builder.setNotificationResponsiveness(0)
        return builder.build()
    }

    private fun createGeofencingRequest(geofences: List<Geofence>): GeofencingRequest {
        val builder = GeofencingRequest.Builder()
        // The INITIAL_TRIGGER_ENTER flag indicates that GeofencingClient should
        // immediately trigger a GEOFENCE_TRANSITION_ENTER notification event if the device
        // is already inside the geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
        builder.addGeofences(geofences)
        return builder.build()
    }

    private fun getGeofences(): List<LocalGeofenceInfo> {
        return GeoDao.getInstance().getGeofences()
    }

    /**
     * ジオフェンスのイベント処理を受け取るブロードキャストレシーバーインテント (ペンディングインテント)を生成します。
     * [jp.valnerio.receiver.GeofencingBroadcastReceiver]へ通知されます。
     */
    private fun createPendingIntent(): PendingIntent {
        val action = "jp.valnerio.receiver.GeofencingBroadcastReceiver.action.PROCESS_UPDATES"
        val intent = Intent(context, GeofencingBroadcastReceiver::class.java)
        intent.action = action
        // FLAG_MUTABLE lets Play services add the geofencing event extras to the intent. With the
        // same request code 0, component and action, each call yields an equal PendingIntent,
        // which is why removeGeofences(createPendingIntent()) matches the one passed to
        // addGeofences.
        val flag: Int = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        return PendingIntent.getBroadcast(context, 0, intent, flag)
    }

    /**
     * 監視するジオフェンスの一覧を構築します。
     *
     * @return ジオフェンスのリスト
     */
    private fun buildGeofenceList(): MutableList<Geofence> {
        // Builds one Geofence per stored row, in DAO order; with no rows the list is empty and
        // startScan skips registration.
        val geofenceList: MutableList<Geofence> = ArrayList()
        // すべてのジオフェンスを監視します
        val geofences = GeoDao.getInstance().getGeofences()
        for (geofence in geofences) {
            geofenceList.add(createGeofence(geofence))
        }
        return geofenceList
    }

    private fun createGeofencingClient(): GeofencingClient {
        return LocationServices.getGeofencingClient(context)
    }

    private fun isInsideRegion(
        regionLat: Double, regionLng: Double,
        regionRadius: Double,
        lat: Double, lng: Double
    ): Boolean {
        // Uses <=, so a fix exactly on the boundary counts as inside; radius must be in the same
        // unit that calculateGeoDistance returns.
        return LibraryUtil
            .calculateGeoDistance(regionLat, regionLng, lat, lng) <= regionRadius
    }

    /**
     * The task callbacks only log; neither changes scanning or any stored state.
     */
    private fun onAddGeofencesSuccess(v: Void?) {
        DebugLog.debug(TAG, "startScan() addGeofences success")
        bbManager.logDebug("addGeofences success")
    }

    private fun onAddGeofencesFailure(e: Exception) {
        DebugLog.debug(TAG, "startScan() addGeofences failed " + e)
        bbManager.logDebug("addGeofences failed")
    }

    fun onEnter(requestId: String) {
        DebugLog.debug(TAG, "onEnter() start")

        // Non-numeric text makes toLong throw NumberFormatException, so callers must pass the id
        // in the form createGeofence wrote it.
        val geofenceId: Long = requestId.toLong()

        val userStatusDao = UserStatusDao.getInstance()
        val userStatus = userStatusDao.getUserStatus()
        val sdkConfigDao = SdkConfigDao.getInstance()
        val sdkConfig = sdkConfigDao.getSdkConfig()
        val geoDao = GeoDao.getInstance()

        val bbSettingDao = BbSettingsDao.getInstance()
        val bbSettings = bbSettingDao.getBbSettings()

        // 既に通知済みの場合
        if (geoDao.isNotified(geofenceId, BeaconEvent.ENTER)) {
            // Repeat deliveries for the same fence, such as a Play services ENTER followed by the
            // GPS path, stop here without logging anything.
            DebugLog.debug(TAG, "onEnter() end")
            return
        }

        // Elapsed seconds since userStatus.locationTime, the time of the last location fix.
        // Example: 90,000 ms later gives 90.
        val stayTime = (System.currentTimeMillis() - userStatus.locationTime) / 1000

        // 通知済み状態に更新
        geoDao.updateNotifiedState(geofenceId, true, false)

        // The notified state is written before the row is looked up, so an id with no row is still
        // marked and a later duplicate ENTER for it is dropped.
        val geofence = geoDao.getGeofence(geofenceId)
        if (geofence == null) {
            DebugLog.debug(TAG, "onEnter() Not Found GeofenceId: $geofenceId")
            return
        }

        /* ログ出力 */
        val now = System.currentTimeMillis() / 1000

        // コンテンツ配信の可否を判定（グループに所属し、利用許諾済みまたは利用許諾不要の場合に配信）
        val consent =
            (geofence.groups.size > 0
                    && (bbSettings.agreementTimeStamp > 0 || sdkConfig.isAgreementNotRequired))
        // When maskBeaconId is 1 the listener receives 0 instead of the fence id; the stored log
        // still uses geofenceId.
        val reportedId = if (userStatus.maskBeaconId == 1) 0L else geofence.id

        // コンテンツ配信に同意している場合、対象となる通知のみ表示する
        if (consent) {
            // The content list is computed once and used both for system notifications and to
            // narrow what the listener receives, so the listener still gets it when notifications
            // cannot be shown.
            val notifications = notificationManager.extractContentInfosToNotify(geofence, BeaconEvent.ENTER)
            // ジオフェンス通知設定用（位置情報許可・通知許可の両方がＯＮの場合のみ通知を表示する）
            if (bbManager.locationEnabled
                && LibraryUtil.isNotificationEnabled(context, notificationManager.channelId)
            ) {
                for (notification in notifications) {
                    notificationManager.registerBeaconContentNotification(
                        geofence.id,
                        notification
                    )
                }
            }

            // リスナーへ渡すキャンペーン・ユーザーグループ情報をジオフェンスのグループから構築
            val campaigns = ArrayList<BeaconCampaign>()
            // Every group becomes a campaign and contributes all of its user groups; the two
            // filter calls below then narrow both lists using the extracted notifications.
            geofence.groups.forEach {
                campaigns.add(LibraryUtil.toGroupModel(it))
            }
            val userGroups = ArrayList<UserGroupInfo>()
            geofence.groups.forEach {
                userGroups.addAll(it.userGroups.map { LibraryUtil.toUserGroupModel(it) })
            }

            // 通知対象で絞り込んでリスナーへ通知する
            val filteredUserGroups =
                LibraryUtil.filterUserGroups(userGroups, notifications)
            val filteredCampaigns =
                LibraryUtil.filterGroups(campaigns, filteredUserGroups, notifications)
            // Skipped without error when no listener is set, and the logged delivery flag below is
            // then 0 even with consent.
            bbManager.listener?.onBeaconsUpdated(
                reportedId,
                0,
                filteredCampaigns,
                filteredUserGroups,
                notifications,
                HashMap()
            )
        }

        // ジオフェンスログ保存＆送信
        BeaconStore.getInstance().insertGeofenceBeaconLog(
            BeaconTargetType.TARGET_BEACON,
            BeaconEvent.ENTER,
            now,
            geofenceId,
            if (consent && bbManager.listener != null) 1 else 0,
            userStatus.lastLat,
            userStatus.lastLon,
            userStatus.lastAlt,
            userStatus.lastAccuracy,
            userStatus.lastVerticalAccuracy,
            stayTime,
            LibraryUtil.joinGeofenceIds(geofence)
        )
        // ENTER queues an upload right away unless real-time sending is disabled; onExit only
        // stores its log.
        if (!sdkConfig.isDisableRealtimeSendlogs) {
            bbManager.enqueueSendLogs()
        }

        DebugLog.debug(TAG, "onEnter() end")
    }

    /**
     * Mirrors onEnter, except for the EXIT dedupe key, the flag pair passed to
     * updateNotifiedState, onBeaconsChanged as the callback, no immediate upload, and optional
     * removal of location from the log.
     */
    fun onExit(requestId: String) {
        DebugLog.debug(TAG, "onExit() start")

        val geofenceId: Long = requestId.toLong()

        val userStatusDao = UserStatusDao.getInstance()
        val userStatus = userStatusDao.getUserStatus()
        val sdkConfigDao = SdkConfigDao.getInstance()
        val sdkConfig = sdkConfigDao.getSdkConfig()
        val geoDao = GeoDao.getInstance()

        val bbSettingDao = BbSettingsDao.getInstance()
        val bbSettings = bbSettingDao.getBbSettings()

        // 既に通知済みの場合
        if (geoDao.isNotified(geofenceId, BeaconEvent.EXIT)) {
            // An EXIT already recorded for this fence ends processing before the notified state or
            // any log is written.
            DebugLog.debug(TAG, "onExit() end")
            return
        }
        // 通知済み状態に更新
        geoDao.updateNotifiedState(geofenceId, false, true)

        val geofence = geoDao.getGeofence(geofenceId)
        if (geofence == null) {
            DebugLog.debug(TAG, "onExit() Not Found GeofenceId: $geofenceId")
            return
        }


        /* ログ出力 */
        val now = System.currentTimeMillis() / 1000

        // コンテンツ配信の可否を判定（グループに所属し、利用許諾済みまたは利用許諾不要の場合に配信）
        val consent =
            (geofence.groups.size > 0
                    && (bbSettings.agreementTimeStamp > 0 || sdkConfig.isAgreementNotRequired))

        // When isDisableLocationOnExitLog is set, the log below replaces every coordinate,
        // accuracy value and the stay time with zero; for a fix 90,000 ms old the stay time is
        // stored as 0 instead of 90.
        if (consent) {
            // reportedId is only needed for the listener, so here it is computed inside the
            // consent branch.
            val reportedId = if (userStatus.maskBeaconId == 1) 0L else geofence.id
            val notifications = notificationManager.extractContentInfosToNotify(geofence, BeaconEvent.EXIT)
            // ジオフェンス通知設定用（位置情報許可・通知許可の両方がＯＮの場合のみ通知を表示する）
            if (bbManager.locationEnabled
                && LibraryUtil.isNotificationEnabled(context, notificationManager.channelId)
            ) {
                for (notification in notifications) {
                    notificationManager.registerBeaconContentNotification(
                        geofence.id,
                        notification
                    )
                }
            }

            // リスナーへ渡すキャンペーン・ユーザーグループ情報をジオフェンスのグループから構築
            val campaigns = ArrayList<BeaconCampaign>()
            geofence.groups.forEach {
                campaigns.add(LibraryUtil.toGroupModel(it))
            }
            val userGroups = ArrayList<UserGroupInfo>()
            geofence.groups.forEach {
                userGroups.addAll(it.userGroups.map { LibraryUtil.toUserGroupModel(it) })
            }

            // 通知対象で絞り込んでリスナーへ通知する
            val filteredUserGroups =
                LibraryUtil.filterUserGroups(userGroups, notifications)
            val filteredCampaigns =
                LibraryUtil.filterGroups(campaigns, filteredUserGroups, notifications)
            // Unlike the ENTER callback, this one carries no count argument or extra map.
            bbManager.listener?.onBeaconsChanged(
                reportedId,
                filteredCampaigns,
                filteredUserGroups,
                notifications
            )
        }

        // ジオフェンスログ保存
        BeaconStore.getInstance().insertGeofenceBeaconLog(
            BeaconTargetType.TARGET_BEACON,
            BeaconEvent.EXIT,
            now,
            geofenceId,
            if (consent && bbManager.listener != null) 1 else 0,
            if (sdkConfig.isDisableLocationOnExitLog) 0.0 else userStatus.lastLat,
            if (sdkConfig.isDisableLocationOnExitLog) 0.0 else userStatus.lastLon,
            if (sdkConfig.isDisableLocationOnExitLog) 0.0 else userStatus.lastAlt,
            if (sdkConfig.isDisableLocationOnExitLog) 0f else userStatus.lastAccuracy,
            if (sdkConfig.isDisableLocationOnExitLog) 0f else userStatus.lastVerticalAccuracy,
            if (sdkConfig.isDisableLocationOnExitLog) 0L else (System.currentTimeMillis() - userStatus.locationTime) / 1000,
            LibraryUtil.joinGeofenceIds(geofence)
        )
        DebugLog.debug(TAG, "onExit() end")
    }

    /**
     * The order matters: permission first, then the monitoring switch, then removal before adding,
     * so fences whose rows were deleted from the DAO do not stay registered.
     */
    fun startScan() {
        DebugLog.debug(TAG, "startScan() start")
        // ジオフェンスによる監視を開始します。

        // 位置情報のパーミッションを取得しているか確認します。 (地域監視使用のため ACCESS_FINE_LOCATION をポップアップで許可してもらっている必要があります)
        if (PermissionUtil
                .getLocationPermissionStatus(context) == LocationPermission.NOT
        ) {
            // A denied permission is reported to the app through bbManager and leaves scanning
            // unchanged.
            DebugLog.debug(TAG, "パーミッションエラー (ACCESS_FINE_LOCATION)")
            bbManager.sendNotificationToApp(ResultStatusCode.BB_ERROR_PERMISSION_DENIED, "Permission denied (ACCESS_FINE_LOCATION)")
            return
        }

        // 監視の有効/無効を確認します。
        if (!bbManager.isMonitoringActive()) {
            // Returns without telling the app; scanning keeps whatever value it had before.
            DebugLog.debug(TAG, "startScan() bbManager.isEnableScan is false.")
            return
        }

        // ジオフェンス監視中フラグをオンにします
        this.scanning = true

        // 既存のジオフェンス監視を削除します。
        val pendingIntent = createPendingIntent()

        // ジオフェンス監視を削除します。
        geofencingClient.removeGeofences(pendingIntent)

        // ジオフェンスの一覧を作成します。
        val geofenceList = buildGeofenceList()

        // With an empty list the removal above still applies, so startScan with no rows ends
        // monitoring while scanning stays true.
        if (geofenceList.size > 0) {
            // ジオフェンス監視の初期設定をします。
            val geofencingRequest = createGeofencingRequest(geofenceList)

            // ジオフェンスを登録します。
            val task = geofencingClient.addGeofences(geofencingRequest, createPendingIntent())

            // Registration finishes asynchronously and its outcome is only logged;
            // lastGeofenceStartTime below is written as soon as the request is sent, before
            // success is known.
            task
                .addOnSuccessListener { v: Void? -> onAddGeofencesSuccess(v) }
                .addOnFailureListener { e: Exception -> onAddGeofencesFailure(e) }
            // ジオフェンス初期処理終了後時間更新
            UserStatusDao.getInstance()
                .updateUserStatus(
                    lastGeofenceStartTime = System.currentTimeMillis()
                )
        } else {
            // ジオフェンスの一覧が空の場合のログを出力します。
            DebugLog.debug(TAG, "startScan() Geofence List is empty.")
        }

        DebugLog.debug(TAG, "startScan() end")
    }

    /**
     * ジオフェンスの監視を停止します。
     */
    fun stopScan() {
        DebugLog.debug(TAG, "stopScan() start")
        // Matches the registration from startScan because createPendingIntent returns an equal
        // PendingIntent each time.
        geofencingClient.removeGeofences(createPendingIntent())
        bbManager.logDebug("stopGeofence")

        // ジオフェンス監視中フラグをオフにします
        this.scanning = false

        DebugLog.debug(TAG, "stopScan() end")
    }

    // GPS監視結果をもとに在圏状態更新
    fun updateGeofenceStatus(
        lat: Double, lng: Double, acc: Float
    ) {
        // Runs a two-stage delay per fence using the stored firstEnterTime and firstExitTime. The
        // first fix on one side records the time, a later fix on the same side after the delay
        // fires onEnter or onExit, and a fix on the other side clears the pending start.
        DebugLog.debug(TAG, "updateGeofenceStatusIfNeed() start")

        // 測位精度でフィルタ
        if (acc > AppSettings.accuracyLimit) {
            // Fixes whose accuracy is above AppSettings.accuracyLimit are ignored entirely and
            // leave all pending times untouched; a value equal to the limit is used.
            return
        }

        // Times are in milliseconds, so enterDelay and exitDelay are compared in milliseconds,
        // while the debug text divides by 1000 to show seconds.
        val now = System.currentTimeMillis()
        val geofences = getGeofences()
        val dao = GeoDao.getInstance()
        // f is a snapshot read before the loop; updateNotifiedState changes the DAO, not f, so
        // later checks in the same pass still see the old values.
        for (f in geofences) {
            if (isInsideRegion(
                    f.latitude, f.longitude, f.radius,
                    lat, lng
                )
            ) { // 在圏
                DebugLog.debug(TAG, f.id.toString() + " -> 領域内")
                bbManager.logDebug(f.id.toString() + " -> 領域内")

                if (!f.notifiedEnter) { // Enter未報告?
                    if (f.firstEnterTime == 0L) { // 在圏認識前のときは入域した時刻を記録
                        dao.updateNotifiedState(f.id, firstEnterTime = now)
                        bbManager.logDebug("${f.id} firstEnter")
                    } else if ((now - f.firstEnterTime)
                        > AppSettings.enterDelay
                    ) { // 規定時間の滞在で、入域イベント処理(Enter)
                        // Example: with enterDelay 60,000 and firstEnterTime 1,000,000, a fix at
                        // 1,061,000 gives 61,000 > 60,000 and fires; a fix at 1,060,000 does not,
                        // because the comparison is strict.
                        DebugLog.debug(
                            TAG, "updateGeofenceStatusIfNeed Enter:"
                                    + f.name + " (" + f.id + ")"
                        )
                        // onEnter does its own notified-state check, so firstEnterTime is cleared
                        // afterwards whether or not onEnter acted.
                        onEnter(f.id.toString())
                        dao.updateNotifiedState(
                            f.id, firstEnterTime = 0L
                        )
                    } else { // 規定時間に満たないときは、判定継続
                        DebugLog.debug(
                            TAG, "エリア内だが規定時間経過していないのでまだEnterしない"
                        )
                        bbManager.logDebug(
                            "${f.id} d:" + (now - f.firstEnterTime) / 1000
                        )
                    }
                }
                // Being back inside cancels any exit timing already started, so a short trip
                // outside shorter than exitDelay never produces EXIT.
                if (f.firstExitTime != 0L) { // Exit認識途中ならクリア
                    dao.updateNotifiedState(
                        f.id, firstExitTime = 0L
                    )
                }
            } else { // 圏外
                DebugLog.debug(TAG, f.id.toString() + " -> 領域外")
                bbManager.logDebug(f.id.toString() + " -> 領域外")

                // Exit timing only starts after an ENTER was reported and while no EXIT has been;
                // a fence that was never entered is ignored here.
                if (!f.notifiedExit && f.notifiedEnter) { // Exit未報告かつEnter報告済?
                    if (f.firstExitTime == 0L) { // 圏外認識前のときは離域した時刻を記録
                        dao.updateNotifiedState(f.id, firstExitTime = now)
                        bbManager.logDebug("${f.id} firstExit")
                    } else if (now - f.firstExitTime > AppSettings.exitDelay) {
                        // 規定時間の滞在で、退域イベント処理(EXIT)
                        DebugLog.debug(
                            TAG, "updateGeofenceStatusIfNeed Exit:"
                                    + f.name + " (" + f.id + ")"
                        )
                        // Uses the same strict comparison as ENTER, with exitDelay in place of
                        // enterDelay.
                        onExit(f.id.toString())
                        dao.updateNotifiedState(
                            f.id, firstExitTime = 0L
                        )
                    } else { // 規定時間に満たないときはExit未報告のまま
                        DebugLog.debug(
                            TAG, "エリア外だが規定時間経過していないのでまだExitしない"
                        )
                        bbManager.logDebug(
                            "${f.id} d:" + (now - f.firstExitTime) / 1000
                        )
                    }
                }
                // Leaving before enterDelay has passed discards the partial entry, so the next
                // inside fix restarts timing from zero.
                if (f.firstEnterTime != 0L) { // Enter認識途中ならクリア
                    dao.updateNotifiedState(
                        f.id, firstEnterTime = 0L
                    )
                }
            }
        }

        DebugLog.debug(TAG, "updateGeofenceStatusIfNeed() end")
    }

}
