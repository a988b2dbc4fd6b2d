/*
 * Robolectric tests of the beacon scan engine, run inside an SdkHost that provides the
 * application, the Bluetooth adapter, a local server, the recorded beacon logs and the listener
 * events. Monitoring is started on the host, and scan results reach the engine either through the
 * PendingIntent of the latest scan, as deliver sends them, or through the scan callback of the
 * foreground BleScanService. Each delivery is followed by host.idle, so the engine's processing
 * has finished before logs, events, notifications or the database are read. The tests cover entry
 * and exit, beacons refused for their distance or their absence from the list, the service path,
 * and Bluetooth turning off and on.
 */
package beacon.scan

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import app.beacon.db.GeoDao
import app.config.AppSettings
import app.db.DatabaseHelper
import java.util.Timer
import java.util.TimerTask
import jp.valnerio.SdkHost
import jp.valnerio.service.BleScanService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BeaconScanManagerTest {
    /**
     * A UUID outside the monitored list, used for beacons the engine does not know.
     */
    private val UNKNOWN = "11111111-2222-3333-4444-555555555555"
    private val host = SdkHost()
    private val app = host.app

    @After
    fun tearDown() = host.close()

    /** Results as the BLE stack delivers them to the scan's PendingIntent. */
    private fun deliver(vararg results: android.bluetooth.le.ScanResult) {
        // Results go to the PendingIntent of the most recently started scan. This fails if no scan
        // has started.
        val scan = shadowOf(host.adapter.bluetoothLeScanner).activeScans.last()
        scan.pendingIntent()!!.send(app, 0, Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(*results)))
        host.idle()
    }

    private fun notifications() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun aTargetBeaconEntersAndExitsThroughTheScanBroadcast() {
        host.monitoring()
        // Two sightings of the same beacon in one delivery produce a single entry log, and the
        // entry posts the Welcome notification.
        deliver(host.scanResult(SdkHost.UUID, 1, 1, -60), host.scanResult(SdkHost.UUID, 1, 1, -61))

        assertEquals(listOf("101 0 1 11"), host.beaconLogs())
        assertTrue(host.events.contains("updated 101 [11] [301, 301]"))
        // distinct() hides repeats, so the check is that every posted notification carries this
        // one title.
        assertEquals(listOf("Welcome"), notifications().map { shadowOf(it).contentTitle }.distinct())
        assertTrue(GeoDao.getInstance().getBeacon(101L)!!.lastDetected != null)

        // out of range: once the last sighting is older than the detection timeout, the next delivery reports EXIT
        DatabaseHelper.getInstance().writableDatabase.execSQL("UPDATE CachedBeacon SET last_detected = last_detected - 121000")
        // Even an empty delivery makes the engine look at the cached beacons again, and that is
        // where the exit is found.
        deliver()
        assertEquals(listOf("101 0 1 11", "101 1 1 11"), host.beaconLogs())
        assertTrue(host.events.contains("changed 101 [11] []"))
    }

    @Test
    fun aBeaconTooFarForItsProximityOrUnlistedIsNotEntered() {
        host.monitoring()
        val wildcard = "9E3C2B71-5D4A-4F60-8B1E-3A7C6D2F9B05"
        // beacon 102 must be immediate; unlisted beacons are logged once each and asked about
        deliver(host.scanResult(SdkHost.UUID, 1, 2, -90), host.scanResult(wildcard, 7, 3, -60),
            host.scanResult(UNKNOWN, 5, 5, -60), host.scanResult(UNKNOWN, 5, 5, -62))

        // Beacon 102 at -90 is not logged at all, and the two UNKNOWN sightings leave one entry.
        // The set holds exactly these two, and the size check rules out duplicates.
        assertEquals(setOf("7/3 0", "5/5 0"), host.beaconLogs().toSet())
        assertEquals(2, host.beaconLogs().size)
        // The unlisted sightings make the engine ask the server for wildcard beacon info.
        assertTrue(host.server.received.containsKey("get_wildcard_beaconinfo"))
        // the server named the wildcard one: its next sighting enters it
        deliver(host.scanResult(wildcard, 7, 3, -60))
        // After the server's answer, the wildcard beacon maps to beacon 501, and its next sighting
        // is logged as an entry.
        assertTrue(host.beaconLogs().contains("501 0 1 12"))
    }

    @Test
    fun theForegroundScanServiceDetectsBeacons() {
        // With notifyEnabled set, monitoring starts BleScanService, as the started-service check
        // below shows.
        host.manager.notifyEnabled = true
        // The channel is deleted first, so the later channel check proves the service creates it
        // again.
        app.getSystemService(NotificationManager::class.java).deleteNotificationChannel(AppSettings.systemsChannelId)
        host.manager.scanNotificationIconResId = android.R.drawable.ic_dialog_info
        host.manager.scanNotificationTitle = "Looking for beacons"
        host.monitoring()

        val intent = shadowOf(app).nextStartedService
        assertEquals(BleScanService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(BleScanService::class.java, intent).create()
        // the service's one-second control, run here rather than on its timer's thread
        val ticks = mutableListOf<TimerTask>()
        // Reflection replaces the private scanTimer with one whose schedule only records the task.
        // The original timer is cancelled first, so no tick runs on another thread and the test
        // runs each tick itself.
        BleScanService::class.java.getDeclaredField("scanTimer").apply { isAccessible = true }.run {
            (get(service.get()) as Timer).cancel()
            set(service.get(), object : Timer(true) {
                override fun schedule(task: TimerTask, delay: Long, period: Long) { ticks += task }
            })
        }
        // Starting the command puts the service in the foreground with its notification and
        // schedules the tick on the replaced timer.
        service.startCommand(0, 1)
        try {
            val notification = shadowOf(service.get()).lastForegroundNotification
            assertEquals("Looking for beacons", shadowOf(notification).contentTitle)
            assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId))
            // its first tick starts the scan with the engine's filters and settings
            ticks.single().run()
            // The service's scan is the one that has a callback, unlike the PendingIntent scans.
            val scan = shadowOf(host.adapter.bluetoothLeScanner).activeScans.single { it.scanCallback() != null }
            assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scan.scanSettings()!!.scanMode)
            // The scan's only filter must accept a result for the monitored UUID.
            assertTrue(scan.scanFilters().single().matches(host.scanResult(SdkHost.UUID, 1, 1, -60)))

            // A result passed straight to the callback goes through the same detection as a
            // broadcast delivery, giving the same log and event.
            scan.scanCallback()!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, host.scanResult(SdkHost.UUID, 1, 1, -60))
            host.idle()
            assertEquals(listOf("101 0 1 11"), host.beaconLogs())
            assertTrue(host.events.contains("updated 101 [11] [301, 301]"))
        } finally {
            // Destroying the service in finally stops it even when an assertion fails.
            service.destroy()
        }
    }

    @Test
    fun theScanFollowsBluetoothOffAndOn() {
        host.monitoring()
        val engine = BeaconScanManager.getInstance(app)

        shadowOf(host.adapter).setEnabled(false)
        // The engine follows the state-change broadcast: STATE_OFF stops it.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        host.idle()
        assertFalse(engine.isRunning)

        shadowOf(host.adapter).setEnabled(true)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        host.idle()
        assertTrue(engine.isRunning)
        // Turning Bluetooth back on restarts exactly one scan, with no earlier scan left active
        // beside it.
        assertEquals(1, shadowOf(host.adapter.bluetoothLeScanner).activeScans.size)
    }
}
