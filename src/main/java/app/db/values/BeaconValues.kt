/*
 * Maps a LocalCachedBeacon, a detected beacon together with its signal strength, position,
 * accuracies and measured distance, into a ContentValues row. Every field is copied as it is held
 * in the object.
 */
package app.db.values

import android.content.ContentValues
import app.beacon.LocalCachedBeacon

class BeaconValues {
  companion object {
    fun toContentValues(local: LocalCachedBeacon): ContentValues {
      val values: ContentValues = ContentValues()
      values.put("uuid", local.uuid)
      values.put("major", local.major)
      values.put("minor", local.minor)
      values.put("address", local.address)
      // Unlike BeaconInfoValues, no seconds conversion is applied here, so the object must already
      // hold last_detected in the unit this column expects.
      values.put("last_detected", local.lastDetected)
      values.put("rssi", local.rssi)
      values.put("latitude", local.latitude)
      values.put("longitude", local.longitude)
      values.put("altitude", local.altitude)
      values.put("accuracy", local.accuracy)
      values.put("vertical_accuracy", local.verticalAccuracy)
      values.put("timelag", local.timelag)
      values.put("detected_distance", local.detectedDistance)
      values.put("beacon_id", local.beaconId)
      return values
    }
  }
}
