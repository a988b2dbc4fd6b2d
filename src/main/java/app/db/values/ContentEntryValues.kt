/*
 * Maps a LocalContents record into a ContentValues row: its URLs, title, message, thumbnail rect,
 * popup interval and event, and publication window. The _id column is filled from the object's own
 * id rather than being left for the database to assign, so the row keeps that id.
 */
package app.db.values

import android.content.ContentValues
import app.beacon.LocalContents

class ContentEntryValues {
  companion object {
    fun toContentValues(local: LocalContents): ContentValues {
      val values: ContentValues = ContentValues()
      values.put("_id", local.id)
      values.put("content_url", local.contentUrl)
      values.put("content_rich_url", local.contentRichUrl)
      values.put("content_image_url", local.contentImageUrl)
      values.put("content_title", local.contentTitle)
      values.put("content_message", local.contentMessage)
      values.put("content_thumbnail_rect", local.contentThumbnailRect)
      values.put("content_popup_interval", local.contentPopupInterval)
      values.put("content_popup_event", local.contentPopupEvent)
      values.put("content_pub_from", local.contentPubFrom)
      values.put("content_pub_to", local.contentPubTo)
      return values
    }
  }
}
