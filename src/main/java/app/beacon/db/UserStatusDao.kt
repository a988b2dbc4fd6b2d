/*
 * Keeps one cached copy of the single-row UserStatus table in memory and writes changes through to
 * the database. getUserStatus loads that row on first use, inserting a default record when the
 * table is empty; later calls return the cached object without querying again. updateUserStatus
 * makes sure the cache is loaded, then puts only the supplied arguments into one ContentValues,
 * copies the same values onto the cached object, and updates the row by its _id inside a
 * transaction. Database work on both paths is serialized on the helper's lock, and the DAO itself
 * is reached through a lazily created singleton.
 */
package app.beacon.db

import android.content.ContentValues
import android.database.Cursor
import android.location.Location
import android.os.Build
import beacon.AuthState
import app.beacon.LocalUserStatus
import app.db.DatabaseHelper
import app.db.values.AppStateValues
import app.log.DebugLog

/**
 * The constructor is private, so getInstance in the companion object is the only way to obtain a
 * UserStatusDao.
 */
class UserStatusDao private constructor() {
    /**
     * The shared helper, whose lock is held around every query and update in this class so reads
     * and writes of the row do not interleave.
     */
    private val database = DatabaseHelper.getInstance()

    /**
     * Cached row, null until getUserStatus first fills it; getUserStatus returns this same object
     * afterwards and updateUserStatus mutates it in place, so callers holding the reference see
     * later updates.
     */
    private var userStatus: LocalUserStatus? = null

    /**
     * Reads the row the cursor is positioned on, looking each column up by name;
     * getColumnIndexOrThrow throws IllegalArgumentException when a column is missing from the
     * result.
     */
    private fun cursorToUserStatus(cursor: Cursor): LocalUserStatus {
        val rec_id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
        val last_lon = cursor.getDouble(cursor.getColumnIndexOrThrow("last_lon"))
        val last_lat = cursor.getDouble(cursor.getColumnIndexOrThrow("last_lat"))
        val last_alt = cursor.getDouble(cursor.getColumnIndexOrThrow("last_alt"))
        val last_accuracy = cursor.getFloat(cursor.getColumnIndexOrThrow("last_accuracy"))
        val last_location_time =
            cursor.getLong(cursor.getColumnIndexOrThrow("location_time"))
        val range_id = cursor.getInt(cursor.getColumnIndexOrThrow("range_id"))
        val beacon_update_lon = cursor.getDouble(cursor.getColumnIndexOrThrow("beacon_update_lon"))
        val beacon_update_lat = cursor.getDouble(cursor.getColumnIndexOrThrow("beacon_update_lat"))
        val last_location_request_time = cursor.getLong(cursor.getColumnIndexOrThrow("last_location_request_time"))
        val last_scan_start_time = cursor.getLong(cursor.getColumnIndexOrThrow("last_scan_start_time"))
        val last_check_exit_time = cursor.getLong(cursor.getColumnIndexOrThrow("last_check_exit_time"))
        val last_check_user_status_time = cursor.getLong(cursor.getColumnIndexOrThrow("last_check_user_status_time"))
        val last_beacon_list_update_time = cursor.getLong(cursor.getColumnIndexOrThrow("last_beacon_list_update_time"))
        val user_status = cursor.getInt(cursor.getColumnIndexOrThrow("user_status"))
        val apikey_authorized = cursor.getInt(cursor.getColumnIndexOrThrow("apikey_authorized"))
        val last_verticalAccuracy =
            cursor.getFloat(cursor.getColumnIndexOrThrow("last_verticalAccuracy"))
        val last_send_logs_time = cursor.getLong(cursor.getColumnIndexOrThrow("last_send_logs_time"))
        val location_distance_threshold =
            cursor.getDouble(cursor.getColumnIndexOrThrow("location_distance_threshold"))
        val mask_beacon_id = cursor.getInt(cursor.getColumnIndexOrThrow("mask_beacon_id"))
        val mask_rssi = cursor.getInt(cursor.getColumnIndexOrThrow("mask_rssi"))
        val location_digits =
            cursor.getInt(cursor.getColumnIndexOrThrow("location_digits"))
        val attribute_params =
            cursor.getString(cursor.getColumnIndexOrThrow("attribute_params"))
        // Flags are stored as integers, and only exactly 1 reads as true; 0 or any other number
        // gives false.
        val updating_beaconlist = cursor.getInt(cursor.getColumnIndexOrThrow("updating_beaconlist")) == 1
        val last_sdk_version = cursor.getString(cursor.getColumnIndexOrThrow("last_sdk_version"))
        val last_geofence_start_time = cursor.getLong(cursor.getColumnIndexOrThrow("last_geofence_start_time"))
        val sendlog_error_count = cursor.getInt(cursor.getColumnIndexOrThrow("sendlog_error_count"))
        val appset_id = cursor.getString(cursor.getColumnIndexOrThrow("appset_id"))
        val changed_extra = cursor.getInt(cursor.getColumnIndexOrThrow("changed_extra")) == 1

        // Arguments are positional, so their order has to match the LocalUserStatus constructor; a
        // new column must be inserted at the matching position.
        return LocalUserStatus(
            rec_id,
            last_lon,
            last_lat,
            last_alt,
            last_accuracy.toFloat(),
            last_location_time,
            range_id,
            beacon_update_lon,
            beacon_update_lat,
            last_location_request_time,
            last_scan_start_time,
            last_check_exit_time,
            last_check_user_status_time,
            last_beacon_list_update_time,
            user_status,
            apikey_authorized,
            last_verticalAccuracy.toFloat(),
            last_send_logs_time,
            location_distance_threshold,
            mask_beacon_id,
            mask_rssi,
            location_digits,
            attribute_params,
            updating_beaconlist,
            last_sdk_version,
            last_geofence_start_time,
            sendlog_error_count,
            appset_id,
            changed_extra
        )
    }

