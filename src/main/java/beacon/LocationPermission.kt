/*
 * Location permission codes; declaration order differs from the codes (ALWAYS 1, USING_APP 2, NOT
 * 0).
 */
package beacon

enum class LocationPermission(val permission: Int) {
    ALWAYS(permission = 1),
    USING_APP(permission = 2),
    NOT(permission = 0)
}
