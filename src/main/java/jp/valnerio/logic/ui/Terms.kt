/*
 * Holds the colour and text-size settings for the terms UI's title, agree and not-agree buttons,
 * content and scroll text, with every field nullable.
 */
package jp.valnerio.logic.ui

internal data class Terms(
    val titleBgColor: String?,
    val titleTextColor: String?,
    val titleTextSize: Int?,
    val agreeBgColor: String?,
    val agreeTextColor: String?,
    val notAgreeBgColor: String?,
    val notAgreeTextColor: String?,
    val buttonTextSize: Int?,
    val contentBgColor: String?,
    val contentTextColor: String?,
    val contentTextSize: Int?,
    val scrollTextColor: String?,
    val scrollTextBgColor: String?,
    val scrollTextSize: Int?

)
