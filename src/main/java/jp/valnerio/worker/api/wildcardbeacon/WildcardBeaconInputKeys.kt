/*
 * Names the keys under which the worker's input carries one beacon sighting: beacon identity,
 * signal strength, device position with its accuracy, a time lag and a detected distance.
 */
package jp.valnerio.worker.api.wildcardbeacon

public enum class WildcardBeaconInputKeys(val key: String) {
    UUID("key.uuid"),
    MAJOR("key.major"),
    MINOR("key.minor"),
    RSSI("key.rssi"),
    LATITUDE("key.latitude"),
    LONGITUDE("key.longitude"),
    ALTITUDE("key.altitude"),                 // 海抜
    ADDRESS("key.address"),
    ACCURACY_HORIZONTAL("key.accuracy_horizontal"),       // 水平位置の精度
    ACCURACY_ALTITUDE("key.accuracy_altitude"),           // 垂直位置の精度
    TIMELAG("key.timelag"),
    DETECTED_DISTANCE("key.detected_distance")
}
