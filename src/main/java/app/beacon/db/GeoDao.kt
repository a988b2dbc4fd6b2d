/*
 * Stores the beacon catalog received from the server (beacons, beacon groups, geofences, contents
 * with their send settings, and user groups) in local SQLite tables and reads it back as Local
 * records. Each public method gets the writable database from the shared DatabaseHelper inside a
 * dbManager.synchronized or synchronizedReturn block, wraps writes in a transaction and closes the
 * database at the end. Writers first load any stored row with the same _id, overwrite the fields
 * the server supplies and write the row with replaceOrThrow, so fields not assigned from the
 * server object keep the values read from the stored row. Readers rebuild records through the
 * FromCursor helpers, which follow comma-separated id lists to nested groups, user groups,
 * contents and send settings, running further queries on the same database handle. findBeacon
 * turns a detection into at most one stored beacon and calls pickNearestBeacon when several rows
 * match.
 */
package app.beacon.db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.beacon.LocalBeaconGroup
import app.beacon.LocalContentSendSetting
import app.beacon.LocalContents
import app.beacon.LocalGeofenceInfo
import app.beacon.LocalTargetBeaconInfo
import app.beacon.LocalUserGroup
import app.db.DatabaseHelper
import app.db.values.BeaconInfoValues
import app.db.values.ContentEntryValues
import app.db.values.ContentGroupValues
import app.db.values.GeofenceValues
import app.db.values.GroupValues
import app.db.values.PopupScheduleValues
import app.log.DebugLog
import app.log.LibraryUtil
import app.config.AppSettings
import beacon.BeaconEvent
import jp.valnerio.worker.api.Content
import jp.valnerio.worker.api.ContentSetting
import jp.valnerio.worker.api.Group
import jp.valnerio.worker.api.Usergroup
import jp.valnerio.worker.api.beacon.Beacon
import jp.valnerio.worker.api.beacon.Geofence
import jp.valnerio.worker.api.wildcardbeacon.ResponseData
import java.util.Calendar
import java.util.Date

/**
 * Built only through getInstance, so every caller shares one instance and its dbManager.
 */
class GeoDao private constructor() {
    /**
     * Every method reads writableDatabase from this helper on each call and closes it before
     * returning, so no handle is held between calls.
     */
    private val dbManager: DatabaseHelper = DatabaseHelper.getInstance()

    /**
     * Registers beacons from a server list in one transaction. A beacon already stored under a
     * non-zero _id with the same normalized uuid, major, minor and address is left untouched, so
     * repeated syncs do not rewrite it. Any other beacon is merged into the row with its id, if
     * one exists, and written back. If any replace throws, setTransactionSuccessful is never
     * reached and endTransaction rolls back every beacon written in this call.
     */
    fun saveBeacons(beaconList: List<Beacon>) {
        dbManager.synchronized {
            val db = dbManager.writableDatabase!!
            db.beginTransaction()
            try {
                for (beacon in beaconList) {
                    // The uuid goes through the same normalizeUuid call used before storing, so
                    // the duplicate check compares values in the same form. Major and minor are
                    // bound as strings.
                    var existedBeacon = db.rawQuery(
                        "SELECT * from TargetBeaconInfo" +
                                " WHERE _id != 0 AND uuid = ? AND major = ? AND minor = ? AND address = ?",
                        arrayOf(
                            LibraryUtil.normalizeUuid(beacon.uuid),
                            beacon.major.toString(),
                            beacon.minor.toString(),
                            beacon.address
                        )
                    )
                    val count = existedBeacon.getCount()
                    // Only the count is needed, so the cursor is closed before the next query on
                    // db.
                    existedBeacon.close()

                    // A match means this identity is already registered, and its stored fields,
                    // lastDetected included, stay as they are.
                    if (count != 0) continue

                    val id = beacon.beaconId
                    DebugLog.logger.debug("GeoDao", "register beacon: $id")

                    var record = LocalTargetBeaconInfo()

                    // 存在して居る場合
                    existedBeacon = db.rawQuery(
                        "SELECT * from TargetBeaconInfo WHERE _id = ?",
                        arrayOf(id.toString())
                    )
                    if (existedBeacon.getCount() > 0) {
                        existedBeacon.moveToFirst()
                        // Starting from the stored row keeps fields this loop does not assign,
                        // such as wildcardDetected, instead of the LocalTargetBeaconInfo defaults.
                        // Because identical identities under non-zero ids were skipped above, this
                        // branch only runs when the id exists with a different uuid, major, minor
                        // or address, or when the id is 0.
                        record = beaconFromCursor(db, existedBeacon)
                    }
                    existedBeacon.close()

                    record.id = id
                    record.name = beacon.name
                    record.uuid = LibraryUtil.normalizeUuid(beacon.uuid)
                    record.major = beacon.major
                    record.minor = beacon.minor
                    record.address = beacon.address
                    record.wildCardId = beacon.wildcardId
                    record.priority = beacon.priority
                    record.targetBeacon = beacon.isTargetbeacon
                    record.longitude = beacon.longitude
                    record.latitude = beacon.latitude
                    record.altitude = beacon.altitude
                    record.proximity = beacon.proximity
                    record.contentPopupNg = beacon.isPopupNg
                    record.attributesJson = beacon.attributesJson
                    // A fresh registration starts with no detection time. touchBeacon or
                    // saveWildcardBeacon set one when the beacon is seen.
                    record.lastDetected = null
                    // Kept as the comma-separated id string that beaconFromCursor later splits to
                    // load BeaconGroup rows.
                    record.groupIds = beacon.groups

                    // 情報を更新
                    db.replaceOrThrow("TargetBeaconInfo", null, BeaconInfoValues.toContentValues(record))
                }

                // Reached only if every replace succeeded. Without this call, endTransaction
                // discards all rows written here.
                db.setTransactionSuccessful()

            } finally {
                db.endTransaction()
            }
            db.close()
        }
    }

