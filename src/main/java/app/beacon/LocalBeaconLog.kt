/*
 * Holds one beacon log entry as an immutable record in which every property has a default.
 */
package app.beacon

import java.util.TimeZone

/**
 * The timezone default is read from the JVM default zone id each time an instance is built, so one
 * created under UTC gets "UTC"; the nullable location and rssi fields default to zero, not null.
 */
data class LocalBeaconLog(
        val beaconLogId: Long = 0,
        val logKind: Int = 0,
        val eventKind: Int = 0,
        val dateTime: Long = 0,
        val beaconId: Long = 0,
        val noticed: Int = 0,
        val latitude: Double? = 0.0,
        val longitude: Double? = 0.0,
        val accuracyHorizontal: Float? = 0f,
        val accuracyVertical: Float? = 0f,
        val timeLag: Long = 0,
        val uuid: String = "",
        val major: Int = 0,
        val minor: Int = 0,
        val address: String = "",
        val altitude: Double? = 0.0,
        val timezone: String = TimeZone.getDefault().id,
        val rssi: Int? = 0,
        val groupIds: String = "",
        val debug: String = "",
        val wildcardBeaconId: Long = 0,
        val detectedDistance: Float = 0f
)
