/*
 * Holds one group record built from a server JSON object, keeping its content ids and usergroup
 * ids as unparsed strings. fromJson reads each field through LibraryUtil.helper's opt...OrDefault
 * calls and returns null for a null object.
 */
package jp.valnerio.worker.api

import app.log.LibraryUtil
import org.json.JSONObject

data class Group(
    val groupId: Long,
    val name: String,
    val groupType: Int,
    val extraInfo: String,
    val contentIds: String,
    val usergroupIds: String
) {
    companion object {
        fun fromJson(json: JSONObject?): Group? {
            if (null == json) {
                return null
            }
            try {
                val lib = LibraryUtil.helper
                return Group(
                    lib.optLongOrDefault(json ,"group_id"),
                    lib.optStringOrDefault(json ,"name"),
                    lib.optIntOrDefault(json ,"group_type"),
                    lib.optStringOrDefault(json, "extra_info"),
                    lib.optStringOrDefault(json, "content_ids"),
                    lib.optStringOrDefault(json, "usergroup_ids")
                )
            } catch (e: Exception) {
                // Any exception while reading the fields is printed and becomes a null result
                // instead of being thrown to the caller.
                e.printStackTrace()
                return null
            }
        }
    }
}
