package jp.valnerio.receiver

import app.beacon.db.GeoDao
import app.beacon.db.UserStatusDao
import com.google.android.gms.location.Geofence
import jp.valnerio.SdkHost
import jp.valnerio.runWork
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import playservices.ShadowLocationServices

/** What Play services delivers to the SDK's receivers: geofence transitions and location results. */
@RunWith(RobolectricTestRunner::class)
class LocationReceiversTest {
    private val host = SdkHost()

    @After
    fun tearDown() = host.close()

    @Test
    fun geofenceTransitionsReachTheApp() {
        host.monitoring()
        // The same location is passed as the triggering location of every transition.
        val store = host.location(35.6812, 139.7671)
        // the DWELL that the fences' 5 ms loitering delay brings is not handled
        for ((id, transition) in listOf("201" to Geofence.GEOFENCE_TRANSITION_ENTER, "202" to Geofence.GEOFENCE_TRANSITION_ENTER,
                "202" to Geofence.GEOFENCE_TRANSITION_DWELL, "201" to Geofence.GEOFENCE_TRANSITION_EXIT)) {
            ShadowLocationServices.deliverTransition(host.app, id, transition, store)
            host.idle()
        }

        // Three logs for four transitions: the DWELL adds none, and the order follows the
        // delivery.
        assertEquals(listOf("201 0 1 11", "202 0 1 12", "201 1 1 11"), host.beaconLogs())
        assertTrue(host.events.contains("updated 201 [11] [301, 301]"))
        assertTrue(host.events.contains("changed 201 [11] []"))
    }

    @Test
    fun locationUpdatesAreStoredReportedAndGeofenced() {
        host.monitoring()
        fix(SHIBUYA) // the first fix: the beacon list is fetched for it
        runWork(host.app, BEACON_WORKER)
        assertEquals("35.6581", host.server.received["get_monitoring_beacons"]!!["lat"])
        // A 500 m accuracy is coarser than the code accepts, so this fix changes nothing.
        fix(SHIBUYA, accuracy = 500f) // too coarse to count
        passes(61_000)
        fix(SHIBUYA) // in 202: its dwell starts
        fix(TOKYO) // out before the dwell, in 201, and far enough to fetch the list again
        passes(61_000)
        fix(SHIBUYA) // back in 202: its dwell starts again
        // No dwell has lasted long enough yet, so nothing is logged.
        assertEquals(listOf<String>(), host.beaconLogs())
        passes(61_000)
        fix(SHIBUYA)
        fix(TOKYO)
        fix(TOKYO) // the exit from 202 and the dwell in 201 are still running
        assertEquals(listOf("202 0 1 12"), host.beaconLogs())
        // 181_000 ms is more than the longer wait still running for the exit and the dwell.
        passes(181_000)
        fix(TOKYO)
        assertEquals(listOf("202 0 1 12", "201 0 1 11", "202 1 1 12"), host.beaconLogs())
        runWork(host.app, BEACON_WORKER) // the fetch queued on the move
        assertEquals("35.6812", host.server.received["get_monitoring_beacons"]!!["lat"])

        val status = UserStatusDao.getInstance().getUserStatus()
        assertEquals(listOf(35.6812, 139.7671), listOf(status.lastLat, status.lastLon))
        assertTrue(host.events.contains("location 35.6581,139.7017"))
    }

    /**
     * The default accuracy is 10 m, fine enough to count.
     */
    private fun fix(place: Pair<Double, Double>, accuracy: Float = 10f) {
        ShadowLocationServices.deliverLocation(host.app, host.location(place.first, place.second).also { it.accuracy = accuracy })
        host.idle()
    }

    /**
     * Lets time pass for the dwell timers and the list-refresh interval: the code compares the wall-clock times it
     * stored with System.currentTimeMillis(), which Robolectric's clock doesn't drive in app code, so they move back.
     */
    private fun passes(millis: Long) {
        val geo = GeoDao.getInstance()
        for (f in geo.getGeofences()) {
            geo.updateNotifiedState(f.id, firstEnterTime = f.firstEnterTime.takeIf { it > 0 }?.minus(millis),
                firstExitTime = f.firstExitTime.takeIf { it > 0 }?.minus(millis))
        }
        val users = UserStatusDao.getInstance()
        // Moved back too, so that the list-refresh interval counts as elapsed.
        users.updateUserStatus(lastBeaconListUpdateTime = users.getUserStatus().lastBeaconListUpdateTime - millis)
    }

    companion object {
        const val BEACON_WORKER = "jp.valnerio.worker.api.beacon.BeaconWorker"
        val TOKYO = 35.6812 to 139.7671 // geofence 201
        val SHIBUYA = 35.6581 to 139.7017 // geofence 202
    }
}
