/*
 * Keeps one in-memory copy of the SDK configuration row, read lazily from the SdkConfig table on
 * first use and inserted with defaults when the table is empty. The two update methods load that
 * copy if needed, then overwrite its fields from a server response and write the whole row back by
 * _id inside a transaction. All database work runs under the helper's lock, and each method closes
 * the database handle it opened. getSdkConfig hands out the cached object itself, so the field
 * changes the update methods make show up through any reference callers already hold.
 */
package app.beacon.db

import android.database.Cursor
import app.beacon.LocalSdkConfigData
import app.db.DatabaseHelper
import app.db.values.SettingsValues
import app.log.DebugLog
import jp.valnerio.worker.api.apikey.ResponseData

/**
 * The constructor is private, so instances come only from getInstance.
 */
class SdkConfigDao private constructor() {
    private val dbHelper: DatabaseHelper = DatabaseHelper.getInstance()
    /**
     * Stays null until the first load; nothing in this class sets it back to null, so after that
     * every read is served from memory and the table is not queried again.
     */
    private var cachedConfig: LocalSdkConfigData? = null

    /**
     * Reads the row the cursor is on. Each flag column counts as true only when it holds exactly
     * 1, so a stored 2 maps to false. The arguments are positional, so their order must follow the
     * LocalSdkConfigData constructor. A missing column makes getColumnIndexOrThrow throw.
     */
    private fun mapCursor(cursor: Cursor): LocalSdkConfigData {
        return LocalSdkConfigData(
            cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
            cursor.getInt(cursor.getColumnIndexOrThrow("is_security_mode")) == 1,
            cursor.getInt(cursor.getColumnIndexOrThrow("is_detect_shared_beacon")) == 1,
            cursor.getInt(cursor.getColumnIndexOrThrow("is_terms_agreed")) == 1,
            cursor.getInt(cursor.getColumnIndexOrThrow("is_agreement_not_required")) == 1,
            cursor.getInt(cursor.getColumnIndexOrThrow("disable_behavior_log")) == 1,
            cursor.getInt(cursor.getColumnIndexOrThrow("scan_duration")),
            cursor.getInt(cursor.getColumnIndexOrThrow("scan_interval")),
            cursor.getInt(cursor.getColumnIndexOrThrow("geofence_duration")),
            cursor.getInt(cursor.getColumnIndexOrThrow("geofence_interval")),
            cursor.getInt(cursor.getColumnIndexOrThrow("locationlog_interval")),
            cursor.getDouble(cursor.getColumnIndexOrThrow("correct_imm")),
            cursor.getDouble(cursor.getColumnIndexOrThrow("correct_near")),
            cursor.getLong(cursor.getColumnIndexOrThrow("scan_by_distance_interval")),
            cursor.getInt(cursor.getColumnIndexOrThrow("get_status_interval")),
            cursor.getInt(cursor.getColumnIndexOrThrow("disable_realtime_sendlogs")) == 1,
            cursor.getInt(cursor.getColumnIndexOrThrow("max_number_of_logs")),
            cursor.getInt(cursor.getColumnIndexOrThrow("disable_location_on_exitlog")) == 1,
            cursor.getInt(cursor.getColumnIndexOrThrow("ble_scan_mode")),
            cursor.getInt(cursor.getColumnIndexOrThrow("location_priority")),
            cursor.getLong(cursor.getColumnIndexOrThrow("location_interval_millis")),
            cursor.getLong(cursor.getColumnIndexOrThrow("location_fastest_interval_millis")),
            cursor.getLong(cursor.getColumnIndexOrThrow("send_logs_interval")),
            cursor.getLong(cursor.getColumnIndexOrThrow("update_beacons_interval")),
            cursor.getInt(cursor.getColumnIndexOrThrow("disable_unlisted_beacon_inquiries")) == 1
        )
    }

    /**
     * Returns the cached configuration. On a call that finds the cache null, it reads at most one
     * row or stores a default row when there is none.
     */
    fun getSdkConfig(): LocalSdkConfigData {
        if (cachedConfig == null) {
            synchronized(dbHelper.lock) {
                val db = dbHelper.writableDatabase
                // The LIMIT 1 means only the first row is used if the table ever holds more than
                // one.
                val cursor = db.rawQuery("SELECT * from SdkConfig limit 1", null)

                DebugLog.logger.debug("SdkConfigDao", "getSdkConfig count=${cursor.count}")

                // Exceptions from mapping or inserting are logged and not rethrown. If mapCursor
                // throws, the cache stays null and the return below throws a NullPointerException.
                try {
                    if (cursor.count > 0) {
                        cursor.moveToFirst()
                        cachedConfig = mapCursor(cursor)
                    } else {
                        // No stored row yet: store one with the default settings
                        val newConfig = LocalSdkConfigData()
                        // The cache is set before the insert, so the defaults are still returned
                        // if the insert throws. Because the cache is then non-null, later calls do
                        // not try the insert again.
                        cachedConfig = newConfig
                        db.insertOrThrow("SdkConfig", null, SettingsValues.toContentValues(newConfig))
                    }
                } catch (e: Exception) {
                    DebugLog.logger.debug("SdkConfigDao", "exception: $e")
                }
                cursor.close()
                db.close()
            }
        }
        // Reached with a null cache only when loading failed before the cache was assigned.
        return cachedConfig!!
    }

