package app.db.values

import android.content.ContentValues
import app.beacon.LocalLocationLog

/**
 * Converts a LocalLocationLog entry into a ContentValues row. The row holds the event kind,
 * coordinates, the acch and acca values, the location date, local time, timezone and debug field.
 * Each value is copied unchanged under its column.
 */
class LocationValues {
  companion object {
    fun toContentValues(local: LocalLocationLog): ContentValues {
      val values: ContentValues = ContentValues()
      values.put("event_kind", local.eventKind)
      values.put("latitude", local.latitude)
      values.put("longitude", local.longitude)
      values.put("altitude", local.altitude)
      values.put("acch", local.acch)
      values.put("acca", local.acca)
      values.put("location_date", local.locationDate)
      values.put("local_time", local.localTime)
      values.put("timezone", local.timezone)
      values.put("debug", local.debug)
      return values
    }
  }
}
