/*
 * Tests the SDK's on-device store across simulated process restarts: the settings, server config
 * and user status records, the beacon, geofence and holiday catalog, the log tables and the JSON
 * built from them, and the one-time copy of a legacy Realm file. restart drops the singletons and
 * their caches but keeps the database file. setUp calls it so that each test begins with fresh
 * singletons. Tests write through the DAOs, often restart, then read back, so the values checked
 * are ones that reached the file.
 */
package app.beacon.db

import android.app.Application
import android.location.Location
import app.config.AppSettings
import app.db.DatabaseHelper
import app.log.LibraryUtil
import app.log.RealmMigration
import beacon.AuthState
import beacon.BeaconActionType
import beacon.BeaconEvent
import beacon.BeaconTargetType
import jp.valnerio.worker.api.Content
import jp.valnerio.worker.api.Group
import jp.valnerio.worker.api.Usergroup
import jp.valnerio.worker.api.beacon.Beacon
import jp.valnerio.worker.api.beacon.Geofence
import jp.valnerio.worker.api.apikey.ResponseData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import standin.ProcessStartApplication
import java.io.File

@RunWith(RobolectricTestRunner::class)
// the SDK alone, in a process whose Application is a plain one (the app's start is AppShellTest's)
@Config(application = Application::class)
class SdkStoreTest {
    /**
     * The Robolectric application serves as the context for the database, the files directory and
     * the migration.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    /** A new process: the singletons and their caches are gone, the database file stays. */
    private fun restart() {
        ProcessStartApplication.newProcess(app)
        // The database is initialized again after newProcess so that the new process's DAOs reach
        // the file that was left in place.
        DatabaseHelper.initialize(app)
    }

    @Before
    fun setUp() = restart()

    @Test
    fun settingsConfigAndStatusSurviveRestart() {
        // All four fields are set here, and the second call, with an empty key, must leave the key
        // as key-1.
        BbSettingsDao.getInstance().updateSettings(apiKey = "key-1", userId = 42L, agreementTimestamp = 1_700_000_000L, extra1 = "e1")
        BbSettingsDao.getInstance().updateSettings(apiKey = "") // an empty key is ignored
        // The checks after the restart show that the values 60_000, 30_000 and 100 end up as the
        // location interval, the fastest interval and the priority.
        SdkConfigDao.getInstance().updateFromApiKeyResponse(ResponseData(7L, 1, 0, 5, 20, 1, 0.5, 2.5, 0, 0, 0, 0, 0, 1, 0, 1,
            60_000L, 0, 0, 0, 0, 0.0, 500, 1, 2, 100, 60_000L, 30_000L, 30L, 0L, 1))
        val fix = Location("gps").apply { latitude = 35.68; longitude = 139.76; accuracy = 12f; time = 1_700_000_000_000L }
        // The fix's coordinates and time, the authorization state and the set id are all read back
        // after the restart.
        UserStatusDao.getInstance().updateUserStatus(location = fix, authorized = AuthState.AUTHORIZED, appsetId = "set-1",
            changedExtra = true, locationDistanceThreshold = -1.0)

        // Reading after a restart shows that the values came from the file and not from a cache
        // held by a singleton.
        restart()
        val settings = BbSettingsDao.getInstance().getBbSettings()
        assertEquals(listOf("key-1", 42L, 1_700_000_000L, "e1"), listOf(settings.apiKey, settings.userId, settings.agreementTimeStamp, settings.extra1))
        val config = SdkConfigDao.getInstance().getSdkConfig()
        assertTrue(config.isSecurityMode && config.isAgreementNotRequired && config.isDisableBehaviorLog && config.isDisableUnlistedBeaconInquiries)
        assertEquals(300, config.locationLogInterval) // 0 from the server falls back to 300
        assertEquals(listOf(60_000L, 30_000L, 100L), listOf(config.locationIntervalMillis, config.locationFastestIntervalMillis, config.locationPriority.toLong()))
        val status = UserStatusDao.getInstance().getUserStatus()
        assertEquals(listOf(35.68, 139.76, 1_700_000_000_000L), listOf(status.lastLat, status.lastLon, status.locationTime))
        assertEquals(AuthState.AUTHORIZED.status, status.apikeyAuthorized)
        assertEquals("set-1", status.appsetId)
        assertTrue(status.changedExtra && status.needsSendLogs)
        assertEquals(185.4, status.locationDistanceThreshold, 0.0) // a negative threshold is not stored
    }

    /**
     * Builds a beacon whose major is always 1 and minor 2 at longitude 139.0. Only the id, uuid,
     * address, latitude and group ids vary, so findBeacon has several candidates to choose from.
     */
    private fun beacon(id: Long, uuid: String, address: String, lat: Double, groups: String) = Beacon.fromJson(JSONObject(
        """{"beacon_id":$id,"name":"b$id","uuid":"$uuid","major":1,"minor":2,"address":"$address","wildcard_id":0,"priority":0,
           "is_targetbeacon":1,"longitude":139.0,"latitude":$lat,"altitude":0,"proximity":2,"horizontal_accuracy":0,"is_popup_ng":0,
           "groups":"$groups","is_variable":0,"attributes":{"building_name":"hall"}}"""))!!

