/*
 * Classifies Throwables: only Retrofit HttpExceptions qualify, and their status code and request
 * URL decide whether the error means failed authentication.
 */
package app.network

import retrofit2.HttpException

// 403、またはトークン更新以外への 401 を認証失敗とみなす
fun Throwable.isAuthFailure(): Boolean {
    if (this !is HttpException) return false

    val code = this.code()
    val resp = this.response()?.raw()
    val req = resp?.request
    val url = req?.url
    // Without a response, request or URL, urlStr becomes "null", so such a 401 still counts as a
    // failure.
    val urlStr = url.toString()

    val is403 = code == 403
    val is401 = code == 401 && !urlStr.contains("/v1/auth/token_refresh")
    return is403 || is401
}

fun Throwable.isHttpException(): Boolean = this is HttpException
