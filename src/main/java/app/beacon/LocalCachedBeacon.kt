/*
 * Holds one cached beacon sighting as a mutable record with a default for every property.
 */
package app.beacon

/**
 * The identity fields, lastDetected and rssi default to null, but the nullable coordinates default
 * to 0.0.
 */
data class LocalCachedBeacon(
        val cachedId: Long = 0,
        var uuid: String? = null,
        var major: Int? = null,
        var minor: Int? = null,
        var address: String? = null,
        var lastDetected: Long? = null,
        var rssi: Int? = null,
        var latitude: Double? = 0.0,
        var longitude: Double? = 0.0,
        var altitude: Double? = 0.0,
        var accuracy: Float = 0f,
        var verticalAccuracy: Float = 0f,
        var timelag: Long = 0,
        var detectedDistance: Float = 0f,
        var beaconId: Long = 0
)
