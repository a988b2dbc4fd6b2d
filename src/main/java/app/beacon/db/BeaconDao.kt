/*
 * Reads and writes rows of the CachedBeacon table through the shared DatabaseHelper, turning each
 * row into a LocalCachedBeacon with cursorToBeacon. Each instance method takes dbHelper.lock,
 * opens the writable database, does its work, and closes the database before giving up the lock;
 * writes run inside a transaction. The write methods first look up an existing row with one of the
 * find methods, which take and release the lock themselves. They then take the lock again to
 * update that row by _id or, in save, to insert a new one. Rows are found either by beacon_id or
 * by the uuid, major, minor and address identity.
 */
package app.beacon.db

import android.database.Cursor
import app.beacon.LocalCachedBeacon
import app.db.DatabaseHelper
import app.db.values.BeaconValues
import app.log.DebugLog
import app.log.LibraryUtil
import app.config.AppSettings

/**
 * The constructor is private, so the only instance comes from getInstance.
 */
class BeaconDao private constructor() {

    companion object {

        private var instance: BeaconDao? = null

        /**
         * The outer null test skips locking once the instance exists. The inner test inside
         * synchronized stops two threads that both saw null from each building an instance.
         */
        fun getInstance(): BeaconDao {
                if (instance == null) {
                    synchronized(this) {
                        if (instance == null) {
                            instance = BeaconDao()
                        }
                    }
                }
                return instance!!
            }
    }

    private val dbHelper: DatabaseHelper = DatabaseHelper.getInstance()

