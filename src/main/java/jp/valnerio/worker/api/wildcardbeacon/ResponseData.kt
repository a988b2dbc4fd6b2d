/*
 * Builds one beacon record from a reply's "data" object. The three nested arrays are converted
 * element by element through the Content, Usergroup and Group parsers. The scalar fields are then
 * read through LibraryUtil.helper, and everything is packed into one immutable value. Any
 * exception anywhere discards the whole record and yields null, while a single element that its
 * parser rejects is only skipped.
 */
package jp.valnerio.worker.api.wildcardbeacon

import app.log.LibraryUtil
import jp.valnerio.worker.api.Content
import jp.valnerio.worker.api.Group
import jp.valnerio.worker.api.Usergroup
import org.json.JSONObject

data class ResponseData(val beaconId: Long, val name: String, val latitude: Double, val longitude: Double, val altitude: Double,
                        val proximity: Int, val groupIds: String, val groups: List<Group>,
                        val usergroups: List<Usergroup>, val contents: List<Content>,
                        val attributesJson: String) {
    companion object {
        public fun fromJson(json: JSONObject?): ResponseData? {
            if (json == null)
                return null

            try {
                val contents = mutableListOf<Content>()
                // isNull is true both for an absent key and for JSON null, so either case leaves
                // the list empty instead of throwing.
                if (!json.isNull("contents")) {
                    // For an empty array the range 0..-1 is empty, so the result is an empty list.
                    val contentsJson = json.getJSONArray("contents")
                    (0..contentsJson.length() - 1).map { contentsJson.getJSONObject(it) }
                            .forEach { jsonObject ->
                                val content =  Content.fromJson(jsonObject)
                                // Elements whose parser returns null are dropped, so an array of
                                // three with one rejected item gives two contents; a non-object
                                // element instead throws in getJSONObject and voids the whole
                                // record.
                                if (content != null)
                                    contents += content
                            }
                }

                val usergroups = mutableListOf<Usergroup>()
                if (!json.isNull("usergroups")) {
                    val usergroupjson = json.getJSONArray("usergroups")
                    (0..usergroupjson.length() - 1).map { usergroupjson.getJSONObject(it) }
                            .forEach { jsonObject ->
                                val usergroup = Usergroup.fromJson(jsonObject)
                                if (usergroup != null)
                                    usergroups += usergroup
                            }
                }

                val groups = mutableListOf<Group>()
                if (!json.isNull("groups")) {
                    val groupsjson = json.getJSONArray("groups")
                    (0..groupsjson.length() - 1).map { groupsjson.getJSONObject(it) }
                            .forEach { jsonObject ->
                                val group = Group.fromJson(jsonObject)
                                if (group != null)
                                    groups += group
                            }
                }

                // The server's "id" becomes beaconId, and "group_ids" and "attributes" are kept as
                // raw strings without further parsing.
                val beaconId = LibraryUtil.helper.optLongOrDefault(json, "id")
                val name = LibraryUtil.helper.optStringOrDefault(json, "name")
                val latitude = LibraryUtil.helper.optDoubleOrDefault(json, "latitude")
                val longitude = LibraryUtil.helper.optDoubleOrDefault(json, "longitude")
                val altitude = LibraryUtil.helper.optDoubleOrDefault(json, "altitude")
                val proximity = LibraryUtil.helper.optIntOrDefault(json, "proximity")
                val groupIds = LibraryUtil.helper.optStringOrDefault(json, "group_ids")
                val attributes = LibraryUtil.helper.optStringOrDefault(json, "attributes")

                return ResponseData(beaconId, name, latitude, longitude, altitude,
                        proximity, groupIds, groups, usergroups, contents, attributes)

            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }
    }
}
