/*
 * Handles the broadcasts that carry BLE scan output, under one custom action string. When
 * BeaconScanManager reports it is not running, the delivery is not used and the scan is stopped.
 * Otherwise, an error code in the intent is turned into a Japanese message and stored as a
 * scan-error event, or the delivered ScanResult list is passed to the manager. After every
 * non-null result list, the manager's cleanup of its detection cache and wildcard-detected info
 * runs. A null context or intent, or any other action, is only logged.
 */
package jp.valnerio.receiver

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import beacon.BeaconEvent
import beacon.BeaconTargetType
import app.beacon.db.BeaconStore
import app.log.DebugLog
import beacon.scan.BeaconScanManager

/**
 * BleScanBroadcastReceiver
 * BluetoothScannerからBeaconが発見/消失した場合に通知されるBroadcastReceiver
 */
class BleScanBroadcastReceiver : BroadcastReceiver() {

    companion object {}

    /**
     * {@inheritDoc}
     */
    override fun onReceive(context: Context?, intent: Intent?) {

        val logger = DebugLog.logger
        logger.debug("BleScanBroadcastReceiver", "onReceive() start")

        if (intent == null || context == null) {
            logger.debug("BleScanBroadcastReceiver", "onReceive() any vars is null.")
        } else {

            val action = intent.action

            // Only this exact action string is processed; every other action falls through to the
            // logging branch below.
            when { action == "jp.valnerio.receiver.BleScanBroadcastReceiver.action.PROCESS_UPDATES" -> {

                val beaconScanManager = BeaconScanManager.getInstance(context)

                // If the manager is not running, stopScan is called and the method returns without
                // reading any extras, so the closing "end" log line is also skipped.
                if(!beaconScanManager.isRunning) {
                    // disable beacon detecting status
                    beaconScanManager.stopScan()
                    return

                } else {
                    // obtain results of detecting
                    val errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, -1)

                    // -1 is the default for a missing extra, so only an intent that actually
                    // carries EXTRA_ERROR_CODE takes this branch; an unlisted code such as 99
                    // reaches the else case and is embedded in the message text.
                    if(errorCode != -1) {

                        logger.debug("BleScanBroadcastReceiver", "BLE Scan error : $errorCode")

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

                        logger.debug("BleScanBroadcastReceiver", "BLE Scan error : $errorMessage")

                        // エラーイベントをDBに登録する
                        BeaconStore.getInstance().insertBeaconError(BeaconTargetType.NOT_TARGET_BEACON, BeaconEvent.SCAN_ERROR, System.currentTimeMillis() / 1000, errorMessage)
                        // The event time is stored in whole seconds (millis / 1000) against
                        // NOT_TARGET_BEACON, and returning here skips both result handling and the
                        // cleanup calls.
                        return
                    } else {

                        // A missing list (null) only logs and also skips the cleanup calls, while
                        // an empty list still runs them.
                        val results: ArrayList<ScanResult>? = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)

                        if(results == null) {

                            logger.debug("BleScanBroadcastReceiver", "ScanResult is null.")

                        } else {

                            if(results.size == 0) {
                                logger.debug("BleScanBroadcastReceiver", "ScanResult is empty.")
                            } else {
                                // Only non-empty lists reach onBeaconsFound.
                                beaconScanManager.onBeaconsFound(results)
                            }

                            // Runs after onBeaconsFound for every non-null delivery, including
                            // empty ones, so cache expiry continues even when no beacon is seen.
                            beaconScanManager.deleteBeaconCacheIfNeeds()
                            beaconScanManager.deleteWildcardDetectedBeaconInfoIfNeeds()
                        }
                    }
                }

            } else -> {
                logger.debug("BleScanBroadcastReceiver", "onReceive() other action.")
            }  }
        }

        // Logged only on paths that do not return early.
        logger.debug("BleScanBroadcastReceiver", "onReceive() end")
    }
}
