/*
 * Wraps the single date field of a LocalHoliday in a ContentValues row under the date column.
 */
package app.db.values

import android.content.ContentValues
import app.beacon.LocalHoliday

class DateValues {
  companion object {
    fun toContentValues(local: LocalHoliday): ContentValues {
      val values: ContentValues = ContentValues()
      values.put("date", local.date)
      return values
    }
  }
}
