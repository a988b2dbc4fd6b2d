/*
 * Runs each of the SDK's API workers once through WorkManager and checks the outcome in three
 * places: the WorkInfo state and output data, what SdkServer recorded (received parameters by call
 * name, logs, tokens), and what the DAOs and shared preferences hold afterwards. setUp resets the
 * process, opens the database and points AppSettings.serverUrl at a newly started server, in that
 * order, before each test body runs. registered() writes the settings and authorization that most
 * workers need, pendingLog() queues one location log, and run() enqueues a single request and
 * returns its WorkInfo.
 */
package jp.valnerio.worker.api

import android.app.Application
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.beacon.db.BbSettingsDao
import app.beacon.db.BeaconDao
import app.beacon.db.BeaconStore
import app.beacon.db.GeoDao
import app.beacon.db.HolidayDao
import app.beacon.db.UserStatusDao
import app.config.AppSettings
import app.db.DatabaseHelper
import app.log.LibraryUtil
import app.log.SharedPrefsHelper
import beacon.AuthState
import jp.valnerio.worker.api.beacon.BeaconInputKeys
import jp.valnerio.worker.api.beacon.BeaconWorker
import jp.valnerio.worker.api.devicetoken.DeviceTokenInputKeys
import jp.valnerio.worker.api.devicetoken.DeviceTokenWorker
import jp.valnerio.worker.api.log.SendLogWorker
import jp.valnerio.worker.api.periodic.PeriodicWorker
import jp.valnerio.worker.api.userstatus.UserStatusOutputKeys
import jp.valnerio.worker.api.userstatus.UserStatusWorker
import jp.valnerio.worker.api.wildcardbeacon.WildcardBeaconInputKeys
import jp.valnerio.worker.api.wildcardbeacon.WildcardBeaconOutputKeys
import jp.valnerio.worker.api.wildcardbeacon.WildcardBeaconWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import sdkserver.SdkServer
import standin.ProcessStartApplication

