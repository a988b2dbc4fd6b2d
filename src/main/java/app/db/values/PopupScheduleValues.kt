/*
 * Turns a LocalContentSendSetting into a ContentValues row describing when a content item may pop
 * up. The row holds its own id, the contents id it belongs to, the popup day, start and end times,
 * the is_nopop_natlholiday flag and a no-pop date.
 */
package app.db.values

import android.content.ContentValues
import app.beacon.LocalContentSendSetting

class PopupScheduleValues {
  companion object {
    fun toContentValues(local: LocalContentSendSetting): ContentValues {
      val values: ContentValues = ContentValues()
      values.put("_id", local.id)
      values.put("contents_id", local.contentsId)
      values.put("popup_day", local.popupDay)
      values.put("popup_start_time", local.popupStartTime)
      values.put("popup_end_time", local.popupEndTime)
      values.put("is_nopop_natlholiday", local.isNopopNatlholiday)
      values.put("nopop_date", local.nopopDate)
      return values
    }
  }
}