    @Test
    fun catalogIsStoredAndLookedUp() {
        // Holidays are stored as yyyyMMdd strings, and replaceAll sets the whole list.
        HolidayDao.getInstance().replaceAll(listOf("20250101", "20250113"))
        val geo = GeoDao.getInstance()
        // Content 5 carries one send setting. User group 3 and beacon group 10 both link to it
        // through content_ids "5", and group 10 links user group 3 through usergroup_ids "3".
        geo.saveContents(listOf(Content.fromJson(JSONObject("""{"content_id":5,"content_title":"Sale","content_popup_event":1,
            "content_settings":[{"contentsendsetting_id":9,"popup_day":"Mon","popup_start_time":"09:00","popup_end_time":"18:00"}]}"""))!!))
        geo.saveUserGroups(listOf(Usergroup.fromJson(JSONObject("""{"usergroup_id":3,"name":"members","group_id":10,"content_ids":"5"}"""))!!))
        geo.saveBeaconGroups(listOf(
            Group.fromJson(JSONObject("""{"group_id":10,"name":"shop","group_type":2,"content_ids":"5","usergroup_ids":"3"}"""))!!,
            Group.fromJson(JSONObject("""{"group_id":0,"name":"no id"}"""))!!)) // a group without an id is skipped
        geo.saveGeofences(listOf(Geofence.fromJson(JSONObject("""{"geofence_id":7,"name":"station","latitude":35.0,"longitude":139.0,"radius":150,"groups":"10"}"""))!!))
        val uuid = "e2c56db5dffb48d2b060d0f5a71096e0"
        // The three beacons share uuid, major and minor. Beacon 1 has no address and latitude
        // 35.0. Beacon 2 has address …:01 and latitude 36.0. Beacon 3 has address …:FF, latitude
        // 35.0 and no groups.
        geo.saveBeacons(listOf(beacon(1, uuid, "", 35.0, "10"), beacon(2, uuid, "AA:BB:CC:DD:EE:01", 36.0, "10"), beacon(3, uuid, "AA:BB:CC:DD:EE:FF", 35.0, "")))

        assertTrue(HolidayDao.getInstance().hasHoliday("20250113"))
        assertFalse(HolidayDao.getInstance().hasHoliday("20250114"))
        assertEquals(3, geo.countBeacons())
        val normalized = LibraryUtil.normalizeUuid(uuid)
        // no usable address: the candidate nearest to the position wins
        val near = geo.findBeacon(normalized, 1, 2, AppSettings.defaultAddress, 35.9, 139.0)!!
        // Beacon 2 at latitude 36.0 is 0.1 from 35.9, while beacons 1 and 3 at 35.0 are 0.9 away,
        // so beacon 2 is chosen.
        assertEquals(2L, near.id)
        // The beacon's group comes back resolved, with its content, that content's send setting
        // and its user group nested inside it.
        val group = near.groups.single()
        assertEquals(listOf("shop", "Sale", "Mon", "members"),
            listOf(group.name, group.contents.single().contentTitle, group.contents.single().sendSettings.single().popupDay, group.userGroups.single().groupName))
        // A matching address picks beacon 3, even though beacon 2 is nearer to the position.
        assertEquals(3L, geo.findBeacon(normalized, 1, 2, "AA:BB:CC:DD:EE:FF", 35.9, 139.0)!!.id)
        // No stored beacon has major 9 and minor 9, so the lookup gives null.
        assertNull(geo.findBeacon(normalized, 9, 9, AppSettings.defaultAddress, 35.9, 139.0))
        // the next sync sends the same beacon as before: it stays as it is, detected
        geo.touchBeacon(1L)
        geo.saveBeacons(listOf(beacon(1, uuid, "", 35.0, "10")))
        // The detection mark set by touchBeacon survives the second saveBeacons.
        assertNotNull(geo.getBeacon(1L)!!.lastDetected)
        assertEquals(listOf(7L), geo.getGeofences().map { it.id })
        assertEquals(150.0, geo.getGeofences().single().radius, 0.0)

        // clearAll empties both the beacon table and the geofence table.
        geo.clearAll()
        assertEquals(0, geo.countBeacons())
        assertTrue(geo.getGeofences().isEmpty())
    }

