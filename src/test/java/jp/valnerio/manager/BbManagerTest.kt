/*
 * Tests BbManager alone under a plain Application, each on a fresh SdkHost: host.initialize runs
 * start-up and the API-key work, and host.monitoring also fetches the beacon list and records the
 * terms agreement. Work runs through runWork, which marks a unique work's delay and constraints as
 * met so that WorkManager can run it. Results are read from WorkInfo states, the DAOs, the
 * requests the server recorded, the location and Bluetooth shadows, and the strings SdkHost
 * collects from listener callbacks.
 */
package jp.valnerio.manager

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.beacon.db.BbSettingsDao
import app.beacon.db.SdkConfigDao
import app.beacon.db.BeaconStore
import app.beacon.db.UserStatusDao
import app.config.AppSettings
import beacon.BeaconActionType
import jp.valnerio.SdkHost
import jp.valnerio.runWork
import jp.valnerio.worker.api.beacon.BeaconWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import playservices.ShadowLocationServices
import preference.PreferenceProvider

@RunWith(RobolectricTestRunner::class)
// the SDK alone, in a process whose Application is a plain one (the app's start is AppShellTest's)
@Config(application = Application::class)
class BbManagerTest {
    private val host = SdkHost()
    private val app = host.app

    @After
    fun tearDown() = host.close()

    /**
     * States of the requests under one unique work name; a failed run remains visible as FAILED.
     */
    private fun workStates(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().map { it.state }

    @Test
    fun startUpAuthorizesTheKeyAndSchedulesTheWork() {
        host.initialize()

        assertTrue(host.events.contains("BB_APIKEY_AUTHORIZED"))
        assertEquals(1, UserStatusDao.getInstance().getUserStatus().apikeyAuthorized)
        assertEquals(AppSettings.version, UserStatusDao.getInstance().getUserStatus().lastSdkVersion)
        assertTrue(BbSettingsDao.getInstance().getBbSettings().userId > 1000)
        // The server received newdevice=1, so this install was reported as a new device.
        assertEquals("1", host.server.received["auth_apikey"]!!["newdevice"])
        assertEquals(500, SdkConfigDao.getInstance().getSdkConfig().maxNumberOfLogs)
        // Every enqueued worker carries a tag ending in its class name, so tags are matched by
        // suffix.
        val scheduled = WorkManager.getInstance(app).getWorkInfosByTag(AppSettings.workerTag).get()
            .filter { it.state == WorkInfo.State.ENQUEUED }.flatMap { it.tags }
        for (worker in listOf("UserStatusWorker", "SendLogWorker", "BeaconWorker", "PeriodicWorker")) {
            assertTrue(worker, scheduled.any { it.endsWith(".$worker") })
        }
        // the beacon list is fetched once at start-up; monitoring waits for the terms
        runWork(app, "jp.valnerio.worker.api.beacon.BeaconWorker")
        // received is keyed by API name; the first get_monitoring call must be the beacon list.
        assertEquals("get_monitoring_beacons", host.server.received.keys.first { it.startsWith("get_monitoring") })
        assertFalse(host.manager.isMonitoringActive())
        // the history of notified contents, a page at a time
        host.manager.enqueueNotifiedContents(1, 1, 5, null, null)
        runWork(app, "jp.valnerio.worker.api.content.NotifiedContentWorker")
        assertEquals(listOf(301L, 303L), host.manager.getNotifiedContents()!!.data!!.contents.map { it.id })
    }

    @Test
    fun aSecondInitializeSchedulesTheBeaconListAgain() {
        host.initialize()
        host.initialize()
        val beaconJobs = WorkManager.getInstance(app).getWorkInfosByTag(BeaconWorker::class.java.name).get()
        // periodicityInfo is non-null only for periodic work, so a periodic BeaconWorker request
        // must remain enqueued after the second call.
        assertTrue(beaconJobs.any { it.periodicityInfo != null && it.state == WorkInfo.State.ENQUEUED })
    }

    @Test
    fun aTokenWhoseRegistrationFailedIsSentAgainByTheNextRun() {
        host.monitoring()
        val token = "jp.valnerio.worker.api.apikey.DeviceTokenWorker"
        // The removed entry is kept so it can be restored before the retry.
        val keys = host.server.catalog.getJSONArray("api_keys")
        val key = keys.remove(0) // the server refuses the registration
        host.manager.registerFcmToken("token-1")
        runWork(app, token)
        // The refused registration leaves the token work FAILED.
        assertEquals(listOf(WorkInfo.State.FAILED), workStates(token))

        keys.put(key)
        // With the key back, the periodic run enqueues the token work again, and token-1 is sent
        // without registerFcmToken being called a second time.
        host.manager.runPeriodicTask(true)
        runWork(app, token)
        assertEquals("token-1", host.server.tokens.values.single())
    }

    @Test
    fun aRefusedKeyIsReportedAndRetriedWhenTheAppBecomesActive() {
        host.initialize("UNKNOWN_KEY")
        // The listener gets BB_ERROR_WORKER with the server's message, and the key work ends
        // FAILED.
        assertTrue(host.events.contains("BB_ERROR_WORKER Invalid API key."))
        assertEquals(listOf(WorkInfo.State.FAILED), workStates("jp.valnerio.worker.api.apikey.ApiKeyWorker"))

        // the process comes to the foreground: the housekeeping run asks again
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_START)
        host.idle()
        // SdkHost left the process stopped, so ON_START counts as coming to the foreground, and
        // the key work is enqueued again.
        assertTrue(workStates("jp.valnerio.worker.api.apikey.ApiKeyWorker").contains(WorkInfo.State.ENQUEUED))
    }

