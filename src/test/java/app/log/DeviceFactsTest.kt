/*
 * Tests device facts that the SDK reports: the location permission level, the notification channel
 * status and the advertising id under Robolectric's shadows. It also tests iBeacon parsing from
 * raw advertisement bytes and the matching of a signal strength against a proximity setting.
 * Permissions are granted and denied in turn on the same shadow, so each check depends on the ones
 * before it.
 */
package app.log

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.NotificationChannel
import android.app.NotificationManager
import app.config.AppSettings
import beacon.LocationPermission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceFactsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun permissionNotificationAndAdIdFactsForTheApi() {
        val shadow = shadowOf(app)
        assertEquals(LocationPermission.NOT, PermissionUtil.getLocationPermissionStatus(app))
        shadow.grantPermissions(ACCESS_BACKGROUND_LOCATION) // background without fine counts as none
        assertEquals(LocationPermission.NOT, PermissionUtil.getLocationPermissionStatus(app))
        shadow.grantPermissions(ACCESS_FINE_LOCATION)
        // Fine together with background location gives ALWAYS.
        assertEquals(LocationPermission.ALWAYS, PermissionUtil.getLocationPermissionStatus(app))
        shadow.denyPermissions(ACCESS_BACKGROUND_LOCATION)
        // Once background location is taken away, fine alone gives a different status, with the
        // permission code 2.
        assertEquals(2, PermissionUtil.getLocationPermissionStatus(app).permission)

        val manager = app.getSystemService(NotificationManager::class.java)!!
        assertEquals(0, LibraryUtil.getNotificationChannelStatus(app, AppSettings.systemsChannelId)) // no channel yet
        manager.createNotificationChannel(NotificationChannel(AppSettings.systemsChannelId, "system", NotificationManager.IMPORTANCE_DEFAULT))
        // Once the channel exists with default importance, the status becomes 1.
        assertEquals(1, LibraryUtil.getNotificationChannelStatus(app, AppSettings.systemsChannelId))
        manager.createNotificationChannel(NotificationChannel("muted", "muted", NotificationManager.IMPORTANCE_NONE))
        // A channel with IMPORTANCE_NONE counts as disabled.
        assertFalse(LibraryUtil.isNotificationEnabled(app, "muted"))
        assertEquals("", LibraryUtil.getAdvertisingId(app)) // no id to be had here
    }

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun iBeaconAdvertisementIsParsedAndMatchedByProximity() {
        val uuid = bytes(0xE2, 0xC5, 0x6D, 0xB5, 0xDF, 0xFB, 0x48, 0xD2, 0xB0, 0x60, 0xD0, 0xF5, 0xA7, 0x10, 0x96, 0xE0)
        // The flags structure is 02 01 06. Next comes a 0x1A-byte manufacturer structure (type
        // 0xFF, company id 0x004C, then 02 15), then the 16-byte uuid, major 0x80 0x01, minor 0x00
        // 0x2A, tx power 0xC5 and four padding bytes.
        val record = bytes(0x02, 0x01, 0x06, 0x1A, 0xFF, 0x4C, 0x00, 0x02, 0x15) + uuid + bytes(0x80, 0x01, 0x00, 0x2A, 0xC5) + ByteArray(4)
        val data = LibraryUtil.extractIBeaconData(record)!!
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", LibraryUtil.getUuid(data))
        // The major is read big-endian and unsigned: 0x8001 is 32769, not a negative number.
        assertEquals(32769, LibraryUtil.getMajor(data))
        // Minor 0x002A is 42.
        assertEquals(42, LibraryUtil.getMinor(data))
        // another maker's data of the same length is no iBeacon
        assertNull(LibraryUtil.extractIBeaconData(bytes(0x02, 0x01, 0x06, 0x1A, 0xFF, 0x06, 0x00, 0x01, 0x09) + ByteArray(26)))
        // a structure of 128 bytes or more is skipped whole (its length byte is no negative number)
        val long = bytes(0x85, 0x09) + ByteArray(0x84)
        // The record without its first three flag bytes follows the long structure, so the parser
        // has to step over all 134 bytes to reach the iBeacon data.
        assertEquals(32769, LibraryUtil.getMajor(LibraryUtil.extractIBeaconData(long + record.copyOfRange(3, record.size))!!))

        // txPower -59: rssi -59 is 1 m (near), -40 is 0.11 m (immediate), -90 is 35 m (far)
        assertFalse(LibraryUtil.isProximityMatch(AppSettings.proximityImmediate, -59, -59))
        assertEquals(listOf(true, true, true, true), listOf(LibraryUtil.isProximityMatch(AppSettings.proximityImmediate, -40, -59),
            LibraryUtil.isProximityMatch(AppSettings.proximityNear, -59, -59), LibraryUtil.isProximityMatch(AppSettings.proximityFar, -90, -59),
            LibraryUtil.isProximityMatch(AppSettings.proximityUnknown, -90, -59)))
        // Near does not match the 35 m reading.
        assertFalse(LibraryUtil.isProximityMatch(AppSettings.proximityNear, -90, -59))
        assertFalse(LibraryUtil.isProximityMatch(7, -40, -59)) // an unknown proximity code never matches
    }
}
