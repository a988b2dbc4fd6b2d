/*
 * Lists result codes for API key checks, location permission, realm, network, terms agreement,
 * debug and worker errors. Each carries an integer code that only the enum itself can read, since
 * code is private.
 */
package beacon

enum class ResultStatusCode(private val code: Int) {
    // APIキー認証通過時
    BB_APIKEY_AUTHORIZED(code = 10000),
    // 無効なAPIキー
    BB_ERROR_INVALID_APIKEY(code = 1),
    // 位置情報へのアクセス権限なし
    BB_ERROR_PERMISSION_DENIED(code = 2),
    // アプリケーションがターゲットとする範囲外に存在する
    BB_ERROR_REALM_UNAVAILABLE(code = 3),
    // サーバーとの通信に失敗
    BB_ERROR_NETWORK(code = 1003),
    // 端末に対して利用規約への同意済み
    BB_TERMS_AGREED(code = 100),
    // 端末に対して利用規約への未同意
    BB_TERMS_NOTAGREED(code = 101),
    // デバッグ用
    BB_DEBUG(code = 99),
    // Workerエラー発生
    BB_ERROR_WORKER(code = 999)
}
