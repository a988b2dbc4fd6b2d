package app.mypage

import app.target.PageTarget

/**
 * HTTPリクエストヘッダーが必要なターゲット。
 * My page(マイページ)向け
 */
internal interface AdditionalHeadersTarget : PageTarget {

    /**
     * 追加のHTTPリクエストヘッダー付きでページを読み込む。
     */
    fun loadWithHeaders(additionalHeaders: Map<String, String>)
}
