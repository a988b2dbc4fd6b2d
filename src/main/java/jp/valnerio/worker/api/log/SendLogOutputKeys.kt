/*
 * Names the output-data key in which SendLogWorker reports why it failed.
 */
package jp.valnerio.worker.api.log

enum class SendLogOutputKeys(val key: String) {
    FAILURE_REASON("key.failure_reason")
}
