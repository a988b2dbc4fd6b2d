package jp.valnerio.receiver

import app.beacon.db.UserStatusDao
import com.google.android.gms.location.Geofence
import jp.valnerio.SdkHost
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
        val store = host.location(35.6812, 139.7671)
        ShadowLocationServices.deliverTransition(host.app, "201", Geofence.GEOFENCE_TRANSITION_ENTER, store)
        host.idle()
        ShadowLocationServices.deliverTransition(host.app, "201", Geofence.GEOFENCE_TRANSITION_EXIT, store)
        host.idle()

        assertEquals(listOf("201 0 1 11", "201 1 1 11"), host.beaconLogs())
        assertTrue(host.events.contains("updated 201 [11] [301, 301]"))
        assertTrue(host.events.contains("changed 201 [11] []"))
    }

    @Test
    fun locationUpdatesAreStoredAndReported() {
        host.monitoring()
        ShadowLocationServices.deliverLocation(host.app, host.location(35.6581, 139.7017))
        host.idle()

        val status = UserStatusDao.getInstance().getUserStatus()
        assertEquals(listOf(35.6581, 139.7017), listOf(status.lastLat, status.lastLon))
        assertTrue(host.events.contains("location 35.6581,139.7017"))
    }
}
