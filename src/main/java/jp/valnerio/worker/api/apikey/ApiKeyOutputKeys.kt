/*
 * Names the output-data key under which ApiKeyWorker returns its failure reason.
 */
package jp.valnerio.worker.api.apikey

enum class ApiKeyOutputKeys(val key: String) {
    /** APIキー認証の失敗理由 */
    FAILURE_REASON("key.failure_reason")
}
