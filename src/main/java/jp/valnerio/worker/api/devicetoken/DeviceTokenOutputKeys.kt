/*
 * Names the output-data key that carries the failure reason when DeviceTokenWorker fails.
 */
package jp.valnerio.worker.api.devicetoken

enum class DeviceTokenOutputKeys(val key: String) {
    FAILURE_REASON("key.failure_reason")
}
