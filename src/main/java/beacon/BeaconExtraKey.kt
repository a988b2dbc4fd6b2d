/*
 * Names two string keys: one for a beacon ID, one for content.
 */
package beacon

enum class BeaconExtraKey(val key: String) {
    BEACON_ID(key = "BB_BeaconID"),
    CONTENT(key = "BB_Content")
}
