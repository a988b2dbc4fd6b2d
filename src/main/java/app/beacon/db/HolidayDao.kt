/*
 * Keeps the Holiday table of date strings through the shared DatabaseHelper. hasHoliday checks
 * whether a date is stored, and replaceAll swaps in a whole new set in one transaction. Both hold
 * dbHelper.lock while they use the database.
 */
package app.beacon.db

import app.beacon.LocalHoliday
import app.db.DatabaseHelper
import app.db.values.DateValues

class HolidayDao private constructor() {

    companion object {

        private var instance: HolidayDao? = null

        /**
         * Double-checked creation, so at most one instance is built even when threads race on the
         * first call.
         */
        fun getInstance(): HolidayDao {
                if (instance == null) {
                    synchronized(this) {
                        if (instance == null) {
                            instance = HolidayDao()
                        }
                    }
                }
                return instance!!
            }
    }

    private val dbHelper: DatabaseHelper = DatabaseHelper.getInstance()

    /**
     * True when at least one row's date equals this string exactly. This is plain text equality,
     * so the caller must use the same date format as the stored rows.
     */
    fun hasHoliday(date: String): Boolean {
        synchronized(dbHelper.lock) {
            val db = dbHelper
                    .writableDatabase

            val cur = db
                    .rawQuery("SELECT * FROM Holiday WHERE date = ?",
                            arrayOf(date))

            val count = cur.count

            cur.close()

            return count > 0
        }
    }

    /**
     * Deletes all rows, then inserts one per string, all inside a single transaction. A null or
     * empty list leaves the table empty. If any insert throws, endTransaction rolls back the
     * deletion too, and the old dates remain.
     */
    fun replaceAll(holidayList: List<String>?) {
        synchronized(dbHelper.lock) {
            val db = dbHelper
                    .writableDatabase

            db.beginTransaction()
            try {
                db.execSQL("DELETE FROM Holiday")

                if (holidayList != null) {
                    for (s in holidayList) {
                        val holiday = LocalHoliday(s)

                        db.insertOrThrow(
                                "Holiday",
                                null,
                                DateValues.toContentValues(holiday)
                        )
                    }
                }

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            db.close()
        }
    }
}
