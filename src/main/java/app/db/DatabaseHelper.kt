/*
 * Keeps one process-wide helper that creates every SDK table from the column lists below the first
 * time the database file is opened. initialize has to run before getInstance, and later calls to
 * initialize change nothing. Callers wrap their database work in synchronized or
 * synchronizedReturn so that all of it runs under the helper's single lock. Only version 1 of the
 * schema exists, so no upgrade step runs.
 */
package app.db

import android.annotation.SuppressLint
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The SDK's SQLite database, one per process. Every DAO shares this helper and its one lock: a call
 * takes the lock, opens the writable database and closes it before the lock is released, so the
 * next call reopens it. The tables hold the columns that the app.db.values mappers write.
 */
class DatabaseHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, "valnerio_sdk.db", null, 1) {

    /**
     * This plain object is the monitor for every database call. It has to be public because a
     * public inline function such as synchronizedReturn cannot reach private members.
     */
    val lock = Any()

    /**
     * Runs the block while holding lock and returns the block's value. Because the function is
     * inline, a return inside the block leaves the calling function.
     */
    inline fun <T> synchronizedReturn(block: () -> T): T = kotlin.synchronized(lock, block)

    /**
     * This is the variant for blocks that return nothing. It passes the block on to
     * synchronizedReturn, so both variants hold the same lock.
     */
    inline fun synchronized(block: () -> Unit) = synchronizedReturn(block)

    /**
     * SQLiteOpenHelper calls this only when the database file has no schema yet. Each table string
     * holds the text that follows CREATE TABLE.
     */
    override fun onCreate(db: SQLiteDatabase) {
        for (table in tables) {
            // For example, the Holiday entry becomes "CREATE TABLE Holiday (_id INTEGER PRIMARY
            // KEY AUTOINCREMENT, date TEXT)". A malformed entry throws SQLException to the code
            // that opened the database.
            db.execSQL("CREATE TABLE $table")
        }
    }

    /**
     * The version is fixed at 1, so no stored database is ever older than this schema.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Version 1 is the only schema so far.
    }

    companion object {
        /**
         * Tables built with this column get ids assigned by SQLite. The other tables declare _id
         * as an INTEGER PRIMARY KEY that an insert can set itself.
         */
        private const val AUTO_ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT"

