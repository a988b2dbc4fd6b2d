/*
 * Holds one usergroup record built from a server JSON object, with a group id and its content ids
 * kept as an unparsed string. fromJson reads the fields through LibraryUtil.helper and returns
 * null for a null object.
 */
package jp.valnerio.worker.api

import app.log.LibraryUtil
import org.json.JSONObject

data class Usergroup(
    val usergroupId: Long,
    val name: String,
    val extraInfo: String,
    val groupId: Long,
    val contentIds: String,
) {
    companion object {
        fun fromJson(json: JSONObject?): Usergroup? {
            if (null == json) {
                return null
            }
            try {
                val lib = LibraryUtil.helper
                return Usergroup(
                    lib.optLongOrDefault(json ,"usergroup_id"),
                    lib.optStringOrDefault(json ,"name"),
                    lib.optStringOrDefault(json, "extra_info"),
                    lib.optLongOrDefault(json, "group_id"),
                    lib.optStringOrDefault(json, "content_ids")
                )
            } catch (e: Exception) {
                // A failure in any field read is printed and yields null, so callers never get a
                // partly filled Usergroup.
                e.printStackTrace()
                return null
            }
        }
    }
}
