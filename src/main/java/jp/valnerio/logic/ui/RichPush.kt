package jp.valnerio.logic.ui

/**
 * bbui.json rich push model
 */
internal data class RichPush(
    val closeBgColor: String?,
    val closeTextColor: String?,
    val buttonTextSize: Int?
)
