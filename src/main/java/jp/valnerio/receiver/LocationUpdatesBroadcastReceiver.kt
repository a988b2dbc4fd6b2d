/*
 * Forwards location-update broadcasts to BbLocationManager. If the manager is not requesting, the
 * delivery is answered with stopRequestLocation. Otherwise, only the most recent location in the
 * LocationResult is passed to onUpdateLocation. A missing result or location, and any other
 * action, produce no call.
 */
package jp.valnerio.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.LocationResult
import location.BbLocationManager
import app.log.DebugLog

class LocationUpdatesBroadcastReceiver : BroadcastReceiver() {

    companion object {}

    /**
     * {@inheritDoc}
     */
    override fun onReceive(context: Context?, intent: Intent?) {

        val logger = DebugLog.logger
        logger.debug("LUBroadcastReceiver", "onReceive() start")

        if (intent == null || context == null) {
            logger.debug("LUBroadcastReceiver", "onReceive() any vars is null.")
        } else {

            val action = intent.action

            when {
                action == "jp.valnerio.receiver.LocationUpdatesBroadcastReceiver.action.PROCESS_UPDATES" -> {

                    logger.debug("LUBroadcastReceiver", "onReceive() update location.")

                    val bm = BbLocationManager.getInstance(context)

                    // A delivery received while not requesting only stops location requests; the
                    // result it carries is not extracted.
                    if (!bm.isRequesting) {

                        bm.stopRequestLocation()
                        return

                    } else {

                        val result: LocationResult? = LocationResult.extractResult(intent)
                        if (result != null) {
                            // Only lastLocation is forwarded, so a batch of several fixes yields
                            // one callback; a null one returns without the "end" log.
                            val location = result.lastLocation ?: return
                            // 位置情報の更新をアプリに通知
                            bm.onUpdateLocation(location)
                        }
                    }
                }

                else -> {
                    logger.debug("LUBroadcastReceiver", "onReceive() other action.")
                }
            }
        }

        // Reached only on paths that do not return early.
        logger.debug("LUBroadcastReceiver", "onReceive() end")

    }
}
