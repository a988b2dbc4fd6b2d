/*
 * Names the result keys: the found beacon id, or a failure reason.
 */
package jp.valnerio.worker.api.wildcardbeacon

public enum class WildcardBeaconOutputKeys(val key: String) {
    SUCCESS_BEACON_ID("key.success_beacon_id"),
    FAILURE_REASON("key.failure_reason")
}
