/*
 * Keeps BeaconScanManager's scan in step with the Bluetooth adapter. On API 26 and above, a change
 * to STATE_ON restarts the scan and a change to STATE_OFF stops it. The adapter's current state
 * and the broadcast's new and previous states are logged together for diagnosis. Intermediate
 * states such as turning on or turning off are ignored, and below API 26 the broadcast is only
 * logged.
 */
package jp.valnerio.receiver

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import app.log.DebugLog
import beacon.scan.BeaconScanManager

/**
 * Receiver for handling Bluetooth adapter state changes
 */
class BluetoothBroadcastReceiver : BroadcastReceiver() {

    companion object {}

    /**
     * {@inheritDoc}
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        val logger = DebugLog.logger
        logger.debug("BluetoothBroadcastReceiver", "onReceive() start")

        if (intent == null || context == null) {
            logger.debug("BluetoothBroadcastReceiver", "onReceive() any vars is null.")
        } else {

            val action = intent.action

            when { action == BluetoothAdapter.ACTION_STATE_CHANGED -> {
                logger.debug("BluetoothBroadcastReceiver", "onReceive()" + " ACTION_STATE_CHANGED")

                val localBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                val currentState = localBluetoothAdapter.state
                val currentEnabled = localBluetoothAdapter.isEnabled

                // Both extras default to -1 when absent; -1 matches neither STATE_ON nor
                // STATE_OFF, so such a broadcast causes no scan change.
                val extraState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                val extraPrevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1)

                logger.debug("BluetoothBroadcastReceiver", "state:$currentState  isEnabled:$currentEnabled  exstate:$extraState  exprev:$extraPrevState")


                // The decision uses the state reported in the intent, not the adapter's live state
                // read above, so the receiver reacts to each transition as it was broadcast.
                if (android.os.Build.VERSION_CODES.O <= android.os.Build.VERSION.SDK_INT) {

                    // Bluetoothの状態が変化した場合、これに追従して、自分自身も動作状態を切り替える
                    when (extraState) {
                        BluetoothAdapter.STATE_ON -> {

                            // スキャンをリフレッシュする
                            val bm = BeaconScanManager.getInstance(context)

                            // restartScan is used rather than a plain start, so a scan left over
                            // from before the adapter went off is refreshed.
                            if (bm != null) bm.restartScan()
                        }

                        BluetoothAdapter.STATE_OFF -> {

                            // Bluetoothがオフになった場合、スキャンを停止する
                            val bm = BeaconScanManager.getInstance(context)

                            if (bm != null) bm.stopScan()
                        }

                        else -> {
                        }
                    }
                }
            }

            else -> {
                // Any action other than ACTION_STATE_CHANGED is only logged.
                logger.debug("BluetoothBroadcastReceiver", "onReceive() other action.")
            }  }
        }

        logger.debug("BluetoothBroadcastReceiver", "onReceive() end")
    }
}
