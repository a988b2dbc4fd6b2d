/*
 * Maps the four beacon events, enter through scan error, to flags 0–3.
 */
package beacon

enum class BeaconEvent(val flag: Int) {
    ENTER(flag = 0),
    EXIT(flag = 1),
    LOST(flag = 2),
    SCAN_ERROR(flag = 3)
}