    @Test
    fun monitoringStartsOnceTheTermsAreAgreed() {
        host.monitoring()

        assertTrue(host.manager.isMonitoringActive())
        assertEquals(1, ShadowLocationServices.locationRequests.size)
        // One location request and geofences 201 and 202, with their ids as request strings.
        assertEquals(listOf("201", "202"), ShadowLocationServices.geofences.values.flatten().map { it.requestId })
        val scans = shadowOf(host.adapter.bluetoothLeScanner).activeScans
        assertEquals(1, scans.size)
        // The single BLE scan delivers its results through a PendingIntent.
        assertTrue(scans[0].pendingIntent() != null)
        assertTrue(beacon.scan.BeaconScanManager.getInstance(app).isRunning)
    }

    @Test
    fun aContentActionIsLoggedOncePerMinute() {
        host.initialize()
        host.manager.registerContentLog(302L, BeaconActionType.PUSH, 101L, 12L, 0L)
        host.manager.registerContentLog(302L, BeaconActionType.PUSH, 101L, 12L, 0L)

        // single() fails if the second identical PUSH log added a row.
        val log = BeaconStore.getInstance().queryContentsLogs(Long.MAX_VALUE, 10).single()
        assertEquals(listOf(302L, 101L, 12L, 0L), listOf(log.contentsId, log.beaconId, log.groupId, log.userGroupId))
        assertEquals(BeaconActionType.PUSH.category, log.logCategory)
        // A preference keyed by the content id is written when the content is logged.
        assertTrue(PreferenceProvider.getPreferences(app).getInt("popup_302", 0) > 0)
    }

    @Test
    fun extraInfoIsStoredAndSentAtOnce() {
        host.initialize()
        host.manager.setExtraInfo("device-7", "")
        runWork(app, "jp.valnerio.worker.api.log.SendLogWorker")

        assertEquals("device-7", BbSettingsDao.getInstance().getBbSettings().extra1)
        assertEquals("device-7", host.server.logs.last().getString("extra1"))
        // extra1 is stored, sent with the next log report, and the changed flag is cleared once
        // sent.
        assertFalse(UserStatusDao.getInstance().getUserStatus().changedExtra)
    }

    @Test
    fun debugMessagesReachTheAppOnlyWhenAskedFor() {
        host.manager.logDebug("hidden")
        host.manager.debugEnabled = true
        host.manager.logDebug("shown")

        // Before debugEnabled is set, nothing reaches the listener; afterwards the message arrives
        // through onBeaconError as BB_DEBUG.
        assertEquals(listOf("BB_DEBUG shown"), host.events)
    }

    @Test
    fun aPolledConfigAppliesAtTheEndOfThePeriod() {
        host.monitoring()
        val status = "jp.valnerio.worker.api.apikey.UserStatusWorker"
        val workManager = WorkManager.getInstance(app)
        fun poll() { // the period of the status work has passed
            // Makes the next period of the status work due; single() requires exactly one request
            // under that name.
            WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(workManager.getWorkInfosForUniqueWork(status).get().single().id)
            runWork(app, status)
        }
        // a new send-log interval rebuilds that job once, not at every poll
        host.server.catalog.getJSONObject("config").put("send_logs_interval", 30)
        // The same config is polled twice, yet exactly one ENQUEUED SendLogWorker request has the
        // new interval: 30 becomes 1,800,000 ms, so this value is read in minutes.
        repeat(2) { poll() }
        assertEquals(1, UserStatusDao.getInstance().getUserStatus().userStatus)
        val sendLogs = workManager.getWorkInfosByTag("jp.valnerio.worker.api.log.SendLogWorker").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), sendLogs.filter { it.periodicityInfo?.repeatIntervalMillis == 1800_000L }.map { it.state })

        // get_status_interval is read in seconds: 1800 becomes a 1,800,000 ms period for the
        // status work, and the location priority is passed through unchanged.
        host.server.catalog.getJSONObject("config").put("get_status_interval", 1800).put("android_location_priority", 100)
        poll()
        assertEquals(1800_000L, workManager.getWorkInfosForUniqueWork(status).get().single().periodicityInfo!!.repeatIntervalMillis)
        assertEquals(100, ShadowLocationServices.locationRequests.values.single().priority)
    }
}
