package app.api

import jp.co.midelor.plusm_data.apiAppV1.RefreshTokenRequest
import jp.co.midelor.plusm_data.apiAppV1.RefreshTokenResponse
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The app API's token refresh; its client sends the Device-Id header but no access token.
 */
interface ApiAppReAuthV1 {
    /**
     * Suspends. A non-2xx reply throws HttpException instead of returning a body.
     */
    @POST("v1/auth/token_refresh")
    suspend fun refreshToken(@Body body: RefreshTokenRequest): RefreshTokenResponse
}
