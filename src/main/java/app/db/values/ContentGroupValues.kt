/*
 * Builds a ContentValues row from a LocalUserGroup, taking _id from localId alongside the group's
 * name, extra info and group id.
 */
package app.db.values

import android.content.ContentValues
import app.beacon.LocalUserGroup

class ContentGroupValues {
  companion object {
    fun toContentValues(local: LocalUserGroup): ContentValues {
      val values: ContentValues = ContentValues()
      values.put("_id", local.localId)
      values.put("name", local.groupName)
      values.put("extra_info", local.extraInfo)
      values.put("group_id", local.groupId)
      // The id list is stored as one comma-joined string, for example [4, 9, 12] becomes "4,9,12".
      values.put("content_id_list", local.contentIdList.joinToString(","))
      return values
    }
  }
}
