package jp.valnerio.worker.api.beacon

/**
 * Keys of outputs
 *
 * @property key The key of output
 */
enum class BeaconOutputKeys(val key: String) {
    /**
     * Output key under which the reason for a failure is reported.
     */
    FAILURE_REASON("key.failure_reason")
}
