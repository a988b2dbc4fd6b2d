/*
 * Turns a JSON object into an immutable settings snapshot: numeric and string tuning values are
 * read through LibraryUtil helpers, and lists of regions, beacons, geofences, contents, user
 * groups, groups and holiday strings are built from JSON arrays. Each list follows the same
 * pattern: it reads the key's array, hands each element to that type's fromJson, and keeps only
 * non-null results. Any exception while reading aborts the whole parse, so the caller gets either
 * a fully built object or null.
 */
package jp.valnerio.worker.api.beacon

import app.log.LibraryUtil
import jp.valnerio.worker.api.Content
import jp.valnerio.worker.api.Group
import jp.valnerio.worker.api.Usergroup
import org.json.JSONObject

/**
 * After a successful fromJson, every list field is non-null and possibly empty; attributeParams is
 * the only field typed as nullable.
 */
data class ResponseData (
    val range: Int,
    val interval: Int,
    val locationDistanceThreshold: Double,
    val maskBeaconId: Int,
    val maskRssi: Int,
    val locationDigits: Int,
    val attributeParams: String?,
    val holiday: List<String>,
    val regions: List<Region>,
    val beacons: List<Beacon>,
    val geofences: List<Geofence>,
    val groups: List<Group>,
    val usergroups: List<Usergroup>,
    val contents: List<Content>
) {
    companion object {
        /**
         * Returns null in two cases: null input, or any exception thrown during parsing. Callers
         * cannot tell these two cases apart.
         */
        fun fromJson(json: JSONObject?): ResponseData? {
            if (json == null) return null
            try {
                val regions = mutableListOf<Region>()
                // isNull is true both for a missing key and for an explicit JSON null, so either
                // case leaves regions empty; the empty branch does nothing on purpose.
                if (json.isNull("regions")) {
                } else {
                    val jsonArray = json.getJSONArray("regions")
                    (0 until jsonArray.length()).map { jsonArray.getJSONObject(it) }.forEach {
                        val region = Region.fromJson(it)
                        // Elements that Region.fromJson rejects are dropped without notice, so
                        // three array entries with one rejected give a list of two.
                        if(region != null )regions.add(region)
                    }
                }
                val beacons = mutableListOf<Beacon>()
                if (json.isNull("beacons")) {
                } else {
                    val jsonArray = json.getJSONArray("beacons")
                    (0 until jsonArray.length()).map { jsonArray.getJSONObject(it) }.forEach {
                        val beacon = Beacon.fromJson(it)
                        if(beacon != null )beacons.add(beacon)
                    }
                }
                val geofences = mutableListOf<Geofence>()
                if (json.isNull("geofences")) {
                } else {
                    val jsonArray = json.getJSONArray("geofences")
                    (0 until jsonArray.length()).map { jsonArray.getJSONObject(it) }.forEach {
                        val geofence = Geofence.fromJson(it)
                        if(geofence != null )geofences.add(geofence)
                    }
                }
                val contents = mutableListOf<Content>()
                if (json.isNull("contents")) {
                } else {
                    val jsonArray = json.getJSONArray("contents")
                    (0 until jsonArray.length()).map { jsonArray.getJSONObject(it) }.forEach {
                        val content = Content.fromJson(it)
                        if(content != null )contents.add(content)
                    }
                }
                val usergroups = mutableListOf<Usergroup>()
                if (json.isNull("usergroups")) {
                } else {
                    val jsonArray = json.getJSONArray("usergroups")
                    (0 until jsonArray.length()).map { jsonArray.getJSONObject(it) }.forEach {
                        val usergroup = Usergroup.fromJson(it)
                        if(usergroup != null )usergroups.add(usergroup)
                    }
                }
                val groups = mutableListOf<Group>()
                if (json.isNull("groups")) {
                } else {
                    val jsonArray = json.getJSONArray("groups")
                    (0 until jsonArray.length()).map { jsonArray.getJSONObject(it) }.forEach {
                        val group = Group.fromJson(it)
                        if(group != null )groups.add(group)
                    }
                }
                // Holidays are kept as raw strings in array order; no date parsing or
                // de-duplication happens here.
                val holiday = mutableListOf<String>()
                if (json.isNull("holiday")) {
                } else {
                    val jsonArray = json.getJSONArray("holiday")
                    (0 until jsonArray.length()).map { jsonArray.getString(it) }.forEach { holidayString ->
                        holiday.add(holidayString);
                    }
                }

                // Unlike the lists, absent scalar keys are handled by the LibraryUtil helpers
                // rather than by isNull checks. Named arguments let the order here differ from the
                // constructor's order.
                return ResponseData(
                    range = LibraryUtil.optIntOrDefault(json, "range"),
                    interval = LibraryUtil.optIntOrDefault(json, "interval"),
                    locationDistanceThreshold = LibraryUtil.optDoubleOrDefault(json, "location_distance_threshold"),
                    maskBeaconId = LibraryUtil.optIntOrDefault(json, "mask_beacon_id"),
                    maskRssi = LibraryUtil.optIntOrDefault(json, "mask_rssi"),
                    locationDigits = LibraryUtil.optIntOrDefault(json, "location_digits"),
                    attributeParams = LibraryUtil.optStringOrNull(json, "attribute_params"),
                    regions = regions,
                    geofences = geofences,
                    beacons = beacons,
                    contents = contents,
                    usergroups = usergroups,
                    groups = groups,
                    holiday = holiday
                )
            }
            catch (e: Exception) {
                // The stack trace goes to standard error and the partially built lists are
                // discarded.
                e.printStackTrace()
                return null
            }
        }
    }
}