    /**
     * Fills the cache on the first call, either by mapping the existing row or by creating and
     * inserting a default one, then returns the cached object on every call.
     */
    fun getUserStatus(): LocalUserStatus {
        if (userStatus == null) {
            synchronized(database.lock) {
                val db = database.writableDatabase
                // LIMIT 1 means only the first row is ever read, and updateUserStatus later
                // targets that row's _id.
                val cursor = db.rawQuery("SELECT * from UserStatus limit 1", null)
                val count = cursor.count;
                DebugLog.logger.debug("UserStatusDao", "getUserStatus count=${cursor.count}")
                try {
                    if (count > 0) {
                        // A new cursor sits before the first row, so it has to be moved before
                        // columns can be read.
                        cursor.moveToFirst()
                        userStatus = cursorToUserStatus(cursor)
                    } else {
                        // No row yet: store a default status record
                        userStatus = LocalUserStatus()
                        // insertOrThrow throws on a failed insert instead of returning -1, so a
                        // failure reaches the catch below and is logged.
                        db.insertOrThrow("UserStatus", null, AppStateValues.toContentValues(userStatus!!))
                    }
                } catch (e: Exception) {
                    DebugLog.logger.debug("UserStatusDao", "exception: $e")
                }
                // The cursor and database are closed after the try/catch, so this runs for both
                // branches and for a logged exception.
                cursor.close()
                db.close()
            }
        }
        return userStatus!!
    }

    /**
     * Delegates to getUserStatus, which returns early once the cache is filled, so this reads the
     * table only while nothing is cached yet.
     */
    fun refreshUserStatus() {
        getUserStatus()
    }

