/*
 * Names the input-data key from which DeviceTokenWorker reads the device token.
 */
package jp.valnerio.worker.api.devicetoken

enum class DeviceTokenInputKeys(val key: String) {
    TOKEN("key.token")
}
