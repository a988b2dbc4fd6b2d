/*
 * Classifies the app's location permission as ALWAYS, USING_APP or NOT by checking individual
 * runtime permissions, with hasPermission doing each check and logging the outcome. The mapping
 * depends on the API level, since background location is a separate permission only from API 29.
 */
package app.log

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.log.DebugLog.DebugLogger
import beacon.LocationPermission

class PermissionUtil {
    companion object PermissionHelper {
        private val TAG = "PermissionUtil"

        private fun hasPermission(context: Context, permission: String): Boolean {
            DebugLogger.debug(TAG, "checkLocationPermission")
            // Below API 23 permissions are granted at install, so every check reports true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    DebugLogger.debug(TAG, "権限なし($permission)")
                    return false
                }
                DebugLogger.debug(TAG, "権限あり($permission)")
            }
            return true
        }

        /**
         * ロケーション権限の取得
         * @param context コンテキスト
         * @return ロケーション権限種別
         */
        fun getLocationPermissionStatus(context: Context): LocationPermission {
            // From API 29, background access without fine location still yields NOT, since
            // USING_APP and ALWAYS both require fine location.
            val locationPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val backGroundLocation = hasPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                val fineLocation = hasPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                if (backGroundLocation && fineLocation) {
                    LocationPermission.ALWAYS
                }
                else if (fineLocation) {
                    LocationPermission.USING_APP
                }
                else {
                    LocationPermission.NOT
                }
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23–28 fine location alone counts as ALWAYS, because there is no separate
                // background permission.
                if (hasPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    LocationPermission.ALWAYS
                } else {
                    LocationPermission.NOT
                }
            } else {
                LocationPermission.ALWAYS
            }
            return locationPermission
        }
    }
}
