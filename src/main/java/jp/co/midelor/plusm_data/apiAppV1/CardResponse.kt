/*
 * Holds a card's number, point balance and timestamp as read from JSON.
 */
package jp.co.midelor.plusm_data.apiAppV1

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CardResponse(
    val card_no: String,
    val point: Int,
    val time_stamp: String
)
