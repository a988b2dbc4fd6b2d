/*
 * Keeps the single row of the BbSettings table in a process-wide cache and writes changes through
 * to it. getBbSettings reads the first row on first use, or inserts a default row when the table
 * is empty, and after that returns the cached object without querying again. updateSettings loads
 * the cache first, then puts only the arguments given into one UPDATE keyed by the cached row's
 * _id and sets the same fields on the cached object. Both methods do their database work while
 * holding dbProvider.lock.
 */
package app.beacon.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.beacon.LocalBbSettings
import app.db.DatabaseHelper
import app.db.values.AccountValues
import app.log.DebugLog

/**
 * The constructor is private, so getInstance is the only way to get the shared instance.
 */
class BbSettingsDao private constructor() {
    private val dbProvider = DatabaseHelper.getInstance()

    /**
     * In-memory cache for the settings table, never cleared after the initial db query.
     */
    private var cachedSettings: LocalBbSettings? = null

    /**
     * Maps the cursor's current row by column name, and getColumnIndexOrThrow throws if a column
     * is missing; realmDataMigrated is read as an integer, so only 1 gives true.
     */
    private fun cursorToSettings(cursor: Cursor): LocalBbSettings = LocalBbSettings(
        settingId = cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
        apiKey = cursor.getString(cursor.getColumnIndexOrThrow("apiKey")),
        agreementTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow("agreementTimeStamp")),
        userId = cursor.getLong(cursor.getColumnIndexOrThrow("userId")),
        extra1 = cursor.getString(cursor.getColumnIndexOrThrow("extra1")),
        extra2 = cursor.getString(cursor.getColumnIndexOrThrow("extra2")),
        isRealmDataMigrated = cursor.getInt(cursor.getColumnIndexOrThrow("realmDataMigrated")) == 1
    )

    fun getBbSettings(): LocalBbSettings {
        // Once the cache is set, the same object is returned on every call, so callers holding it
        // also see the fields that updateSettings changes later.
        cachedSettings?.let { return it }

        // Retrieve and cache settings from db
        val db: SQLiteDatabase
        var cursor: Cursor?
        synchronized(dbProvider.lock) {
            db = dbProvider.writableDatabase
            // The limit of 1 means the loop below runs at most once.
            cursor = db.rawQuery("SELECT * from BbSettings limit 1", null)
            DebugLog.logger.debug("BbSettingsDao", "getBbSettings count=${cursor!!.count}")
            val defaultSettings: LocalBbSettings?
            try {
                if (cursor!!.count > 0) {
                    while (cursor!!.moveToNext()) {
                        cachedSettings = cursorToSettings(cursor!!)
                    }
                } else {
                    // Insert default
                    defaultSettings = LocalBbSettings()
                    // The defaults are cached before the insert, so if insertOrThrow fails, the
                    // exception is logged below and the cache still holds the defaults.
                    cachedSettings = defaultSettings
                    val contentValues = AccountValues.toContentValues(defaultSettings)
                    db.insertOrThrow("BbSettings", null, contentValues)
                }
            } catch (e: Exception) {
                DebugLog.logger.debug("BbSettingsDao", "exception: $e")
            }
            cursor!!.close()
            db.close()
        }
        return cachedSettings!!
    }

    fun updateSettings(
        userId: Long? = null,
        apiKey: String? = null,
        agreementTimestamp: Long? = null,
        extra1: String? = null,
        extra2: String? = null,
        realmDataMigrated: Boolean? = null,
    ) {
        // The cache must be loaded, because its settingId becomes the WHERE argument for the
        // update.
        if (cachedSettings == null) {
            getBbSettings()
        }
        val db: SQLiteDatabase
        var update = -1 // Number of rows that have been updated.

        synchronized(dbProvider.lock) {
            db = dbProvider.writableDatabase
            db.beginTransaction()
            try {
                val contentValues = ContentValues()

                if (userId != null) {
                    contentValues.put("userId", userId)
                    cachedSettings?.userId = userId
                }

                // An empty apiKey is skipped just like null, so this method never writes an empty
                // key.
                if (apiKey != null && apiKey.isNotEmpty()) {
                    contentValues.put("apiKey", apiKey)
                    cachedSettings?.apiKey = apiKey
                }

                if (agreementTimestamp != null) {
                    contentValues.put("agreementTimeStamp", agreementTimestamp)
                    cachedSettings?.agreementTimeStamp = agreementTimestamp
                }

                if (extra1 != null) {
                    contentValues.put("extra1", extra1)
                    cachedSettings?.extra1 = extra1
                }

                if (extra2 != null) {
                    contentValues.put("extra2", extra2)
                    cachedSettings?.extra2 = extra2
                }

                if (realmDataMigrated != null) {
                    contentValues.put("realmDataMigrated", realmDataMigrated)
                    cachedSettings?.isRealmDataMigrated = realmDataMigrated
                }
                // When forming a WHERE clause and there is a WHERE argument,
                // do note that every WHERE argument has to be a string in the form of an array.
                // Therefore we must pass in a string array for our whereArgs
                if (contentValues.size() > 0) update = db.update(
                    "BbSettings",
                    contentValues,
                    "_id = ?",
                    arrayOf(cachedSettings!!.settingId.toString())
                )
                DebugLog.logger.debug("BbSettingsDao", "values:$contentValues")
                // The count stays -1 when every argument was null or skipped, because then no
                // UPDATE runs.
                DebugLog.logger.debug("BbSettingsDao", "Update count:$update")
                // The UPDATE commits only when this line is reached, and endTransaction rolls it
                // back otherwise; the cached fields set above keep their new values in either
                // case.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            db.close()
        }
    }

    companion object {
        private var instance: BbSettingsDao? = null
        /**
         * Checks for an instance without the lock, then checks again inside the lock, so two
         * threads calling at once still create only one instance.
         */
        fun getInstance(): BbSettingsDao {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = BbSettingsDao()
                    }
                }
            }
            return instance!!
        }
    }
}
