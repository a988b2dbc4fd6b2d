/*
 * Runs BLE beacon scanning in cycles from a service, optionally as a foreground service with a
 * notification built from intent extras. onStartCommand fetches the managers, prepares the
 * API-specific callback, and starts a Timer. The Timer calls controlBleScanStatus once per second,
 * and that method starts or stops the scan from the configured duration and interval and the last
 * scan start time stored in UserStatusDao. Results from either callback go to BeaconScanManager,
 * and scan failures are stored as error events in BeaconStore. onDestroy cancels the timer before
 * stopping the scan.
 */
package jp.valnerio.service

import android.annotation.TargetApi
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import beacon.BeaconEvent
import beacon.ResultStatusCode
import beacon.BeaconTargetType
import beacon.LocationPermission
import app.beacon.db.BeaconStore
import app.beacon.db.SdkConfigDao
import app.beacon.db.UserStatusDao
import jp.valnerio.manager.BbManager
import jp.valnerio.manager.notification.BbNotificationManager
import app.log.DebugLog
import app.log.LibraryUtil
import app.log.PermissionUtil
import beacon.scan.BeaconScanManager
import java.util.Timer
import java.util.TimerTask

/**
 * BleScanService
 * BackgroundでBLE検索を行うためのサービス
 */
internal class BleScanService : Service() {

    companion object

    /**
     * Assigned in onStartCommand before the timer is scheduled, which is what lets timer ticks and
     * callbacks use these lateinit fields without failing.
     */
    private lateinit var bbManager: BbManager
    private lateinit var beaconManager: BeaconScanManager

    //for scanning
    private var leScanCallback: BluetoothAdapter.LeScanCallback? = null
    /**
     * Kept in a field so that stopScan is given the very object passed to startScan; the same
     * holds for leScanCallback on the legacy path.
     */
    private var scanCallback: ScanCallback? = null
    private var bluetoothAdapter: BluetoothAdapter? = null

    /**
     * This service's own scan flag, written only by startBleScan and stopBleScan.
     */
    private var isScanning: Boolean = false
    /**
     * One Timer per service instance. Its single background thread runs controlBleScanStatus, and
     * after cancel() it accepts no new tasks.
     */
    private val scanTimer: Timer = Timer()

    /**
     * スキャンステータスの制御。
     * タイマーで定期的に問題ないかチェックしてBLEのスキャン状態を適宜変更します。
     */
    private fun controlBleScanStatus() {
        // Runs on the Timer thread, not the main thread, once per second.
        val logger = DebugLog.logger
        logger.debug("BleScanService", "controlBleScanStatus() start")
        // 設定値などの取得
        val config = SdkConfigDao.getInstance().getSdkConfig()
        val status = UserStatusDao.getInstance().getUserStatus()
        // scanDuration and scanInterval are configured in seconds and converted here to
        // milliseconds.
        val durationTime = config.scanDuration * 1000
        val intervalTime = config.scanInterval * 1000

        // BLEの監視を行うかどうかの判定を行う
        // スキャン停止中の場合
        //スキャン開始時間から、持続時間＋インターバル時間を計算
        val elapsedTime = (System.currentTimeMillis() - (status.lastScanStartTime + durationTime))

        // With scanDuration 5 and scanInterval 10, durationTime is 5000 and intervalTime 10000;
        // for a last start at time t, a stopped scan restarts only after t + 15000, and a running
        // scan stops once now passes t + 5000.
        if (!isScanning && elapsedTime > intervalTime) {
            startBleScan()

        }

        // スキャン中の場合
        else if (isScanning && System.currentTimeMillis() - status.lastScanStartTime > durationTime) {
            // Both cleanup calls below run on every tick, whether or not the scan state changed.
            stopBleScan()

        }

        // 検出済みIDリストのクリア
        beaconManager.deleteBeaconCacheIfNeeds()
        // ワイルドカード保存用のクリア
        beaconManager.deleteWildcardDetectedBeaconInfoIfNeeds()

        logger.debug("BleScanService", "controlBleScanStatus() end")
    }

    /**
     * BLE コードをフックするための準備をする。
     * @return BLEスキャンにコールバックするLeScanCallback
     */
    private fun createLeScanCallback(): BluetoothAdapter.LeScanCallback {
        // Legacy path: only records from which LibraryUtil extracts iBeacon data reach the
        // manager; other advertisements are dropped.
        return BluetoothAdapter.LeScanCallback { device, rssi, scanRecord ->
            // iBeaconのデータのみを取り出す
            val record = LibraryUtil.extractIBeaconData(scanRecord)
            if (record != null) {
                beaconManager.onBeaconFound(device, rssi, record)
            }
        }
    }


