/*
 * Pairs the push and view beacon actions with categories 0 and 1.
 */
package beacon

enum class BeaconActionType(val category: Int) {
    PUSH(category = 0),
    VIEW(category = 1)
}
