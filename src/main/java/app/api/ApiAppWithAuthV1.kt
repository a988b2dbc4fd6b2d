package app.api

import jp.co.midelor.plusm_data.apiAppV1.CardResponse
import retrofit2.http.GET

/**
 * The app API's calls that need the member's access token.
 */
interface ApiAppWithAuthV1 {
    /**
     * Suspends. A non-2xx reply throws HttpException instead of returning a body.
     */
    @GET("v1/card")
    suspend fun getCard(): CardResponse
}
