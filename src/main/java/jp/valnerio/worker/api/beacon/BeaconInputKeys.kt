package jp.valnerio.worker.api.beacon

/**
 * Keys of inputs
 *
 * @property key The key of input
 */
enum class BeaconInputKeys(val key: String) {
    /**
     * Input key for the id of the beacon that was detected.
     */
    DETECTED_BEACON_ID("key.detected_beacon_id"),
    /**
     * Input key asking for an update even when one would otherwise be skipped.
     */
    FORCE_UPDATE("key.force_update")
}
