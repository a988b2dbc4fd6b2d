/*
 * Flags beacon targeting: -1 for all, 0 non-target, 1 target.
 */
package beacon

enum class BeaconTargetType(val flag: Int) {
    ALL(flag = -1),
    NOT_TARGET_BEACON(flag = 0),
    TARGET_BEACON(flag = 1)
}
