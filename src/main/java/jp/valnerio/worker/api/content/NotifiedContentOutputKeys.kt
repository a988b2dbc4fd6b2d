package jp.valnerio.worker.api.content

/**
 * 通知コンテンツ取得 出力キー
 */
enum class NotifiedContentOutputKeys(val key: String) {

    /** 失敗理由 */
    FAILURE_REASON("key.failure_reason")

}