    /**
     * ScanCallbackを作成する。
     * @return BLEスキャンにコールバックするScanCallback
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun createScanCallback(): ScanCallback {

        return object : ScanCallback() {
            override fun onBatchScanResults(results: List<ScanResult>?) {
                super.onBatchScanResults(results)

                // A null batch is ignored; a non-null one goes to onBeaconsFound in full.
                if (results == null) {

                } else {
                    beaconManager.onBeaconsFound(results)
                }
            }

            override fun onScanFailed(errorCode: Int) {
                super.onScanFailed(errorCode)

                var errorMessage: String

                when(errorCode) {
                    ScanCallback.SCAN_FAILED_ALREADY_STARTED -> {
                        errorMessage = "既にBLEスキャンを実行中です"
                    }
                    ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> {
                        errorMessage = "BLEスキャンを開始できませんでした"
                    }
                    ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> {
                        errorMessage = "内部エラーが発生しました"
                    }
                    ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED -> {
                        errorMessage = "BLEの検索をサポートしていません。"
                    }
                    else -> {
                        errorMessage = "想定外のエラーが発生しました(エラーコード：$errorCode)"
                    }
                }

                // Uses the same message table as BleScanBroadcastReceiver, then stores the event
                // with a timestamp in seconds.
                DebugLog.logger.debug("BleScanService", "BLE Scan error : $errorMessage")

                // エラーイベントをDBに登録する
                BeaconStore.getInstance().insertBeaconError(BeaconTargetType.NOT_TARGET_BEACON, BeaconEvent.SCAN_ERROR, System.currentTimeMillis() / 1000, errorMessage)
            }

            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                super.onScanResult(callbackType, result)

                if (result == null) {
                } else {
                    val device = result.device
                    val rssi = result.rssi
                    // 76 (0x004C) はAppleのメーカーID
                    val record = result.scanRecord?.getManufacturerSpecificData(76)

                    // Advertisements without manufacturer data under ID 76 are dropped here.
                    if (record == null) {
                    } else {
                        beaconManager.onBeaconFound(device, rssi, record)
                    }
                }
            }
        }

    }

    /**
     * バックグランドで実行させるために、バックグランドサービスをスタートする。
     */
    private fun startBbForegroundService(intent: Intent) {
        val logger = DebugLog.logger
        logger.debug("BleScanService", "startBbForegroundService() start")

        // -1 marks a missing icon extra, and a null or empty group key leaves the notification
        // ungrouped.
        val resId = intent.getIntExtra("key.bb.notification.res.id", -1)
        val groupKey = intent.getStringExtra("key.bb.notification.group.key")

        // startForeground needs an existing channel (API 26+): the SDK's, created if still missing.
        val notifications = BbNotificationManager.getInstance(applicationContext)
        if (NotificationManagerCompat.from(this).getNotificationChannel(notifications.channelId) == null) notifications.createNotificationChannel()
        // PRIORITY_MIN keeps this notification as unobtrusive as the channel allows.
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(applicationContext, notifications.channelId)
                .setContentTitle(intent.getStringExtra("key.bb.notification.title"))
                .setContentText(intent.getStringExtra("key.bb.notification.message"))
                .setPriority(NotificationCompat.PRIORITY_MIN)

        if (groupKey != null && groupKey.length > 0) builder.setGroup(groupKey)
        if (resId != -1)  builder.setSmallIcon(resId)

        val notification = builder.build()

        val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // notify and startForeground share ID 100, so the foreground notification takes the place
        // of the one posted here.
        mNotificationManager.notify(100, notification)

        this.startForeground(100, notification)

        logger.debug("BleScanService", "startBbForegroundService() end")
    }

    /**
     * 毎秒一度制御をするタイマーをスケジュールする。
     */
    private fun scheduleScanTimer() {

        val tt: TimerTask = object : TimerTask() {
            override fun run() {
                controlBleScanStatus()
            }
        }

        // The first run comes after 1000 ms, and the task then repeats every 1000 ms on the
        // Timer's thread.
        scanTimer.schedule(tt, 1000, 1000)
    }


