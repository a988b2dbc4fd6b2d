/*
 * Reads, writes and trims three SQLite log tables (BeaconLog, ContentsLog and LocationLog) through
 * the shared DatabaseHelper. Each insert builds a LocalBeaconLog, LocalContentsLog or
 * LocalLocationLog, turns it into ContentValues with the matching Values helper and inserts it
 * inside a transaction. Each query returns rows at or before a given time, newest first. Plain
 * queries cap the result with an SQL LIMIT, while the Pruned variants read every matching row and
 * delete those past the limit. The delete methods first run a plain query capped at 100000 rows,
 * then delete those rows by _id. Each public method that touches the database opens it writable
 * while holding dbHelper.lock and closes it before releasing the lock.
 */
package app.beacon.db

import android.database.Cursor
import app.beacon.LocalBeaconLog
import app.beacon.LocalContentsLog
import app.beacon.LocalLocationLog
import app.db.DatabaseHelper
import beacon.BeaconActionType
import beacon.BeaconEvent
import beacon.BeaconTargetType
import app.db.values.BeaconLogValues
import app.db.values.ContentsLogValues
import app.db.values.LocationValues

/**
 * Single shared store: the constructor is private, so instances come only from getInstance in the
 * companion object.
 */
class BeaconStore private constructor(
) {
    /**
     * Every method takes dbHelper.lock before touching the database, so calls from different
     * threads run one at a time through this store.
     */
    private val dbHelper = DatabaseHelper.getInstance()

    /**
     * Cursorを読み込んで、LocalBeaconLogオブジェクトを構築
     *
     * @param cursor cursor
     * @return ローカルのBeaconLogオブジェクト
     */
    private fun readBeaconLog(cursor: Cursor): LocalBeaconLog {
        // Columns are looked up by name with getColumnIndexOrThrow, so the column order of SELECT
        // * does not matter. A column missing from the table throws IllegalArgumentException
        // instead of reading the wrong index.
        val beaconLogId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
        // The log_kind column is read into targetBeaconFlg and passed on as logKind. It holds the
        // flag that the insert methods take from BeaconTargetType.
        val targetBeaconFlg =
            cursor.getInt(cursor.getColumnIndexOrThrow("log_kind"))
        // The event_kind column holds the BeaconEvent flag written by the insert methods, and is
        // passed on as eventKind.
        val beaconAction =
            cursor.getInt(cursor.getColumnIndexOrThrow("event_kind"))
        val dateTime = cursor.getLong(cursor.getColumnIndexOrThrow("date_time"))
        val beaconId = cursor.getLong(cursor.getColumnIndexOrThrow("beacon_id"))
        val noticed = cursor.getInt(cursor.getColumnIndexOrThrow("noticed"))
        // A row logged without a location (an error row) keeps its NULL columns as null.
        val latitude: Double? =
            cursor.getColumnIndexOrThrow("latitude").let { if (cursor.isNull(it)) null else cursor.getDouble(it) }
        val longitude: Double? =
            cursor.getColumnIndexOrThrow("longitude").let { if (cursor.isNull(it)) null else cursor.getDouble(it) }
        val accuracyHorizontal: Float? =
            cursor.getColumnIndexOrThrow("accuracy_horizontal").let { if (cursor.isNull(it)) null else cursor.getFloat(it) }
        val accuracyVertical: Float? =
            cursor.getColumnIndexOrThrow("accuracy_vertical").let { if (cursor.isNull(it)) null else cursor.getFloat(it) }
        val timelag =
            cursor.getLong(cursor.getColumnIndexOrThrow("timelag"))
        val uuid =
            cursor.getString(cursor.getColumnIndexOrThrow("uuid"))
        val major =
            cursor.getInt(cursor.getColumnIndexOrThrow("major"))
        val minor =
            cursor.getInt(cursor.getColumnIndexOrThrow("minor"))
        val address =
            cursor.getString(cursor.getColumnIndexOrThrow("address"))
        val altitude =
            cursor.getDouble(cursor.getColumnIndexOrThrow("altitude"))
        val timezone =
            cursor.getString(cursor.getColumnIndexOrThrow("timezone"))
        val rssi =
            cursor.getInt(cursor.getColumnIndexOrThrow("rssi"))
        val groupIds =
            cursor.getString(cursor.getColumnIndexOrThrow("group_ids"))
        val debug =
            cursor.getString(cursor.getColumnIndexOrThrow("debug"))
        val wildcardBeaconId =
            cursor.getLong(cursor.getColumnIndexOrThrow("wildcard_beacon_id"))
        val detectedDistance =
            cursor.getFloat(cursor.getColumnIndexOrThrow("detected_distance"))


        // Named arguments map each local to its LocalBeaconLog property, so the order of the reads
        // above does not have to follow the constructor's order.
        return LocalBeaconLog(
            beaconLogId = beaconLogId,
            logKind = targetBeaconFlg,
            eventKind = beaconAction,
            dateTime = dateTime,
            beaconId = beaconId,
            noticed = noticed,
            latitude = latitude,
            longitude = longitude,
            accuracyHorizontal = accuracyHorizontal,
            accuracyVertical = accuracyVertical,
            timeLag = timelag,
            uuid = uuid,
            major = major,
            minor = minor,
            address = address,
            altitude = altitude,
            timezone = timezone,
            rssi = rssi,
            groupIds = groupIds,
            debug = debug,
            wildcardBeaconId = wildcardBeaconId,
            detectedDistance = detectedDistance
        )
    }

    /**
     * Cursorを読み込んで、LocalContentsLogオブジェクトを構築
     *
     * @param cursor cursor
     * @return ローカルのContentsLogオブジェクト
     */
    private fun readContentsLog(cursor: Cursor): LocalContentsLog {
        // Reads one ContentsLog row at the cursor's current position. The caller moves the cursor
        // and closes it.
        val id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
        val logCategory = cursor.getInt(cursor.getColumnIndexOrThrow("log_category"))
        val contentsId = cursor.getLong(cursor.getColumnIndexOrThrow("contents_id"))
        val beaconId = cursor.getLong(cursor.getColumnIndexOrThrow("beacon_id"))
        val groupId = cursor.getLong(cursor.getColumnIndexOrThrow("group_id"))
        // The usergroup_id column holds a single id, although the local is named userGroupIds; it
        // becomes LocalContentsLog.userGroupId.
        val userGroupIds = cursor.getLong(cursor.getColumnIndexOrThrow("usergroup_id"))
        val detectedTime = cursor.getLong(cursor.getColumnIndexOrThrow("detected_time"))
        val timeZone = cursor.getString(cursor.getColumnIndexOrThrow("timezone"))
        // Unlike readBeaconLog, the location columns here are read with plain getDouble and
        // getFloat and no null check.
        val latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"))
        val longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"))
        val altitude = cursor.getDouble(cursor.getColumnIndexOrThrow("altitude"))
        val accuracyHorizontal = cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy_horizontal"))
        val accuracyVertical = cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy_vertical"))
        val timeLag = cursor.getLong(cursor.getColumnIndexOrThrow("timelag"))

        return LocalContentsLog(
            id = id,
            logCategory = logCategory,
            contentsId = contentsId,
            beaconId = beaconId,
            groupId = groupId,
            userGroupId = userGroupIds,
            detectedTime = detectedTime,
            timezone = timeZone,
            latitude = latitude,
            longitude = longitude,
            altitude = altitude,
            accuracyHorizontal = accuracyHorizontal,
            accuracyVertical = accuracyVertical,
            timeLag = timeLag
        )
    }

    /**
     * Cursorを読み込んで、LocalLocationLogオブジェクトを構築
     *
     * @param cursor cursor
     * @return ローカルのLocalLocationLogオブジェクト
     */
    private fun readLocationLog(cursor: Cursor): LocalLocationLog {
        // Reads one LocationLog row. The column names acch and acca go straight into the
        // properties of the same names.
        val id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
        val eventKind = cursor.getInt(cursor.getColumnIndexOrThrow("event_kind"))
        val latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"))
        val longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"))
        val altitude = cursor.getDouble(cursor.getColumnIndexOrThrow("altitude"))
        val acch = cursor.getFloat(cursor.getColumnIndexOrThrow("acch"))
        val acca = cursor.getFloat(cursor.getColumnIndexOrThrow("acca"))
        val locationDate = cursor.getLong(cursor.getColumnIndexOrThrow("location_date"))
        val localTime = cursor.getLong(cursor.getColumnIndexOrThrow("local_time"))
        val timezone = cursor.getString(cursor.getColumnIndexOrThrow("timezone"))
        val debug = cursor.getString(cursor.getColumnIndexOrThrow("debug"))
        // The timezone and debug strings come straight from the row; the numeric columns are
        // mapped one to one.
        return LocalLocationLog(
            id = id,
            eventKind = eventKind,
            latitude = latitude,
            longitude = longitude,
            altitude = altitude,
            acch = acch,
            acca = acca,
            locationDate = locationDate,
            localTime = localTime,
            timezone = timezone,
            debug = debug,
        )
    }

    /**
     * BeaconLogの古いデータを削除し、データベースの膨張を制限する
     */
    fun deleteBeaconLogsBefore(before: Long) {

        // The rows are chosen by queryBeaconLogs, newest first, capped at 100000, and before that
        // query has released the lock. So one call removes at most 100000 rows with date_time <=
        // before.
        val pruneds = queryBeaconLogs(before, 100000L)

        // The deletes run under a second hold of the lock, separate from the query's hold above.
        synchronized(dbHelper.lock) {
            val db = dbHelper.writableDatabase
            // All the per-row deletes share one transaction, so they are committed together, or
            // none is if any delete throws.
            db.beginTransaction()
            try {
                // Rows are deleted one by one by primary key, using the _id values read by the
                // query. An empty list commits an empty transaction.
                for (log in pruneds) {
                    db.delete(
                        "BeaconLog",
                        "_id = ?",
                        arrayOf(log.beaconLogId.toString())
                    )
                }
                // Marking the transaction successful must come after the loop, so that
                // endTransaction commits instead of rolling back.
                db.setTransactionSuccessful()
            } finally {
                // endTransaction runs in finally, so an exception from a delete rolls back the
                // whole batch before it propagates.
                db.endTransaction()
            }
            db.close()
        }
    }

    /**
     * ContentsLogの古いデータを削除し、データベースの膨張を制限する
     */
    fun deleteContentsLogsBefore(before: Long) {
        // Same flow as deleteBeaconLogsBefore, on ContentsLog keyed by detected_time: at most
        // 100000 ids from queryContentsLogs, then deleted in one transaction.
        val pruned = queryContentsLogs(before, 100000L)

        synchronized(dbHelper.lock) {
            val db = dbHelper.writableDatabase
            db.beginTransaction()
            try {
                for (log in pruned) {
                    db.delete(
                        "ContentsLog",
                        "_id = ?",
                        arrayOf(log.id.toString())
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
     * LocationLogの古いデータを削除し、データベースの膨張を制限する
     */
    fun deleteLocationLogsBefore(before: Long) {
        // Same flow on LocationLog keyed by location_date: up to 100000 rows from
        // queryLocationLogs, deleted by id in one transaction.
        val pruned = queryLocationLogs(before, 100000L)

        synchronized(dbHelper.lock) {
            val db = dbHelper.writableDatabase
            db.beginTransaction()
            try {
                for (log in pruned) {
                    db.delete(
                        "LocationLog",
                        "_id = ?",
                        arrayOf(log.id.toString())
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
     * Returns up to limit BeaconLog rows whose date_time is at or before `before`, newest first.
     * Nothing is deleted.
     */
    fun queryBeaconLogs(before: Long, limit: Long): List<LocalBeaconLog> {
        // A zero or negative limit returns an empty list without opening the database or taking
        // the lock.
        if (limit <= 0) {
            return ArrayList()
        }
        val list = ArrayList<LocalBeaconLog>()
        synchronized(dbHelper.lock) {
            val db = dbHelper.writableDatabase
            // The limit is a Long, so it is concatenated into the SQL as digits, while `before` is
            // passed as a bound argument. For example, before = 500 and limit = 2 over rows at
            // 100, 400, 500 and 600 returns the rows at 500 and 400.
            val cursor = db.rawQuery(
                "SELECT * FROM BeaconLog WHERE date_time <= ? ORDER BY date_time DESC LIMIT " + limit.toString(), arrayOf(before.toString())
            )
            // moveToNext starts before the first row, so this loop visits every result row and
            // none on an empty result.
            while (cursor.moveToNext()) {
                list.add(readBeaconLog(cursor))
            }
            // The cursor is closed before the database, and both while the lock is still held.
            cursor.close()
            db.close()
        }

        return list
    }

    /**
     * before以前のBeaconLogを新しい順にlimit件まで返し、超過分は削除する
     */
    fun queryBeaconLogsPruned(before: Long, limit: Long): List<LocalBeaconLog> {
        // No guard on limit here: with limit 0 or below, the check below is never true, so every
        // matching row is deleted and an empty list is returned.
        val list = ArrayList<LocalBeaconLog>()
        synchronized(dbHelper.lock) {
            val db = dbHelper.writableDatabase
            // No LIMIT clause: every row at or before `before` is read, so the overflow past limit
            // can be found and deleted.
            val cursor = db.rawQuery(
                "SELECT * FROM BeaconLog WHERE date_time <= ? ORDER BY date_time DESC",
                arrayOf(before.toString())
            )
            // recordCount counts the rows seen so far in newest-first order, which decides keep or
            // delete. Example: limit 3 with 5 matching rows returns the 3 newest, and the 4th and
            // 5th are deleted.
            var recordCount = 0
            while (cursor.moveToNext()) {
                val beaconlog = readBeaconLog(cursor)
                // recordCount is an Int compared with the Long limit, so Kotlin widens it for the
                // comparison.
                if (recordCount < limit) {
                    list.add(beaconlog)
                } else {
                    // Each overflow row is deleted by its _id while the cursor is still open.
                    // These deletes run outside any transaction, so each one commits on its own.
                    db.delete(
                        "BeaconLog",
                        "_id = ?",
                        arrayOf(beaconlog.beaconLogId.toString())
                    )
                }
                recordCount++
            }
            cursor.close()
            db.close()
        }
        return list
    }

    /**
     * ContentsLog version of queryBeaconLogs: rows with detected_time <= before, newest first, at
     * most limit rows. A limit of zero or below gives an empty list without a query.
     */
    fun queryContentsLogs(before: Long, limit: Long): List<LocalContentsLog> {
        if (limit <= 0) {
            return ArrayList()
        }
        val list = ArrayList<LocalContentsLog>()
        synchronized(dbHelper.lock) {
            val db = dbHelper.writableDatabase
            val cursor = db.rawQuery(
                "SELECT * FROM ContentsLog WHERE detected_time <= ? ORDER BY detected_time DESC LIMIT " + limit.toString(), arrayOf(before.toString())
            )
            while (cursor.moveToNext()) {
                list.add(readContentsLog(cursor))
            }
            cursor.close()
            db.close()
        }
        return list
    }

    /**
     * before以前のContentsLogを新しい順にlimit件まで返し、超過分は削除する
     */
    fun queryContentsLogsPruned(before: Long, limit: Long): List<LocalContentsLog> {
        // ContentsLog version of queryBeaconLogsPruned: the newest limit rows at or before
        // `before` are returned and all older matching rows are deleted by id.
        val list = ArrayList<LocalContentsLog>()
        synchronized(dbHelper.lock) {
            val db = dbHelper.writableDatabase
            val cursor = db.rawQuery(
                "SELECT * FROM ContentsLog WHERE detected_time <= ? ORDER BY detected_time DESC",
                arrayOf(before.toString())
            )
            var recordCount = 0
            while (cursor.moveToNext()) {
                val contentslog = readContentsLog(cursor)
                if (recordCount < limit) {
                    list.add(contentslog)
                } else {
                    db.delete(
                        "ContentsLog",
                        "_id = ?",
                        arrayOf(contentslog.id.toString())
                    )
                }
                recordCount++
            }
            cursor.close()
            db.close()
        }
        return list
    }

    /**
     * LocationLog version of queryBeaconLogs, filtered and ordered by location_date. A limit of
     * zero or below returns an empty list at once.
     */
    fun queryLocationLogs(before: Long, limit: Long): List<LocalLocationLog> {
        if (limit <= 0) {
            return ArrayList()
        }
        val list = ArrayList<LocalLocationLog>()
        synchronized(dbHelper.lock) {
            val db = dbHelper.writableDatabase
            val cursor = db.rawQuery(
                "SELECT * FROM LocationLog WHERE location_date <= ? ORDER BY location_date DESC LIMIT " + limit.toString(), arrayOf(before.toString())
            )
            while (cursor.moveToNext()) {
                list.add(readLocationLog(cursor))
            }
            cursor.close()
            db.close()
        }
        return list
    }

    /**
     * before以前のLocationLogを新しい順にlimit件まで返し、超過分は削除する
     */
    fun queryLocationLogsPruned(before: Long, limit: Long): List<LocalLocationLog> {
        // LocationLog version of queryBeaconLogsPruned, ordered by location_date. A limit of zero
        // or below deletes every row at or before `before`.
        val list = ArrayList<LocalLocationLog>()
        synchronized(dbHelper.lock) {
            val db = dbHelper.writableDatabase
            val cursor = db.rawQuery(
                "SELECT * FROM LocationLog WHERE location_date <= ? ORDER BY location_date DESC",
                arrayOf(before.toString())
            )
            var recordCount = 0
            while (cursor.moveToNext()) {
                val locationlog = readLocationLog(cursor)
                if (recordCount < limit) {
                    list.add(locationlog)
                } else {
                    db.delete(
                        "LocationLog",
                        "_id = ?",
                        arrayOf(locationlog.id.toString())
                    )
                }
                recordCount++
            }
            cursor.close()
            db.close()
        }
        return list
    }


    /**
     * Inserts one BeaconLog row for a known beacon id. The nullable location and rssi values are
     * passed through as they are.
     */
    fun insertBeaconLog(
        targetBeaconFlg: BeaconTargetType,
        beaconEvent: BeaconEvent,
        dateTime: Long,
        beaconDbId: Long,
        address: String,
        noticed: Int,
        latitude: Double?,
        longitude: Double?,
        altitude: Double?,
        accuracyHorizontal: Float?,
        accuracyVertical: Float?,
        timeLag: Long,
        rssi: Int?,
        groupIds: String,
        wildcardBeaconId: Long,
        detectedDistance: Float
    ) {

        synchronized(dbHelper.lock) {
            val db = dbHelper.writableDatabase
            db.beginTransaction()
            try {
                // The enum arguments are stored as their flag values, which the read side gets
                // back as plain ints in logKind and eventKind. Fields not passed, such as uuid,
                // major and minor, take LocalBeaconLog's defaults.
                val beaconlog = LocalBeaconLog(
                    logKind = targetBeaconFlg.flag,
                    eventKind = beaconEvent.flag,
                    dateTime = dateTime,
                    beaconId = beaconDbId,
                    noticed = noticed,
                    latitude = latitude,
                    longitude = longitude,
                    accuracyHorizontal = accuracyHorizontal,
                    accuracyVertical = accuracyVertical,
                    timeLag = timeLag,
                    address = address,
                    altitude = altitude,
                    rssi = rssi,
                    groupIds = groupIds,
                    wildcardBeaconId = wildcardBeaconId,
                    detectedDistance = detectedDistance
                )
                // BeaconLogValues decides which properties become columns and under which names;
                // this store only sees the resulting ContentValues.
                val values = BeaconLogValues.toContentValues(beaconlog)
                // insertOrThrow throws on failure instead of returning -1. The successful mark is
                // then skipped, and endTransaction in finally rolls the insert back before the
                // exception leaves the method.
                db.insertOrThrow("BeaconLog", null, values)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            db.close()
        }
    }

    /**
     * Inserts a ContentsLog row, unless a row with the same contents, beacon, group, user group
     * and category has a detected_time within the last minute.
     */
    fun insertContentsLog(
        logCategory: BeaconActionType,
        contentsId: Long,
        beaconId: Long,
        groupId: Long,
        userGroupId: Long,
        detectedTime: Long,
        latitude: Double?,
        longitude: Double?,
        altitude: Double?,
        accuracyHorizontal: Float?,
        accuracyVertical: Float?,
        timeLag: Long,
    ) {
        // 重複チェック
        val calendar = java.util.Calendar.getInstance()
        // The duplicate window is one minute back from the device's current time, not from the
        // detectedTime argument.
        calendar.add(java.util.Calendar.MINUTE, -1)
        // The cutoff is in whole epoch seconds. For example, 90,500 ms becomes 90, which is then
        // compared with detected_time.
        val target = calendar.timeInMillis / 1000

        synchronized(dbHelper.lock) {
            // All five ids and the category must match exactly, and detected_time must be at or
            // after the cutoff, for a row to count as a duplicate.
            val selectWhere = "contents_id = ? AND beacon_id = ? AND group_id = ? AND usergroup_id = ? AND log_category = ? AND detected_time >= ?"

            val db = dbHelper.writableDatabase
            // query with null columns selects all columns. Only the row count is used, so the
            // contents of the cursor are never read.
            val cursor = db.query(
                "ContentsLog",
                null,
                selectWhere,
                arrayOf(
                    contentsId.toString(),
                    beaconId.toString(),
                    groupId.toString(),
                    userGroupId.toString(),
                    logCategory.category.toString(),
                    target.toString()
                ),
                null,
                null,
                null
            )
            // count is taken before close, since the cursor cannot be used once closed.
            val cnt = cursor.count
            cursor.close()
            // When a matching row already exists, nothing is inserted and the method returns
            // straight out of the synchronized block, once the database is closed.
            if (cnt > 0) {
                db.close()
                return
            }
            db.close()
        }

        // The insert takes the lock again in a second block, after the duplicate check has
        // released it.
        synchronized(dbHelper.lock) {
            val db = dbHelper.writableDatabase
            db.beginTransaction()
            try {
                // The category enum is stored as its category number, the same value used in the
                // duplicate check's log_category argument.
                val contentsLog = LocalContentsLog(
                    logCategory = logCategory.category,
                    contentsId = contentsId,
                    beaconId = beaconId,
                    groupId = groupId,
                    userGroupId = userGroupId,
                    detectedTime = detectedTime,
                    latitude = latitude,
                    longitude = longitude,
                    altitude = altitude,
                    accuracyHorizontal = accuracyHorizontal,
                    accuracyVertical = accuracyVertical,
                    timeLag = timeLag
                )
                val values = ContentsLogValues.toContentValues(contentsLog)
                db.insertOrThrow("ContentsLog", null, values)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            db.close()
        }
    }

    /**
     * iBeaconログをデータベースに追加
     *
     * @param targetBeaconFlg ログ種別
     * @param beaconEvent イベント種別
     * @param dateTime ログの日時
     */
    fun insertBeaconLogWithUuid(
        targetBeaconFlg: BeaconTargetType,
        beaconEvent: BeaconEvent,
        dateTime: Long,
        uuid: String,
        major: Int,
        minor: Int,
        address: String,
        latitude: Double?,
        longitude: Double?,
        altitude: Double?,
        accuracyHorizontal: Float?,
        accuracyVertical: Float?,
        timeLag: Long,
        rssi: Int?,
        detectedDistance: Float
    ) {
        // Inserts a BeaconLog row identified by uuid, major and minor rather than by a beacon
        // database id.
        synchronized(dbHelper.lock) {
            val db = dbHelper.writableDatabase
            db.beginTransaction()
            try {
                // beaconId, noticed, groupIds and wildcardBeaconId are not passed, so they take
                // LocalBeaconLog's defaults. The uuid, major and minor columns carry the identity
                // instead.
                val beaconlog = LocalBeaconLog(
                    logKind = targetBeaconFlg.flag,
                    eventKind = beaconEvent.flag,
                    dateTime = dateTime,
                    latitude = latitude,
                    longitude = longitude,
                    accuracyHorizontal = accuracyHorizontal,
                    accuracyVertical = accuracyVertical,
                    timeLag = timeLag,
                    uuid = uuid,
                    major = major,
                    minor = minor,
                    address = address,
                    altitude = altitude,
                    rssi = rssi,
                    detectedDistance = detectedDistance
                )
                val values = BeaconLogValues.toContentValues(beaconlog)
                db.insertOrThrow("BeaconLog", null, values)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            db.close()
        }
    }

    /**
     * Inserts a BeaconLog row for a geofence. All location values are non-null here, unlike the
     * beacon inserts.
     */
    fun insertGeofenceBeaconLog(
        targetBeaconFlag: BeaconTargetType,
        beaconEvent: BeaconEvent,
        dateTime: Long,
        geofenceId: Long,
        noticed: Int,
        latitude: Double,
        longitude: Double,
        altitude: Double,
        accuracyHorizontal: Float,
        accuracyVertical: Float,
        timeLag: Long,
        groupIds: String
    ) {
        synchronized(dbHelper.lock) {
            val db = dbHelper.writableDatabase
            db.beginTransaction()
            try {
                // The geofence id is stored in the beaconId column, so geofence rows and beacon
                // rows share one id column, told apart by logKind.
                val beaconlog = LocalBeaconLog(
                    logKind = targetBeaconFlag.flag,
                    eventKind = beaconEvent.flag,
                    dateTime = dateTime,
                    beaconId = geofenceId,
                    noticed = noticed,
                    latitude = latitude,
                    longitude = longitude,
                    accuracyHorizontal = accuracyHorizontal,
                    accuracyVertical = accuracyVertical,
                    timeLag = timeLag,
                    altitude = altitude,
                    groupIds = groupIds
                )
                val values = BeaconLogValues.toContentValues(beaconlog)
                db.insertOrThrow("BeaconLog", null, values)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            db.close()
        }
    }

    // 位置ログ登録
    fun insertLocationLog(
        latitude: Double,
        longitude: Double,
        altitude: Double,
        acch: Float,
        acca: Float,
        locationDate: Long,
        localTime: Long,
        debug: String
    ) {
        synchronized(dbHelper.lock) {
            val db = dbHelper.writableDatabase
            db.beginTransaction()
            try {
                // eventKind is always 0 for rows written here. timezone is not passed, so it takes
                // LocalLocationLog's default.
                val locationlog = LocalLocationLog(
                    eventKind = 0,
                    latitude = latitude,
                    longitude = longitude,
                    altitude = altitude,
                    acch = acch,
                    acca = acca,
                    locationDate = locationDate,
                    localTime = localTime,
                    debug = debug
                )
                val values = LocationValues.toContentValues(locationlog)
                db.insertOrThrow("LocationLog", null, values)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            db.close()
        }
    }

    // ログにエラーメッセージを登録
    fun insertBeaconError(
        targetBeaconFlg: BeaconTargetType,
        beaconEvent: BeaconEvent,
        dateTime: Long,
        errorMessage: String,
    ) {
        // ログにエラーとして登録
        synchronized(dbHelper.lock) {
            // Writes a BeaconLog row that carries only the kind, event, time and the error text in
            // the debug column.
            val db = dbHelper.writableDatabase
            db.beginTransaction()
            try {
                // Every other LocalBeaconLog field takes its default, which is how such a row
                // differs from a detection row when read back.
                val beaconlog = LocalBeaconLog(
                    logKind = targetBeaconFlg.flag,
                    eventKind = beaconEvent.flag,
                    dateTime = dateTime,
                    debug = errorMessage
                )
                val values = BeaconLogValues.toContentValues(beaconlog)
                db.insertOrThrow("BeaconLog", null, values)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            db.close()
        }
    }

    /**
     * Holds the lazily created singleton behind getInstance.
     */
    companion object {
        /**
         * Null until the first getInstance call; after that it always points to the same store.
         */
        private var instance: BeaconStore? = null

        /**
         * インスタンスを取得
         *
         * @return インスタンス
         */
        fun getInstance(): BeaconStore {
            // First check without the lock, so calls after creation return at once without
            // synchronizing.
            var inst = instance
            if (inst == null) {
                synchronized(this) {
                    // Re-read under the lock, so two threads that both saw null on the first check
                    // create only one store.
                    inst = instance
                    if (inst == null) {
                        inst = BeaconStore()
                        instance = inst
                    }
                }
            }
            // The !! cannot fail here: inst was either non-null from the first read or set inside
            // the synchronized block.
            return inst!!
        }
    }
}