    /**
     * Upserts beacon groups by groupId in one transaction. Groups with a groupId of zero or less
     * are skipped without an error.
     */
    fun saveBeaconGroups(groupList: List<Group>) {
        dbManager.synchronized {
            val db = dbManager.writableDatabase!!
            db.beginTransaction()
            try {
                for (group in groupList) {
                    if (group.groupId <= 0) {
                        continue
                    }

                    var record = LocalBeaconGroup()

                    // 存在して居る場合
                    val existedGroup = db.rawQuery(
                        "SELECT * from BeaconGroup WHERE _id = ?",
                        arrayOf(group.groupId.toString())
                    )
                    if (existedGroup.getCount() > 0) {
                        existedGroup.moveToFirst()
                        // Loading the stored group first keeps any field that this loop does not
                        // assign.
                        record = beaconGroupFromCursor(db, existedGroup)
                    }
                    existedGroup.close()

                    record.groupId = group.groupId
                    record.name = group.name
                    record.extraInfo = group.extraInfo
                    // The group type is stored in its string form. beaconGroupFromCursor reads it
                    // back as a String.
                    record.type = group.groupType.toString()
                    // split keeps empty pieces. For example, "3,7" gives ["3","7"] and "" gives
                    // [""]. findContent and findUserGroup skip empty ids, so an empty list string
                    // resolves to no rows.
                    record.contentIdList = group.contentIds.split(",")
                    record.userGroupIdList = group.usergroupIds.split(",")

                    // 情報を更新
                    db.replaceOrThrow("BeaconGroup", null, GroupValues.toContentValues(record))
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            db.close()
        }
    }

    /**
     * Replaces the geofence set in one transaction. It first drops rows whose proximity column is
     * 0, then upserts every geofence in the list by geofenceId.
     */
    fun saveGeofences(geofenceList: List<Geofence>) {
        dbManager.synchronized {
            val db = dbManager.writableDatabase!!
            db.beginTransaction()
            try {
                // In GeofenceInfo the proximity column is the one geofenceFromCursor reads as
                // notifiedEnter. Rows where it is 0 are deleted, and rows where it is 1 survive
                // into the upsert below.
                val deleteGeofence = db.rawQuery(
                    "SELECT * from GeofenceInfo WHERE proximity = 0",
                    arrayOf()
                )
                // Each matching row is deleted by its _id while the cursor walks the result.
                while (deleteGeofence.moveToNext()) {
                    db.delete(
                        "GeofenceInfo",
                        "_id = ?",
                        arrayOf(
                            deleteGeofence.getLong(deleteGeofence.getColumnIndexOrThrow("_id"))
                                .toString()
                        )
                    )
                }
                deleteGeofence.close()


                // Geofences are not filtered by id here, unlike the group and user-group savers.
                for (geofence in geofenceList) {
                    val id = geofence.geofenceId
                    var record = LocalGeofenceInfo()

                    // 存在して居る場合
                    val existedGeofence = db.rawQuery(
                        "SELECT * from GeofenceInfo WHERE _id = ?",
                        arrayOf(id.toString())
                    )
                    if (existedGeofence.getCount() > 0) {
                        existedGeofence.moveToFirst()
                        // For rows that survived the deletion, loading the stored geofence keeps
                        // notifiedEnter, notifiedExit and the first enter and exit times. The loop
                        // does not assign these, so a re-sync does not reset notification state.
                        record = geofenceFromCursor(db, existedGeofence)
                    }
                    existedGeofence.close()

                    record.id = id
                    record.name = geofence.name
                    record.latitude = geofence.latitude
                    record.longitude = geofence.longitude
                    record.altitude = geofence.altitude
                    record.radius = geofence.radius
                    record.groupIds = geofence.groups

                    // 情報を更新
                    db.replaceOrThrow("GeofenceInfo", null, GeofenceValues.toContentValues(record))
                }

                db.setTransactionSuccessful()

            } finally {
                db.endTransaction()
            }
            db.close()
        }
    }

    /**
     * Upserts contents by contentId, together with each content's send settings, in one
     * transaction.
     */
    fun saveContents(contentList: List<Content>) {
        dbManager.synchronized {
            val db = dbManager.writableDatabase!!
            db.beginTransaction()
            try {
                for (content in contentList) {
                    DebugLog.logger.debug(
                        "GeoDao",
                        "createContents contentId:" + content.contentId
                    )
                    var record = LocalContents()

                    val existedContent = db.rawQuery(
                        "SELECT * from Contents WHERE _id = ?",
                        arrayOf(content.contentId.toString())
                    )
                    if (existedContent.getCount() > 0) {
                        existedContent.moveToFirst()
                        // Starting from the stored content keeps any field the server object does
                        // not set.
                        record = contentFromCursor(db, existedContent)
                    }
                    existedContent.close()

                    record.id = content.contentId
                    record.contentUrl = content.contentUrlAndroid
                    record.contentRichUrl = content.contentRichUrlAndroid
                    record.contentImageUrl = content.contentImgUrlAndroid
                    record.contentTitle = content.contentTitle
                    record.contentMessage = content.contentMsg
                    record.contentThumbnailRect = content.contentThumbnailRectAndroid
                    record.contentPopupInterval = content.contentPopupInterval
                    record.contentPopupEvent = content.contentPopupEvent
                    record.contentPubFrom = content.contentPubFrom
                    record.contentPubTo = content.contentPubTo

                    // 情報を更新
                    db.replaceOrThrow("Contents", null, ContentEntryValues.toContentValues(record))

                    val settings = content.contentSettings
                    // A null settings list leaves the stored send settings for this content as
                    // they are. A non-null list is upserted entry by entry, and rows missing from
                    // the list are not deleted.
                    if (settings != null) {
                        // Passes the same db, so the settings are written inside this open
                        // transaction, and a failing setting also rolls back the content rows.
                        saveContentSettings(db, settings, content.contentId)
                    }
                }
                db.setTransactionSuccessful()

            } finally {
                db.endTransaction()
            }
            db.close()
        }
    }

    /**
     * Upserts user groups in one transaction. Both groupId and usergroupId must be positive, or
     * the entry is skipped.
     */
    fun saveUserGroups(userGroupList: List<Usergroup>) {
        dbManager.synchronized {
            val db = dbManager.writableDatabase!!
            db.beginTransaction()
            try {
                for (userGroup in userGroupList) {
                    if (userGroup.groupId <= 0) {
                        continue
                    }

                    if (userGroup.usergroupId <= 0) {
                        continue
                    }

                    var record = LocalUserGroup()

                    // 存在して居る場合
                    val existedUserGroup = db.rawQuery(
                        "SELECT * from UserGroup WHERE _id = ? AND group_id = ?",
                        arrayOf(
                            userGroup.usergroupId.toString(),
                            userGroup.groupId.toString()
                        )
                    )
                    if (existedUserGroup.getCount() > 0) {
                        existedUserGroup.moveToFirst()
                        record = userGroupFromCursor(db, existedUserGroup)
                    }
                    existedUserGroup.close()

                    record.localId = userGroup.usergroupId
                    record.groupName = userGroup.name
                    record.extraInfo = userGroup.extraInfo
                    record.groupId = userGroup.groupId
                    // Same split rule as in saveBeaconGroups: "" becomes [""], which findContent
                    // ignores.
                    record.contentIdList = userGroup.contentIds.split(",")

                    // ユーザ情報を更新
                    db.replaceOrThrow("UserGroup", null, ContentGroupValues.toContentValues(record))
                }

                db.setTransactionSuccessful()

            } finally {
                db.endTransaction()
            }
            db.close()
        }
    }

    /**
     * Stores a beacon that the server resolved from a wildcard response. It uses res.beaconId as
     * the id but takes the uuid, major, minor and address from the actual detection, so the row
     * carries the identity that was observed rather than one sent by the server.
     */
    fun saveWildcardBeacon(
        findUuid: String,
        findMajor: Int,
        findMinor: Int,
        findAddress: String,
        res: ResponseData
    ) {
        dbManager.synchronized {
            val db = dbManager.writableDatabase!!
            db.beginTransaction()
            try {
                val id = res.beaconId
                var record = LocalTargetBeaconInfo()

                // 存在して居る場合
                val existedBeacon = db.rawQuery(
                    "SELECT * from TargetBeaconInfo WHERE _id = ?",
                    arrayOf(id.toString())
                )
                if (existedBeacon.getCount() > 0) {
                    existedBeacon.moveToFirst()
                    // Merging into an existing row keeps fields that res does not supply, such as
                    // name-independent settings like priority and contentPopupNg.
                    record = beaconFromCursor(db, existedBeacon)
                }
                existedBeacon.close()

                record.id = id
                record.name = res.name
                record.uuid = LibraryUtil.normalizeUuid(findUuid)
                record.major = findMajor
                record.minor = findMinor
                record.address = findAddress
                // A detection time of now keeps the row out of deleteStaleBeacons for at least a
                // day.
                record.lastDetected = Date()
                // groupIds is a string here. Any non-empty value, even a single id such as "5",
                // sets targetBeacon to 1, and an empty string sets 0.
                record.targetBeacon = if (res.groupIds.length > 0) 1 else 0
                record.latitude = res.latitude
                record.longitude = res.longitude
                record.altitude = res.altitude
                record.proximity = res.proximity
                record.attributesJson = res.attributesJson
                // getWildcardBeacons selects rows where wildcard_detected is 1, and
                // beaconFromCursor reads the column as true only when it holds 1.
                record.wildcardDetected = true
                record.groupIds = res.groupIds

                // 情報を更新
                db.replaceOrThrow("TargetBeaconInfo", null, BeaconInfoValues.toContentValues(record))

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            db.close()
        }
    }

    /**
     * Deletes the beacon row with this _id. An unknown id deletes nothing and is not reported.
     */
    fun deleteBeacon(beaconId: Long) {
        dbManager.synchronized {
            val db = dbManager.writableDatabase!!
            db.beginTransaction()
            try {
                db.delete(
                    "TargetBeaconInfo",
                    "_id = ?",
                    arrayOf(beaconId.toString())
                )
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            db.close()
        }
    }

    /**
     * Empties the stored catalog (beacons, geofences, groups, user groups, contents and their send
     * settings) in one transaction, so the next beacon-list request fetches it again.
     */
    fun clearAll() {
        dbManager.synchronized {
            val db = dbManager.writableDatabase!!
            db.beginTransaction()
            try {
                for (table in listOf("TargetBeaconInfo", "GeofenceInfo", "BeaconGroup", "UserGroup", "Contents", "ContentSendSetting")) {
                    // A null where clause makes delete remove every row of the table. The returned
                    // row count is not used.
                    db.delete(table, null, null)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            db.close()
        }
    }

    /**
     * Removes beacons whose last detection is a day old or older, and beacons that have no
     * detection time at all.
     */
    fun deleteStaleBeacons() {
        dbManager.synchronized {
            val db = dbManager.writableDatabase!!
            db.beginTransaction()
            try {
                val calendar = Calendar.getInstance()
                // The cutoff is one calendar day before now in the device's default time zone.
                calendar.add(Calendar.DATE, -1)

                // last_detected holds epoch seconds (beaconFromCursor multiplies it by 1000), so
                // the cutoff is divided by 1000. For example, a cutoff of 86,400,000 ms becomes
                // "86400", and rows at or below it are deleted.
                db.delete(
                    "TargetBeaconInfo",
                    "last_detected <= ? OR last_detected IS NULL",
                    arrayOf((calendar.time.time / 1000).toString())
                )
                db.setTransactionSuccessful()

            } finally {
                db.endTransaction()
            }
            db.close()
        }
    }

    /**
     * Sets the beacon's detection time to now so it survives deleteStaleBeacons for another day.
     * An id with no stored row is ignored.
     */
    fun touchBeacon(id: Long) {
        // The row is read through getBeacon before the write block and written back whole with
        // replaceOrThrow, so every column is rewritten with the values that were read.
        val existedBeacon = getBeacon(id)
        if (existedBeacon == null) {
            return
        }

        dbManager.synchronized {
            val db = dbManager.writableDatabase!!
            db.beginTransaction()
            try {
                existedBeacon.lastDetected = Date()
                db.replaceOrThrow("TargetBeaconInfo", null, BeaconInfoValues.toContentValues(existedBeacon))
                db.setTransactionSuccessful()

            } finally {
                db.endTransaction()
            }
            db.close()
        }
    }

    /**
     * Resolves a detected beacon to a single stored row, or returns null. Rows with _id 0 are
     * never returned. The latitude and longitude are used only when several rows match.
     */
    fun findBeacon(
        uuid: String,
        major: Int,
        minor: Int,
        address: String,
        latitude: Double,
        longitude: Double
    ): LocalTargetBeaconInfo? {
        DebugLog.logger.debug(
            "GeoDao",
            "findBeacon $uuid $major $minor $address $latitude $longitude"
        )
        // synchronizedReturn yields the block's last expression, which here is targetBeacon.
        return dbManager.synchronizedReturn {
            val db = dbManager.writableDatabase!!

            var targetBeacons = mutableListOf<LocalTargetBeaconInfo>()
            // When the address differs from AppSettings.defaultAddress, uuid and address alone
            // select the rows, and major and minor are not compared in that first query.
            if (address != AppSettings.defaultAddress) {
                // Match by uuid and address
                val strictBeacons = db.rawQuery(
                    "SELECT * from TargetBeaconInfo" +
                            " WHERE _id != 0 AND uuid = ? AND address = ?",
                    arrayOf(uuid, address)
                )
                while (strictBeacons.moveToNext()) {
                    val targetBeacon = beaconFromCursor(db, strictBeacons)
                    targetBeacons.add(targetBeacon)
                }
                strictBeacons.close()

                if (targetBeacons.size == 0) {
                    // Fall back to entries registered without an address
                    val strictBeacons = db.rawQuery(
                        "SELECT * from TargetBeaconInfo" +
                                " WHERE _id != 0 AND uuid = ? AND major = ? AND minor = ? AND address = ?",
                        arrayOf(uuid, major.toString(), minor.toString(), "")
                    )
                    while (strictBeacons.moveToNext()) {
                        val targetBeacon = beaconFromCursor(db, strictBeacons)
                        targetBeacons.add(targetBeacon)
                    }
                    strictBeacons.close()
                }

            } else {
                // Check uuid, major and minor only
                val beacons = db.rawQuery(
                    "SELECT * from TargetBeaconInfo" +
                            " WHERE _id != 0 AND uuid = ? AND major = ? AND minor = ?",
                    arrayOf(uuid, major.toString(), minor.toString())
                )
                while (beacons.moveToNext()) {
                    val targetBeacon = beaconFromCursor(db, beacons)
                    targetBeacons.add(targetBeacon)
                }
                beacons.close()
            }

            var targetBeacon: LocalTargetBeaconInfo? = null
            // 同じAddressだと複数返る可能性もアリ
            if (targetBeacons.size > 0) {
                if (targetBeacons.size > 1) {
                    // pickNearestBeacon can return null when it has no usable coordinates and no
                    // candidate with an empty address. findBeacon then returns null even though
                    // rows matched.
                    targetBeacon = pickNearestBeacon(targetBeacons, latitude, longitude)
                } else {
                    targetBeacon = targetBeacons[0]
                }
            }
            db.close()

            targetBeacon
        }
    }

    /**
     * Reports whether the enter or exit notification was recorded for this geofence. An unknown
     * geofence, or any event other than ENTER or EXIT, gives false.
     */
    fun isNotified(geofenceId: Long, event: BeaconEvent): Boolean {
        val existedGeofence = getGeofence(geofenceId)
        when (event) {
            BeaconEvent.ENTER -> return existedGeofence?.notifiedEnter ?: false
            BeaconEvent.EXIT -> return existedGeofence?.notifiedExit ?: false
            else -> return false
        }
    }

    /**
     * Updates only the flags and times that are passed. A null argument keeps the stored value, so
     * updateNotifiedState(id, notifiedEnter = true) changes notifiedEnter and nothing else. Does
     * nothing when the geofence is not stored.
     */
    fun updateNotifiedState(
        geofenceId: Long, notifiedEnter: Boolean? = null, notifiedExit: Boolean? = null,
        firstEnterTime: Long? = null, firstExitTime: Long? = null
    ) {
        // The geofence is read before the write block, and the values read are the ones written
        // back.
        val existedGeofence = getGeofence(geofenceId)
        if (existedGeofence == null) {
            return
        }

        dbManager.synchronized {
            val db = dbManager.writableDatabase!!
            db.beginTransaction()
            try {
                if (notifiedEnter != null) {
                    existedGeofence.notifiedEnter = notifiedEnter
                }
                if (notifiedExit != null) {
                    existedGeofence.notifiedExit = notifiedExit
                }
                if (firstEnterTime != null) {
                    existedGeofence.firstEnterTime = firstEnterTime
                }
                if (firstExitTime != null) {
                    existedGeofence.firstExitTime = firstExitTime
                }
                // The whole record, including groupIds, is written back, so the other columns are
                // rewritten with the values just read.
                db.replaceOrThrow("GeofenceInfo", null, GeofenceValues.toContentValues(existedGeofence))
                db.setTransactionSuccessful()

            } finally {
                db.endTransaction()
            }
            db.close()
        }
    }

    /**
     * Finds a stored beacon with a non-zero wildcard_id and the given uuid, and also matches major
     * when one is given. Only the first row the cursor yields is returned. The query has no ORDER
     * BY, so which row that is, among several matches, is not fixed.
     */
    fun findWildcardBeacon(uuid: String, major: Int?): LocalTargetBeaconInfo? =
        dbManager.synchronizedReturn {
            val db = dbManager.writableDatabase!!

            var targetBeacon: LocalTargetBeaconInfo? = null

            val targetBeacons = if (major != null) {
                db.rawQuery(
                    "SELECT * from TargetBeaconInfo WHERE wildcard_id != 0 AND uuid = ? AND major = ?",
                    arrayOf(uuid, major.toString())
                )
            } else {
                db.rawQuery(
                    "SELECT * from TargetBeaconInfo WHERE wildcard_id != 0 AND uuid = ?",
                    arrayOf(uuid)
                )
            }

            if (targetBeacons.getCount() > 0) {
                targetBeacons.moveToFirst()
                targetBeacon = beaconFromCursor(db, targetBeacons)
            }
            targetBeacons.close()

            db.close()

            targetBeacon
        }

    /**
     * Lists every row marked wildcard_detected = 1, as written by saveWildcardBeacon, each with
     * its groups loaded.
     */
    fun getWildcardBeacons(): List<LocalTargetBeaconInfo> = dbManager.synchronizedReturn {
        val targetBeacons = mutableListOf<LocalTargetBeaconInfo>()

        val db = dbManager.writableDatabase!!
        val orphanBeacons = db.rawQuery(
            "SELECT * from TargetBeaconInfo WHERE wildcard_detected = ?",
            arrayOf("1")
        )
        while (orphanBeacons.moveToNext()) {
            val targetBeacon = beaconFromCursor(db, orphanBeacons)
            targetBeacons.add(targetBeacon)
        }
        orphanBeacons.close()
        db.close()

        targetBeacons
    }

    /**
     * Returns the beacon with this _id with its group graph loaded, or null when no row exists.
     */
    fun getBeacon(beaconId: Long): LocalTargetBeaconInfo? = dbManager.synchronizedReturn {

        var targetBeacon: LocalTargetBeaconInfo? = null
        val db = dbManager.writableDatabase!!
        val existedBeacon = db.rawQuery(
            "SELECT * from TargetBeaconInfo WHERE _id = ?",
            arrayOf(beaconId.toString())
        )
        if (existedBeacon.getCount() > 0) {
            existedBeacon.moveToFirst()
            targetBeacon = beaconFromCursor(db, existedBeacon)
        }
        existedBeacon.close()
        db.close()

        targetBeacon
    }

    /**
     * Counts every row in TargetBeaconInfo, including a row with _id 0, which findBeacon never
     * returns.
     */
    fun countBeacons(): Int = dbManager.synchronizedReturn {
        val db = dbManager.writableDatabase!!
        val existedBeacon = db.rawQuery(
            "SELECT * from TargetBeaconInfo ",
            arrayOf()
        )
        val count = existedBeacon.getCount()
        existedBeacon.close()
        db.close()

        count
    }


    /**
     * Returns the geofence with this _id with its groups loaded, or null when no row exists.
     */
    fun getGeofence(geofenceId: Long): LocalGeofenceInfo? = dbManager.synchronizedReturn {

        var targetGeofence: LocalGeofenceInfo? = null

        val db = dbManager.writableDatabase!!
        val existedGeofence = db.rawQuery(
            "SELECT * from GeofenceInfo WHERE _id = ?",
            arrayOf(geofenceId.toString())
        )
        if (existedGeofence.getCount() > 0) {
            existedGeofence.moveToFirst()
            targetGeofence = geofenceFromCursor(db, existedGeofence)
        }
        existedGeofence.close()
        db.close()

        targetGeofence
    }

    /**
     * Returns all stored geofences with their groups loaded, or an empty list when the table is
     * empty.
     */
    fun getGeofences(): List<LocalGeofenceInfo> = dbManager.synchronizedReturn {
        val targetGeofences = mutableListOf<LocalGeofenceInfo>()

        val db = dbManager.writableDatabase!!
        val geofences = db.rawQuery("SELECT * from GeofenceInfo", arrayOf())
        while (geofences.moveToNext()) {
            val targetGeofence = geofenceFromCursor(db, geofences)
            targetGeofences.add(targetGeofence)
        }
        geofences.close()
        db.close()

        targetGeofences
    }

    /**
     * Chooses one beacon among several matches. Beacons with at least one loaded group are
     * preferred, and all beacons are considered only if none has a group. For example, if A has
     * groups and B has none, only A is a candidate.
     */
    private fun pickNearestBeacon(
        beacons: List<LocalTargetBeaconInfo>, latitude: Double, longitude: Double
    ): LocalTargetBeaconInfo? {

        var targetBeacon: LocalTargetBeaconInfo? = null

        var candidates = mutableListOf<LocalTargetBeaconInfo>()
        for (beacon in beacons) {
            // groups holds only group rows that were actually found, so a beacon whose group ids
            // point at missing rows counts as having no group.
            if (beacon.groups.isNotEmpty()) {
                candidates.add(beacon)
            }
        }

        if (candidates.size <= 0) {
            candidates = mutableListOf()
            for (beacon in beacons) {
                candidates.add(beacon)
            }
        }

        // Distance decides only when both coordinates are strictly positive. A latitude or
        // longitude of 0 or below switches to the address rule instead.
        if (latitude > 0 && longitude > 0) {
            var minDist = Double.MAX_VALUE
            for (beacon in candidates) {
                val dist = LibraryUtil.calculateGeoDistance(
                    latitude, longitude, beacon.latitude, beacon.longitude
                )
                // Strict less-than keeps the earlier candidate when two distances are equal.
                if (dist < minDist) {
                    targetBeacon = beacon
                    minDist = dist
                }
            }
        } else {
            // The loop does not stop early, so the last candidate with an empty address wins. If
            // no candidate has an empty address, null is returned.
            for (beacon in candidates) {
                if (beacon.address.length == 0) {
                    targetBeacon = beacon
                }
            }
        }

        return targetBeacon
    }

    /**
     * Upserts each send setting by its id and binds it to contentsId. It uses the caller's db, so
     * it runs inside the caller's transaction and opens, commits and closes nothing itself.
     */
    private fun saveContentSettings(
        db: SQLiteDatabase, settings: List<ContentSetting>, contentsId: Long
    ) {
        for (setting in settings) {
            var record = LocalContentSendSetting()

            // 存在して居る場合
            val existedSetting = db.rawQuery(
                "SELECT * from ContentSendSetting WHERE _id = ?",
                arrayOf(setting.contentSendSettingId.toString())
            )
            if (existedSetting.getCount() > 0) {
                existedSetting.moveToFirst()
                // Merging into the stored setting keeps any field that this loop does not assign.
                record = contentSettingFromCursor(db, existedSetting)
            }
            existedSetting.close()

            record.id = setting.contentSendSettingId
            record.contentsId = contentsId
            record.isNopopNatlholiday = setting.isNopopNatlholiday
            record.nopopDate = setting.nopopDate
            record.popupDay = setting.popupDay
            record.popupStartTime = setting.popupStartTime
            record.popupEndTime = setting.popupEndTime

            // 情報を更新
            db.replaceOrThrow("ContentSendSetting", null, PopupScheduleValues.toContentValues(record))
        }
    }

    /**
     * Builds a group with its contents and user groups resolved from the comma-separated id lists.
     * Ids that are empty or have no row are left out of contents and userGroups but stay in the id
     * lists.
     */
    private fun beaconGroupFromCursor(
        db: SQLiteDatabase, cursor: Cursor
    ): LocalBeaconGroup {

        val contentIdList = mutableListOf<String>()
        for (objectId in cursor.getString(cursor.getColumnIndexOrThrow("content_id_list"))
            .split(",")) {
            contentIdList.add(objectId)
        }

        val userGroupIdList = mutableListOf<String>()
        for (objectId in cursor.getString(cursor.getColumnIndexOrThrow("usergroup_id_list"))
            .split(",")) {
            userGroupIdList.add(objectId)
        }

        val contentList = mutableListOf<LocalContents>()
        for (contentId in contentIdList) {
            // Each lookup runs contentFromCursor, which runs its own query for send settings, so a
            // group with n content ids costs about 2n extra queries.
            val content = findContent(db, contentId)
            if (content != null) {
                contentList.add(content)
            }
        }

        val userGroupList = mutableListOf<LocalUserGroup>()
        for (userGroupId in userGroupIdList) {
            val userGroup = findUserGroup(db, userGroupId)
            if (userGroup != null) {
                userGroupList.add(userGroup)
            }
        }

        // type is read back as the string that saveBeaconGroups stored.
        val entity = LocalBeaconGroup(
            groupId = cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
            name = cursor.getString(cursor.getColumnIndexOrThrow("name")),
            type = cursor.getString(cursor.getColumnIndexOrThrow("type")),
            extraInfo = cursor.getString(cursor.getColumnIndexOrThrow("extra_info")),
            contents = contentList,
            userGroups = userGroupList,
            contentIdList = contentIdList,
            userGroupIdList = userGroupIdList
        )

        return entity
    }

    /**
     * Builds a user group with its contents resolved from content_id_list. Empty or missing ids
     * are kept in contentIdList but produce no entry in contents.
     */
    private fun userGroupFromCursor(
        db: SQLiteDatabase, cursor: Cursor
    ): LocalUserGroup {

        val contentIdList = mutableListOf<String>()
        for (objectId in cursor.getString(
            cursor.getColumnIndexOrThrow("content_id_list")
        ).split(",")) {
            contentIdList.add(objectId)
        }

        val contentList = mutableListOf<LocalContents>()
        for (contentId in contentIdList) {
            val content = findContent(db, contentId)
            if (content != null) {
                contentList.add(content)
            }
        }

        val entity = LocalUserGroup(
            localId = cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
            groupName = cursor.getString(cursor.getColumnIndexOrThrow("name")),
            extraInfo = cursor.getString(cursor.getColumnIndexOrThrow("extra_info")),
            groupId = cursor.getLong(cursor.getColumnIndexOrThrow("group_id")),
            contents = contentList,
            contentIdList = contentIdList,
        )

        return entity
    }


    /**
     * Maps one Contents row and attaches the send settings that point back to it through
     * contents_id.
     */
    private fun contentFromCursor(
        db: SQLiteDatabase, cursor: Cursor
    ): LocalContents {

        // 通知設定
        var settingList = mutableListOf<LocalContentSendSetting>()
        // settingId holds this content row's _id, which is the key the send settings reference.
        val settingId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
        val updateSettings = db.rawQuery(
            "SELECT * from ContentSendSetting WHERE contents_id = ?",
            arrayOf(settingId.toString())
        )
        // A content with no settings gets an empty sendSettings list rather than null.
        while (updateSettings.moveToNext()) {
            val localContentSendSetting = contentSettingFromCursor(db, updateSettings)
            settingList.add(localContentSendSetting)
        }
        updateSettings.close()


        val entity = LocalContents(
            id = cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
            contentUrl = cursor.getString(cursor.getColumnIndexOrThrow("content_url")),
            contentRichUrl = cursor.getString(cursor.getColumnIndexOrThrow("content_rich_url")),
            contentImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("content_image_url")),
            contentTitle = cursor.getString(cursor.getColumnIndexOrThrow("content_title")),
            contentMessage = cursor.getString(cursor.getColumnIndexOrThrow("content_message")),
            contentThumbnailRect = cursor.getString(cursor.getColumnIndexOrThrow("content_thumbnail_rect")),
            contentPopupInterval = cursor.getInt(cursor.getColumnIndexOrThrow("content_popup_interval")),
            contentPopupEvent = cursor.getInt(cursor.getColumnIndexOrThrow("content_popup_event")),
            contentPubFrom = cursor.getString(cursor.getColumnIndexOrThrow("content_pub_from")),
            contentPubTo = cursor.getString(cursor.getColumnIndexOrThrow("content_pub_to")),
            sendSettings = settingList,
        )

        return entity
    }

    /**
     * @param cursor
     * @return LocalContentSendSetting
     */
    private fun contentSettingFromCursor(
        db: SQLiteDatabase, cursor: Cursor
    ): LocalContentSendSetting {

        // Maps one ContentSendSetting row field by field without further queries.
        // is_nopop_natlholiday stays an Int and is not converted to a Boolean.
        val entity = LocalContentSendSetting(
            id = cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
            contentsId = cursor.getLong(cursor.getColumnIndexOrThrow("contents_id")),
            popupDay = cursor.getString(cursor.getColumnIndexOrThrow("popup_day")),
            popupStartTime = cursor.getString(cursor.getColumnIndexOrThrow("popup_start_time")),
            popupEndTime = cursor.getString(cursor.getColumnIndexOrThrow("popup_end_time")),
            isNopopNatlholiday = cursor.getInt(
                cursor.getColumnIndexOrThrow("is_nopop_natlholiday")
            ),
            nopopDate = cursor.getString(cursor.getColumnIndexOrThrow("nopop_date")),
        )

        return entity
    }

    /**
     * @param cursor
     * @return LocalGeofenceInfo
     */
    private fun geofenceFromCursor(
        db: SQLiteDatabase, cursor: Cursor
    ): LocalGeofenceInfo {

        // group_ids is split on commas, and each id is loaded through findBeaconGroup. Empty or
        // unknown ids are dropped from groups but stay in groupIds.
        val groupIds = cursor.getString(cursor.getColumnIndexOrThrow("group_ids"))

        // グループ
        var groupList = mutableListOf<LocalBeaconGroup>()
        for (groupId in groupIds.split(",")) {
            val group = findBeaconGroup(db, groupId)
            if (group != null) {
                groupList.add(group)
            }
        }

        // GeofenceInfo is read through columns named like TargetBeaconInfo's. radius comes from
        // address, notifiedEnter and notifiedExit come from proximity and last_detected (true only
        // when the value is 1), and the first enter and exit times come from priority and
        // target_beacon. Any code that reads or writes GeofenceInfo has to use the same pairing.
        val entity = LocalGeofenceInfo(
            id = cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
            name = cursor.getString(cursor.getColumnIndexOrThrow("name")),
            longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
            latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
            altitude = cursor.getDouble(cursor.getColumnIndexOrThrow("altitude")),
            radius = cursor.getDouble(cursor.getColumnIndexOrThrow("address")),
            notifiedEnter = cursor.getInt(cursor.getColumnIndexOrThrow("proximity")) == 1,
            notifiedExit = cursor.getInt(cursor.getColumnIndexOrThrow("last_detected")) == 1,
            firstEnterTime = cursor.getLong(cursor.getColumnIndexOrThrow("priority")),
            firstExitTime = cursor.getLong(cursor.getColumnIndexOrThrow("target_beacon")),
            groupIds = groupIds,
            groups = groupList,
        )

        return entity
    }

    /**
     * @param cursor
     * @return LocalTargetBeaconInfo
     */
    private fun beaconFromCursor(
        db: SQLiteDatabase, cursor: Cursor
    ): LocalTargetBeaconInfo {

        // Maps a TargetBeaconInfo row and loads every group it names.
        val groupIds = cursor.getString(cursor.getColumnIndexOrThrow("group_ids"))

        // グループ
        var groupList = mutableListOf<LocalBeaconGroup>()
        // Each group lookup also loads that group's contents, their send settings and its user
        // groups, so reading one beacon can run many queries on db.
        for (groupId in groupIds.split(",")) {
            val group = findBeaconGroup(db, groupId)
            if (group != null) {
                groupList.add(group)
            }
        }

        // 最終検知日時
        var lastDetected: Date? = null
        val tempDetectedAt = cursor.getLong(cursor.getColumnIndexOrThrow("last_detected"))
        // Stored values are epoch seconds, converted here to milliseconds. For example, 86400
        // becomes Date(86,400,000). A value of 0 or below leaves lastDetected null, which
        // deleteStaleBeacons treats as never detected.
        if (tempDetectedAt > 0) {
            lastDetected = Date(tempDetectedAt * 1000)
        }

        val entity = LocalTargetBeaconInfo(
            id = cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
            wildCardId = cursor.getLong(cursor.getColumnIndexOrThrow("wildcard_id")),
            name = cursor.getString(cursor.getColumnIndexOrThrow("name")),
            uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid")),
            major = cursor.getInt(cursor.getColumnIndexOrThrow("major")),
            minor = cursor.getInt(cursor.getColumnIndexOrThrow("minor")),
            longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
            latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
            altitude = cursor.getDouble(cursor.getColumnIndexOrThrow("altitude")),
            address = cursor.getString(cursor.getColumnIndexOrThrow("address")),
            proximity = cursor.getInt(cursor.getColumnIndexOrThrow("proximity")),
            lastDetected = lastDetected,
            priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority")),
            targetBeacon = cursor.getInt(cursor.getColumnIndexOrThrow("target_beacon")),
            contentPopupNg = cursor.getInt(cursor.getColumnIndexOrThrow("content_popup_ng")),
            groupIds = cursor.getString(cursor.getColumnIndexOrThrow("group_ids")),
            groups = groupList,
            attributesJson = cursor.getString(cursor.getColumnIndexOrThrow("attributes_json")),
            wildcardDetected = cursor.getInt(cursor.getColumnIndexOrThrow("wildcard_detected")) == 1
        )

        return entity
    }

    /**
     * Returns null without querying when the id is empty. This covers the [""] that split gives
     * for an empty list. Otherwise it returns the first matching BeaconGroup row, or null when
     * there is none.
     */
    private fun findBeaconGroup(db: SQLiteDatabase, beaconGroupId: String): LocalBeaconGroup? {

        var targetBeaconGroup: LocalBeaconGroup? = null
        if (beaconGroupId.isNotEmpty()) {
            val groups = db.rawQuery(
                "SELECT * from BeaconGroup WHERE _id = ?",
                arrayOf(beaconGroupId)
            )
            if (groups.getCount() > 0) {
                groups.moveToFirst()
                targetBeaconGroup = beaconGroupFromCursor(db, groups)
            }
            groups.close()
        }

        return targetBeaconGroup
    }


    /**
     * Same contract as findBeaconGroup for UserGroup rows. Only _id is matched, so if the same _id
     * exists under several group_id values, the first row returned is used.
     */
    private fun findUserGroup(db: SQLiteDatabase, userGroupId: String): LocalUserGroup? {

        var targetUserGroup: LocalUserGroup? = null
        if (userGroupId.isNotEmpty()) {
            val userGroups = db.rawQuery(
                "SELECT * from UserGroup WHERE _id = ?",
                arrayOf(userGroupId)
            )
            if (userGroups.getCount() > 0) {
                userGroups.moveToFirst()
                targetUserGroup = userGroupFromCursor(db, userGroups)
            }
            userGroups.close()
        }

        return targetUserGroup
    }


    /**
     * Same contract as findBeaconGroup for Contents rows. The result includes the content's send
     * settings.
     */
    private fun findContent(db: SQLiteDatabase, contentId: String): LocalContents? {

        var targetContent: LocalContents? = null
        if (contentId.isNotEmpty()) {
            val contents = db.rawQuery(
                "SELECT * from Contents WHERE _id = ?",
                arrayOf(contentId)
            )
            if (contents.getCount() > 0) {
                contents.moveToFirst()
                targetContent = contentFromCursor(db, contents)
            }
            contents.close()
        }

        return targetContent
    }

    /**
     * Holds the single GeoDao created on first use.
     */
    companion object {
        private var instance: GeoDao? = null

        fun getInstance(): GeoDao {
            // Fast path for every call after the first, with no locking.
            val inst = instance
            if (inst != null) return inst

            synchronized(this) {
                // Re-read inside the lock, so two threads that both saw null still create only one
                // GeoDao.
                var created = instance
                if (created == null) {
                    created = GeoDao()
                    instance = created
                }
                return created
            }
        }
    }
}
