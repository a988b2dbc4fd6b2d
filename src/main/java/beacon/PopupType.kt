/*
 * Two popup types, NORMAL and POPUP, with no value beyond ordinals.
 */
package beacon

enum class PopupType
{
    NORMAL,
    POPUP
}