    /**
     * Copies the settings from an API-key response onto the cached configuration and saves it. It
     * calls getSdkConfig first so that a row id and the other cached values exist before anything
     * is overwritten.
     */
    fun updateFromApiKeyResponse(data: ResponseData) {
        if (cachedConfig == null) {
            getSdkConfig()
        }

        synchronized(dbHelper.lock) {
            val db = dbHelper.writableDatabase
            db.beginTransaction()
            try {
                // The response carries flags as integers, and only 1 turns a flag on.
                cachedConfig?.apply {
                    isDetectSharedBeacon = data.enableDetectSharedBeacon == 1
                    isSecurityMode = data.enableSecurityMode == 1
                    isAgreementNotRequired = data.agreementNotRequired == 1
                    isDisableBehaviorLog = data.disableBehaviorLog == 1
                    scanInterval = data.scanInterval
                    scanDuration = data.scanDuration
                    correctImm = data.correctImm
                    correctNear = data.correctNear
                    scanByDistanceInterval = data.scanByDistanceInterval
                    isDisableRealtimeSendlogs = data.disableRealtimeSendLogs == 1
                    // Non-positive values in these four fields are replaced by fixed defaults. For
                    // example, a locationLogInterval of 0 becomes 300, while 120 is kept. Every
                    // other numeric field is copied as received, even zero or a negative value.
                    locationLogInterval = if (data.locationLogInterval <= 0) 300 else data.locationLogInterval
                    statusInterval = if (data.getStatusInterval <= 0) 600 else data.getStatusInterval
                    geofenceInterval = if (data.geoFenceInterval <= 0) 5 else data.geoFenceInterval
                    geofenceDuration = if (data.geoFenceDuration <= 0) 300 else data.geoFenceDuration
                    maxNumberOfLogs = data.maxNumberOfLogs
                    isDisableLocationOnExitLog = data.disableLocationOnExitLog == 1
                    bleScanMode = data.bleScanMode
                    locationPriority = data.locationPriority
                    locationIntervalMillis = data.locationIntervalMillis
                    locationFastestIntervalMillis = data.locationFastestIntervalMillis
                    sendLogsInterval = data.sendLogsInterval
                    updateBeaconsInterval = data.updateBeaconsInterval
                    isDisableUnlistedBeaconInquiries = data.disableUnlistedBeaconInquiries == 1
                }

                // Writes every column from the cache to the row whose _id matches the cached id.
                // The logged result is the number of rows changed, which is 0 when no row has that
                // id.
                val result = db.update(
                    "SdkConfig",
                    SettingsValues.toContentValues(cachedConfig!!),
                    "_id = ?",
                    arrayOf(cachedConfig!!.id.toString())
                )

                DebugLog.logger.debug("SdkConfigDao", "Update count:$result")
                // The transaction is marked successful only after the update returns. If the
                // update throws, endTransaction rolls it back and the exception reaches the
                // caller, but the cached object keeps the new values.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // The handle is closed only after the transaction has ended.
            db.close()
        }
    }

    /**
     * Does the same as updateFromApiKeyResponse, taking a user-status response instead. The field
     * list and the defaults match that method line for line, so a change to one mapping needs the
     * same change in the other.
     */
    fun updateFromUserStatusResponse(data: jp.valnerio.worker.api.userstatus.ResponseData) {
        if (cachedConfig == null) {
            getSdkConfig()
        }

        synchronized(dbHelper.lock) {
            val db = dbHelper.writableDatabase
            db.beginTransaction()
            try {
                cachedConfig?.apply {
                    isDetectSharedBeacon = data.enableDetectSharedBeacon == 1
                    isSecurityMode = data.enableSecurityMode == 1
                    isAgreementNotRequired = data.agreementNotRequired == 1
                    isDisableBehaviorLog = data.disableBehaviorLog == 1
                    scanInterval = data.scanInterval
                    scanDuration = data.scanDuration
                    correctImm = data.correctImm
                    correctNear = data.correctNear
                    scanByDistanceInterval = data.scanByDistanceInterval
                    isDisableRealtimeSendlogs = data.disableRealtimeSendLogs == 1
                    locationLogInterval = if (data.locationLogInterval <= 0) 300 else data.locationLogInterval
                    statusInterval = if (data.getStatusInterval <= 0) 600 else data.getStatusInterval
                    geofenceInterval = if (data.geoFenceInterval <= 0) 5 else data.geoFenceInterval
                    geofenceDuration = if (data.geoFenceDuration <= 0) 300 else data.geoFenceDuration
                    maxNumberOfLogs = data.maxNumberOfLogs
                    isDisableLocationOnExitLog = data.disableLocationOnExitLog == 1
                    bleScanMode = data.bleScanMode
                    locationPriority = data.locationPriority
                    locationIntervalMillis = data.locationIntervalMillis
                    locationFastestIntervalMillis = data.locationFastestIntervalMillis
                    sendLogsInterval = data.sendLogsInterval
                    updateBeaconsInterval = data.updateBeaconsInterval
                    isDisableUnlistedBeaconInquiries = data.disableUnlistedBeaconInquiries == 1
                }

                val result = db.update(
                    "SdkConfig",
                    SettingsValues.toContentValues(cachedConfig!!),
                    "_id = ?",
                    arrayOf(cachedConfig!!.id.toString())
                )

                DebugLog.logger.debug("SdkConfigDao", "Update count:$result")
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            db.close()
        }
    }

    companion object {
        private var instance: SdkConfigDao? = null

        /**
         * Returns the shared DAO. The check is repeated while holding the companion object's lock,
         * so a caller that was waiting on the lock reuses an instance that another caller created
         * meanwhile.
         */
        fun getInstance(): SdkConfigDao {
            return instance ?: synchronized(this) {
                instance ?: SdkConfigDao().also { instance = it }
            }
        }
    }
}
