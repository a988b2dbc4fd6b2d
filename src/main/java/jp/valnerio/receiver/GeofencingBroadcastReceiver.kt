/*
 * Turns geofence transition broadcasts into calls on BbGeofenceManager. The event is parsed from
 * the intent first. If the manager is not scanning, the delivery is answered with stopScan and
 * nothing else. Otherwise, each triggering geofence's requestId is passed to onEnter or onExit,
 * according to the event's single transition type. Any other transition type, a missing event, or
 * a missing geofence list ends handling silently.
 */
package jp.valnerio.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import app.valnerio.geofence.BbGeofenceManager
import app.log.DebugLog

class GeofencingBroadcastReceiver : BroadcastReceiver() {

    companion object {}

    /**
     * {@inheritDoc}
     */
    override fun onReceive(context: Context?, intent: Intent?) {

        val logger = DebugLog.logger
        logger.debug("GeofencingBroadcastReceiver", "onReceive() start")

        if (intent == null || context == null) {
            logger.debug("GeofencingBroadcastReceiver", "onReceive() any vars is null.")
        } else {

            val action = intent.action

            when {
                action == "jp.valnerio.receiver.GeofencingBroadcastReceiver.action.PROCESS_UPDATES" -> {

                    logger.debug("GeofencingBroadcastReceiver", "onReceive() update geofence status")

                    // If no GeofencingEvent can be built from the intent, the method returns at
                    // once, before the manager is even fetched.
                    val geofencingEvent: GeofencingEvent = GeofencingEvent.fromIntent(intent) ?: return
                    val geofenceManager = BbGeofenceManager.getOrCreate(context)

                    // Deliveries received while the manager is not scanning only trigger stopScan;
                    // their geofences are never reported.
                    if (!geofenceManager.isScanning) {

                        geofenceManager.stopScan()
                        return

                    } else {


                        if (geofencingEvent.triggeringGeofences == null) {
                            return
                        } else {

                            // One event has one transition for all its geofences, so an ENTER
                            // event naming two geofences calls onEnter twice, once with each
                            // requestId; transitions other than ENTER or EXIT call nothing.
                            for (i in geofencingEvent.triggeringGeofences!!) {

                                val transition = geofencingEvent.geofenceTransition

                                if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {

                                    logger.debug("GeofencingBroadcastReceiver", "Geofence Enter: " + i.requestId)

                                    geofenceManager.onEnter(i.requestId)

                                } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {

                                    logger.debug("GeofencingBroadcastReceiver", "Geofence Exit: " + i.requestId)

                                    geofenceManager.onExit(i.requestId)

                                }
                            }
                        }
                    }
                }

                else -> {
                    logger.debug("GeofencingBroadcastReceiver", "onReceive() other action.")
                }

            }
        }

        logger.debug("GeofencingBroadcastReceiver", "onReceive() end")

    }
}
