/*
 * Moshi-generated adapter writes this body with one refresh_token string field.
 */
package jp.co.midelor.plusm_data.apiAppV1

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RefreshTokenRequest(val refresh_token: String)