/** The SDK's server calls, each worker run through WorkManager against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SdkWorkersTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The key the server accepts; tests that store "unknown-key" instead see SendLogWorker fail
     * and UserStatusWorker report "Invalid API key."
     */
    private val key = "YOUR_VALNERIO_API_KEY"
    private lateinit var server: SdkServer

    @Before
    fun setUp() {
        // A new process: the SDK's singletons are gone and the database is this test's own.
        ProcessStartApplication.newProcess(app)
        DatabaseHelper.initialize(app)
        server = SdkServer.start()
        // Set before any worker runs, so the requests the tests inspect through server.received,
        // logs and tokens go to this test's server.
        AppSettings.serverUrl = server.url()
    }

    @After
    fun tearDown() = server.stop()

    /** A device that the server registered as 1001, with [apiKey] stored and authorized. */
    private fun registered(apiKey: String = key) {
        BbSettingsDao.getInstance().updateSettings(userId = 1001L, apiKey = apiKey, agreementTimestamp = 1L)
        // Both the stored settings and the AUTHORIZED status are needed:
        // deviceTokenWaitsUntilTheKeyIsAuthorized writes only the settings, and its worker does
        // not finish.
        UserStatusDao.getInstance().updateUserStatus(authorized = AuthState.AUTHORIZED)
    }

    private fun run(worker: Class<out ListenableWorker>, vararg input: Pair<String, Any?>): WorkInfo {
        val request = OneTimeWorkRequest.Builder(worker).setInputData(workDataOf(*input)).build()
        val workManager = WorkManager.getInstance(app)
        // result.get() blocks until the enqueue itself is done; the tests then read the WorkInfo
        // at once and expect SUCCEEDED, FAILED or, when the worker did not finish, ENQUEUED.
        workManager.enqueue(request).result.get()
        return workManager.getWorkInfoById(request.id).get()
    }

    /**
     * Both times are in seconds, 60 in the past: with the clock at 1,000,000 ms, 1,000,000 / 1000
     * - 60 = 940.
     */
    private fun pendingLog() = BeaconStore.getInstance().insertLocationLog(35.68, 139.76, 0.0, 5f, 5f,
        System.currentTimeMillis() / 1000 - 60, System.currentTimeMillis() / 1000 - 60, "")

    @Test
    fun pendingLogsAreSentThenDeleted() {
        registered(apiKey = "unknown-key")
        pendingLog()
        // A refused key fails the send but keeps the log, and sendlogErrorCount rises from 0 to 1.
        assertEquals(WorkInfo.State.FAILED, run(SendLogWorker::class.java).state)
        assertEquals(1, BeaconStore.getInstance().queryLocationLogs(Long.MAX_VALUE, 10L).size) // kept for the next send
        assertEquals(1, UserStatusDao.getInstance().getUserStatus().sendlogErrorCount)

        BbSettingsDao.getInstance().updateSettings(apiKey = key)
        assertEquals(WorkInfo.State.SUCCEEDED, run(SendLogWorker::class.java).state)
        // single() also asserts that the server recorded just one upload, so the refused attempt
        // left nothing in server.logs.
        assertEquals(35.68, server.logs.single().getJSONArray("locations").getJSONObject(0).getDouble("lat"), 0.0)
        assertTrue(BeaconStore.getInstance().queryLocationLogs(Long.MAX_VALUE, 10L).isEmpty())
        // A successful send deletes the sent log and brings the error count back to 0.
        assertEquals(0, UserStatusDao.getInstance().getUserStatus().sendlogErrorCount)
    }

    @Test
    fun periodicTickSendsPendingLogs() {
        registered()
        pendingLog()
        // The periodic tick on its own, with an accepted key, uploads the pending log as one
        // location in one upload.
        assertEquals(WorkInfo.State.SUCCEEDED, run(PeriodicWorker::class.java).state)
        assertEquals(1, server.logs.single().getJSONArray("locations").length())
        assertTrue(BeaconStore.getInstance().queryLocationLogs(Long.MAX_VALUE, 10L).isEmpty())
    }

    @Test
    fun beaconListRefreshIsStored() {
        registered()
        assertEquals(WorkInfo.State.SUCCEEDED, run(BeaconWorker::class.java, BeaconInputKeys.FORCE_UPDATE.key to 1).state)
        // The first request carries range 0, because no range has been stored yet.
        assertEquals("0", server.received["get_monitoring_beacons"]!!["range"])
        val geo = GeoDao.getInstance()
        assertEquals(listOf("Entrance", "Checkout"), listOf(101L, 102L).map { geo.getBeacon(it)!!.name })
        // A beacon in several groups keeps them as one comma-joined string.
        assertEquals("11,12", geo.getBeacon(102L)!!.groupIds)
        assertEquals(listOf(201L, 202L), geo.getGeofences().map { it.id })
        assertTrue(HolidayDao.getInstance().hasHoliday("20250113"))
        assertEquals(300.0, UserStatusDao.getInstance().getUserStatus().locationDistanceThreshold, 0.0)
        // The same response also fills the holiday table, sets the distance threshold to 300 and
        // writes an update interval of 1800 to the location preferences.
        assertEquals(1800, SharedPrefsHelper.readInt(app, AppSettings.locationPrefName, AppSettings.updateIntervalKey))
        // The range that the server gave goes back with the next request.
        run(BeaconWorker::class.java, BeaconInputKeys.FORCE_UPDATE.key to 1)
        assertEquals("3", server.received["get_monitoring_beacons"]!!["range"])
    }

    @Test
    fun unlistedBeaconIsAskedForAndStored() {
        registered()
        // The model contains & and =, characters that a form-encoded request must escape, so the
        // finder check below shows that the value arrives intact.
        ShadowBuild.setModel("Tab & Pen=2")
        val uuid = "9E3C2B71-5D4A-4F60-8B1E-3A7C6D2F9B05"
        // The scan engine has cached the beacon it saw.
        BeaconDao.getInstance().save(0L, uuid, 7, 9, "AA:BB:CC:DD:EE:FF", -60, 35.6581, 139.7017, 0.0, 5f, 5f, 0L, 1.5f)
        val info = run(WildcardBeaconWorker::class.java, WildcardBeaconInputKeys.UUID.key to uuid,
            WildcardBeaconInputKeys.MAJOR.key to 7, WildcardBeaconInputKeys.MINOR.key to 9,
            WildcardBeaconInputKeys.RSSI.key to -60, WildcardBeaconInputKeys.ADDRESS.key to "AA:BB:CC:DD:EE:FF")
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        assertEquals(501L, info.outputData.getLong(WildcardBeaconOutputKeys.SUCCESS_BEACON_ID.key, 0L))
        assertEquals("-60", server.received["get_wildcard_beaconinfo"]!!["rssi"])
        assertEquals(LibraryUtil.getDeviceModel(), server.received["get_wildcard_beaconinfo"]!!["finder"])
        val beacon = GeoDao.getInstance().getWildcardBeacons().single()
        assertEquals(listOf(501L, "Event booth", 9, "12", 1), listOf(beacon.id, beacon.name, beacon.minor, beacon.groupIds, beacon.targetBeacon))
        assertEquals(501L, BeaconDao.getInstance().findByIdentity(uuid, 7, 9, "AA:BB:CC:DD:EE:FF")!!.beaconId)
        // A beacon that the catalog doesn't hold is refused.
        val unknown = run(WildcardBeaconWorker::class.java, WildcardBeaconInputKeys.UUID.key to uuid, WildcardBeaconInputKeys.MAJOR.key to 8)
        assertEquals(WorkInfo.State.FAILED, unknown.state)
        assertEquals("Unknown beacon.", unknown.outputData.getString(WildcardBeaconOutputKeys.FAILURE_REASON.key))
    }

    @Test
    fun statusPollWithAnUnknownKeyIsRefused() {
        registered(apiKey = "unknown-key")
        val refused = run(UserStatusWorker::class.java)
        assertEquals("Invalid API key.", refused.outputData.getString(UserStatusOutputKeys.FAILURE_REASON.key))
        // The refusal leaves userStatus at 0.
        assertEquals(0, UserStatusDao.getInstance().getUserStatus().userStatus)
    }

    @Test
    fun deviceTokenWaitsUntilTheKeyIsAuthorized() {
        BbSettingsDao.getInstance().updateSettings(userId = 1001L, apiKey = key, agreementTimestamp = 1L)
        // Settings alone, without AUTHORIZED, leave the work ENQUEUED and send no token to the
        // server.
        assertEquals(WorkInfo.State.ENQUEUED, run(DeviceTokenWorker::class.java, DeviceTokenInputKeys.TOKEN.key to "token-1").state)
        assertTrue(server.tokens.isEmpty())
    }
}