    @Test
    fun logsAreRecordedPrunedAndTurnedIntoUploadJson() {
        val store = BeaconStore.getInstance()
        // Three enter logs are written for beacon 7 at times 100, 101 and 102.
        for (t in 100L..102L) {
            store.insertGeofenceBeaconLog(BeaconTargetType.TARGET_BEACON, BeaconEvent.ENTER, t, 7L, 1, 35.0, 139.0, 0.0, 5f, 3f, 60L, "10")
        }
        // An exit log at time 103 is written with a raw uuid and no beacon id or location.
        store.insertBeaconLogWithUuid(BeaconTargetType.NOT_TARGET_BEACON, BeaconEvent.EXIT, 103L, "UUID-1", 1, 2, "", null, null, null, null, null, 0L, -70, 1.5f)
        // This is in seconds, like the other log times, and the contents query below uses it as
        // its bound.
        val now = System.currentTimeMillis() / 1000
        store.insertContentsLog(BeaconActionType.PUSH, 5L, 7L, 10L, 3L, now, 35.0, 139.0, 0.0, 5f, 3f, 60L)
        store.insertContentsLog(BeaconActionType.PUSH, 5L, 7L, 10L, 3L, now, 35.0, 139.0, 0.0, 5f, 3f, 60L) // a duplicate within a minute
        // The location log is written with times 200 and 201; the JSON's date comes from the first
        // of them.
        store.insertLocationLog(35.0, 139.0, 10.0, 5f, 3f, 200L, 201L, "")

        // With a bound of 1000 and a limit of 3, the four rows at 100 to 103 come back newest
        // first as 103, 102 and 101.
        val kept = store.queryBeaconLogsPruned(1_000L, 3L) // the oldest row goes
        assertEquals(listOf(103L, 102L, 101L), kept.map { it.dateTime })
        // Only three rows remain even with a limit of 10, so the pruning query also deleted row
        // 100 from the store.
        assertEquals(3, store.queryBeaconLogs(1_000L, 10L).size)
        val beacons = LibraryUtil.toBeaconLogsJson(kept)
        // a row logged without a location sends none
        assertEquals(listOf("UUID-1", 1, false, false), beacons.getJSONObject(0).let { listOf(it.getString("uuid"), it.getInt("major"), it.has("beacon_id"), it.has("lat")) })
        // The second row is the one at 102: beacon 7, with the notified value of 1 and the lag of
        // 60 it was logged with.
        assertEquals(listOf(7L, 1, 60L), beacons.getJSONObject(1).let { listOf(it.getLong("beacon_id"), it.getLong("notified"), it.getLong("lag")) })
        // Of the two identical contents logs, only one is stored.
        val contents = LibraryUtil.toContextLogsJson(store.queryContentsLogsPruned(now, 10L))
        assertEquals(1, contents.length())
        assertEquals(5L, contents.getJSONObject(0).getLong("content_id"))
        assertEquals(200L, LibraryUtil.toLocationLogsJson(store.queryLocationLogsPruned(1_000L, 10L)).getJSONObject(0).getLong("date"))
        // After this delete, nothing before 1000 remains, which includes the row at 200.
        store.deleteLocationLogsBefore(1_000L)
        assertTrue(store.queryLocationLogs(1_000L, 10L).isEmpty())
    }

    /** A legacy Realm file: headers of four 0x41 bytes, the key's record, two reference arrays and two timestamps. */
    private fun realmFile(apiKey: String): File {
        // header writes the four 0x41 bytes followed by a flag byte at at+4. le writes the n low
        // bytes of v least significant first. The key is copied from offset 24. The reference
        // arrays at 48 and 64 point at offsets 16, 40, 80 and 96. The values at 88 and 104 come
        // back, after migration, as the agreement timestamp and the user id.
        val b = ByteArray(128)
        fun header(at: Int, flags: Int) { for (i in 0..3) b[at + i] = 0x41; b[at + 4] = flags.toByte() }
        fun le(at: Int, v: Long, n: Int) { for (i in 0 until n) b[at + i] = (v shr (8 * i)).toByte() }
        header(16, 0); apiKey.toByteArray().copyInto(b, 24)
        header(40, 0x45); le(48, 16, 2)
        header(56, 0x45); le(64, 40, 2); le(66, 80, 2); le(68, 96, 2)
        header(80, 7); le(88, 1_600_000_000_000L, 8)
        header(96, 7); le(104, 123_456L, 8)
        // The migration looks for the file under this name in the app's files directory.
        return File(app.filesDir, "library.bb_db").apply { writeBytes(b) }
    }

    @Test
    fun legacyRealmDataIsMigrated() {
        val file = realmFile("key-legacy")
        assertFalse(RealmMigration.migrate(app, "other-key")) // not this app's key: nothing is copied
        assertTrue(file.exists())
        // A refused migration also leaves the migrated flag unset.
        assertFalse(BbSettingsDao.getInstance().getBbSettings().isRealmDataMigrated)

        // With the matching key, migrate reports success and deletes the legacy file.
        assertTrue(RealmMigration.migrate(app, "key-legacy"))
        assertFalse(file.exists())
        restart()
        val settings = BbSettingsDao.getInstance().getBbSettings()
        // Both values from the file, and the migrated flag, are read back after a restart, so they
        // were written to the database.
        assertEquals(listOf(123_456L, 1_600_000_000_000L, true), listOf(settings.userId, settings.agreementTimeStamp, settings.isRealmDataMigrated))
        assertEquals(AuthState.AUTHORIZED.status, UserStatusDao.getInstance().getUserStatus().apikeyAuthorized)
    }
}