    /**
     * Reads the cursor's current row, so the caller must already have moved the cursor onto a row.
     * getColumnIndexOrThrow throws IllegalArgumentException if a named column is missing from the
     * result, which is why the queries here select every column. The arguments are positional and
     * follow LocalCachedBeacon's constructor order, from _id (the cached id later used in updates)
     * to beacon_id.
     */
    private fun cursorToBeacon(cursor: Cursor): LocalCachedBeacon {
        return LocalCachedBeacon(
                cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("uuid")),
                cursor.getInt(cursor.getColumnIndexOrThrow("major")),
                cursor.getInt(cursor.getColumnIndexOrThrow("minor")),
                cursor.getString(cursor.getColumnIndexOrThrow("address")),
                cursor.getLong(cursor.getColumnIndexOrThrow("last_detected")),
                cursor.getInt(cursor.getColumnIndexOrThrow("rssi")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("altitude")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("vertical_accuracy")),
                cursor.getLong(cursor.getColumnIndexOrThrow("timelag")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("detected_distance")),
                cursor.getLong(cursor.getColumnIndexOrThrow("beacon_id"))
        )
    }

    /**
     * Removes every row with this beacon_id; the count is only logged, so deleting zero rows is
     * not an error. If delete throws, setTransactionSuccessful is skipped and endTransaction in
     * finally rolls the transaction back.
     */
    fun deleteByBeaconId(beaconId: Long) {
        synchronized(dbHelper.lock) {
            val db = dbHelper
                    .writableDatabase

            db.beginTransaction()
            try {
                val deleteCount = db.delete(
                        "CachedBeacon",
                        "beacon_id = ?",
                        arrayOf(beaconId.toString())
                )
                DebugLog.logger
                        .debug("CachedBeaconDao", "Delete count:$deleteCount")
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            // The database is closed after each call while the lock is still held, so the next
            // caller reopens it through dbHelper.
            db.close()
        }
    }

    /**
     * Returns every cached row in a new list, or an empty list when the table is empty. All rows
     * are copied out before the cursor and database are closed.
     */
    val all: List<LocalCachedBeacon>
        get() {
            val list = ArrayList<LocalCachedBeacon>()

            synchronized(dbHelper.lock) {
                val db = dbHelper
                        .writableDatabase

                val sql = "SELECT * from CachedBeacon"

                val cur = db.rawQuery(sql, null)

                DebugLog.logger
                        .debug("CachedBeaconDao", "getAllCachedBeacon count=" + cur.count)

                // A fresh cursor sits before the first row, so moveToNext visits each row exactly
                // once.
                while (cur.moveToNext()) {
                    list.add(cursorToBeacon(cur))
                }

                cur.close()

                db.close()
            }
            return list
        }

    /**
     * Matches on uuid, major and minor only, so beacons that share these but differ in address all
     * come back. The numbers are turned into strings because selectionArgs is a String array.
     */
    fun findByUuidMajorMinor(uuid: String, major: Int, minor: Int): List<LocalCachedBeacon> {
        val list = ArrayList<LocalCachedBeacon>()

        synchronized(dbHelper.lock) {
            val db = dbHelper
                    .writableDatabase
            val cur = db.query(
                    "CachedBeacon",
                    null,
                    "uuid=? AND major=? AND minor=?",
                    arrayOf(uuid, major.toString(), minor.toString()),
                    null, null, null, null)

            while (cur.moveToNext()) {
                list.add(cursorToBeacon(cur))
            }

            cur.close()

            db.close()
        }
        return list
    }

    /**
     * Returns the first row with this beacon_id, or null when there is none. With no ORDER BY,
     * SQLite decides which row comes first if several share the id.
     */
    fun findByBeaconId(beaconId: Long): LocalCachedBeacon? {
        var beacon: LocalCachedBeacon?

        synchronized(dbHelper.lock) {
            val db = dbHelper
                    .writableDatabase

            val cur = db.rawQuery(
                    "SELECT * from CachedBeacon WHERE beacon_id = ?",
                    arrayOf(beaconId.toString()))

            // A count above zero guarantees that moveToFirst lands on a row before cursorToBeacon
            // reads it.
            if (cur.count > 0) {
                cur.moveToFirst()
                beacon = cursorToBeacon(cur)
            } else {
                beacon = null
            }

            cur.close()

            db.close()
        }
        return beacon
    }

    /**
     * Same single-row lookup as findByBeaconId, but keyed on the full uuid, major, minor and
     * address identity; returns null when nothing matches.
     */
    fun findByIdentity(uuid: String, major: Int, minor: Int, address: String): LocalCachedBeacon? {
        var beacon: LocalCachedBeacon?

        synchronized(dbHelper.lock) {
            val db = dbHelper
                    .writableDatabase

            val cur = db.query(
                    "CachedBeacon",
                    null,
                    "uuid=? AND major=? AND minor=? AND address=?",
                    arrayOf(uuid, major.toString(), minor.toString(), address),
                    null, null, null, null)

            if (cur.count > 0) {
                cur.moveToFirst()
                beacon = cursorToBeacon(cur)
            } else {
                beacon = null
            }

            cur.close()

            db.close()
        }
        return beacon
    }

    /**
     * Inserts or updates one row. A positive beaconId looks up the row by beacon_id; zero or a
     * negative value looks it up by identity instead. A found row gets the new readings and is
     * written back by its _id, keeping its stored beaconId and address; otherwise a new row
     * carrying every argument is inserted. Either way, lastDetected becomes the current time. For
     * example, save(0, ...) with no row matching the identity inserts a row whose beacon_id is 0.
     */
    fun save(beaconId: Long, uuid: String, major: Int, minor: Int, address: String, rssi: Int, latitude: Double, longitude: Double, altitude: Double, accuracy: Float, verticalAccuracy: Float, timelag: Long, detectedDistance: Float) {
        val beacon: LocalCachedBeacon?

        if (beaconId > 0) {
            beacon = findByBeaconId(beaconId)
        } else {
            beacon = findByIdentity(uuid, major, minor, address)
        }

        synchronized(dbHelper.lock) {
            val db = dbHelper
                    .writableDatabase

            db.beginTransaction()
            try {
                if (beacon != null) {
                    beacon.uuid = uuid
                    beacon.major = major
                    beacon.minor = minor
                    beacon.rssi = rssi
                    beacon.lastDetected = System.currentTimeMillis()
                    beacon.latitude = latitude
                    beacon.longitude = longitude
                    beacon.altitude = altitude
                    beacon.accuracy = accuracy
                    beacon.verticalAccuracy = verticalAccuracy
                    beacon.timelag = timelag
                    beacon.detectedDistance = detectedDistance

                    // Updating by _id changes exactly this row, even when other rows share the
                    // same uuid, major and minor.
                    val updateCount = db.update(
                            "CachedBeacon",
                            BeaconValues.toContentValues(beacon),
                            "_id = ?",
                            arrayOf(beacon.cachedId.toString())
                    )
                    DebugLog.logger
                            .debug("CachedBeaconDao", "Update count:$updateCount")
                } else {
                    val newBea = LocalCachedBeacon()
                    newBea.beaconId = beaconId
                    newBea.uuid = uuid
                    newBea.major = major
                    newBea.minor = minor
                    newBea.address = address
                    newBea.rssi = rssi
                    newBea.lastDetected = System.currentTimeMillis()
                    newBea.latitude = latitude
                    newBea.longitude = longitude
                    newBea.altitude = altitude
                    newBea.accuracy = accuracy
                    newBea.verticalAccuracy = verticalAccuracy
                    newBea.timelag = timelag
                    newBea.detectedDistance = detectedDistance

                    // insertOrThrow throws SQLException on failure instead of returning -1, so the
                    // transaction is not marked successful and endTransaction rolls it back.
                    db.insertOrThrow(
                            "CachedBeacon",
                            null,
                            BeaconValues.toContentValues(newBea)
                    )
                }

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            db.close()
        }
    }

    /**
     * Writes beaconId onto one cached row and writes its other fields back unchanged. If
     * findAddress differs from AppSettings.defaultAddress, the row must match the full identity.
     * If it does not differ, the row is chosen by position among rows sharing uuid, major and
     * minor. When no row qualifies, the transaction commits with no change.
     */
    fun updateNearestBeacon(beaconId: Long, findUuid: String, findMajor: Int, findMinor: Int, findAddress: String, findLatitude: Double, findLongitude: Double) {
        var beacon: LocalCachedBeacon? = null
        if (findAddress != AppSettings.defaultAddress) {
            beacon = findByIdentity(findUuid, findMajor, findMinor, findAddress)
        } else {
            // Without a usable address, take the cached beacon closest to the given position
            val beaconList = findByUuidMajorMinor(findUuid, findMajor, findMinor)
            // Starting at Double.MAX_VALUE makes the first measurable row always win. Because the
            // test below is strict, an equally distant later row does not replace an earlier one.
            var minDistance = java.lang.Double.MAX_VALUE

            for (one in beaconList) {
                val latitude = one.latitude
                val longitude = one.longitude

                // A row missing either coordinate cannot be measured and is skipped. If every row
                // is skipped or the list is empty, beacon stays null and nothing is updated.
                if (latitude == null || longitude == null) {
                    continue
                }

                val distance = LibraryUtil.calculateGeoDistance(findLatitude, findLongitude, latitude, longitude)
                if (distance < minDistance) {
                    minDistance = distance
                    beacon = one
                }
            }
        }

        synchronized(dbHelper.lock) {
            val db = dbHelper
                    .writableDatabase

            db.beginTransaction()
            try {
                if (beacon != null) {
                    beacon.beaconId = beaconId

                    val updateCount = db.update(
                            "CachedBeacon",
                            BeaconValues.toContentValues(beacon),
                            "_id = ?",
                            arrayOf(beacon.cachedId.toString())
                    )
                    DebugLog.logger
                            .debug("CachedBeaconDao", "Update count:$updateCount")
                }

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            db.close()
        }
    }

    /**
     * The id here is matched against beacon_id, not _id. Only lastDetected changes, to the current
     * time, and the other fields are written back as read. If no row has this beacon_id, nothing
     * changes.
     */
    fun updateDetectedTime(id: Long) {
        val beacon: LocalCachedBeacon? = findByBeaconId(id)

        synchronized(dbHelper.lock) {
            val db = dbHelper
                    .writableDatabase

            db.beginTransaction()
            try {
                if (beacon != null) {
                    beacon.lastDetected = System.currentTimeMillis()

                    val updateCount = db.update(
                            "CachedBeacon",
                            BeaconValues.toContentValues(beacon),
                            "_id = ?",
                            arrayOf(beacon.cachedId.toString())
                    )
                    DebugLog.logger
                            .debug("CachedBeaconDao", "Update count:$updateCount")
                }

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            db.close()
        }
    }

    /**
     * Same as updateDetectedTime, but the row is found by the full uuid, major, minor and address
     * identity; an unknown beacon is left uncached rather than inserted.
     */
    fun touchBeacon(uuid: String, major: Int, minor: Int, address: String) {
        val beacon: LocalCachedBeacon? = findByIdentity(uuid, major, minor, address)

        synchronized(dbHelper.lock) {
            val db = dbHelper
                    .writableDatabase

            db.beginTransaction()
            try {
                if (beacon != null) {
                    beacon.lastDetected = System.currentTimeMillis()

                    val updateCount = db.update(
                            "CachedBeacon",
                            BeaconValues.toContentValues(beacon),
                            "_id = ?",
                            arrayOf(beacon.cachedId.toString())
                    )
                    DebugLog.logger
                            .debug("CachedBeaconDao", "Update count:$updateCount")
                }

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            db.close()
        }
    }
}