    /**
     * Every parameter defaults to null, meaning leave that field unchanged; each non-null argument
     * adds its columns to a single UPDATE and is mirrored onto the cached object. For example,
     * updateUserStatus(status = 2, lastScanStartTime = t) writes user_status = 2 and
     * last_scan_start_time = t and leaves the other columns as they are.
     */
    fun updateUserStatus(
        locationDistanceThreshold: Double? = null,
        maskBeaconId: Int? = null,
        maskRssi: Int? = null,
        locationDigits: Int? = null,
        attributeParams: String? = null,
        status: Int? = null,
        lastCheckUserStatusTime: Long? = null,
        lastGeofenceStartTime: Long? = null,
        location: Location? = null,
        lastLocationRequestTime: Long? = null,
        authorized: AuthState? = null,
        lastSdkVersion: String? = null,
        beaconUpdateLongitude: Double? = null,
        beaconUpdateLatitude: Double? = null,
        lastBeaconListUpdateTime: Long? = null,
        sendlogErrorCount: Int? = null,
        lastSendLogTime: Long? = null,
        lastScanStartTime: Long? = null,
        appsetId: String? = null,
        changedExtra: Boolean? = null
    ) {
        // The cache is loaded first because the UPDATE below takes its WHERE value from the cached
        // recordId.
        if (userStatus == null) {
            getUserStatus()
        }
        synchronized(database.lock) {
            val db = database.writableDatabase
            // Either the update commits as a whole or, when an exception skips
            // setTransactionSuccessful, endTransaction rolls it back.
            db.beginTransaction()
            try {
                val values = ContentValues()
                // The threshold is applied only when strictly positive; 0.0 or a negative value is
                // ignored like null.
                if (locationDistanceThreshold != null && locationDistanceThreshold > 0) {
                    values.put("location_distance_threshold", locationDistanceThreshold)
                    userStatus?.locationDistanceThreshold = locationDistanceThreshold!!
                }
                if (maskBeaconId != null) {
                    values.put("mask_beacon_id", maskBeaconId)
                    userStatus?.maskBeaconId = maskBeaconId!!
                }
                if (maskRssi != null) {
                    values.put("mask_rssi", maskRssi)
                    userStatus?.maskRssi = maskRssi!!
                }
                if (locationDigits != null) {
                    values.put("location_digits", locationDigits)
                    userStatus?.locationDigits = locationDigits!!
                }
                if (attributeParams != null) {
                    values.put("attribute_params", attributeParams)
                    userStatus?.attributeParams = attributeParams!!
                }
                if (status != null) {
                    values.put("user_status", status)
                    userStatus?.userStatus = status!!
                }
                if (lastCheckUserStatusTime != null) {
                    values.put("last_check_user_status_time", lastCheckUserStatusTime)
                    userStatus?.lastCheckUserStatusTime = lastCheckUserStatusTime!!
                }
                if (lastGeofenceStartTime != null) {
                    values.put("last_geofence_start_time", lastGeofenceStartTime)
                    userStatus?.lastGeofenceStartTime = lastGeofenceStartTime
                }
                // One Location fills longitude, latitude, altitude, accuracy and fix time, plus
                // the vertical accuracy set below.
                if (location != null) {
                    values.put("last_lon", location.longitude)
                    values.put("last_lat", location.latitude)
                    values.put("last_alt", location.altitude)
                    values.put("last_accuracy", location.accuracy)
                    values.put("location_time", location.time)
                    userStatus?.lastLon = location.longitude
                    userStatus?.lastLat = location.latitude
                    userStatus?.lastAlt = location.altitude
                    userStatus?.lastAccuracy = location.accuracy
                    userStatus?.locationTime = location.time
                    // Location.verticalAccuracyMeters exists only from API 26, so older devices
                    // store -1.0f in its place.
                    if (Build.VERSION.SDK_INT >= 26) {
                        values.put("last_verticalAccuracy", location.verticalAccuracyMeters)
                        userStatus?.lastVerticalAccuracy = location.verticalAccuracyMeters
                    } else {
                        values.put("last_verticalAccuracy", -1.0f)
                        userStatus?.lastVerticalAccuracy = -1.0f
                    }
                }
                if (lastLocationRequestTime != null) {
                    values.put("last_location_request_time", lastLocationRequestTime)
                    userStatus?.lastLocationRequestTime = lastLocationRequestTime!!
                }
                if (authorized != null) {
                    // The AuthState is stored through its integer value, the same form
                    // cursorToUserStatus reads back with getInt.
                    values.put("apikey_authorized", authorized.value)
                    userStatus?.apikeyAuthorized = authorized.value
                }
                if (lastSdkVersion != null) {
                    values.put("last_sdk_version", lastSdkVersion)
                    userStatus?.lastSdkVersion = lastSdkVersion
                }
                if (beaconUpdateLongitude != null) {
                    values.put("beacon_update_lon", beaconUpdateLongitude)
                    userStatus?.beaconUpdateLon = beaconUpdateLongitude!!
                }
                if (beaconUpdateLatitude != null) {
                    values.put("beacon_update_lat", beaconUpdateLatitude)
                    userStatus?.beaconUpdateLat = beaconUpdateLatitude!!
                }
                if (lastBeaconListUpdateTime != null) {
                    values.put("last_beacon_list_update_time", lastBeaconListUpdateTime)
                    userStatus?.lastBeaconListUpdateTime = lastBeaconListUpdateTime!!
                }
                if (sendlogErrorCount != null) {
                    values.put("sendlog_error_count", sendlogErrorCount)
                    userStatus?.sendlogErrorCount = sendlogErrorCount!!
                }
                if (lastSendLogTime != null) {
                    values.put("last_send_logs_time", lastSendLogTime)
                    userStatus?.lastSendLogsTime = lastSendLogTime!!
                }
                if (lastScanStartTime != null) {
                    values.put("last_scan_start_time", lastScanStartTime)
                    userStatus?.lastScanStartTime = lastScanStartTime!!
                }
                if (appsetId != null) {
                    values.put("appset_id", appsetId)
                    userStatus?.appsetId = appsetId!!
                }
                if (changedExtra != null) {
                    // Android's SQLite layer stores a Boolean as 1 or 0, which matches the == 1
                    // check used when the row is read back.
                    values.put("changed_extra", changedExtra)
                    userStatus?.changedExtra = changedExtra!!
                }

                // The row is matched by the cached recordId, and the logged count is the number of
                // rows changed, 0 when no row has that id. When no argument was supplied, values
                // is empty and SQLiteDatabase.update throws IllegalArgumentException, so the
                // finally block ends the transaction without committing.
                val count = db.update(
                    "UserStatus",
                    values,
                    "_id = ?",
                    arrayOf(userStatus!!.recordId.toString())
                )
                DebugLog.logger.debug("UserStatusDao", "values:" + values.toString())
                DebugLog.logger.debug("UserStatusDao", "Update count:$count")
                // Must come after the update and before endTransaction, or the transaction ends
                // without committing.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // Runs after the transaction has ended and still inside the lock, so no other locked
            // caller uses the database while it closes.
            db.close()
        }
    }
    companion object {
        /**
         * Holds the single instance once getInstance creates it.
         */
        private var instance: UserStatusDao? = null
        /**
         * Returns the existing instance without locking; otherwise it checks again inside
         * synchronized so that two threads making the first call at the same time still create
         * only one UserStatusDao.
         */
        fun getInstance(): UserStatusDao {
            return instance ?: synchronized(this) {
                instance ?: UserStatusDao().also { instance = it }
            }
        }
    }
}