    /**
     * BLEをスキャンする。
     * 既にスキャンが始まっている場合は、何も行わない。
     * また、自動スキャンが有効属性になっていない場合も何もしない。
     */
    private fun startBleScan() {
        val logger = DebugLog.logger
        logger.debug("BleScanService", "startBleScan() start")

        val permissionStatus = PermissionUtil.getLocationPermissionStatus(applicationContext)

        // Without location permission the app is notified through bbManager and nothing is
        // recorded: the start time and isScanning stay unchanged, so the next tick tries again.
        if (permissionStatus == LocationPermission.NOT) {
            logger.debug("BleScanService", "パーミッションエラー (ACCESS_FINE_LOCATION)")

            // send an error message to App
            bbManager.sendNotificationToApp(ResultStatusCode.BB_ERROR_PERMISSION_DENIED, "Permission denied (ACCESS_FINE_LOCATION)")

            logger.debug("BleScanService", "startScan() end")
            return
        }

        // Nothing happens when monitoring is inactive or this service already scans, which keeps
        // startScan from being called twice for one callback.
        if (!bbManager.isMonitoringActive() || isScanning) {
            logger.debug("BleScanService", "startBleScan() skip. (isEnableScan: " + bbManager.isMonitoringActive() + " isRunning: " + isScanning + ')')
            logger.debug("BleScanService", "startBleScan() end")
            return
        }

        bluetoothAdapter = beaconManager.getBluetoothAdapter()

        // Even when this adapter check fails or startScan throws, the start time is still recorded
        // and isScanning is set, so the timer treats that cycle as a scan and stops it after
        // durationTime.
        if (bluetoothAdapter != null && bluetoothAdapter!!.isEnabled && bluetoothAdapter!!.state == BluetoothAdapter.STATE_ON) {

            try {

                if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {

                    if(scanCallback == null) {
                        scanCallback = createScanCallback()
                    }

                    val bluetoothLeScanner = bluetoothAdapter?.getBluetoothLeScanner()

                    if(bluetoothLeScanner != null) {

                        // Filters and settings come from BeaconScanManager, so those helpers
                        // decide which advertisements reach onScanResult.
                        bluetoothLeScanner.startScan(beaconManager.createScanFilters(), beaconManager.createScanSettings(), scanCallback)
                    }

                } else {

                    if(leScanCallback == null) {
                        leScanCallback = createLeScanCallback()
                    }

                    if (bluetoothAdapter != null) bluetoothAdapter!!.startLeScan(leScanCallback)

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // スキャン開始時間を更新
        UserStatusDao.getInstance().updateUserStatus(lastScanStartTime = System.currentTimeMillis())

        isScanning = true

        logger.debug("BleScanService", "startBleScan() end")
    }

    // BLEスキャンの停止
    private fun stopBleScan() {
        val logger = DebugLog.logger
        logger.debug("BleScanService", "stopBleScan() start")

        // Calling this while not scanning does nothing, so onDestroy can call it at any time.
        if (isScanning) {
            // 停止を実施
            try {
                bluetoothAdapter = beaconManager.getBluetoothAdapter()

                if (bluetoothAdapter != null && bluetoothAdapter!!.isEnabled && bluetoothAdapter!!.state == BluetoothAdapter.STATE_ON) {
                    if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {

                        if(scanCallback == null) {
                            scanCallback = createScanCallback()
                        }

                        val bluetoothLeScanner = bluetoothAdapter?.getBluetoothLeScanner()

                        if(bluetoothLeScanner != null) {

                            // Given the field's callback, which is the same object that started
                            // the scan, as long as the field has not been replaced.
                            bluetoothLeScanner.stopScan(scanCallback)
                        }

                    } else {

                        if(leScanCallback == null) {
                            leScanCallback = createLeScanCallback()
                        }

                        if (bluetoothAdapter != null) bluetoothAdapter!!.stopLeScan(leScanCallback)

                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Cleared even if the adapter was off or stopping threw an exception, so the next
            // interval can start a fresh scan.
            isScanning = false
        }
        logger.debug("BleScanService", "stopBleScan() end")
    }

    /**
     * {@inheritDoc}
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * {@inheritDoc}
     */
    override fun onDestroy() {

        // The timer is cancelled first so that no later tick can start a scan after stopBleScan
        // runs.
        this.scanTimer.cancel()
        stopBleScan()

        // true also removes the notification posted with ID 100.
        stopForeground(true)

        super.onDestroy()
    }

    /**
     * {@inheritDoc}
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Runs on every start command, so the managers are fetched again each time; the callbacks
        // are made once, because stopScan must be given the instance that started the scan.
        bbManager = BbManager.getOrCreate(applicationContext)
        beaconManager = BeaconScanManager.getInstance(applicationContext)
        this.bluetoothAdapter = beaconManager.getBluetoothAdapter()

        // BLEの監視の準備を行う
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            // An existing callback is kept, so a scan started by an earlier command can still be
            // stopped with the same object.
            this.scanCallback = scanCallback ?: createScanCallback()
        } else {
            // SDK API Level 20 以下の場合
            this.leScanCallback = leScanCallback ?: createLeScanCallback()
        }

        // バックグランドで実行させるための準備を行う
        if (intent != null && intent.getBooleanExtra("key.bb.isForeground", false)) {
            // Only an intent whose "key.bb.isForeground" extra is true promotes the service; a
            // null intent skips the foreground setup.
            startBbForegroundService(intent)
        }

        scheduleScanTimer()

        // START_STICKY asks the system to recreate the service after it is killed; the redelivered
        // intent is then null, so the service runs without the foreground setup.
        return START_STICKY
    }
}
