/*
 * Builds a ContentValues row from a LocalBeaconGroup, using groupId as the _id column.
 */
package app.db.values

import android.content.ContentValues
import app.beacon.LocalBeaconGroup

class GroupValues {
  companion object {
    fun toContentValues(local: LocalBeaconGroup): ContentValues {
      val values: ContentValues = ContentValues()
      values.put("_id", local.groupId)
      values.put("name", local.name)
      values.put("type", local.type)
      values.put("extra_info", local.extraInfo)
      // Both id lists become comma-joined strings, for example [2, 5] is stored as "2,5".
      values.put("content_id_list", local.contentIdList.joinToString(","))
      values.put("usergroup_id_list", local.userGroupIdList.joinToString(","))
      return values
    }
  }
}