        /**
         * No table references another, so the order of creation does not matter. UserGroup keys on
         * the pair (_id, group_id), so one _id can appear once per group.
         */
        private val tables = listOf(
            "BbSettings ($AUTO_ID, apiKey TEXT, agreementTimeStamp INT, userId INT, extra1 TEXT, extra2 TEXT, realmDataMigrated INT)",
            "SdkConfig ($AUTO_ID, is_security_mode INT, is_detect_shared_beacon INT, is_terms_agreed INT, is_agreement_not_required INT," +
                " disable_behavior_log INT, scan_duration INT, scan_interval INT, geofence_duration INT, geofence_interval INT," +
                " locationlog_interval INT, correct_imm REAL, correct_near REAL, scan_by_distance_interval INT, get_status_interval INT," +
                " disable_realtime_sendlogs INT, max_number_of_logs INT, disable_location_on_exitlog INT, ble_scan_mode INT," +
                " location_priority INT, location_interval_millis INT, location_fastest_interval_millis INT, send_logs_interval INT," +
                " update_beacons_interval INT, disable_unlisted_beacon_inquiries INT)",
            "UserStatus ($AUTO_ID, last_lon REAL, last_lat REAL, last_alt REAL, last_accuracy REAL, location_time INT, range_id INT," +
                " beacon_update_lon REAL, beacon_update_lat REAL, last_location_request_time INT, last_scan_start_time INT," +
                " last_check_exit_time INT, last_check_user_status_time INT, last_beacon_list_update_time INT, user_status INT," +
                " apikey_authorized INT, last_verticalAccuracy REAL, last_send_logs_time INT, location_distance_threshold REAL," +
                " mask_beacon_id INT, mask_rssi INT, location_digits INT, attribute_params TEXT, updating_beaconlist INT," +
                " last_sdk_version TEXT, last_geofence_start_time INT, sendlog_error_count INT, appset_id TEXT, changed_extra INT)",
            "TargetBeaconInfo (_id INTEGER PRIMARY KEY, name TEXT, wildcard_id INT, uuid TEXT, major INT, minor INT, latitude REAL," +
                " longitude REAL, altitude REAL, address TEXT, proximity INT, last_detected INT, priority INT, target_beacon INT," +
                " content_popup_ng INT, group_ids TEXT, attributes_json TEXT, wildcard_detected INT)",
            // radius, the notified flags and the first enter/exit times under TargetBeaconInfo's column names (GeofenceValues)
            "GeofenceInfo (_id INTEGER PRIMARY KEY, name TEXT, latitude REAL, longitude REAL, altitude REAL, address REAL," +
                " proximity INT, last_detected INT, priority INT, target_beacon INT, group_ids TEXT)",
            "BeaconGroup (_id INTEGER PRIMARY KEY, name TEXT, type TEXT, extra_info TEXT, content_id_list TEXT, usergroup_id_list TEXT)",
            "UserGroup (_id INT, name TEXT, extra_info TEXT, group_id INT, content_id_list TEXT, PRIMARY KEY (_id, group_id))",
            "Contents (_id INTEGER PRIMARY KEY, content_url TEXT, content_rich_url TEXT, content_image_url TEXT, content_title TEXT," +
                " content_message TEXT, content_thumbnail_rect TEXT, content_popup_interval INT, content_popup_event INT," +
                " content_pub_from TEXT, content_pub_to TEXT)",
            "ContentSendSetting (_id INTEGER PRIMARY KEY, contents_id INT, popup_day TEXT, popup_start_time TEXT, popup_end_time TEXT," +
                " is_nopop_natlholiday INT, nopop_date TEXT)",
            "Holiday ($AUTO_ID, date TEXT)",
            "CachedBeacon ($AUTO_ID, uuid TEXT, major INT, minor INT, address TEXT, last_detected INT, rssi INT, latitude REAL," +
                " longitude REAL, altitude REAL, accuracy REAL, vertical_accuracy REAL, timelag INT, detected_distance REAL, beacon_id INT)",
            "BeaconLog ($AUTO_ID, log_kind INT, event_kind INT, date_time INT, beacon_id INT, noticed INT, latitude REAL, longitude REAL," +
                " accuracy_horizontal REAL, accuracy_vertical REAL, timelag INT, uuid TEXT, major INT, minor INT, address TEXT," +
                " altitude REAL, timezone TEXT, rssi INT, group_ids TEXT, debug TEXT, wildcard_beacon_id INT, detected_distance REAL)",
            "ContentsLog ($AUTO_ID, log_category INT, contents_id INT, beacon_id INT, group_id INT, usergroup_id INT, detected_time INT," +
                " timezone TEXT, latitude REAL, longitude REAL, altitude REAL, accuracy_horizontal REAL, accuracy_vertical REAL, timelag INT)",
            "LocationLog ($AUTO_ID, event_kind INT, latitude REAL, longitude REAL, altitude REAL, acch REAL, acca REAL," +
                " location_date INT, local_time INT, timezone TEXT, debug TEXT)"
        )

        /**
         * Lint flags a Context held in a static field. This field only ever gets the application
         * context.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: DatabaseHelper? = null

        /**
         * Opens the helper with the application context. Every worker and the manager call this
         * first; once the helper exists, later calls keep it.
         */
        fun initialize(context: Context) {
            // Locks the companion object, so two threads that both make a first call still create
            // just one helper.
            synchronized(this) {
                // Once the helper exists, the context passed in is ignored.
                if (instance == null) {
                    // The application context lives as long as the process, so the helper holds on
                    // to no Activity.
                    instance = DatabaseHelper(context.applicationContext)
                }
            }
        }

        /**
         * Calling this before initialize throws NullPointerException from the !! operator.
         */
        fun getInstance(): DatabaseHelper = instance!!
    }
}
