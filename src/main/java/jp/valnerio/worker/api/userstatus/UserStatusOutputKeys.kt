/*
 * Names the output-data key under which the worker reports its failure reason.
 */
package jp.valnerio.worker.api.userstatus

enum class UserStatusOutputKeys(val key: String) {
    FAILURE_REASON("key.failure_reason")
}
